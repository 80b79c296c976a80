/*
 * Ties the end icon's visibility to an animation's bounds. Kind 0 belongs on a show animation, so
 * the icon is visible while it plays. Any other kind belongs on a hide animation, so the icon
 * stays until that animation finishes.
 */
package app.calibration.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Kind 0 shows a PasswordToggleDelegate's end icon when its animation starts, any other kind hides
 * it when its animation ends.
 */
public final class IconVisibilityListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int kind;

    public IconVisibilityListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        if (kind == 0) {
            ((PasswordToggleDelegate) target).textInputLayout.setEndIconVisible(true);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Hiding at the end rather than the start lets the whole hide animation be seen. A
        // cancelled animator also reaches onAnimationEnd, so the icon still goes.
        if (kind != 0) {
            ((PasswordToggleDelegate) target).textInputLayout.setEndIconVisible(false);
        }
    }
}
