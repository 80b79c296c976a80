/*
 * Writes the animator's current float onto the target delegate's end icon on every frame. Kind 0
 * writes alpha; any other kind writes both scale axes, so one class serves fade and scale
 * animations.
 */
package app.calibration.ui;

import android.animation.ValueAnimator;

/**
 * Kind 0 sets a PasswordToggleDelegate's end icon alpha, any other kind its scale.
 */
public final class UpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public UpdateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        PasswordToggleDelegate delegate = (PasswordToggleDelegate) target;
        // getAnimatedValue gives a Float only for animators built with ofFloat; an int animator
        // would make this cast throw.
        float value = (Float) animation.getAnimatedValue();
        switch (kind) {
            case 0:
                delegate.endIconView.setAlpha(value);
                break;
            default:
                // X and Y get the same value, so the icon scales evenly about its pivot.
                delegate.endIconView.setScaleX(value);
                delegate.endIconView.setScaleY(value);
                break;
        }
    }
}
