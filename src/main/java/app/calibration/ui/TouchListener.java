/*
 * Handles touches by kind. Kind 0 toggles a dropdown when the finger lifts and lets the event
 * continue. Any other kind turns a finger-down on the preview view into a frame-pixel point,
 * appends it to the controller's point list and consumes every event.
 */
package app.calibration.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renrenia.t8_touch_driver.TouchCameraController;

import org.opencv.core.Point;

public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 0: {
                FadeDelegate delegate = (FadeDelegate) target;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A negative gap is treated like a long one. A tap within 300 ms of the last
                    // keeps dropdownPopupDirty set when showHideDropdown runs.
                    long current = System.currentTimeMillis() - delegate.dropdownPopupActivatedAt;
                    boolean flag = current > 300 || current < 0;
                    if (flag) delegate.dropdownPopupDirty = false;
                    delegate.showHideDropdown();
                    delegate.dropdownPopupDirty = true;
                    delegate.dropdownPopupActivatedAt = System.currentTimeMillis();
                }
                return false;
            }
            default: {
                TouchCameraController controller = (TouchCameraController) target;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchX = event.getX();
                    float touchY = event.getY();

                    float c_w = controller.touchView.getWidth();
                    float c_h = controller.touchView.getHeight();

                    // height of the frame when scaled to the view width, centered vertically
                    float w = c_w / ((float) controller.frameWidth / controller.frameHeight);
                    float h = c_h;
                    float top = (h - w) / 2.0f;

                    Log.d(controller.logTag, "image size: " + c_h + "-" + w + "-" + top);

                    // Both factors map view units back to frame pixels. Continuing the example,
                    // both come to about 0.593, so a touch at (540, 960) becomes (320, 240).
                    float rw = controller.frameWidth / c_w;
                    float rh = controller.frameHeight / w;
                    float x = rw * touchX;
                    float y = (touchY - top) * rh;
                    // A touch in the band above the image gives a negative y, and the point is
                    // still added.
                    controller.listeners.add(new Point(x, y));
                    Log.d(controller.logTag, "x:" + touchX + " y:" + touchY);
                }
                return true;
            }
        }
    }
}
