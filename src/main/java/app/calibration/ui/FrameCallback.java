/*
 * Processes each camera frame for a touch calibration controller. It copies the buffer into an
 * OpenCV Mat, derives a colour and a grey image, then, while initializing, runs one step of a
 * state machine keyed on touchMode. After calibration it passes the grey image to the spot
 * detector instead. States change through markTouch, and no state step runs until stateDelay
 * milliseconds have passed since lastTouchTime while pending is set. All progress lives in
 * controller fields shared with other code. Finally an overlay Mat is copied into the touch view's
 * bitmap, about every 30 ms at most.
 */
package app.calibration.ui;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrenia.camera.IFrameCallback;
import com.renrenia.t8_touch_driver.CalibrationProcessor;
import com.renrenia.t8_touch_driver.FanController;
import com.renrenia.t8_touch_driver.SpotDetector;
import com.renrenia.t8_touch_driver.SpotTracker;
import com.renrenia.t8_touch_driver.TouchCameraController;
import com.renrenia.t8_touch_driver.TouchSample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import tasks.ToastRunnable;

public final class FrameCallback implements IFrameCallback {
    /**
     * Typed as Object, but every frame casts it to TouchCameraController, so no other type can be
     * passed.
     */
    public final Object calibrator;

    public FrameCallback(Object calibrator) {
        this.calibrator = calibrator;
    }

