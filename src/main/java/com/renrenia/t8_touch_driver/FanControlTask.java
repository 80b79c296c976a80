/*
 * Timer step for two unrelated jobs picked by kind. For kind 0, each run computes one colour from
 * the light's mode and elapsedSteps, writes the three channels through writeColor, and advances
 * elapsedSteps. The task keeps no state of its own: the mode, step count, duration and colour
 * bounds all live on the FanController. A mode other than pulsing or softset writes nothing and
 * leaves the step count alone.
 */
package com.renrenia.t8_touch_driver;

import java.util.TimerTask;

/**
 * Kind 0 steps the RGB light of a FanController: "pulsing" breathes the colour up over
 * pulseDuration steps and down over as many, "softset" fades from the previous colour to the new
 * one over pulseDuration steps and then holds. Kind 1 resets a TouchCameraController's
 * notificationCount.
 */
public final class FanControlTask extends TimerTask {
    public final int kind;
    public final Object target;

    public FanControlTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            ((TouchCameraController) target).notificationCount = 0;
            return;
        }
        FanController light = (FanController) target;
        // Clamping to at least 1 keeps the divisions below from dividing by zero when
        // pulseDuration is 0 or negative.
        int duration = Math.max(light.pulseDuration, 1);
        if ("pulsing".equals(light.mode)) {
            int phase = light.elapsedSteps % (2 * duration);
            // With duration 10, elapsedSteps 0 to 10 give share 0 to 10, and steps 11 to 19 give 9
            // down to 1. Step 20 gives phase 0 again, so the colour rises and falls as a triangle
            // wave.
            int share = phase <= duration ? phase : 2 * duration - phase;
            // Integer maths multiplies before dividing, so pulseRate 255 at share 5 of 10 gives
            // 1275 / 10 = 127, not 0.
            writeColor(light, light.pulseRate * share / duration, light.pulseDepth * share / duration,
                    light.pulseSpeed * share / duration);
            light.elapsedSteps++;
        } else if ("softset".equals(light.mode) && light.elapsedSteps <= duration) {
            int step = light.elapsedSteps;
            // Linear blend from the old channel value to the new one. With pulseMin 0, pulseRate
            // 200 and duration 10, step 5 writes 100 and step 10 writes exactly 200.
            writeColor(light, light.pulseMin + (light.pulseRate - light.pulseMin) * step / duration,
                    light.pulseMax + (light.pulseDepth - light.pulseMax) * step / duration,
                    light.pulseIndex + (light.pulseSpeed - light.pulseIndex) * step / duration);
            // Once elapsedSteps passes duration, the softset branch stops running, so the last
            // colour written stays on the pins.
            light.elapsedSteps++;
        }
    }

    private static void writeColor(FanController light, int r, int g, int b) {
        light.writeDutyCycle(light.pinA, r);
        light.writeDutyCycle(light.pinB, g);
        light.writeDutyCycle(light.pinC, b);
    }
}
