/*
 * Controls one Linux sysfs GPIO by piping echo commands into a root shell. The constructor exports
 * the pin and sets its direction, and each setValue starts a new shell to write the value file.
 * Failures are only logged and never reach the caller, so a pin that failed to export still
 * accepts setValue calls.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * A sysfs GPIO pin driven through the root shell. The constructor exports the pin and sets its
 * direction; setValue writes its value.
 */
public final class GpioPin {
    public final int pin;

    public GpioPin(int pin, String direction) {
        this.pin = pin;
        // Export must come before direction, since the gpio directory for the pin appears only
        // after export. Both commands go to one shell, so they run in this order.
        runCommands("echo " + pin + " > /sys/class/gpio/export\n",
                "echo " + direction + " > /sys/class/gpio/gpio" + pin + "/direction\n");
    }

    public void setValue(String value) {
        runCommands("echo " + value + " > /sys/class/gpio/gpio" + pin + "/value\n");
    }

    private void runCommands(String... commands) {
        Process process = null;
        DataOutputStream command_line = null;
        try {
            process = Runtime.getRuntime().exec("su 0");
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            command_line = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                command_line.writeBytes(command);
            }
            // exit 0 ends the shell after the commands, so waitFor below can return.
            command_line.writeBytes("exit 0\n");
            command_line.flush();
            // Reading stderr until the shell closes it keeps a full error pipe from stalling the
            // shell, and lasts until the commands are done.
            while (error.readLine() != null) {
            }
            process.waitFor();
        } catch (Exception ex) {
            Log.d("gpio", "Pin " + pin + " Err:" + ex.getMessage());
        } finally {
            try {
                if (command_line != null) command_line.close();
                // destroy also ends a shell still running after an exception cut the steps above
                // short.
                if (process != null) process.destroy();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
