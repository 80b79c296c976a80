/*
 * Carries a service reference, a string argument and an action id so that one of four
 * tracking_service icon or arrow updates can run later as a Runnable; run() forwards the stored
 * string to the static helper chosen by the id.
 */
package com.renrenia.t8_touch_driver;

public final class ServiceStringRunnable implements Runnable {
    public final String argument;
    public final int actionId;
    public final tracking_service service;

    public ServiceStringRunnable(tracking_service trackingService, String str, int i) {
        this.actionId = i;
        this.service = trackingService;
        this.argument = str;
    }

    @Override
    public final void run() {
        int i = this.actionId;
        String str = this.argument;
        tracking_service service = this.service;
        // Ids other than 0, 1 and 2 all go to updateSoundStatusIcon, so the default branch also
        // serves as action 3.
        switch (i) {
            case 0:
                tracking_service.updateColorStatusIcon(service, str);
                return;
            case 1:
                tracking_service.updateBtSensitivityIcon(service, str);
                return;
            case 2:
                tracking_service.updateCalibrationArrow(service, str);
                return;
            default:
                tracking_service.updateSoundStatusIcon(service, str);
                return;
        }
    }
}
