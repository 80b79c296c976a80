/*
 * Callback through which calibration progress is reported as a state and a message.
 */
package com.renrenia.t8_touch_driver;

public interface CalibrationListener {
    void on_calibration_state(String state, String message);
}
