/*
 * Defines a shared constant default value of zero for the app.
 */
package com.renrenia.t8_touch_driver;

import java.text.SimpleDateFormat;

public abstract class AppConstants {

    public static final int DEFAULT_VALUE = 0;

    static {
        new SimpleDateFormat("M-d-yyyy HH:mm:ss");
    }

}
