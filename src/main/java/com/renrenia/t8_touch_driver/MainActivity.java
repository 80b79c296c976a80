/*
 * Entry activity with no UI. It starts tracking_service as a foreground service and finishes, and
 * the service then runs on its own.
 */
package com.renrenia.t8_touch_driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts tracking_service and finishes.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, tracking_service.class));
        finish();
    }
}
