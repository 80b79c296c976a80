/*
 * End-to-end tests of TouchCameraController. Synthetic grey frames carrying ArUco markers or
 * bright discs are turned into camera bytes and pushed through the frame callback. Calibration
 * states reported to the listener are collected, along with pointer events sent through a
 * recording Instrumentation. The tests cover automatic, touch-based, spot-based, ball and debug
 * calibration, touch tracking beside a noise spot, and the many-spots safeguard. They also cover
 * per-pid camera settings and the light's fade and pulse. Frames are fed from the test thread
 * until a condition holds or 15 seconds pass.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.aruco.Aruco;
import org.opencv.aruco.Dictionary;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Camera frames made here go through FrameCallback.onFrame as the camera delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    /**
     * Frames are 640 by 360, half the 1280 by 720 screen the controller is built for, so each
     * camera pixel spans two screen pixels.
     */
    static final int W = 640, H = 360;
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> states = new ArrayList<>();
    final List<MotionEvent> events = new ArrayList<>();
    TouchCameraController c;

    /**
     * The size property is set before the controller is created, so it is already in place when
     * construction reads it; the pid and firmware string are passed straight through.
     */
    void build(int pid) {
        System.setProperty("t8.camera.size", W + "x" + H);
        OpenCVLoader.initDebug();
        c = new TouchCameraController(new ImageView(app), new Size(1280, 720), app, pid, "3.0");
        // Each state is recorded as its name, with ':' and the message added only when the message
        // is non-empty.
        c.calibrationListener = (s, m) -> states.add(s + (m.isEmpty() ? "" : ":" + m));
        c.automation.instrumentation = new Instrumentation() {
            @Override
            public void sendPointerSync(MotionEvent e) {
                // Each event is copied, so the stored event does not depend on the caller's
                // instance.
                events.add(MotionEvent.obtain(e));
            }
        };
    }

    @After
    public void stopLight() {
        // The size property is cleared so later tests start without it.
        System.clearProperty("t8.camera.size");
        if (c != null) c.mainPwmLight.mode = "";
    }

    /** Grey frame; with markers 1..4 drawn so their outer corners sit at the screen's inset corners, halved. */
    static Mat frame(boolean markers) {
        Mat m = new Mat(H, W, CvType.CV_8UC1, new Scalar(128));
        // Marker top-left corners with 60 px markers put the outer corners at (52,52), (588,52),
        // (588,308) and (52,308). Doubled, these are 104 px in from each edge of the 1280 by 720
        // screen.
        int[][] at = {{52, 52}, {528, 52}, {528, 248}, {52, 248}};
        for (int id = 1; markers && id <= 4; id++) {
            Mat mk = new Mat();
            Aruco.drawMarker(Dictionary.get(0), id, 60, mk, 1);
            mk.copyTo(m.submat(new Rect(at[id - 1][0], at[id - 1][1], 60, 60)));
        }
        return m;
    }

    static Mat disc(Mat m, double x, double y) {
        // Draws a filled white circle of radius 6 in place and returns the same Mat, so calls can
        // be nested.
        Imgproc.circle(m, new Point(x, y), 6, new Scalar(255), -1);
        return m;
    }

    void feed(Mat m) {
        // The array holds the Mat's rows back to back, one byte per channel per pixel.
        byte[] b = new byte[(int) (m.total() * m.channels())];
        m.get(0, 0, b);
        c.frameCallback.onFrame(ByteBuffer.wrap(b));
    }

    /**
     * Feeds a fresh frame every 20 ms until done holds, giving up after 15 s. done is checked once
     * more after the loop, so a timeout fails with the current touch mode in its message.
     */
    void run(Supplier<Mat> frames, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            feed(frames.get());
            Thread.sleep(20);
        }
        assertTrue("timed out in state " + c.touchMode, done.getAsBoolean());
    }

    void near(double x, double y, double px, double py, double tol) {
        assertEquals(x, px, tol);
        assertEquals(y, py, tol);
    }

    /** What processMessage("calibrate:N") does. */
    void calibrate(int state) {
        c.initializing = true;
        c.detectionStartTime = System.currentTimeMillis();
        c.markTouch(state, 0);
    }

    @Test
    public void autoCalibrationThenDiscsBecomeTouches() throws Exception {
        // A launcher activity is registered for a package so the test can check that finishing
        // calibration launches it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("digital.tomi8.classes");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "digital.tomi8.classes";
        ri.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, ri);
        build(316);
        c.sensitivityLevel = 2;
        // a noise spot at (600, 30) stays in every frame after the markers
        run(() -> c.touchMode <= 4 ? frame(true) : disc(frame(false), 600, 30), () -> !c.initializing);
        assertEquals(Arrays.asList("calibration_focus_assistant", "calibration_white_screen", "calibration_done"), states);
        // The camera centre (320, 180) must map to the screen centre (640, 360) within 6 px.
        Point mid = SpotDetector.transformPoint(new Point(320, 180), c.spotState.homography);
        near(640, 360, mid.x, mid.y, 6);
        assertFalse(c.spotDetector.ignoredSpots.isEmpty());
        // Idling runs the posted toast that reports the ignored-spot count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.noise_spots_ignored, c.spotDetector.ignoredSpots.size()), ShadowToast.getTextOfLatestToast());
        assertEquals("digital.tomi8.classes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        feed(disc(frame(false), 600, 30));
        // One noise-only frame is fed first and the events are then cleared, so only the stroke is
        // counted.
        events.clear();
        // Discs at x 200, 240 and 280 on row 180 double to screen x 400, 480 and 560 at y 360;
        // together with the closing frame they give one down, two moves and two ups.
        for (int x = 200; x <= 280; x += 40) feed(disc(disc(frame(false), 600, 30), x, 180));
        feed(disc(frame(false), 600, 30));
        int[] actions = new int[events.size()];
        for (int i = 0; i < actions.length; i++) actions[i] = events.get(i).getAction();
        assertArrayEquals(new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP, MotionEvent.ACTION_UP}, actions);
        // the blob's outline sits about 3 camera px up-left of the disc (erode/dilate anchor)
        near(400, 360, events.get(0).getX(), events.get(0).getY(), 10);
        near(560, 360, events.get(2).getX(), events.get(2).getY(), 10);
        near(560, 360, events.get(3).getX(), events.get(3).getY(), 10);

        // six discs, twice: the touch is cancelled and the sensitivity is lowered with a toast
        events.clear();
        Mat six = frame(false);
        // Six discs sit on row 200 at x 80, 160 and so on up to 480.
        for (int k = 0; k < 6; k++) disc(six, 80 + 80 * k, 200);
        feed(six.clone());
        feed(six);
        assertEquals(MotionEvent.ACTION_CANCEL, events.get(1).getAction());
        // Index 3 is the first state after the three calibration states recorded earlier.
        assertEquals("notification_set:sensitivity_low", states.get(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.many_spots) + " " + app.getString(R.string.sensitivity_lowered),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualCalibrationByFourTouches() throws Exception {
        build(316);
        // With the view laid out at W by H, touches given in camera coordinates become the
        // corners, as the mappings at the end show.
        c.touchView.layout(0, 0, W, H);
        feed(frame(false));
        double[][] corners = {{60, 40}, {580, 40}, {580, 320}, {60, 320}};
        for (double[] p : corners)
            c.touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
        run(() -> frame(false), () -> c.spotState.transformReady);
        Point br = SpotDetector.transformPoint(new Point(580, 320), c.spotState.homography);
        near(1279, 719, br.x, br.y, 0.01);
        Point tl = SpotDetector.transformPoint(new Point(60, 40), c.spotState.homography);
        near(0, 0, tl.x, tl.y, 0.01);
    }

    @Test
    public void manualCalibrationByFourSpots() throws Exception {
        build(316);
        calibrate(21);
        double[][] corners = {{60, 40}, {580, 40}, {580, 320}, {60, 320}};
        for (int i = 0; i < 4; i++) {
            double[] p = corners[i];
            int n = i + 1;
            // Each corner's disc is fed until the controller has stored one more point; for
            // example, the corner at index 2 waits for a size of 3.
            run(() -> disc(frame(false), p[0], p[1]), () -> c.listeners.size() == n);
        }
        // a noise spot on the white screen is ignored, not taken as a fifth point
        run(() -> disc(frame(false), 300, 200), () -> !c.initializing);
        assertEquals(Arrays.asList("calibration_white_screen", "manual_calibration:1", "manual_calibration:2", "manual_calibration:3",
                "manual_calibration:4", "manual_calibration:5", "calibration_white_screen", "calibration_done"), states);
        assertEquals(4, c.listeners.size());
        // listeners keeps the points in touch order, so index 2 is the third corner (580, 320),
        // which must map to the bottom-right pixel.
        Point br = SpotDetector.transformPoint((Point) c.listeners.get(2), c.spotState.homography);
        near(1279, 719, br.x, br.y, 0.01);
    }

    @Test
    public void ballCalibrationOnColourFrames() throws Exception {
        build(788);
        calibrate(31);
        Mat f = new Mat();
        // The marker frame is turned to three channels and gets a filled disc of radius 20 in BGR
        // (60, 200, 60) at the centre. It is then fed as PNG-encoded bytes.
        Imgproc.cvtColor(frame(true), f, Imgproc.COLOR_GRAY2BGR);
        Imgproc.circle(f, new Point(320, 180), 20, new Scalar(60, 200, 60), -1);
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", f, png);
        run(() -> png, () -> !c.initializing);
        assertEquals("ball_calibration", states.get(0));
        assertEquals("calibration_done", states.get(states.size() - 1));
        assertTrue(c.spotState.transformReady);
        // the camera view shows the (immutable) decoded frame, the found ball filled green
        Bitmap shown = ((BitmapDrawable) c.touchView.getDrawable()).getBitmap();
        // (320, 100) lies on plain background above the disc, so it keeps the grey value; the
        // centre is compared with alpha masked off.
        assertEquals(Color.rgb(128, 128, 128), shown.getPixel(W / 2, 100));
        assertEquals(Color.GREEN & 0xffffff, shown.getPixel(W / 2, H / 2) & 0xffffff);
    }

    @Test
    public void debugCalibrationShowsSpotsWithoutTouching() throws Exception {
        build(316);
        calibrate(51);
        run(() -> frame(true), () -> !c.initializing);
        assertEquals(Arrays.asList("calibration_done_debug"), states);
        assertTrue(c.autoSensitivityLocked);
        // After debug calibration a disc produces no pointer events, and the overlay uses the
        // detector's drawing Mat itself.
        feed(disc(frame(false), 320, 180));
        assertTrue(events.isEmpty());
        assertSame(c.spotDetector.drawMat, c.overlayMat);
    }

    @Test
    public void cameraControlPerPid() {
        build(316);
        // 1920 by 1080 has the most pixels of the three, although it is not listed last.
        c.selectLargestResolution(new int[][]{{640, 480}, {1920, 1080}, {1280, 720}});
        assertEquals(1920, c.frameWidth);
        assertEquals(1080, c.frameHeight);
        c.sensitivityLevel = 3;
        // With pid 316 at sensitivity 3, the filter turns on backlight compensation, turns off
        // auto exposure and sets exposure to 500; turning it off reverses both flags. Pid 788 at
        // sensitivity 2 leaves compensation off and uses 900.
        c.setIrFilter(true);
        assertTrue(c.camera.backlightCompensation);
        assertFalse(c.camera.autoExposure);
        assertEquals(500, c.camera.exposureLevel);
        c.setIrFilter(false);
        assertFalse(c.camera.backlightCompensation);
        assertTrue(c.camera.autoExposure);
        c.cameraPid = 788;
        c.sensitivityLevel = 2;
        c.setIrFilter(true);
        assertFalse(c.camera.backlightCompensation);
        assertEquals(900, c.camera.exposureLevel);
    }

    @Test
    public void lightFadesToMainColourAndPulses() throws Exception {
        build(316);
        FanController light = c.mainPwmLight;
        // While initializing is true, setMainColor leaves the light's mode empty; once it is
        // cleared, the same call starts a softset fade.
        c.setMainColor(10, 20, 30);
        assertEquals("", light.mode);
        c.initializing = false;
        c.setMainColor(10, 20, 30);
        assertEquals("softset", light.mode);
        // the light's own timer steps it: the fade takes 10 steps, then holds
        run(() -> frame(false), () -> light.elapsedSteps >= 11);
        Thread.sleep(300);
        assertEquals(11, light.elapsedSteps);
        // a pulse goes on breathing past its 5 steps
        light.configurePulse(0, 0, 255, 5);
        run(() -> frame(false), () -> light.elapsedSteps > 11);
        c.notificationCount = 2;
        // FanControlTask kind 1 resets the controller's notification count from 2 to 0.
        new FanControlTask(1, c).run();
        assertEquals(0, c.notificationCount);
    }
}
