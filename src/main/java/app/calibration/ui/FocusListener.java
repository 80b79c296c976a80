/*
 * Ignores hasFocus itself: the wanted state comes only from the delegate's shouldShowEndIcon, read
 * at the moment of the change. target must be a PasswordToggleDelegate, or the cast fails.
 */
package app.calibration.ui;

import android.view.View;

/**
 * Kind 0, the only one, animates a PasswordToggleDelegate's end icon to its wanted state when the
 * field or the icon gains or loses focus.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final Object target;
    public final int kind;

    public FocusListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        PasswordToggleDelegate delegate = (PasswordToggleDelegate) target;
        delegate.animateTo(delegate.shouldShowEndIcon());
    }
}
