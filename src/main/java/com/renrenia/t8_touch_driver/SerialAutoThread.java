/*
 * Runs DeviceSerialManager.checkItei on its own thread and reports the boolean through the
 * callback. The callback fires once on every path: with the check's result on success, with false
 * after an UnsupportedEncodingException, and with false before any other throwable is rethrown. A
 * null callback is skipped.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public final class SerialAutoThread extends Thread {
    public final Callbacks.ResultCallback callback;
    public final DeviceSerialManager device;


    public SerialAutoThread(DeviceSerialManager deviceSerialManager, Callbacks.ResultCallback resultCallback) {
        this.device = deviceSerialManager;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        Callbacks.ResultCallback callback = this.callback;
        DeviceSerialManager device = this.device;
        Log.d("serial_log", "Setting  serial auto: " + device.itei);
        boolean checkItei = false;
        try {
            checkItei = device.checkItei();
        } catch (UnsupportedEncodingException e) {
            if (callback != null) {
                callback.onResult(checkItei);
            }
            return;
        } catch (Throwable th) {
            if (callback != null) {
                callback.onResult(checkItei);
            }
            throw th;
        }
        if (callback != null) {
            callback.onResult(checkItei);
        }

    }
}
