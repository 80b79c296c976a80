/*
 * Namespace for callback interfaces, such as ResultCallback's single boolean outcome.
 */
package com.renrenia.t8_touch_driver;

public final class Callbacks {

    /**
     * Receives the outcome of a check.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
}
