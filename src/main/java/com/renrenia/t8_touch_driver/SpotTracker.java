package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;

import org.opencv.core.Point;

/**
 * right is the tracked index, and the injector uses right − 1 as the pointer id. bottom is the
 * state: 0 new, 2 continuing, 1 lifted. left counts matched frames. missedFrames holds the last
 * index handed out.
 */
public final class SpotTracker {
    public ArrayList previousSpots;
    public int missedFrames;

    /**
     * Box test; both axis differences must be strictly below threshold.
     */
    public static boolean isNear(TouchSample a, TouchSample b, float threshold) {
        return Math.abs(a.position.x - b.position.x) < threshold && Math.abs(a.position.y - b.position.y) < threshold;
    }

    public static double distance(Point point1, Point point2) {
        return Math.sqrt(Math.pow(point1.x - point2.x, 2.0d) + Math.pow(point1.y - point2.y, 2.0d));
    }

    // Matches the current spots to the previous frame's spots so they keep their pointer index
    protected void processSpots(ArrayList currentTouchSamples) {
        boolean hasPreviousSpots;

        if (previousSpots != null && !previousSpots.isEmpty()) {
            hasPreviousSpots = true;
        } else {
            hasPreviousSpots = false;
        }

        if (hasPreviousSpots) {
            for (int i6 = 0; i6 < previousSpots.size(); i6++) {
                if (((TouchSample) previousSpots.get(i6)).bottom != 1) {
                    for (int i7 = 0; i7 < currentTouchSamples.size(); i7++) {

                        // The match radius grows with recent movement. A pressure of 10 gives 70.
                        // Tracks matched fewer than 3 times use a fixed 100 instead.
                        float maxDistance = ((TouchSample) previousSpots.get(i6)).pressure * 2.0f + 50.0f;

                        if (((TouchSample) previousSpots.get(i6)).left < 3) {
                            maxDistance = 100.0f;
                        }

                        if (isNear((TouchSample) currentTouchSamples.get(i7), (TouchSample) previousSpots.get(i6), maxDistance)) {

                            double dis = distance(((TouchSample) currentTouchSamples.get(i7)).position, ((TouchSample) previousSpots.get(i6)).position);
                            if (dis < maxDistance && ((TouchSample) currentTouchSamples.get(i7)).right == 0) {
                                ((TouchSample) currentTouchSamples.get(i7)).left = ((TouchSample) previousSpots.get(i6)).left + 1;

                                // Movement under 4 px snaps back to the previous position, which
                                // suppresses jitter.
                                if (dis < 4) {
                                    ((TouchSample) currentTouchSamples.get(i7)).position = ((TouchSample) previousSpots.get(i6)).position;
                                }


                                // Only the first unclaimed current spot takes the index. Zeroing
                                // the previous spot's index keeps updateTracks from reporting it
                                // as lifted.
                                if (((TouchSample) currentTouchSamples.get(i7)).right == 0) {
                                    ((TouchSample) currentTouchSamples.get(i7)).right = ((TouchSample) previousSpots.get(i6)).right;
                                    ((TouchSample) previousSpots.get(i6)).right = 0;
                                    ((TouchSample) currentTouchSamples.get(i7)).pressure = (int) ((dis + (double) ((TouchSample) previousSpots.get(i6)).pressure + 1.0d) / 2);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A spot already reported as lifted is never matched again, so its index is
                    // not carried forward.
                    Log.d("spot_tracker", "Last was UP: " + ((TouchSample) previousSpots.get(i6)).right);
                }
            }

            updateTracks(currentTouchSamples);
            return;
        }

        // With no history, index numbering restarts from 1.
        missedFrames = 0;
        updateTracks(currentTouchSamples);
    }

    /**
     * On an empty frame, every previous spot that still holds an index is re-emitted once with
     * state 1 so it gets lifted. The history is then cleared.
     */
    public final void updateTracks(ArrayList cur) {
        if (cur.isEmpty()) {
            if (previousSpots != null && !previousSpots.isEmpty()) {
                for (int i3 = 0; i3 < previousSpots.size(); i3++) {
                    if (((TouchSample) previousSpots.get(i3)).right != 0 && ((TouchSample) previousSpots.get(i3)).bottom != 1) {
                        ((TouchSample) previousSpots.get(i3)).bottom = 1;
                        cur.add((TouchSample) previousSpots.get(i3));
                    }
                }
            }
            previousSpots = null;
            return;
        }
        try {
            for (int i4 = 0; i4 < cur.size(); i4++) {
                if (((TouchSample) cur.get(i4)).right > 0) {
                    ((TouchSample) cur.get(i4)).bottom = 2;
                }
            }
            if (previousSpots != null) {
                for (int i5 = 0; i5 < previousSpots.size(); i5++) {
                    // Previous spots left unmatched are appended as lifted.
                    if (((TouchSample) previousSpots.get(i5)).right != 0 && ((TouchSample) previousSpots.get(i5)).bottom != 1) {
                        ((TouchSample) previousSpots.get(i5)).bottom = 1;
                        cur.add((TouchSample) previousSpots.get(i5));
                    }
                }
            }
            for (int i6 = 0; i6 < cur.size(); i6++) {

                if (((TouchSample) cur.get(i6)).right == 0) {
                    missedFrames++;

                    // After 17 indices, or when the next index is still held by a spot in cur,
                    // searches 0 to 16 for one not held by any spot in cur and continues
                    // numbering from there.
                    if (missedFrames >= 17 || TouchInjector.excludeIndex(cur, missedFrames).size() < cur.size()) {
                        Log.d("spot_tracker", "Buscando indexvalido: ");
                        for (int i2 = 0; i2 < 17; i2++) {
                            boolean ok = false;
                            for (int i7 = 0; i7 < cur.size(); i7++) {
                                if (((TouchSample) cur.get(i7)).right == i2) {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                Log.d("spot_tracker", "Nuevo index ajustado: " + i2);
                                missedFrames = i2;
                                break;
                            }
                        }
                    }

                    ((TouchSample) cur.get(i6)).bottom = 0;
                    ((TouchSample) cur.get(i6)).right = missedFrames;
                }
            }
        } catch (Exception e) {
            Log.d("spot_tracker", "Error: " + e.getMessage());
        }

        // Sorting by index keeps pointer order stable between frames.
        cur.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Integer.compare(((TouchSample) o1).right, ((TouchSample) o2).right);
            }
        });


        // Only the list is copied; the samples are the same objects that the injector receives.
        previousSpots = new ArrayList(cur);
    }
}
