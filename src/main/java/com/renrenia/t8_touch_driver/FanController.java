/*
 * Drives PWM fan and output levels by piping echo commands into a root shell that writes Linux
 * sysfs files under /sys/class/pwm/pwmchipN/pwm0. exportPwmChip must run first for a chip, because
 * it exports pwm0 and sets its period and enable; the duty_cycle file written by setFanSpeed and
 * writeDutyCycle only exists after that. Both write paths invert their input, so a higher speed or
 * level writes a smaller duty value. setFanSpeed skips the shell when the duty matches lastDuty.
 * configurePulse only records pulse parameters and switches mode.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public final class FanController {

    public String logTag;
    public int pwmChip;
    public int pinA;
    public int pinB;
    public int pinC;

    /**
     * Upper bound for fan duty values; it stays below the period of 10000 that exportPwmChip
     * writes, and the sysfs PWM interface refuses a duty above the period.
     */
    private final int MAX_DUTY_CYCLE = 2500;

    public int elapsedSteps;
    /**
     * Full-scale value used by writeDutyCycle; it must be set before that call, because at 0 every
     * level writes a duty of 0.
     */
    public int maxDuty;
    /**
     * Cache of the last duty written successfully; -1 guarantees the first setFanSpeed call always
     * writes.
     */
    public int lastDuty = -1;
    public String mode;

    public int pulseRate;
    public int pulseDepth;
    public int pulseSpeed;
    public int pulseLow;
    public int pulseHigh;
    public int pulseMin;
    public int pulseMax;
    public int pulseIndex;
    public int pulseStep;
    public int pulseDuration;

    /**
     * Maps a percentage to an inverted duty. For example, 40 gives 2500 - (int)(0.4 * 2500) =
     * 1500, 100 gives 0 and 0 gives 2500. Inputs outside 0 to 100 are not clamped.
     */
    public void setFanSpeed(int speedPercent) {
        int duty = MAX_DUTY_CYCLE - (int) ((speedPercent / 100.0) * MAX_DUTY_CYCLE);
        Log.d(logTag, "Final PWM fan:" + duty);

        // Skips spawning a root shell when the duty is unchanged, so repeated calls with the same
        // speed cost nothing.
        if (lastDuty != duty) {
            Process process = null;
            DataOutputStream command_line = null;
            try {
                process = Runtime.getRuntime().exec("su 0");
                BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                command_line = new DataOutputStream(process.getOutputStream());
                command_line.writeBytes("echo " + duty + " > /sys/class/pwm/pwmchip" + pwmChip + "/pwm0/duty_cycle\n");
                command_line.writeBytes("exit 0\n");
                command_line.flush();
                String line;
                // Drains stderr before waitFor so a chatty shell cannot block on a full pipe; the
                // lines themselves are discarded.
                while ((line = error.readLine()) != null) {
                }
                process.waitFor();
                // Updated only after the shell finishes without an exception, so a failed write is
                // retried on the next call with the same speed.
                lastDuty = duty;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(logTag, "setValue Err:" + ex.getMessage());
            } finally {
                try {
                    if (command_line != null) command_line.close();
                    if (process != null) process.destroy();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public void configurePulse(int rate, int depth, int speed, int duration) {
        // Returns early when all four values already match, so elapsedSteps is not reset and a
        // running pulse continues uninterrupted. pulseLow, pulseHigh, pulseMin and pulseMax are
        // not touched here.
        if (pulseRate == rate && pulseDepth == depth && pulseSpeed == speed && pulseDuration == duration) return;

        pulseRate = rate;
        pulseDepth = depth;
        pulseSpeed = speed;
        elapsedSteps = 0;
        pulseDuration = duration;
        mode = "pulsing";
    }

    public void exportPwmChip(int chip) {
        Process process = null;
        DataOutputStream command_line = null;
        try {
            process = Runtime.getRuntime().exec("su 0");
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder output = new StringBuilder();
            String chipPath = "/sys/class/pwm/pwmchip" + chip;
            command_line = new DataOutputStream(process.getOutputStream());

            command_line.writeBytes("echo 0 > " + chipPath + "/export\n");
            // Order matters: pwm0 only appears after the export, and the period is set before
            // enable.
            command_line.writeBytes("echo 10000 > " + chipPath + "/pwm0/period\n");
            command_line.writeBytes("echo 1 > " + chipPath + "/pwm0/enable\n");
            command_line.writeBytes("exit 0\n");
            command_line.flush();

            // stderr is read after the shell exits and logged together with the chip number, to
            // show whether the export succeeded.
            process.waitFor();
            String line;
            while ((line = error.readLine()) != null) {
                output.append(line).append("\n");
            }
            Log.d(logTag, "Export>> " + chip + "/" + output.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "activatePin Err:" + ex.getMessage());
        } finally {
            try {
                if (command_line != null) command_line.close();
                if (process != null) process.destroy();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public void writeDutyCycle(int chip, int level) {
        Process process = null;
        DataOutputStream command_line = null;
        try {
            // Maps a 0 to 255 level to an inverted duty using integer division. For example,
            // maxDuty 2500 and level 102 give 2500 - 255000 / 255 = 1500, level 255 gives 0 and
            // level 0 gives maxDuty.
            int duty = maxDuty - ((maxDuty * level) / 255);
            process = Runtime.getRuntime().exec("su 0");
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            command_line = new DataOutputStream(process.getOutputStream());
            command_line.writeBytes("echo " + duty + " > /sys/class/pwm/pwmchip" + chip + "/pwm0/duty_cycle\n");
            command_line.writeBytes("exit 0\n");
            command_line.flush();
            String line;
            while ((line = error.readLine()) != null) {
            }
            process.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "setValue Err:" + ex.getMessage());
        } finally {
            try {
                if (command_line != null) command_line.close();
                if (process != null) process.destroy();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
