/*
 * Drives the dropdown end icon through shared fields. setUp builds both animators, and setEditText
 * takes the field and puts a touch listener on it. showHideDropdown toggles the popup and starts
 * the fade-out, which chains into the fade-in. setUp must have run before showHideDropdown, which
 * cancels and starts the animators it builds. The holder's setEndIconDelegate keeps that order.
 */
package app.calibration.ui;

import android.animation.ValueAnimator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import animation.AnimationInterpolators;

/**
 * Dropdown end icon for an AutoCompleteTextView. A touch up on the field toggles the dropdown; the
 * icon then fades out and fades back in checked while the dropdown shows.
 */
public final class FadeDelegate extends EndIconDelegate {
    public AutoCompleteTextView autoCompleteTextView;
    public ValueAnimator fadeOutAnim;
    public ValueAnimator fadeInAnim;
    public long dropdownPopupActivatedAt;
    public boolean dropdownPopupDirty;

    public FadeDelegate(TextInputLayoutHolder holder) {
        super(holder);
    }

    @Override
    public final void setUp() {
        fadeInAnim = ValueAnimator.ofFloat(0f, 1f);
        fadeInAnim.setInterpolator(AnimationInterpolators.LINEAR_INTERPOLATOR);
        fadeInAnim.setDuration(50);
        fadeInAnim.addUpdateListener(new AnimationUpdateListener(this));

        // At its end the icon state is refreshed and fadeInAnim started.
        fadeOutAnim = ValueAnimator.ofFloat(1f, 0f);
        fadeOutAnim.setInterpolator(AnimationInterpolators.LINEAR_INTERPOLATOR);
        fadeOutAnim.setDuration(67);
        fadeOutAnim.addUpdateListener(new AnimationUpdateListener(this));
        fadeOutAnim.addListener(new AnimatorEndListener(0, this));
    }

    @Override
    public final void setEditText(EditText editText) {
        // The cast throws ClassCastException for any EditText that is not an AutoCompleteTextView,
        // so this delegate only fits such fields.
        autoCompleteTextView = (AutoCompleteTextView) editText;
        autoCompleteTextView.setOnTouchListener(new TouchListener(0, this));
    }

    public final void showHideDropdown() {
        // While dropdownPopupDirty is set, both the toggle and its animation are skipped.
        if (dropdownPopupDirty) {
            return;
        }
        if (autoCompleteTextView.isPopupShowing()) {
            autoCompleteTextView.dismissDropDown();
        } else {
            autoCompleteTextView.showDropDown();
        }
        // Cancelling the fade-in first stops one still running from an earlier toggle from
        // competing with the new fade-out over the icon.
        fadeInAnim.cancel();
        fadeOutAnim.start();
    }

    public final void refreshIconState() {
        // Checked mirrors whether the popup shows at the moment of the call, so this must run
        // after the toggle has taken effect.
        endIconView.setChecked(autoCompleteTextView.isPopupShowing());
    }
}
