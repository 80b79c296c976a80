/*
 * Checks three rules of the spot pipeline: how SpotTracker gives ids and marks lifts from frame to
 * frame, how SpotDetector rejects points near ignored spots or off the frame, and how it
 * transforms points by a homography. processSpots edits the list it is given in place: it ends up
 * holding matched, new and lifted spots ordered by trackIndex, which the list equality checks rely
 * on. Across these tests a state of 0 marks a new spot, 2 a matched one and 1 a lifted one.
 * OpenCV's native library is loaded first because Mat needs it.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpotRulesTest {
    @Before
    public void load() {
        OpenCVLoader.initDebug();
    }

    static TouchSample spot(double x, double y, int radius) {
        TouchSample s = new TouchSample();
        s.position = new Point(x, y);
        s.radius = radius;
        return s;
    }

    static ArrayList<TouchSample> frame(TouchSample... spots) {
        return new ArrayList<>(Arrays.asList(spots));
    }

    @Test
    public void trackerKeepsIdsAndLiftsLostSpots() {
        SpotTracker tracker = new SpotTracker();
        TouchSample a = spot(300, 100, 5), b = spot(100, 100, 5);
        tracker.processSpots(frame(a, b));
        // Ids are handed out in list order starting from 1.
        assertEquals(1, a.trackIndex);
        assertEquals(2, b.trackIndex);
        assertEquals(0, a.state);

        // matched spots keep their ids whatever their order; a move under 4 px snaps back
        TouchSample b2 = spot(140, 100, 5), a2 = spot(302, 101, 5);
        ArrayList<TouchSample> f = frame(b2, a2);
        tracker.processSpots(f);
        assertEquals(Arrays.asList(a2, b2), f);
        assertEquals(1, a2.trackIndex);
        assertEquals(2, a2.state);
        // a2 moved by (2,1), under the 4 px snap, so its position is reset to a's (300,100); b2
        // moved 40 px and keeps its new position.
        assertEquals(new Point(300, 100), a2.position);
        assertEquals(2, b2.trackIndex);
        assertEquals(140, b2.position.x, 0);

        // a spot not seen again is lifted; a far one gets the next id
        TouchSample b3 = spot(150, 100, 5), c = spot(600, 400, 5);
        f = frame(b3, c);
        tracker.processSpots(f);
        assertEquals(Arrays.asList(a2, b3, c), f);
        // a had no match in this frame, so a2 comes back with state 1 under its old id 1.
        assertEquals(1, a2.state);
        assertEquals(2, b3.trackIndex);
        assertEquals(3, c.trackIndex);
        assertEquals(0, c.state);

        // an empty frame lifts all, then numbering starts over
        f = frame();
        tracker.processSpots(f);
        assertEquals(Arrays.asList(b3, c), f);
        assertEquals(1, c.state);
        TouchSample d = spot(10, 10, 5);
        tracker.processSpots(frame(d));
        assertEquals(1, d.trackIndex);

        // past 17 ids the lowest id no spot holds is taken
        tracker.lastIndex = 17;
        TouchSample e = spot(900, 600, 5);
        tracker.processSpots(frame(e));
        assertEquals(2, e.trackIndex);

        // a wrapped counter skips an id that a live spot still holds
        tracker.lastIndex = 1;
        // e2 lies exactly on e and keeps id 2 by matching, so the new g may not take 2 and gets 1.
        TouchSample e2 = spot(900, 600, 5), g = spot(10, 10, 5);
        tracker.processSpots(frame(e2, g));
        assertEquals(2, e2.trackIndex);
        assertEquals(1, g.trackIndex);
    }

    @Test
    public void spotValidityDropsIgnoredBoxAndOffScreen() {
        SpotDetector detector = new SpotDetector();
        detector.frameSize = new Size(1280, 720);
        // Around the ignored spot at (500,500), a point within 29 px on both axes is rejected,
        // while a point 30 px off on either axis passes. Frame bounds include their edges (0 and
        // 1280x720) and reject anything past them.
        detector.ignoredSpots = frame(spot(500, 500, 3));
        assertFalse(detector.isValidSpot(new Point(529, 471)));
        assertTrue(detector.isValidSpot(new Point(530, 500)));
        assertTrue(detector.isValidSpot(new Point(500, 470)));
        assertTrue(detector.isValidSpot(new Point(0, 0)));
        assertTrue(detector.isValidSpot(new Point(1280, 720)));
        assertFalse(detector.isValidSpot(new Point(-1, 10)));
        assertFalse(detector.isValidSpot(new Point(10, 720.5)));
    }

    @Test
    public void homographyTransformDividesByPerspective() {
        Mat h = new Mat(3, 3, CvType.CV_64FC1);
        // Row-major h is [[2,0,10],[0,3,20],[0.001,0,1]]. For (100,50): x=2*100+10=210,
        // y=3*50+20=170, w=0.001*100+1=1.1, and both x and y are divided by w.
        h.put(0, 0, 2, 0, 10, 0, 3, 20, 0.001, 0, 1);
        Point p = SpotDetector.transformPoint(new Point(100, 50), h);
        assertEquals(210 / 1.1, p.x, 1e-9);
        assertEquals(170 / 1.1, p.y, 1e-9);
        Point q = new Point(7, 8);
        // A null matrix gives back the same Point object, untransformed.
        assertSame(q, SpotDetector.transformPoint(q, null));
    }
}
