/*
 * Runs one of three actions chosen by the kind fixed at construction, casting the untyped target
 * to the class that action needs.
 */
package tasks;

import android.widget.Toast;

import app.calibration.ui.PasswordToggleDelegate;

import com.renrenia.t8_touch_driver.R;
import com.renrenia.t8_touch_driver.TouchCameraController;

/**
 * kind 1 animates a PasswordToggleDelegate's end icon to its wanted state, kind 11 shows the Toast
 * it holds, and kind 12 tells how many noise spots calibration ignores.
 */
public final class ToastRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ToastRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // A target of the wrong class for its kind fails with ClassCastException only when run.
        // Any kind other than 1 and 11 takes the default branch, so it must carry a
        // TouchCameraController.
        switch (kind) {
            case 1: {
                PasswordToggleDelegate delegate = (PasswordToggleDelegate) target;
                // The wanted visibility is asked of the delegate when this runs, not when it was
                // queued.
                delegate.animateTo(delegate.shouldShowEndIcon());
                break;
            }
            case 11:
                ((Toast) target).show();
                break;
            default: {
                TouchCameraController controller = (TouchCameraController) target;
                // The ignored-spot count is read at run time, so spots added after the runnable
                // was built are included.
                Toast.makeText(controller.context, controller.context.getString(R.string.noise_spots_ignored,
                        controller.spotDetector.ignoredSpots.size()), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
