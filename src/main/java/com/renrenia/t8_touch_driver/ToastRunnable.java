/*
 * Shows a long toast on the owner's application context: mode 0 gives a generic failure text, and
 * any other mode gives the Spanish ITEI-validation message. Toast needs a Looper thread, so run it
 * on the main thread.
 */
package com.renrenia.t8_touch_driver;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final int mode;
    public final DeviceSerialManager owner;

    public ToastRunnable(DeviceSerialManager deviceSerialManager, int i) {
        this.mode = i;
        this.owner = deviceSerialManager;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                Toast.makeText(owner.context.getApplicationContext(), "No se pudo validar el ITEI", Toast.LENGTH_LONG).show();
                return;
            case 0:
                Toast.makeText(owner.context.getApplicationContext(), "Something Failed", Toast.LENGTH_LONG).show();
                return;

        }
    }
}
