/*
 * Checks how four calibration corners are turned into a homography. Corners given in any order are
 * sorted into screen quadrants and mapped onto the screen's corner pixels, rotated by the
 * orientation string. An input that leaves a quadrant empty keeps the previous homography.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationSortTest {
    /**
     * Asserts that the homography sends a camera point to the expected screen point within 1e-6
     * pixels.
     */
    static void maps(Mat h, Point from, double x, double y) {
        Point p = SpotDetector.transformPoint(from, h);
        assertEquals(x, p.x, 1e-6);
        assertEquals(y, p.y, 1e-6);
    }

    @Test
    public void cornersAreSortedIntoQuadrants() {
        OpenCVLoader.initDebug();
        CalibrationProcessor p = new CalibrationProcessor();
        p.TAG = "calibration";
        p.homography = new Mat();
        Point tl = new Point(40, 30), tr = new Point(610, 20), br = new Point(600, 330), bl = new Point(50, 320);
        // Corners map to pixel 0 and to width or height minus one, so for 1280 by 720 the far
        // corner is (1279, 719).
        Size screen = new Size(1280, 720);
        // corners as the guide asks for them, one after another round the screen, from any corner
        p.sendCalibration(new ArrayList<>(Arrays.asList(br, bl, tl, tr)), screen, "ButtomUp");
        assertTrue(p.transformReady);
        maps(p.homography, tl, 0, 0);
        maps(p.homography, tr, 1279, 0);
        maps(p.homography, br, 1279, 719);
        maps(p.homography, bl, 0, 719);

        // "UpDown" turns the screen half round
        p.sendCalibration(new ArrayList<>(Arrays.asList(tr, br, bl, tl)), screen, "UpDown");
        maps(p.homography, tl, 1279, 719);
        maps(p.homography, br, 0, 0);

        // "LeftRight" and "RigtLeft" turn it a quarter round
        p.sendCalibration(new ArrayList<>(Arrays.asList(tl, tr, br, bl)), screen, "LeftRight");
        maps(p.homography, tl, 1279, 0);
        maps(p.homography, bl, 0, 0);
        p.sendCalibration(new ArrayList<>(Arrays.asList(tl, tr, br, bl)), screen, "RigtLeft");
        maps(p.homography, tl, 0, 719);
        maps(p.homography, tr, 0, 0);

        // two points in one quadrant leave a slot empty: the homography stays as it was
        Mat before = p.homography;
        // transformReady is cleared first, so the assertion shows that the rejected set still
        // marks the transform ready while keeping the same matrix object.
        p.transformReady = false;
        p.sendCalibration(new ArrayList<>(Arrays.asList(tl, new Point(60, 40), br, bl)), screen, "ButtomUp");
        assertSame(before, p.homography);
        assertTrue(p.transformReady);
    }
}
