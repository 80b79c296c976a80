/*
 * Forwards each frame of a value animator by kind. Kind 0 comes from the FadeDelegate constructor
 * and copies the animated float into the end icon view's alpha. Kind 1 comes from the other
 * constructor and makes the parent of the action bar's container view redraw.
 */
package app.calibration.ui;

import android.animation.ValueAnimator;
import android.view.View;

import actionbar.ActionBarImpl;
import viewanim.ContainerUpdateListener;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimationUpdateListener(ContainerUpdateListener target, View view) {
        this.kind = 1;
        this.target = target;
    }

    public AnimationUpdateListener(FadeDelegate target) {
        this.kind = 0;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0: {
                FadeDelegate fd = (FadeDelegate) target;
                // The animator must produce Float values, such as one built with ofFloat, or this
                // unboxing cast throws.
                float f = (Float) animation.getAnimatedValue();
                fd.endIconView.setAlpha(f);
                break;
            }
            default:
                ((View) ((ActionBarImpl) ((ContainerUpdateListener) target).actionBar).containerView
                        .getParent()).invalidate();
                break;
        }
    }
}
