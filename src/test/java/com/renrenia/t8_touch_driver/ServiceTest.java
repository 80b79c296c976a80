/*
 * Drives tracking_service under Robolectric and checks the TouchCameraController fields and
 * overlay views that change. It delivers message broadcasts straight to the service's registered
 * receiver, or calls on_calibration_state directly. Both paths post work to the main looper, so
 * every call is followed by idling it before a view is read. One test covers message parsing,
 * including rejected messages that must be logged under the service's TAG. The other steps the
 * overlay through the calibration states on a fixed 1280x720 landscape screen.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own created service, which
     * stop destroys.
     */
    private final tracking_service service = Robolectric.buildService(tracking_service.class).create().get();

    @After
    public void stop() {
        service.onDestroy();
    }

    /** Delivers a message broadcast as Android does: to the receiver the service registered, with the service. */
    private void send(String message) {
        service.messageReceiver.onReceive(service,
                new Intent(tracking_service.MESSAGE_ACTION).putExtra("Message", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are looked up in the overlay the service inflated; an id it lacks gives null, and the
     * cast or call that follows then fails.
     */
    private View view(int id) {
        return service.overlayView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void messagesReachTheirPartsAndStatusViews() {
        TouchCameraController controller = service.controller;
        // Cleared first, so the assert below proves that calibrate:21 sets the flag.
        controller.initializing = false;
        send("calibrate:21");
        assertTrue(controller.initializing);
        assertEquals(21, controller.touchMode);
        // A second calibrate while the first is still initializing is logged as ignored, so
        // touchMode stays 21.
        send("calibrate:7");
        assertEquals(21, controller.touchMode);

        send("color:255,0,0");
        assertEquals(255, controller.mainColorR);
        assertEquals(0, controller.mainColorG);
        assertEquals(Color.RED, ((ColorDrawable) view(R.id.color_status).getBackground()).getColor());

        send("sensitivity:2");
        assertEquals(2, controller.sensitivityLevel);
        // Level 2 must reach both the camera exposure, as 900, and the status view, as text.
        assertEquals(900, controller.camera.exposureLevel);
        assertEquals("2", text(R.id.sensitivity_status));

        send("bogus");
        // A color that is not three numbers is ignored, so red stays at 255 from the earlier
        // message.
        send("color:red");
        assertEquals(255, controller.mainColorR);
        // Each rejected message must leave a line of the form "Ignored message: " plus the raw
        // text under TAG.
        for (String ignored : new String[]{"calibrate:7", "bogus", "color:red"}) {
            assertTrue(ShadowLog.getLogsForTag(tracking_service.TAG).stream()
                    .anyMatch(log -> log.msg.equals("Ignored message: " + ignored)));
        }
    }

    /**
     * At mdpi one dp is one pixel, so the fixed 1280x720 screen gives the exact pixel positions
     * checked below.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void calibrationStatesChangeTheOverlay() {
        int[] markers = {R.id.marker_1, R.id.marker_2, R.id.marker_3, R.id.marker_4};
        service.on_calibration_state("calibration_focus_assistant", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.calibration_layer).getVisibility());
        // the layer fills the screen, each marker's outer corner 105 px in from its screen corner
        assertEquals(1280, view(R.id.calibration_layer).getWidth());
        assertEquals(720, view(R.id.calibration_layer).getHeight());
        // Corners run top-left, top-right, bottom-right, bottom-left: 1280-105=1175 and
        // 720-105=615. Right-hand markers are checked by their right edge and lower ones by their
        // bottom edge.
        int[][] corners = {{105, 105}, {1175, 105}, {1175, 615}, {105, 615}};
        for (int i = 0; i < 4; i++) {
            View marker = view(markers[i]);
            assertEquals(View.VISIBLE, marker.getVisibility());
            assertEquals(corners[i][0], i == 1 || i == 2 ? marker.getRight() : marker.getLeft());
            assertEquals(corners[i][1], i >= 2 ? marker.getBottom() : marker.getTop());
        }
        assertEquals(View.VISIBLE, view(R.id.camera_view).getVisibility());
        assertEquals(View.GONE, view(R.id.white_screen).getVisibility());

        service.on_calibration_state("calibration_white_screen", "");
        // Both states are set before a single idle, so only their combined effect is checked.
        // Manual step 2 hides marker_3, shows the white screen over the camera, and places the
        // arrow top-right, where marker_2 sits.
        service.on_calibration_state("manual_calibration", "2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.white_screen).getVisibility());
        assertEquals(720, view(R.id.white_screen).getHeight());
        assertEquals(View.GONE, view(R.id.marker_3).getVisibility());
        assertEquals(View.GONE, view(R.id.camera_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.calibration_arrow).getVisibility());
        assertEquals(Gravity.TOP | Gravity.RIGHT,
                ((FrameLayout.LayoutParams) view(R.id.calibration_arrow).getLayoutParams()).gravity);
        service.on_calibration_state("manual_calibration", "5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.calibration_arrow).getVisibility());

        service.on_calibration_state("ball_calibration", "");
        // notification_set writes its argument into the sensitivity status view, replacing the
        // number shown there before.
        service.on_calibration_state("notification_set", "sensitivity_low");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.camera_view).getVisibility());
        assertEquals(View.GONE, view(R.id.white_screen).getVisibility());
        assertEquals(View.GONE, view(R.id.marker_1).getVisibility());
        assertEquals("sensitivity_low", text(R.id.sensitivity_status));

        service.on_calibration_state("calibration_done", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.calibration_layer).getVisibility());
        // the window is the bar again
        assertEquals(((View) view(R.id.calibrate_button).getParent()).getHeight(), service.overlayView.getHeight());
    }
}
