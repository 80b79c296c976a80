/*
 * Keeps touch identities stable from frame to frame. processSpots lets each previous spot that has
 * not lifted claim one nearby current spot, passing on its trackIndex and an updated pressure.
 * updateTracks then marks claimed spots as continuing, re-adds unclaimed previous spots as lifts,
 * numbers new spots, sorts by trackIndex and stores the result as previousSpots. A frame with no
 * spots turns every tracked spot into a lift and clears the history, so numbering restarts at 1 on
 * the next touch.
 */
package com.renrenia.t8_touch_driver;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;

import org.opencv.core.Point;

/**
 * trackIndex is the tracked index, and the injector uses trackIndex − 1 as the pointer id. state is
 * 0 new, 2 continuing, 1 lifted. matchedFrames counts matched frames. lastIndex holds the last
 * index handed out.
 */
public final class SpotTracker {
    /**
     * The last frame's sorted result, lifted spots included, and null after an empty frame; its
     * samples are the same objects that were handed back to the caller.
     */
    public ArrayList<TouchSample> previousSpots;
    public int lastIndex;

    public static boolean isNear(TouchSample a, TouchSample b, float threshold) {
        return Math.abs(a.position.x - b.position.x) < threshold && Math.abs(a.position.y - b.position.y) < threshold;
    }

    public static double distance(Point point1, Point point2) {
        return Math.sqrt(Math.pow(point1.x - point2.x, 2.0d) + Math.pow(point1.y - point2.y, 2.0d));
    }

    // Matches the current spots to the previous frame's spots so they keep their pointer index
    protected void processSpots(ArrayList<TouchSample> currentTouchSamples) {
        boolean hasPreviousSpots;

        if (previousSpots != null && !previousSpots.isEmpty()) {
            hasPreviousSpots = true;
        } else {
            hasPreviousSpots = false;
        }

        if (hasPreviousSpots) {
            for (int i = 0; i < previousSpots.size(); i++) {
                if (previousSpots.get(i).state != 1) {
                    for (int j = 0; j < currentTouchSamples.size(); j++) {

                        // The match gate widens with pressure, which here follows recent movement:
                        // pressure 10 allows 70 px. Spots matched in fewer than 3 frames use a
                        // fixed 100 px.
                        float maxDistance = previousSpots.get(i).pressure * 2.0f + 50.0f;

                        if (previousSpots.get(i).matchedFrames < 3) {
                            maxDistance = 100.0f;
                        }

                        if (isNear(currentTouchSamples.get(j), previousSpots.get(i), maxDistance)) {

                            double dis = distance(currentTouchSamples.get(j).position, previousSpots.get(i).position);
                            // The box test above and this Euclidean test must both pass, and a
                            // current spot already claimed by an earlier previous spot is passed
                            // over.
                            if (dis < maxDistance && currentTouchSamples.get(j).trackIndex == 0) {
                                currentTouchSamples.get(j).matchedFrames = previousSpots.get(i).matchedFrames + 1;

                                // Movement under 4 px is treated as jitter, and the previous
                                // position is kept.
                                if (dis < 4) {
                                    currentTouchSamples.get(j).position = previousSpots.get(i).position;
                                }


                                if (currentTouchSamples.get(j).trackIndex == 0) {
                                    currentTouchSamples.get(j).trackIndex = previousSpots.get(i).trackIndex;
                                    // Clearing the previous spot's index stops updateTracks from
                                    // reporting it as lifted.
                                    previousSpots.get(i).trackIndex = 0;
                                    // Running average of step length: a 20 px step after pressure
                                    // 10 gives (20 + 10 + 1) / 2 = 15.5, truncated to 15.
                                    currentTouchSamples.get(j).pressure = (int) ((dis + (double) previousSpots.get(i).pressure + 1.0d) / 2);
                                    // Each previous spot claims at most one current spot: the
                                    // first in list order inside the gate, not the nearest.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Log.d("spot_tracker", "Last was UP: " + previousSpots.get(i).trackIndex);
                }
            }

            updateTracks(currentTouchSamples);
            return;
        }

        // With no history, numbering restarts, so the first new spot gets index 1.
        lastIndex = 0;
        updateTracks(currentTouchSamples);
    }

    public final void updateTracks(ArrayList<TouchSample> cur) {
        // cur is the caller's list, so lifts added here reach the injector; this path returns
        // before sorting.
        if (cur.isEmpty()) {
            if (previousSpots != null && !previousSpots.isEmpty()) {
                for (int i = 0; i < previousSpots.size(); i++) {
                    if (previousSpots.get(i).trackIndex != 0 && previousSpots.get(i).state != 1) {
                        previousSpots.get(i).state = 1;
                        cur.add(previousSpots.get(i));
                    }
                }
            }
            previousSpots = null;
            return;
        }
        try {
            for (int i = 0; i < cur.size(); i++) {
                // A positive index was inherited in processSpots, so the spot continues as state
                // 2.
                if (cur.get(i).trackIndex > 0) {
                    cur.get(i).state = 2;
                }
            }
            if (previousSpots != null) {
                for (int i = 0; i < previousSpots.size(); i++) {
                    // Previous spots still holding an index were not matched this frame and are
                    // reported once as lifted; state 1 keeps them from being reported again.
                    if (previousSpots.get(i).trackIndex != 0 && previousSpots.get(i).state != 1) {
                        previousSpots.get(i).state = 1;
                        cur.add(previousSpots.get(i));
                    }
                }
            }
            for (int i = 0; i < cur.size(); i++) {

                if (cur.get(i).trackIndex == 0) {
                    lastIndex++;

                    // After 17 indices, or when the next index is still held by a spot in cur,
                    // searches 0 to 16 for one not held by any spot in cur and continues
                    // numbering from there.
                    if (lastIndex >= 17 || TouchInjector.excludeIndex(cur, lastIndex).size() < cur.size()) {
                        Log.d("spot_tracker", "Buscando indexvalido: ");
                        for (int candidate = 0; candidate < 17; candidate++) {
                            boolean ok = false;
                            for (int j = 0; j < cur.size(); j++) {
                                if (cur.get(j).trackIndex == candidate) {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                Log.d("spot_tracker", "Nuevo index ajustado: " + candidate);
                                lastIndex = candidate;
                                break;
                            }
                        }
                    }

                    cur.get(i).state = 0;
                    cur.get(i).trackIndex = lastIndex;
                }
            }
        } catch (Exception e) {
            Log.d("spot_tracker", "Error: " + e.getMessage());
        }

        // Sorted ascending by trackIndex, so lifted and active spots are interleaved by index.
        cur.sort(new Comparator<TouchSample>() {
            @Override
            public int compare(TouchSample o1, TouchSample o2) {
                return Integer.compare(o1.trackIndex, o2.trackIndex);
            }
        });


        previousSpots = new ArrayList<>(cur);
    }
}
