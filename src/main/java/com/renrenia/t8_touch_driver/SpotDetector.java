/*
 * Turns a grayscale camera frame into touch spots and acts on them. detectSpots binarizes and
 * cleans the frame and fits a minimum enclosing circle to each blob outline. Outside calibration,
 * each center is mapped through correctPoint, then checked with isValidSpot and a size limit.
 * Surviving spots are deduplicated and numbered by SpotTracker, then either injected through
 * TouchInjector or remembered in ignoredSpots so later frames reject points near them. A spot that
 * is too big, or too many spots, cancels the gesture and reports the cause to
 * reporter.autoAdjustSensitivity.
 */
package com.renrenia.t8_touch_driver;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class SpotDetector {
    public String logTag;
    public Mat drawMat;
    public Mat scratchMat;
    public Mat cameraMatrix;
    public Mat distCoeffs;
    public Mat rectification;
    public Size frameSize;
    public Mat edgeMat;
    public SpotTracker tracker;
    public Mat scratchMat2;
    public TouchInjector injector;
    public TouchCameraController reporter;
    public Integer cameraId;
    /**
     * Spots recorded by an ignorePixels pass; isValidSpot rejects points close to any of them, and
     * detectSpots creates the list if it is null.
     */
    public ArrayList<TouchSample> ignoredSpots;

    public final Point correctPoint(Point point, Mat mat) {
        MatOfPoint2f matOfPoint2f = new MatOfPoint2f(new Point[]{point});
        MatOfPoint2f matOfPoint2f2 = new MatOfPoint2f();
        // Only this camera gets lens distortion removed before the homography
        if (cameraId == 0x314) {
            // With no projection matrix passed, undistortPoints outputs normalized camera
            // coordinates rather than pixels, so for this camera the homography is applied to
            // normalized points.
            Calib3d.undistortPoints(matOfPoint2f, matOfPoint2f2, cameraMatrix, distCoeffs, rectification);
            return transformPoint(matOfPoint2f2.toArray()[0], mat);
        }
        return transformPoint(point, mat);
    }

    public final boolean isValidSpot(Point point) {
        Iterator<TouchSample> it;
        if (ignoredSpots.size() > 0) {
            for (it = ignoredSpots.iterator(); ; ) {
                if (!it.hasNext()) {
                    break;
                }
                TouchSample touchSample = it.next();
                int dif_min = 10;


                // A point is dropped when it lies within ten radii of an ignored spot on both
                // axes; for an ignored spot of radius 3 at (100, 100), any point with |dx| < 30
                // and |dy| < 30 is rejected.
                if (Math.abs(point.x - touchSample.position.x) < (dif_min * touchSample.radius) && Math.abs(point.y - touchSample.position.y) < (dif_min * touchSample.radius)) {
                    return false;
                }
            }
        }

        return point.x >= 0 && point.y >= 0 && point.x <= frameSize.width && point.y <= frameSize.height;
    }

    public final void cancelTouch() {
        // Sends ACTION_CANCEL at (0, 0) with the injector's last down time and empties the
        // injector's active pointer list; SpotTracker's history is left as it is.
        MotionEvent obtain = MotionEvent.obtain(injector.downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
        try {
            injector.instrumentation.sendPointerSync(obtain);
            injector.activePointerIds.clear();
        } catch (Exception e) {
            Log.d("system_touch", "Err Touch> " + e.getMessage());
        }
    }

    public final TouchSample detectSpots(Mat mat,
                                    boolean drawPoints,
                                    boolean simulateTouch,
                                    boolean calibrationMode,
                                    Mat macthPixelsMat,
                                    boolean ignorePixels) {
        ArrayList<MatOfPoint> arrayList = new ArrayList();

        ArrayList<TouchSample> touchSpots = new ArrayList();
        // Thresholds in place, overwriting the caller's frame: pixels above 230 become 255 and all
        // others become 0.
        Imgproc.threshold(mat, mat, 230.0d, 255.0d, Imgproc.THRESH_BINARY);

        // mat2 is the same Mat as drawMat, which gets a color copy of the binary image taken
        // before erosion, so outlines and circles are drawn over that copy.
        Mat mat2 = drawMat;
        if (drawPoints || calibrationMode) {
            Imgproc.cvtColor(mat, this.drawMat, Imgproc.COLOR_GRAY2BGR);
        }
        // Two erosions with a 2x2 kernel remove specks, then four dilations grow what survives, so
        // blobs end up larger than their thresholded outline.
        Imgproc.erode(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2.0d, 2.0d)), new Point(), 2);
        Imgproc.dilate(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2.0d, 2.0d)), new Point(), 4);
        Imgproc.Canny(mat, this.edgeMat, 0.0d, 200.0d);
        // RETR_EXTERNAL keeps only the outermost contours, so outlines nested inside a blob's edge
        // are dropped.
        Imgproc.findContours(edgeMat, arrayList, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        if (arrayList.size() > 0) {
            if (drawPoints) {
                Imgproc.drawContours(mat2, arrayList, -1, new Scalar(255.0d, 255.0d, 0.0d), 2);
            }

            for (int i = 0; i < arrayList.size(); i++) {
                Point point = null;
                try {
                    TouchSample enclosingCircle = enclosingSpot(arrayList.get(i));
                    if (enclosingCircle != null) {
                        if (calibrationMode) {
                            touchSpots.add(enclosingCircle);
                        } else {
                            if (drawPoints) {
                                point = enclosingCircle.position;
                                // Copies the uncorrected center for drawing, because position is
                                // replaced by its mapped value on the next line.
                                point = new Point(point.x, point.y);
                            }
                            enclosingCircle.position = correctPoint(enclosingCircle.position, macthPixelsMat);
                            if (!isValidSpot(enclosingCircle.position)) {
                                continue;
                            }
                            int radius = enclosingCircle.radius;
                            if (drawPoints) {
                                Imgproc.circle(mat2, point, radius, new Scalar(0.0d, 255.0d, 0.0d), 3);
                            }

                            double mSpotStageY = frameSize.height;
                            // Radius relative to frame height; with a height of 480, a radius of
                            // 48 gives 0.1 and passes, while 49 gives about 0.102 and aborts the
                            // whole frame.
                            double spotDetectionAreaPercentage = (radius / mSpotStageY);
                            double threshold = 0.1;

                            if (!(spotDetectionAreaPercentage >= 0.0 && spotDetectionAreaPercentage <= threshold)) {
                                cancelTouch();
                                reporter.autoAdjustSensitivity("BIG_SPOT");
                                return null;
                            }
                            touchSpots.add(enclosingCircle);
                        }


                    }
                } catch (Exception e) {
                    Log.d(this.logTag, "ERROR: " + e.getMessage());
                }
            }
        }



        ArrayList<TouchSample> finalTouchSpots = new ArrayList();
        // The count includes raw calibration spots too, and it is taken before near duplicates are
        // merged.
        if (touchSpots.size() > 5) {
            Log.d(this.logTag, "Many spots");
            cancelTouch();
            reporter.autoAdjustSensitivity("MANY_SPOTS");
            return null;
        }

        // Zero spots leave the result empty. Within a cluster only the last spot survives: with A
        // at (10, 10) and B at (25, 20), both within 30 on each axis, A is dropped and B is kept.
        if (touchSpots.size() != 1) {
            // Keep a spot only when no later spot lies close to it
            for (int i = 0; i < touchSpots.size(); i++) {
                boolean unique = true;
                for (int j = i + 1; j < touchSpots.size(); j++) {
                    if (SpotTracker.isNear(touchSpots.get(i), touchSpots.get(j), 30.0f)) {
                        unique = false;
                    }
                }
                if (unique) {
                    finalTouchSpots.add(touchSpots.get(i));
                }
            }

        } else {
            finalTouchSpots = touchSpots;
        }

        // processSpots edits this list in place: it sets trackIndex, state, pressure and
        // matchedFrames, and it appends previous spots that have just lifted, so injection and
        // ignoring see those lifts too.
        ArrayList<TouchSample> ts2 = new ArrayList<>(finalTouchSpots);

        tracker.processSpots(ts2);


        if (simulateTouch) {

            this.injector.Inject(ts2);

        } else if (ignorePixels && !ts2.isEmpty()) {
            if (ignoredSpots == null) {
                ignoredSpots = new ArrayList<>();
            }

            ignoredSpots.addAll(ts2);

            Log.d(logTag, "ignore_pixels: " + ignoredSpots.size());
        }

        // Tracking may append lifted spots, so a calibration frame returns a spot only when
        // exactly one entry remains after processSpots.
        if (ts2.size() == 1 && calibrationMode) {
            return ts2.get(0);
        }

        return null;
    }


    /**
     * Applies a 3x3 homography H: x' = (h00·x + h01·y + h02) / w and y' = (h10·x + h11·y + h12) /
     * w, where w = h20·x + h21·y + h22. A null H returns the input point itself.
     */
    public static Point transformPoint(Point point, Mat homography) {
        if (homography == null) {
            return point;
        }
        return new Point((((homography.get(0, 0)[0] * point.x) + (homography.get(0, 1)[0] * point.y)) + homography.get(0, 2)[0]) / (((homography.get(2, 0)[0] * point.x) + (homography.get(2, 1)[0] * point.y)) + homography.get(2, 2)[0]), (((homography.get(1, 0)[0] * point.x) + (homography.get(1, 1)[0] * point.y)) + homography.get(1, 2)[0]) / (((homography.get(2, 0)[0] * point.x) + (homography.get(2, 1)[0] * point.y)) + homography.get(2, 2)[0]));
    }

    /**
     * radius holds the circle's radius truncated to int. A radius of 0.9 gives 0 but still returns a
     * sample; only a radius of exactly 0 returns null.
     */
    public static TouchSample enclosingSpot(MatOfPoint contour) {
        Point point = new Point();
        float[] fArr = new float[1];
        Imgproc.minEnclosingCircle(new MatOfPoint2f(contour.toArray()), point, fArr);
        float f = fArr[0];
        if (f > 0.0f) {
            TouchSample touchSample = new TouchSample();
            touchSample.position = point;
            touchSample.radius = (int) f;
            return touchSample;
        }
        return null;
    }
}
