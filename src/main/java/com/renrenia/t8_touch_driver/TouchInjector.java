/*
 * Turns tracked spots into injected touch events through Instrumentation.sendPointerSync. Inject
 * splits a frame's spots by state into lifts, new spots and known spots; known means every state
 * except 0, so lifts start out in that list. It then sends pointer-up events for the lifts, one
 * ACTION_MOVE for the known pointers left, and down events for the new spots, growing the pointer
 * list one spot at a time. sendPointerEvent builds each multi-pointer event and then rewrites
 * activePointerIds from its pointer ids. findPointerSlot finds a pointer's position in that list,
 * which is the index packed into pointer-up and pointer-down actions.
 */
package com.renrenia.t8_touch_driver;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public final class TouchInjector {
    /**
     * Pointer ids, in order, of the last event sent successfully; Inject adjusts the list around
     * pointer up and down.
     */
    public ArrayList<Integer> activePointerIds;
    /**
     * Set on each ACTION_DOWN and reused as the down time of every later event in the gesture and
     * by SpotDetector.cancelTouch.
     */
    public long downTime;
    public Instrumentation instrumentation;

    /**
     * Mode "filter" keeps spots whose state equals action and "delete" drops them; any other mode
     * returns an empty list, and an empty input is returned as is.
     */
    public static List<TouchSample> filterSpots(ArrayList<TouchSample> spots, int action, String mode) {
        if (spots.size() == 0) {
            return spots;
        }
        ArrayList<TouchSample> filtered = new ArrayList<>();
        if (mode.equals("filter")) {
            for (int i = 0; i < spots.size(); i++) {
                if (spots.get(i).state == action) {
                    filtered.add(spots.get(i));
                }
            }
        } else if (mode.equals("delete")) {
            for (int i = 0; i < spots.size(); i++) {
                if (spots.get(i).state != action) {
                    filtered.add(spots.get(i));
                }
            }
        }
        return filtered;
    }

    /**
     * Compares against trackIndex, not against the pointer id trackIndex − 1.
     */
    public static ArrayList<TouchSample> excludeIndex(List<TouchSample> spots, int index) {
        ArrayList<TouchSample> kept = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            if (spots.get(i).trackIndex != index) {
                kept.add(spots.get(i));
            }
        }
        return kept;
    }

    protected final void Inject(ArrayList<TouchSample> spots) {

        if (spots.size() > 0) {
            List<TouchSample> filtered_up = filterSpots(spots, 1, "filter");
            List<TouchSample> filtered_down = filterSpots(spots, 0, "filter");
            List<TouchSample> filtered_move = filterSpots(spots, 0, "delete");
            int spotCount = filtered_down.size() + filtered_move.size();
            if (filtered_up.size() > 0) {
                // When every remaining pointer is lifted, the first one ends the gesture with ACTION_UP
                int firstUp = 0;
                // spotCount minus new spots equals the count of known pointers, so this is true when
                // every known pointer is lifting. For example, with two lifting and none
                // continuing, one gets POINTER_UP and the other gets UP.
                if ((spotCount - filtered_down.size()) == filtered_up.size()) {
                    firstUp = 1;
                }
                for (int i = firstUp; i < filtered_up.size(); i++) {
                    Log.d("system_touch", "indexccc:" + (filtered_up.get(i).trackIndex - 1) + " Indice: " + findPointerSlot(filtered_up.get(i).trackIndex - 1) + " Action: " + MotionEvent.ACTION_POINTER_UP);
                    // The lifting pointer is still listed in its own event, so sendPointerEvent
                    // re-adds it; the next line removes its id.
                    sendPointerEvent(filtered_move, MotionEvent.ACTION_POINTER_UP, filtered_up.get(i).trackIndex - 1);
                    activePointerIds.remove(Integer.valueOf(filtered_up.get(i).trackIndex - 1));
                    // Removed from the list so that following events and the final ACTION_MOVE no
                    // longer carry this pointer.
                    filtered_move = excludeIndex(filtered_move, filtered_up.get(i).trackIndex);
                }
                if (firstUp == 1) {
                    // By now only the first lift remains in filtered_move, so the ACTION_UP
                    // carries that single pointer and leaves the list empty, with nothing to move.
                    sendPointerEvent(filtered_move, MotionEvent.ACTION_UP, filtered_move.get(0).trackIndex - 1);
                    activePointerIds.remove(Integer.valueOf(filtered_up.get(0).trackIndex - 1));
                    filtered_move = excludeIndex(filtered_move, filtered_up.get(0).trackIndex);
                }
            }
            if (filtered_move.size() > 0) {
                sendPointerEvent(filtered_move, MotionEvent.ACTION_MOVE, -1);
            }
            if (filtered_down.size() > 0) {
                int firstDown = 0;
                // With no pointer still down, the first new spot opens the gesture with
                // ACTION_DOWN and a fresh downTime; the rest follow as ACTION_POINTER_DOWN.
                if (filtered_move.size() == 0) {
                    activePointerIds.add(filtered_down.get(0).trackIndex - 1);
                    filtered_move.add(filtered_down.get(0));
                    firstDown = 1;
                    sendPointerEvent(filtered_move, MotionEvent.ACTION_DOWN, filtered_down.get(0).trackIndex - 1);
                }
                for (int i = firstDown; i < filtered_down.size(); i++) {
                    Log.d("system_touch", "----Pressing: " + (filtered_down.get(i).trackIndex - 1));
                    // The id is appended before sending so that findPointerSlot can locate it:
                    // after a DOWN for id 0 the list is [0], adding id 1 gives [0, 1] and slot 1,
                    // and the action becomes POINTER_DOWN | (1 << 8).
                    activePointerIds.add(filtered_down.get(i).trackIndex - 1);
                    filtered_move.add(filtered_down.get(i));
                    sendPointerEvent(filtered_move, MotionEvent.ACTION_POINTER_DOWN, filtered_down.get(i).trackIndex - 1);
                }
                return;
            }
            return;
        }
    }

    public final void sendPointerEvent(List<TouchSample> touchSamples, int action, int index) {
        if (touchSamples.size() == 0) {
            return;
        }
        MotionEvent.PointerProperties[] pointerPropertiesArr = new MotionEvent.PointerProperties[touchSamples.size()];
        MotionEvent.PointerCoords[] pointerCoordsArr = new MotionEvent.PointerCoords[touchSamples.size()];
        for (int i = 0; i < touchSamples.size(); i++) {
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            pp.id = touchSamples.get(i).trackIndex - 1;
            pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc.x = (float) touchSamples.get(i).position.x;
            pc.y = (float) touchSamples.get(i).position.y;
            pointerPropertiesArr[i] = pp;
            pointerCoordsArr[i] = pc;
        }
        MotionEvent ev = null;
        // These three actions carry no pointer index, so index is ignored for them.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if (action == MotionEvent.ACTION_DOWN) {
                downTime = SystemClock.uptimeMillis();
            }
            ev = MotionEvent.obtain(this.downTime, SystemClock.uptimeMillis(), action, touchSamples.size(), pointerPropertiesArr, pointerCoordsArr, 0, 0, 1.0f, 1.0f, 0, 0, 4098, 0);
        } else {
            int pointerSlot = findPointerSlot(index);
            if (pointerSlot == -1) {
                // When the pointer id is missing from activePointerIds, no event is sent.
                return;
            }
            // The pointer's slot is packed into bits 8 and up of the action, as MotionEvent
            // expects for pointer up and down.
            ev = MotionEvent.obtain(this.downTime, SystemClock.uptimeMillis(), action | (pointerSlot << 8), touchSamples.size(), pointerPropertiesArr, pointerCoordsArr, 0, 0, 1.0f, 1.0f, 0, 0, 4098, 0);
        }
        try {
            this.instrumentation.sendPointerSync(ev);
            // Rebuilt only after a successful send, so on an exception the list keeps its earlier
            // contents.
            activePointerIds.clear();
            for (int i = 0; i < ev.getPointerCount(); i++) {
                activePointerIds.add(ev.getPointerId(i));
            }
            ev.recycle();
            if (action == MotionEvent.ACTION_UP) {
                // After a multi-pointer ACTION_UP, a separate single-pointer ACTION_UP is also
                // sent at the first sample's position, with the current time as its down time.
                this.instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) touchSamples.get(0).position.x, (float) touchSamples.get(0).position.y, 0));
            }
        } catch (Exception e) {
            Log.d("system_touch", "Err Touch> " + e.getMessage());
        }
    }

    public final int findPointerSlot(int pointerId) {
        int i = 0;
        while (i < activePointerIds.size()) {
            // Comparing a boxed Integer with an int unboxes it, so this compares values.
            if (activePointerIds.get(i) == pointerId) {
                return i;
            }
            i++;
        }
        Log.d("system_touch", "Not Found");
        return -1;
    }
}
