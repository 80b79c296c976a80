/*
 * Plain mutable record with no logic. Fields start at Java defaults, so position is null and state
 * is 0, new.
 */
package com.renrenia.t8_touch_driver;

import org.opencv.core.Point;

/**
 * One bright spot: its radius, the tracked index, the state (0 new, 2 continuing, 1 lifted), the
 * count of matched frames, and pressure, the recent movement.
 */
public final class TouchSample {
    public Point position;
    public int radius;
    public int trackIndex;
    public int state;
    public int matchedFrames;
    public int pressure;
}
