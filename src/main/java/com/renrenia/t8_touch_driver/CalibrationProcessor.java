/*
 * Finds four ArUco markers in each camera frame, draws overlays on that frame, and turns the
 * markers into a calibration quad that is saved through a root shell and turned into a homography.
 * processFrame greys the frame and detects markers. It keeps one corner per id 1 to 4. Once all
 * four are present it maps an inset reference rectangle onto them, extrapolates the full frame
 * corners, and nudges those corners by a tilt-based offset. Marker positions that stay steady
 * between frames start an on-screen countdown. When pendingSend is true, the adjusted corners go
 * to sendCalibration, which writes the direction to a file, sorts the corners into quadrants and
 * sets homography and transformReady.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.opencv.aruco.Aruco;
import org.opencv.aruco.DetectorParameters;
import org.opencv.aruco.Dictionary;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public final class CalibrationProcessor {
    public Dictionary dictionary;
    public DetectorParameters detectorParams;
    public ArrayList cornerPoints;
    public int countdownSeconds;
    public String direction;
    public boolean countdownStarted;
    public boolean markersDetected;
    public long startTime;
    /**
     * Corner taken from the marker with id 1 on the last frame where all four ids were seen; it is
     * used to test whether the markers have stayed still.
     */
    public Point lastFirstCorner;
    /**
     * Corner taken from the marker with id 4 on that same frame, compared in the same stability
     * test.
     */
    public Point lastThirdCorner;
    /**
     * Index 0 to 3 stands for marker id 1 to 4 and tells whether that id was seen this frame; the
     * array must have at least four elements because processFrame writes indices 0 to 3 directly.
     */
    public Boolean[] cornerFilled;
    /**
     * Area in pixels of the largest marker kept so far for each id, with the same indexing as
     * cornerFilled.
     */
    public Integer[] cornerArea;
    public String primaryText;
    public String secondaryText;
    public boolean flag;
    public long timestamp;
    public float firstFactor;
    public float secondFactor;
    public Scalar primaryColor;
    public Scalar secondaryColor;
    /**
     * Pixel margin of the reference rectangle inside frameSize whose four corners are mapped onto
     * the four marker corners.
     */
    public int inset;
    public MatOfPoint2f transformSource;
    /**
     * Maps the sorted calibration quad onto the output rectangle for the chosen direction; it
     * keeps its previous value when the quadrant sort fails.
     */
    public Mat homography;
    public String TAG;
    /**
     * Set to true at the end of every sendCalibration call, even when homography was not
     * recomputed.
     */
    public boolean transformReady;
    /**
     * Checked on each complete detection; when true it is cleared and the current adjusted quad is
     * sent exactly once.
     */
    public boolean pendingSend;
    public Size frameSize;
    /**
     * When it equals 316, the direction written to the file becomes "ButtomUp" whatever direction
     * was detected.
     */
    public int heading;

    /**
     * Signed angle in degrees from vector p1→p2 to vector p3→p4. The size comes from acos of the
     * normalised dot product, and the sign from the 2D cross product. For example, (1,0) then
     * (0,1) gives a dot product of 0, so acos is 90, and a cross product of 1, so the result is
     * +90. A zero-length vector gives 0/0, so the result is NaN.
     */
    public static double angleBetween(Point point1, Point point2, Point point3, Point point4) {
        double double1 = point2.x - point1.x;
        double double2 = point2.y - point1.y;
        double double3 = point4.x - point3.x;
        double double4 = point4.y - point3.y;
        double sqrt = Math.sqrt((double2 * double2) + (double1 * double1));
        double sqrt2 = (((double1 * double3) + (double2 * double4)) / (Math.sqrt((double4 * double4) + (double3 * double3)) * sqrt));
        double acos = Math.acos(sqrt2);
        if (((double1 * double4) - (double2 * double3)) < 0.0d) {
            acos = -acos;
        }
        return Math.toDegrees(acos);
    }

    /**
     * Angle in degrees of p1→p2 from atan2, in the range −180 to 180; because image y grows
     * downward, positive angles point down the screen.
     */
    public static double directionAngle(Point point1, Point point2) {
        return Math.toDegrees(Math.atan2(point2.y - point1.y, point2.x - point1.x));
    }

    /**
     * Classifies the signs of p1 − p2. processFrame passes the marker centre and its first corner.
     * For example, centre (10,10) and corner (15,15) give −5 and −5, so the result is "UpDown".
     * Any zero difference, or dx < 0 with dy > 0, falls through to "RigtLeft".
     */
    public static String directionName(Point point1, Point point2) {
        double double1 = point1.x - point2.x;
        double double2 = point1.y - point2.y;
        if ((double1 < 0.0d) && (double2 < 0.0d)) {
            return "UpDown";
        }
        if (double1 > 0.0d && double2 < 0.0d) {
            return "LeftRight";
        }
        if (double1 > 0.0d && double2 > 0.0d) {
            return "ButtomUp";
        }
        return "RigtLeft";
    }

    /**
     * mat must be BGRA and is rewritten in place as a grey RGBA image with overlays. All state
     * changes beyond cornerFilled and cornerArea happen only when ids 1 to 4 are all found in the
     * same frame.
     */
    public final void processFrame(Mat mat) {
        ArrayList<Mat> markerCorners = new ArrayList<>();
        ArrayList<Mat> rejected = new ArrayList<>();
        Mat markerIds = new Mat();
        Mat gray = new Mat(mat.size(), CvType.CV_8UC1);
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY);
        // Writing the grey image back into mat keeps the RGBA layout, so the coloured overlays
        // drawn later stay visible on a grey picture.
        Imgproc.cvtColor(gray, mat, Imgproc.COLOR_GRAY2RGBA);
        Mat stackedTh = new Mat();
        Imgproc.threshold(gray, stackedTh, 230.0d, 255.0d, Imgproc.THRESH_BINARY);
        Imgproc.Canny(stackedTh, stackedTh, 0.0d, 200.0d);
        if (this.cornerPoints != null) {
            for (int i = 0; i < this.cornerPoints.size(); i++) {
                // In RGBA order this Scalar is opaque yellow; thickness −1 fills the radius-6 dot.
                Imgproc.circle(mat, (Point) this.cornerPoints.get(i), 6, new Scalar(255.0d, 255.0d, 0.0d, 255.0d), -1);
            }
        }
        // Detection reads the grey copy, so the circles drawn above never disturb it. Each entry
        // in markerCorners is a 1x4 corner Mat; markerIds holds one id per row in the same order.
        Aruco.detectMarkers(gray, this.dictionary, markerCorners, markerIds, this.detectorParams, rejected);
        // The reset runs every frame, so an id missing from this frame makes the pass incomplete
        // even if it was seen earlier.
        Boolean[] bArr = this.cornerFilled;
        bArr[0] = false;
        bArr[1] = false;
        bArr[2] = false;
        bArr[3] = false;
        Integer[] numArr = this.cornerArea;
        numArr[0] = 0;
        numArr[1] = 0;
        numArr[2] = 0;
        numArr[3] = 0;
        // With no markers the method returns without touching the countdown or the last-corner
        // fields.
        if (!markerCorners.isEmpty()) {
            Point point5 = new Point();
            Point point6 = new Point();
            Point point7 = new Point();
            Point point8 = new Point();
            Point frameCenter = new Point(mat.width() / 2.0d, mat.height() / 2.0d);
            for (int i2 = 0; i2 < markerCorners.size(); i2++) {
                // Each corner is read from column j of the two-channel 1x4 Mat. ArUco lists the
                // corners clockwise, starting at the marker's own top-left.
                Point point1 = new Point(markerCorners.get(i2).col(0).get(0, 0)[0], markerCorners.get(i2).col(0).get(0, 0)[1]);
                Point point2 = new Point(markerCorners.get(i2).col(1).get(0, 0)[0], markerCorners.get(i2).col(1).get(0, 0)[1]);
                Point point3 = new Point(markerCorners.get(i2).col(2).get(0, 0)[0], markerCorners.get(i2).col(2).get(0, 0)[1]);
                Point point4 = new Point(markerCorners.get(i2).col(3).get(0, 0)[0], markerCorners.get(i2).col(3).get(0, 0)[1]);
                // The centre is the midpoint of diagonal corners 0 and 2, truncated to whole
                // pixels; direction is overwritten for each marker, so the last marker in the list
                // decides it.
                String str = directionName(new Point((int) ((point1.x + point3.x) / 2.0d), (int) ((point1.y + point3.y) / 2.0d)), point1);
                this.direction = str;
                ArrayList arrayList3 = new ArrayList();
                arrayList3.add(new MatOfPoint(new Point[]{point1, point2, point3, point4}));
                Imgproc.fillPoly(mat, arrayList3, new Scalar(0.0d, 255.0d, 0.0d, 255.0d));
                // contourArea of the four corners is the marker's area in pixels, truncated to an
                // int.
                int area = (int) Imgproc.contourArea((Mat) arrayList3.get(0));
                // Per marker id keep the largest marker's matching corner
                int markerId = (int) markerIds.get(i2, 0)[0];
                // Id 1 supplies its corner 0, id 2 corner 1, id 3 corner 2 and id 4 corner 3, so
                // point5 to point8 run TL, TR, BR, BL. Any other id is ignored, and with the
                // strict < comparison the first marker wins a tie.
                if (markerId == 1) {
                    if (!bArr[0] || numArr[0] < area) {
                        bArr[0] = true;
                        numArr[0] = area;
                        point5 = point1;
                    }
                } else if (markerId == 2) {
                    if (!bArr[1] || numArr[1] < area) {
                        bArr[1] = true;
                        numArr[1] = area;
                        point6 = point2;
                    }
                } else if (markerId != 3) {
                    if (markerId == 4 && (!bArr[3] || numArr[3] < area)) {
                        bArr[3] = true;
                        numArr[3] = area;
                        point8 = point4;
                    }
                } else if (!bArr[2] || numArr[2] < area) {
                    bArr[2] = true;
                    numArr[2] = area;
                    point7 = point3;
                }
            }
            if (this.cornerFilled[0] && this.cornerFilled[1] && this.cornerFilled[2] && this.cornerFilled[3]) {
                this.markersDetected = true;
                ArrayList arrayList4 = new ArrayList();
                // The reference rectangle goes in TL, TR, BR, BL order to match point5 to point8;
                // getPerspectiveTransform needs both lists in the same corner order.
                arrayList4.add(new Point(this.inset, this.inset));
                double width = this.frameSize.width;
                int i6 = this.inset;
                arrayList4.add(new Point(width - i6, i6));
                arrayList4.add(new Point(this.frameSize.width - this.inset, this.frameSize.height - this.inset));
                arrayList4.add(new Point(this.inset, this.frameSize.height - this.inset));
                MatOfPoint2f matOfPoint2f = new MatOfPoint2f(new Point[]{new Point(((Point) arrayList4.get(0)).x, ((Point) arrayList4.get(0)).y), new Point(((Point) arrayList4.get(1)).x, ((Point) arrayList4.get(1)).y), new Point(((Point) arrayList4.get(2)).x, ((Point) arrayList4.get(2)).y), new Point(((Point) arrayList4.get(3)).x, ((Point) arrayList4.get(3)).y)});
                MatOfPoint2f matOfPoint2f2 = new MatOfPoint2f(new Point[]{new Point(point5.x, point5.y), new Point(point6.x, point6.y), new Point(point7.x, point7.y), new Point(point8.x, point8.y)});
                // The transform maps frame-space reference coordinates into camera space at the
                // markers. Passing the full frame corners through it below extrapolates past the
                // inset to where the whole frame edge lies.
                Mat perspectiveTransform = Imgproc.getPerspectiveTransform(matOfPoint2f, matOfPoint2f2);
                ArrayList arrayList5 = new ArrayList();
                ArrayList arrayList6 = new ArrayList();
                arrayList6.add(new Point(0.0d, 0.0d));
                arrayList6.add(new Point(this.frameSize.width, 0.0d));
                arrayList6.add(new Point(this.frameSize.width, this.frameSize.height));
                arrayList6.add(new Point(0.0d, this.frameSize.height));
                arrayList5.add(SpotDetector.transformPoint((Point) arrayList6.get(0), perspectiveTransform));
                arrayList5.add(SpotDetector.transformPoint((Point) arrayList6.get(1), perspectiveTransform));
                arrayList5.add(SpotDetector.transformPoint((Point) arrayList6.get(2), perspectiveTransform));
                arrayList5.add(SpotDetector.transformPoint((Point) arrayList6.get(3), perspectiveTransform));
                ArrayList arrayList7 = arrayList5;
                // Shoelace area of the detected corners, relative to the frame area
                double shoelaceSum = (point5.x * point6.y) + (point6.x * point7.y) + (point7.x * point8.y) + (point8.x * point5.y);
                // Example: a quad covering half the width and half the height has quadArea equal
                // to a quarter of the frame area, so areaRatio is 0.25. The shoelace formula needs
                // the corners in order around a simple polygon.
                double quadArea = Math.abs(shoelaceSum - ((point5.y * point6.x) + (point6.y * point7.x) + (point7.y * point8.x) + (point8.y * point5.x))) * 0.5d;
                Mat theFrame = mat;
                double areaRatio = quadArea / (gray.height() * gray.width());
                double y = ((Point) arrayList7.get(2)).y;
                double y2 = ((Point) arrayList7.get(0)).y;
                ArrayList arrayList8 = arrayList7;
                double x4 = ((Point) arrayList8.get(2)).x;
                double x5 = ((Point) arrayList8.get(0)).x;
                double d3 = y2 - (x5 * ((y - y2) / (x4 - x5)));
                double y3 = ((Point) arrayList8.get(1)).y;
                double y4 = ((Point) arrayList8.get(3)).y;
                double x6 = ((Point) arrayList8.get(1)).x;
                double x7 = ((Point) arrayList8.get(3)).x;
                double d4 = y4 - (x7 * ((y3 - y4) / (x6 - x7)));
                // Intersection of the diagonals; the result is not used
                if (((y - y2) / (x4 - x5)) != ((y3 - y4) / (x6 - x7))) {
                    double d5 = (d4 - d3) / (((y - y2) / (x4 - x5)) - ((y3 - y4) / (x6 - x7)));
                    new Point(d5, (d5 * ((y - y2) / (x4 - x5))) + d3);
                }
                // Axis-aligned bounding box of the extrapolated quad; its centre uses integer
                // halving of width and height.
                double min = Math.min(((Point) arrayList8.get(0)).x, Math.min(((Point) arrayList8.get(1)).x, Math.min(((Point) arrayList8.get(2)).x, ((Point) arrayList8.get(3)).x)));
                double min2 = Math.min(((Point) arrayList8.get(0)).y, Math.min(((Point) arrayList8.get(1)).y, Math.min(((Point) arrayList8.get(2)).y, ((Point) arrayList8.get(3)).y)));
                double max = Math.max(((Point) arrayList8.get(0)).x, Math.max(((Point) arrayList8.get(1)).x, Math.max(((Point) arrayList8.get(2)).x, ((Point) arrayList8.get(3)).x)));
                double max2 = Math.max(((Point) arrayList8.get(0)).y, Math.max(((Point) arrayList8.get(1)).y, Math.max(((Point) arrayList8.get(2)).y, ((Point) arrayList8.get(3)).y)));
                Rect rect = new Rect((int) min, (int) min2, (int) (max - min), (int) (max2 - min2));
                Point rectCenter = new Point(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
                // The offset is reversed for the "UpDown" orientation and is ±20 pixels at full
                // strength.
                double offsetScale = this.direction.equals("UpDown") ? -20.0d : 20.0d;
                // Signed angle between the left edge (TL→BL) and the right edge (TR→BR); its sine
                // becomes the y tilt term. When the edges are parallel the sine is 0.
                double angleBetween = angleBetween((Point) arrayList8.get(0), (Point) arrayList8.get(3), (Point) arrayList8.get(1), (Point) arrayList8.get(2));
                // Signed angle between the top edge and the bottom edge; its negated sine becomes
                // the x tilt term.
                double sin = -Math.sin(Math.toRadians(angleBetween((Point) arrayList8.get(0), (Point) arrayList8.get(1), (Point) arrayList8.get(3), (Point) arrayList8.get(2))));
                double sin2 = Math.sin(Math.toRadians(angleBetween));
                // Each corner's distance from the frame centre, scaled by areaRatio; dividing by
                // distanceSum below makes the four weights sum to 1.
                double distance = SpotTracker.distance(frameCenter, (Point) arrayList8.get(0)) * areaRatio;
                double distance2 = SpotTracker.distance(frameCenter, (Point) arrayList8.get(1)) * areaRatio;
                double distance3 = SpotTracker.distance(frameCenter, (Point) arrayList8.get(2)) * areaRatio;
                double distance4 = SpotTracker.distance(frameCenter, (Point) arrayList8.get(3)) * areaRatio;
                double distanceSum = distance + distance2 + distance3 + distance4;
                double directionAngle = directionAngle(rectCenter, (Point) arrayList8.get(0));
                double directionAngle2 = directionAngle(rectCenter, (Point) arrayList8.get(1));
                double directionAngle3 = directionAngle(rectCenter, (Point) arrayList8.get(2));
                double directionAngle4 = directionAngle(rectCenter, (Point) arrayList8.get(3));
                // Each offset points from the bounding-box centre toward its corner, with a length
                // equal to that corner's share of distanceSum. With equal distances each share is
                // 0.25.
                Point point9 = new Point((Math.cos(Math.toRadians(directionAngle)) * distance) / distanceSum, (distance * Math.sin(Math.toRadians(directionAngle))) / distanceSum);
                Point point10 = new Point((distance2 * Math.cos(Math.toRadians(directionAngle2))) / distanceSum, (Math.sin(Math.toRadians(directionAngle2)) * distance2) / distanceSum);
                Point point11 = new Point((distance3 * Math.cos(Math.toRadians(directionAngle3))) / distanceSum, (Math.sin(Math.toRadians(directionAngle3)) * distance3) / distanceSum);
                Point point12 = new Point((distance4 * Math.cos(Math.toRadians(directionAngle4))) / distanceSum, (distance4 * Math.sin(Math.toRadians(directionAngle4))) / distanceSum);
                // Blend the per-corner offsets with the tilt of the detected quad
                point9.x = ((point9.x * 0.2d) + (sin * 0.8d)) * offsetScale;
                point9.y = ((point9.y * 0.2d) + (sin2 * 0.8d)) * offsetScale;
                point10.x = ((point10.x * 0.2d) + (sin * 0.8d)) * offsetScale;
                point10.y = ((point10.y * 0.2d) + (sin2 * 0.8d)) * offsetScale;
                point11.x = ((point11.x * 0.2d) + (sin * 0.8d)) * offsetScale;
                point11.y = ((point11.y * 0.2d) + (sin2 * 0.8d)) * offsetScale;
                point12.x = ((point12.x * 0.2d) + (sin * 0.8d)) * offsetScale;
                point12.y = ((point12.y * 0.2d) + (sin2 * 0.8d)) * offsetScale;
                ArrayList arrayList9 = arrayList8;
                // The green outline is drawn before the offsets are added, so it shows the quad
                // before adjustment.
                Imgproc.line(theFrame, (Point) arrayList9.get(0), (Point) arrayList9.get(1), new Scalar(0.0d, 255.0d, 0.0d, 255.0d), 2);
                Imgproc.line(theFrame, (Point) arrayList9.get(1), (Point) arrayList9.get(2), new Scalar(0.0d, 255.0d, 0.0d, 255.0d), 2);
                Imgproc.line(theFrame, (Point) arrayList9.get(2), (Point) arrayList9.get(3), new Scalar(0.0d, 255.0d, 0.0d, 255.0d), 2);
                Imgproc.line(theFrame, (Point) arrayList9.get(3), (Point) arrayList9.get(0), new Scalar(0.0d, 255.0d, 0.0d, 255.0d), 2);
                ((Point) arrayList9.get(0)).x += point9.x;
                ((Point) arrayList9.get(0)).y += point9.y;
                ((Point) arrayList9.get(1)).x += point10.x;
                ((Point) arrayList9.get(1)).y += point10.y;
                ((Point) arrayList9.get(2)).x += point11.x;
                ((Point) arrayList9.get(2)).y += point11.y;
                ((Point) arrayList9.get(3)).x += point12.x;
                ((Point) arrayList9.get(3)).y += point12.y;
                // Both tracked corners must move less than 3.5 pixels since the previous complete
                // detection; the first steady frame only records the start time.
                if (SpotTracker.distance(point5, this.lastFirstCorner) < 3.5d && SpotTracker.distance(point8, this.lastThirdCorner) < 3.5d) {
                    if (!this.countdownStarted) {
                        this.startTime = System.currentTimeMillis();
                        this.countdownStarted = true;
                    } else {
                        // Whole elapsed seconds come from integer division. Example:
                        // countdownSeconds 5 and 2300 ms elapsed give 5 − 2 = 3. During the first
                        // second the value equals countdownSeconds and is not drawn, and after
                        // expiry it goes negative and is hidden.
                        int remainingSeconds = (int) (this.countdownSeconds - (System.currentTimeMillis() - this.startTime) / 1000L);
                        if (remainingSeconds < this.countdownSeconds && remainingSeconds >= 0) {
                            // Font face 2 at scale 4 and thickness 12, shifted by 40 pixels so the
                            // digit sits near the frame centre.
                            Imgproc.putText(mat, Integer.toString(remainingSeconds), new Point((mat.width() / 2) - 40, (mat.height() / 2) + 40), 2, 4.0d, new Scalar(255.0d, 255.0d, 0.0d, 255.0d), 12);
                        }
                    }
                } else {
                    // Any movement beyond the threshold restarts the countdown from scratch.
                    this.startTime = 0L;
                    this.countdownStarted = false;
                }
                // Updated only on complete detections, so a frame without all four ids does not
                // break the stability chain.
                this.lastFirstCorner = point5;
                this.lastThirdCorner = point8;
                // Sending depends only on pendingSend, not on the countdown reaching zero; the
                // countdown is reset so it starts fresh afterwards.
                if (this.pendingSend) {
                    this.countdownStarted = false;
                    this.startTime = 0L;
                    this.pendingSend = false;
                    sendCalibration(arrayList9, this.frameSize, this.direction);
                }
            }
        }
    }


    /**
     * Expects the TL, TR, BR, BL quad from processFrame. It first records the direction through a
     * root shell, then derives homography from the quad and size.
     */
    public final void sendCalibration(final ArrayList<Point> arrayList, final Size size, String str) {
        transformSource = new MatOfPoint2f();
        transformSource.fromList(arrayList);


        Log.d(TAG, "Direction: " + str + " /// " + heading);
        // The outer single quotes make the shell's echo keep the inner double quotes, producing a
        // one-element JSON array.
        final String string = "'[{\"direction\": \"" + (heading == 316 ? "ButtomUp" : str) + "\"}]'";
        DataOutputStream dataOutputStream = null;
        Process exec = null;
        try {
            // "su 0" opens a root shell that reads the commands from stdin; "exit 0" ends it so
            // that waitFor can return.
            exec = Runtime.getRuntime().exec("su 0");
            BufferedReader br = new BufferedReader(new InputStreamReader(exec.getErrorStream()));
            dataOutputStream = new DataOutputStream(exec.getOutputStream());
            dataOutputStream.writeBytes("echo " + string + " > /data/calib_data\n");
            dataOutputStream.writeBytes("chmod 644 /data/calib_data\n");
            dataOutputStream.writeBytes("exit 0\n");
            dataOutputStream.flush();
            exec.waitFor();
            // Drain the shell's error output
            while (br.readLine() != null) {
            }
        } catch (Exception e) {
            // A failed shell step is only printed; execution continues to the cleanup and to the
            // homography step.
            e.printStackTrace();
        } catch (final Throwable th) {
            // This branch handles throwables that are not Exceptions: it closes the stream and
            // destroys the process, then rethrows, so no homography is built.
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (exec != null) {
                    exec.destroy();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            throw th;
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (exec != null) {
                exec.destroy();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Sort the points into quadrants around their centroid
        Point[] corners = new Point[4];
        // Imgproc.moments treats the points as a contour, so m10/m00 and m01/m00 give the area
        // centroid, truncated to int.
        Moments moments = Imgproc.moments(transformSource);
        int pX = (int) (moments.get_m10() / moments.get_m00());
        int pY = (int) (moments.get_m01() / moments.get_m00());
        int sortedCount = 0;
        for (int i = 0; i < transformSource.rows(); i++) {
            double x = transformSource.get(i, 0)[0];
            double y = transformSource.get(i, 0)[1];
            // The first point in each quadrant fills its slot: index 2 is bottom-right and 3 is
            // bottom-left, giving TL, TR, BR, BL. A point lying exactly on the centroid's row or
            // column matches no slot.
            if (x < pX && y < pY && corners[0] == null) {
                corners[0] = new Point(x, y);
                sortedCount++;
            } else if (x > pX && y < pY && corners[1] == null) {
                corners[1] = new Point(x, y);
                sortedCount++;
            } else if (x < pX && y > pY && corners[3] == null) {
                corners[3] = new Point(x, y);
                sortedCount++;
            } else if (x > pX && y > pY && corners[2] == null) {
                corners[2] = new Point(x, y);
                sortedCount++;
            }
        }
        // With fewer than four distinct quadrants the sort is dropped and homography is left
        // unchanged.
        if (sortedCount < 4) {
            corners = null;
        }
        if (corners != null) {
            MatOfPoint2f destCorners;
            // "UpDown" sends the top-left point to the bottom-right pixel, a half-turn. "ButtomUp"
            // keeps the orientation. "LeftRight" and "RigtLeft" are the quarter turns: the top-left
            // point goes to the top-right and to the bottom-left pixel. Edges are at size - 1.
            if (str.equals("UpDown")) {
                destCorners = new MatOfPoint2f(new Point[]{new Point(size.width - 1.0d, size.height - 1.0d), new Point(0.0d, size.height - 1.0d), new Point(0.0d, 0.0d), new Point(size.width - 1.0d, 0.0d)});
            } else if (str.equals("ButtomUp")) {
                destCorners = new MatOfPoint2f(new Point[]{new Point(0.0d, 0.0d), new Point(size.width - 1.0d, 0.0d), new Point(size.width - 1.0d, size.height - 1.0d), new Point(0.0d, size.height - 1.0d)});
            } else if (str.equals("LeftRight")) {
                destCorners = new MatOfPoint2f(new Point[]{new Point(size.width - 1.0d, 0.0d), new Point(size.width - 1.0d, size.height - 1.0d), new Point(0.0d, size.height - 1.0d), new Point(0.0d, 0.0d)});
            } else {
                destCorners = new MatOfPoint2f(new Point[]{new Point(0.0d, size.height - 1.0d), new Point(0.0d, 0.0d), new Point(size.width - 1.0d, 0.0d), new Point(size.width - 1.0d, size.height - 1.0d)});
            }
            // The destination corners are chosen from str as passed in; the heading override
            // applies only to the written file.
            this.homography = Imgproc.getPerspectiveTransform(new MatOfPoint2f(new Point[]{corners[0], corners[1], corners[2], corners[3]}), destCorners);
        }
        // transformReady becomes true even when the quadrant sort failed and homography was not
        // rebuilt.
        this.transformReady = true;

    }

}
