/*
 * Shared, stateless interpolators. One is linear; the other is a cubic curve through control
 * points (0, 0) and (0.2, 1), which starts at full speed and slows into its end.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Interpolators the end-icon animations fall back on when the theme gives none.
 */
public final class AnimationInterpolators {
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR =
            new PathInterpolator(0f, 0f, 0.2f, 1f);
}
