package com.renrenia.t8_touch_driver;

import org.opencv.core.Point;

/**
 * One bright spot. top is its radius, right the tracked index, bottom the state (0 new, 2
 * continuing, 1 lifted), left the count of matched frames, and pressure the recent movement.
 */
public final class TouchSample {
    public Point position;
    public int top;
    public int right;
    public int bottom;
    public int left;
    public int pressure;
}
