/*
 * Static helpers. Two theme lookups return the caller's default when the attribute is absent or of
 * the wrong kind. The reboot pipes its command into a root shell and only logs failures.
 */
package com.renrenia.t8_touch_driver;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import java.io.DataOutputStream;

/**
 * Theme lookups for animation durations and interpolators, and the reboot that follows a camera
 * conflict.
 */
public final class SystemUtils {

    /**
     * The theme's integer for attr, else the default.
     */
    public static int resolveInteger(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute pointing at an integer resource
        // still yields that integer.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            // Decimal, hex, boolean and colour values all fall in the int type range and pass.
            // Strings, dimensions and other kinds fall through to the default.
            return value.data;
        }
        return defaultValue;
    }

    /**
     * The theme's interpolator for attr, else the default.
     */
    public static TimeInterpolator resolveInterpolator(Context context, int attr, TimeInterpolator defaultValue) {
        TypedValue value = new TypedValue();
        // loadInterpolator needs a resource id, so an attribute holding a plain value rather than
        // a reference gives the default.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return AnimationUtils.loadInterpolator(context, value.resourceId);
        }
        return defaultValue;
    }

    /**
     * Reboots the device through the root shell.
     */
    public static void reboot() {
        Process process = null;
        DataOutputStream commandLine = null;
        try {
            process = Runtime.getRuntime().exec("su 0");
            commandLine = new DataOutputStream(process.getOutputStream());
            commandLine.writeBytes("reboot\n");
            // exit 0 lets waitFor return if reboot has not already taken the device down.
            commandLine.writeBytes("exit 0\n");
            commandLine.flush();
            process.waitFor();
        } catch (Exception e) {
            Log.d("cameraConflicts", "reboot Err:" + e.getMessage());
        } finally {
            try {
                if (commandLine != null) commandLine.close();
                if (process != null) process.destroy();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
