/*
 * Checks the MotionEvent sequence that TouchInjector.Inject sends for each frame of TouchSamples.
 * State 0 spots go down, state 2 spots move and state 1 spots lift, and pointer slots are tracked
 * in activePointerIds. An Instrumentation subclass stores a copy of each event instead of
 * injecting it. sent() flattens the stored events into action/actionIndex/pointerCount:ids strings
 * and clears the list, so each assert sees only the latest Inject.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchInjectorTest {
    final List<MotionEvent> events = new ArrayList<>();

    static TouchSample spot(int index, int state) {
        TouchSample s = new TouchSample();
        s.position = new Point(index * 100, 50);
        s.trackIndex = index;
        s.state = state;
        return s;
    }

    /** action, action index, pointer count and the pointer ids of each event since the last call */
    String sent() {
        StringBuilder b = new StringBuilder();
        for (MotionEvent e : events) {
            b.append(e.getActionMasked()).append('/').append(e.getActionIndex()).append('/').append(e.getPointerCount());
            for (int i = 0; i < e.getPointerCount(); i++) b.append(i == 0 ? ':' : ',').append(e.getPointerId(i));
            b.append(' ');
        }
        events.clear();
        return b.toString().trim();
    }

    @Test
    public void liftsThenMoveThenDownsInPointerSlots() {
        OpenCVLoader.initDebug();
        TouchInjector injector = new TouchInjector();
        injector.activePointerIds = new ArrayList<>();
        injector.instrumentation = new Instrumentation() {
            @Override
            public void sendPointerSync(MotionEvent e) {
                // A copy is stored, so later reuse or recycling of e cannot change what sent()
                // reads.
                events.add(MotionEvent.obtain(e));
            }
        };
        // two new spots: DOWN, then POINTER_DOWN in slot 1
        injector.Inject(new ArrayList<>(Arrays.asList(spot(1, 0), spot(2, 0))));
        // Action codes are MotionEvent's: 0 DOWN, 1 UP, 2 MOVE, 5 POINTER_DOWN, 6 POINTER_UP. In
        // these frames each pointer id is one less than its spot's trackIndex.
        assertEquals("0/0/1:0 5/1/2:0,1", sent());
        // one lifts, one stays, one is new: POINTER_UP, MOVE, POINTER_DOWN
        injector.Inject(new ArrayList<>(Arrays.asList(spot(1, 1), spot(2, 2), spot(3, 0))));
        // The lift is sent with the old pointer set before the move, and the new pointer joins
        // only after, at index 1 behind id 1.
        assertEquals("6/0/2:0,1 2/0/1:1 5/1/2:1,2", sent());
        assertEquals(Arrays.asList(1, 2), injector.activePointerIds);
        // a third joins
        injector.Inject(new ArrayList<>(Arrays.asList(spot(2, 2), spot(3, 2), spot(4, 0))));
        assertEquals("2/0/2:1,2 5/2/3:1,2,3", sent());
        // the first and the last lift around one that stays: each POINTER_UP names its own slot
        injector.Inject(new ArrayList<>(Arrays.asList(spot(2, 1), spot(3, 2), spot(4, 1))));
        // After the first POINTER_UP removes id 1, the list is 2,3, so id 3's POINTER_UP carries
        // index 1, not its earlier index 2.
        assertEquals("6/0/3:1,2,3 6/1/2:2,3 2/0/1:2", sent());
        // the last one lifts: UP, then a lone UP
        injector.Inject(new ArrayList<>(Arrays.asList(spot(3, 1))));
        assertEquals("1/0/1:2 1/0/1:0", sent());
        assertTrue(injector.activePointerIds.isEmpty());
    }
}
