/*
 * Wraps one of six tracking_service actions as a Runnable so it can be handed to code that runs it
 * later. The integer given at construction picks which static helper is called, and run() passes
 * the stored service to that helper.
 */
package com.renrenia.t8_touch_driver;

public final class ServiceActionRunnable implements Runnable {
    public final int actionId;
    public final tracking_service service;

    public ServiceActionRunnable(tracking_service trackingService, int i) {
        this.actionId = i;
        this.service = trackingService;
    }

    @Override
    public final void run() {
        int i = this.actionId;
        tracking_service service = this.service;
        // Any id outside 0 to 4, including a negative one, goes to updateVersionText, so an
        // unknown id still runs that action rather than failing.
        switch (i) {
            case 0:
                tracking_service.showCalibrationScreen(service);
                return;
            case 1:
                tracking_service.removeCalibrationWindow(service);
                return;
            case 2:
                tracking_service.resetCalibrationViews(service);
                return;
            case 3:
                tracking_service.showTestingMode(service);
                return;
            case 4:
                tracking_service.bindNotificationButtons(service);
                return;
            default:
                tracking_service.updateVersionText(service);
                return;
        }
    }
}
