/*
 * Carries one set of serial settings, all as strings plus an auto flag, into a background thread.
 * It hands them with the manager's itei value to DeviceSerialManager.sendSerial, unchanged and
 * unvalidated.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public final class SerialSetupThread extends Thread {
    public final Boolean autoSetting;
    public final String baudRate;
    public final String dataBits;
    public final DeviceSerialManager device;
    public final String flowControl;
    public final String parity;
    public final String serialPort;
    public final String stopBits;


    /**
     * All six settings are strings, so callers must keep this order: port, baud rate, data bits,
     * parity, stop bits, flow control, then the auto flag.
     */
    public SerialSetupThread(DeviceSerialManager deviceSerialManager, String str, String str2, String str3, String str4, String str5, String str6, Boolean bool) {
        this.device = deviceSerialManager;
        this.serialPort = str;
        this.baudRate = str2;
        this.dataBits = str3;
        this.parity = str4;
        this.stopBits = str5;
        this.flowControl = str6;
        this.autoSetting = bool;
    }

    @Override
    public final void run() {
        DeviceSerialManager device = this.device;
        Log.d("serial_log", "Setting serial: " + device.itei);
        try {
            // An UnsupportedEncodingException is swallowed, so the caller gets no report of that
            // failure.
            DeviceSerialManager.sendSerial(device, this.serialPort, this.baudRate, this.dataBits, this.parity, this.stopBits, this.flowControl, device.itei, this.autoSetting);
        } catch (UnsupportedEncodingException unused) {
        }
    }
}
