/*
 * Click handler that empties the text field of its target. It casts target to
 * PasswordToggleDelegate on every click, so target must be one.
 */
package app.calibration.ui;

import android.view.View;

/**
 * Kind 0, the only one, clears the field of a PasswordToggleDelegate.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The clicked view is not read; only target decides which field is cleared.
     */
    @Override
    public final void onClick(View view) {
        // The field's text watcher then hides the icon, as the field is empty.
        ((PasswordToggleDelegate) target).editText.getText().clear();
    }
}