    @Override
    public void onFrame(ByteBuffer byteBuffer) {
        TouchCameraController controller = (TouchCameraController) calibrator;
        // All remaining bytes are copied out, which moves the buffer's position to its limit.
        byte[] frameBytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(frameBytes);
        // Pids 315 and 316 are read as one-channel frames; every other pid is read as four
        // channels, with the size taken from the controller.
        int type = controller.cameraPid == 315 || controller.cameraPid == 316 ? CvType.CV_8UC1 : CvType.CV_8UC4;
        Mat mat = new Mat(controller.frameHeight, controller.frameWidth, type);
        // For pid 788 the bytes are decoded as an encoded image into frameBitmap and converted
        // into colorMat, and mat is left unfilled. Other pids copy the raw bytes straight into
        // mat.
        if (controller.cameraPid == 788) {
            controller.frameBitmap = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length);
            Utils.bitmapToMat(controller.frameBitmap, controller.colorMat);
        } else {
            mat.put(0, 0, frameBytes);
        }
        // initializing selects the calibration path. Once a final state clears it, autoSensitivity
        // selects plain spot detection instead.
        if (controller.initializing) {
            if (controller.cameraPid == 788) {
                SpotDetector detector = controller.spotDetector;
                Mat m = controller.colorMat;
                // Undistortion runs only when the detector's pid is also 788. Otherwise the colour
                // image is used as-is.
                if (detector.cameraId.intValue() == 788) {
                    Mat undistorted = detector.scratchMat;
                    Calib3d.undistort(m, undistorted, detector.cameraMatrix, detector.distCoeffs,
                            detector.rectification);
                    m = undistorted;
                }
                // The clone stops colorMat from sharing data with the detector's undistort buffer,
                // which the next frame overwrites.
                controller.colorMat = m.clone();
                // grayMat is taken from the undistorted colour picture, so colorMat keeps the
                // colour that the ball search of state 32 needs.
                Imgproc.cvtColor(controller.colorMat, controller.grayMat, Imgproc.COLOR_RGB2GRAY);
            } else {
                // One-channel frames are expanded to RGB and then converted back to grey, so both
                // colorMat and grayMat hold this frame.
                Imgproc.cvtColor(mat, controller.colorMat, Imgproc.COLOR_GRAY2RGB);
                Imgproc.cvtColor(controller.colorMat, controller.grayMat, Imgproc.COLOR_RGB2GRAY);
            }
            // frames are skipped until the pause after the last touch has passed
            if (controller.pending && (System.currentTimeMillis() - controller.lastTouchTime) > controller.stateDelay) {
                // stateDelay is compared in milliseconds against lastTouchTime. Until it elapses,
                // no state below runs, though manual point capture further down still does.
                controller.pending = false;
            }
            // Each case does one step. cur ends up as overlayMat, and null means nothing new is
            // drawn for this frame.
            if (!controller.pending) {
                Mat cur = controller.colorMat;
                int mode = controller.touchMode;
                FanController pwm = controller.mainPwmLight;
                switch (mode) {
                    case 1:
                        Log.d(controller.logTag, "Calibration:" + controller.touchMode);
                        // State 1 starts focus assistance: it moves to 2, clears transformReady,
                        // reports the focus screen, turns the IR filter off and resets the light
                        // pulse.
                        controller.markTouch(2, 0);
                        controller.spotState.transformReady = false;
                        controller.calibrationListener.on_calibration_state("calibration_focus_assistant", "");
                        controller.setIrFilter(false);
                        pwm.configurePulse(0, 0, 255, 5);
                        // listeners holds the captured corner points that states 2 and 24 read. A
                        // new list drops any points from an earlier run.
                        controller.listeners = new ArrayList();
                        controller.autoSensitivityLocked = false;
                        cur = null;
                        break;
                    case 2:
                        controller.spotState.processFrame(cur);
                        if (controller.spotState.countdownStarted) {
                            // Counts whole seconds since startTime; for example 5 400 ms gives 5,
                            // which passes the check below.
                            int r = (int) ((System.currentTimeMillis() - controller.spotState.startTime) / 1000);
                            // Moves on once at least five whole seconds have passed since
                            // startTime. detectionStartTime then stamps the start of the three-second
                            // wait used by states 3, 31 and 51.
                            if (r >= 5) {
                                controller.detectionStartTime = System.currentTimeMillis();
                                controller.markTouch(3, 0);
                            }
                        }
                        // The point list is checked after the countdown, so with four captured
                        // points the last markTouch call in this step names state 24.
                        controller.spotState.cornerPoints = controller.listeners;
                        if (controller.spotState.cornerPoints.size() == 4) {
                            controller.setIrFilter(true);
                            controller.markTouch(24, 0);
                        }
                        break;
                    case 3:
                        // States 3, 31 and 51 wait for markers. On detection they flag the result
                        // for sending and move on; after 3000 ms without markers they return to
                        // state 2.
                        pwm.configurePulse(0, 0, 255, 50);
                        if (controller.spotState.markersDetected) {
                            controller.spotState.pendingSend = true;
                            controller.markTouch(4, 0);
                        } else {
                            if ((System.currentTimeMillis() - controller.detectionStartTime) > 3000) {
                                controller.markTouch(2, 0);
                            }
                        }
                        // processFrame gets a copy, so anything it draws lands on a separate Mat
                        // rather than on colorMat.
                        cur = cur.clone();
                        controller.spotState.processFrame(cur);
                        break;
                    case 4:
                        // State 4 waits until spotState reports transformReady, then shows the
                        // white screen and moves to state 5 with 300 as markTouch's second
                        // argument. lastFrameTime opens state 5's one-second window.
                        if (controller.spotState.transformReady) {
                            controller.setIrFilter(true);
                            controller.calibrationListener.on_calibration_state("calibration_white_screen", "");
                            controller.markTouch(5, 300);
                            controller.lastFrameTime = System.currentTimeMillis();
                        }
                        controller.spotState.processFrame(cur);
                        break;
                    case 5:
                        // For one second after lastFrameTime, state 5 runs the detector on grey
                        // frames, then moves to state 8.
                        if (((System.currentTimeMillis() - controller.lastFrameTime) < 1000)) {
                            Log.d(controller.logTag, "Capturando ruido");
                            controller.spotDetector.detectSpots(controller.grayMat, false, false, false,
                                    controller.spotState.homography, true);
                        } else {
                            controller.markTouch(8, 0);
                        }
                        controller.spotDetector.detectSpots(controller.grayMat, false, false, false,
                                controller.spotState.homography, true);
                        cur = null;
                        break;
                    case 9:
                        // State 9 ends calibration: it resets the countdown, clears initializing
                        // so later frames take the detection branch, enables autoSensitivity and
                        // applies the colour settings.
                        controller.spotState.countdownStarted = false;
                        controller.spotState.startTime = 0;
                        controller.initializing = false;
                        controller.autoSensitivity = true;
                        controller.applyColorSettings();
                        cur = null;
                        break;
                    case 8:
                        // State 8 posts a toast on the main looper when the detector has ignored
                        // spots, then reports done (done_debug when autoSensitivityLocked is set),
                        // launches the classes app and moves to 9.
                        if (!controller.spotDetector.ignoredSpots.isEmpty()) {
                            try {
                                new Handler(Looper.getMainLooper()).post(new ToastRunnable(12, controller));
                            } catch (Exception e) {
                                Log.d(controller.logTag, "Error al mostrar mensaje: " + e.getMessage());
                            }
                        }
                        controller.calibrationListener.on_calibration_state(!controller.autoSensitivityLocked
                                ? "calibration_done" : "calibration_done_debug", "");
                        controller.launchClassesApp();
                        controller.markTouch(9, 0);
                        cur = null;
                        break;
                    case 21:
                        // State 21 starts manual capture with the white screen and a fresh point
                        // list. States 22 and 23 then set pendingNotification, so the capture
                        // block below runs on each frame.
                        controller.setIrFilter(true);
                        pwm.configurePulse(255, 255, 0, 5);
                        controller.calibrationListener.on_calibration_state("calibration_white_screen", "");
                        controller.listeners = new ArrayList();
                        controller.markTouch(22, 300);
                        controller.lastFrameTime = System.currentTimeMillis();
                        cur = null;
                        break;
                    case 22:
                        Log.d(controller.logTag, "Saltando a manual");
                        controller.markTouch(23, 0);
                        // The second argument is the number of the next point to mark, starting at
                        // 1.
                        controller.calibrationListener.on_calibration_state("manual_calibration", 1 + "");
                        cur = null;
                        break;
                    case 23:
                        controller.pendingNotification = true;
                        cur = null;
                        break;
                    case 24:
                        // State 24 is reached only with four points, either from state 2 or from
                        // the capture below, so indices 0 to 3 exist. It averages them into a
                        // centre; for example x values 0, 100, 100 and 0 give 50.
                        double avx = (((Point) controller.listeners.get(0)).x + ((Point) controller.listeners.get(1)).x +
                                ((Point) controller.listeners.get(2)).x + ((Point) controller.listeners.get(3)).x) / 4.0;
                        double avy = (((Point) controller.listeners.get(0)).y + ((Point) controller.listeners.get(1)).y +
                                ((Point) controller.listeners.get(2)).y + ((Point) controller.listeners.get(3)).y) / 4.0;

                        // The averages are truncated to int. The direction name comes from that
                        // centre and the first point, and it goes to sendCalibration with the
                        // points and screen size.
                        String direction = CalibrationProcessor.directionName(new Point((int) avx,
                                (int) avy), (Point) controller.listeners.get(0));
                        controller.spotState.sendCalibration(controller.listeners, controller.screenSize, direction);
                        // Point capture ends here, so spots on the white screen that follows are not
                        // taken as points.
                        controller.pendingNotification = false;
                        controller.markTouch(4, 0);
                        cur = null;
                        break;
                    case 31:
                        // State 31 behaves like state 3, but on markers it sets the ball pulse,
                        // shows the ball calibration screen, clears primaryText and moves to 32.
                        if (controller.spotState.markersDetected) {
                            controller.spotState.pendingSend = true;
                            pwm.configurePulse(0, 255, 255, 5);
                            controller.calibrationListener.on_calibration_state("ball_calibration", "");
                            controller.spotState.primaryText = "";
                            controller.markTouch(32, 0);
                        } else {
                            if ((System.currentTimeMillis() - controller.detectionStartTime) > 3000) {
                                controller.markTouch(2, 0);
                            }
                        }
                        cur = cur.clone();
                        controller.spotState.processFrame(cur);
                        break;
                    case 32:
                        // State 32 looks for the ball. An HSV range mask is blurred, edge-detected
                        // and searched for contours, and each contour is tested for roundness and
                        // size.
                        Mat src = cur.clone();
                        // temp1 keeps the previous frame's radius, because secondFactor is reset to 0
                        // below.
                        float temp1 = controller.spotState.secondFactor;
                        cur = new Mat(src.size(), CvType.CV_8UC4);
                        // Once the state is DONE, detection is skipped and secondFactor keeps its last
                        // value.
                        if (!Objects.equals(controller.spotState.primaryText, "DONE")) {
                            Mat hi = new Mat();
                            Mat low = new Mat();
                            Mat mask0 = new Mat(src.size(), CvType.CV_8UC1);
                            // mask0 first holds a grey copy, but the blur of the range mask
                            // overwrites it two lines later.
                            Imgproc.cvtColor(src, mask0, Imgproc.COLOR_RGB2GRAY);
                            Imgproc.cvtColor(src, hi, Imgproc.COLOR_RGB2HSV);
                            // primaryColor and secondaryColor are the lower and upper HSV bounds of the
                            // mask.
                            Core.inRange(hi, controller.spotState.primaryColor, controller.spotState.secondaryColor, low);
                            Imgproc.GaussianBlur(low, mask0, new Size(9, 9), 0);
                            // Canny with thresholds 0 and 200 turns the blurred mask into edges
                            // that findContours can trace.
                            Imgproc.Canny(mask0, mask0, 0, 200);
                            ArrayList<MatOfPoint> contours = new ArrayList<>();
                            Imgproc.findContours(mask0, contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
                            MatOfPoint2f approx = new MatOfPoint2f();
                            controller.spotState.secondFactor = 0f;

                            for (int i = 0; i < contours.size(); i++) {
                                MatOfPoint2f contour = new MatOfPoint2f(contours.get(i).toArray());
                                double perimeter = Imgproc.arcLength(contour, true);
                                Imgproc.approxPolyDP(new MatOfPoint2f(contours.get(i).toArray()), approx, 0.03 * perimeter, true);

                                org.opencv.core.Point center = new org.opencv.core.Point();
                                float[] radius = new float[1];
                                Imgproc.minEnclosingCircle(contour, center, radius);

                                // a contour counts as the ball when it nearly fills its enclosing circle
                                double contourArea = Imgproc.contourArea(contours.get(i));
                                double circleArea = Math.PI * (radius[0] * radius[0]);
                                // This is the fraction of the enclosing circle the contour does
                                // not cover. At radius 20 the circle area is about 1257, so a
                                // contour area of 1000 gives about 0.20 and passes, while 800
                                // gives about 0.36 and fails.
                                double diffPercentage = (circleArea - contourArea) / circleArea;

                                // Only round contours with a radius above 13 count. Later matches
                                // in the loop overwrite secondFactor, so the last round contour
                                // sets the radius.
                                if (diffPercentage < 0.3 && radius[0] > 13f) {
                                    controller.spotState.secondFactor = radius[0];

                                    if (controller.spotState.secondFactor > 19f && controller.spotState.secondFactor < 22f) {
                                        Imgproc.rectangle(src,
                                                new org.opencv.core.Rect(
                                                        (int) (center.x - radius[0]),
                                                        (int) (center.y - radius[0]),
                                                        (int) radius[0] * 2, (int) radius[0] * 2),
                                                new Scalar(0, 255, 0),
                                                -1);
                                    } else {
                                        Imgproc.rectangle(src,
                                                new org.opencv.core.Rect(
                                                        (int) (center.x - radius[0]),
                                                        (int) (center.y - radius[0]),
                                                        (int) radius[0] * 2, (int) radius[0] * 2),
                                                new Scalar(0, 255, 0),
                                                -1);
                                    }
                                    // The match is labelled with its radius and the current
                                    // countdown text.
                                    Imgproc.putText(src, "R: " + controller.spotState.secondFactor + " - " + controller.spotState.secondaryText, center, Imgproc.FONT_HERSHEY_PLAIN, 1.0,
                                            new Scalar(255, 255, 0));
                                }
                            }
                            cur = src;
                        }

                        float temp2 = controller.spotState.secondFactor;
                        // With no ball this frame, the text, flag and timer stay as they were, and
                        // the unmarked frame becomes the overlay.
                        if (temp2 == 0) {
                            cur = src;
                        } else {
                            // firstFactor holds the last nonzero radius, so one empty frame does not
                            // reset the comparison.
                            if (temp1 != 0)
                                controller.spotState.firstFactor = temp1;
                            // For example, a previous radius of 20.4 and a current one of 21.9
                            // give 1.5, which is under 2.5, so the radius counts as stable.
                            float difference = Math.abs(controller.spotState.firstFactor - temp2);

                            // the radius has to stay stable for two seconds
                            if (difference < 2.5) {
                                // flag marks that a stable run began at timestamp. The first
                                // stable frame only starts the clock.
                                if (controller.spotState.flag) {
                                    long ctemp = System.currentTimeMillis() - controller.spotState.timestamp;
                                    if (ctemp > 2000) {
                                        controller.spotState.flag = false;
                                        controller.spotState.primaryText = "DONE";
                                    } else {
                                        controller.spotState.primaryText = "COUNTING";
                                        // Shows the elapsed seconds rounded up; for example 1 500
                                        // ms gives 2 500 / 1000 = 2.
                                        controller.spotState.secondaryText = (int) (ctemp + 1000) / 1000 + "";
                                    }
                                } else {
                                    controller.spotState.flag = true;
                                    controller.spotState.timestamp = System.currentTimeMillis();
                                }

                            } else {
                                // A change of 2.5 or more ends the stable run, so the two-second
                                // count starts over.
                                controller.spotState.flag = false;
                                controller.spotState.primaryText = "NOT FOUND";
                                controller.spotState.secondaryText = "";
                            }
                        }

                        // primaryText must be non-null here. State 31 sets it to an empty string
                        // before entering this state.
                        if (controller.spotState.primaryText.equals("COUNTING")) {
                            controller.calibrationListener.on_calibration_state("ball_calibration_counting", controller.spotState.secondaryText);
                        } else {
                            if (controller.spotState.primaryText.equals("DONE")) {
                                controller.markTouch(33, 0);
                            } else {
                                controller.calibrationListener.on_calibration_state("ball_calibration_counting", "NOT_FOUND");
                            }
                        }
                        break;
                    case 33:
                        // State 33 finishes after the ball step: it clears initializing, enables
                        // autoSensitivity, reports done and launches the classes app. Unlike state
                        // 9, it does not call applyColorSettings.
                        controller.initializing = false;
                        controller.autoSensitivity = true;
                        controller.calibrationListener.on_calibration_state(!controller.autoSensitivityLocked
                                ? "calibration_done" : "calibration_done_debug", "");
                        controller.launchClassesApp();
                        cur = null;
                        break;
                    case 51:
                        // State 51 waits for markers, then moves to 52 with 500 as markTouch's
                        // second argument. State 52 ends calibration with autoSensitivityLocked
                        // set and reports debug done.
                        if (controller.spotState.markersDetected) {
                            controller.spotState.pendingSend = true;
                            controller.setIrFilter(true);
                            controller.markTouch(52, 500);
                        } else {
                            if ((System.currentTimeMillis() - controller.detectionStartTime) > 3000) {
                                controller.markTouch(2, 0);
                            }
                        }
                        cur = cur.clone();
                        controller.spotState.processFrame(cur);
                        break;
                    case 52:
                        controller.initializing = false;
                        controller.autoSensitivity = true;
                        controller.applyColorSettings();
                        // Setting autoSensitivityLocked changes later frames: the two sensitivity
                        // flags passed to detectSpots flip, and drawMat becomes the overlay.
                        controller.autoSensitivityLocked = true;
                        controller.calibrationListener.on_calibration_state("calibration_done_debug", "");
                        cur = null;
                        break;
                    default:
                        cur = null;
                }
                controller.overlayMat = cur;
            }
            // Manual capture runs on every frame while pendingNotification is set, even when the
            // pending delay kept the state step above from running.
            if (controller.pendingNotification) {
                TouchSample touch = controller.spotDetector.detectSpots(controller.grayMat, controller.autoSensitivityLocked, false, true,
                        null, false);
                controller.touchState = touch;
                controller.overlayMat = controller.spotDetector.drawMat;
                if (touch != null) {
                    org.opencv.core.Point pos = touch.position;
                    // a new point is only taken when it is not close to one already marked
                    boolean isClose = false;
                    for (int i = 0; i < controller.listeners.size(); i++) {
                        // A spot at distance 80 from a marked point is dropped as the same point;
                        // one at 120 from every marked point is added.
                        if (SpotTracker.distance(pos, (Point) controller.listeners.get(i)) < 100) {
                            isClose = true;
                            break;
                        }
                    }
                    if (!isClose) {
                        controller.listeners.add(new Point(controller.touchState.position.x, controller.touchState.position.y));
                        Log.d(controller.logTag, "Radio:" + controller.touchState.radius + " Marque punto: " + controller.listeners.size());
                        // Reports the number of the next point to mark, which is one more than the
                        // points captured so far.
                        controller.calibrationListener.on_calibration_state("manual_calibration", controller.listeners.size() + 1 + "");

                        // After the fourth point the controller moves to the current state plus
                        // one; from state 23 that is 24, which sends the calibration.
                        if (controller.listeners.size() == 4)
                            controller.markTouch(controller.touchMode + 1, 0);
                    }
                }
            }

        } else if (controller.autoSensitivity) {
            // After calibration the grey image is rebuilt and passed to the detector with the
            // stored homography. The two sensitivity flags passed are always opposites.
            if (controller.cameraPid == 788)
                Imgproc.cvtColor(controller.colorMat, controller.grayMat, Imgproc.COLOR_RGB2GRAY);
            else {
                Imgproc.cvtColor(mat, controller.colorMat, Imgproc.COLOR_GRAY2RGB);
                Imgproc.cvtColor(controller.colorMat, controller.grayMat, Imgproc.COLOR_RGB2GRAY);
            }
            try {
                if (controller.grayMat != null) {
                    controller.spotDetector.detectSpots(controller.grayMat, controller.autoSensitivityLocked,
                            !controller.autoSensitivityLocked,
                            false, controller.spotState.homography, false);
                    if (controller.autoSensitivityLocked)
                        controller.overlayMat = controller.spotDetector.drawMat;
                } else
                    Log.d(controller.logTag, "calibration invalid");
            } catch (Exception e) {
                // Detection errors are only logged, so one bad frame does not stop later frames
                // from being processed.
                Log.d(controller.logTag, "ERR: " + e);
            }
        }
        // The preview is drawn only while initializing or while autoSensitivityLocked is set.
        // lastEventTime changes only after a successful conversion, so a failed frame is retried
        // on the next call.
        if (controller.autoSensitivityLocked || controller.initializing) {
            if ((System.currentTimeMillis() - controller.lastEventTime) > 30) {
                try {
                    if (controller.overlayMat != null) {
                        // The conversion writes into the existing frameBitmap, which must match
                        // overlayMat's size. A null overlay or a failed conversion is logged
                        // instead of drawn.
                        Utils.matToBitmap(controller.overlayMat, controller.frameBitmap);
                        controller.lastEventTime = System.currentTimeMillis();
                        controller.touchView.setImageBitmap(controller.frameBitmap);
                    } else
                        Log.d(controller.logTag, "Bitmap Error");
                } catch (Exception e) {
                    Log.d(controller.logTag, "Bitmap error> " + controller.frameBitmap);
                }
            }
        }
    }
}
