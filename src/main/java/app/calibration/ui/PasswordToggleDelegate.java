/*
 * Shows the end icon only while the edit text or the icon has focus and the text is not empty. It
 * animates the change with two animators played together for showing and a single animator for
 * hiding. setUp must run before animateTo, because it creates the animator set and the hide
 * animator. The click and focus listeners are created once per delegate and returned to the layout
 * on request. Durations and interpolators come from theme attributes, with fallbacks passed as
 * arguments.
 */
package app.calibration.ui;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.EditText;

import animation.AnimationInterpolators;

import com.renrenia.t8_touch_driver.SystemUtils;

import tasks.ToastRunnable;

public final class PasswordToggleDelegate extends EndIconDelegate {
    /**
     * Runs from 1 to 0 to hide the icon, and is cancelled whenever the show set starts.
     */
    public ValueAnimator hideAnimator;
    /**
     * Plays a 0.8-to-1 animator and a 0-to-1 animator together to show the icon.
     */
    public AnimatorSet showHideSet;

    public EditText editText;

    public final ClickListener clickListener =
            new ClickListener(0, this);
    public final FocusListener focusListener =
            new FocusListener(this, 0);

    public final int showDuration;
    public final int hideDuration;
    public final TimeInterpolator showInterpolator;
    public final TimeInterpolator hideInterpolator;

    public PasswordToggleDelegate(TextInputLayoutHolder holder) {
        super(holder);
        // Both durations read the same attribute through resolveInteger, with 100 and 150 passed
        // as the fallback values.
        showDuration = SystemUtils.resolveInteger(holder.getContext(), 2130903862, 100);
        hideDuration = SystemUtils.resolveInteger(holder.getContext(), 2130903862, 150);
        showInterpolator = SystemUtils.resolveInterpolator(holder.getContext(), 2130903871,
                AnimationInterpolators.LINEAR_INTERPOLATOR);
        hideInterpolator = SystemUtils.resolveInterpolator(holder.getContext(), 2130903869,
                AnimationInterpolators.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
    }

    @Override
    public final void resetEndIcon() {
        // With suffix text set nothing is animated here; otherwise the icon follows
        // shouldShowEndIcon.
        if (holder.suffixText != null) {
            return;
        }
        animateTo(shouldShowEndIcon());
    }

    @Override
    public final int getContentDescriptionRes() {
        return 2131820607;
    }

    @Override
    public final int getIconDrawableRes() {
        return 2131165397;
    }

    @Override
    public final View.OnFocusChangeListener getFocusListener() {
        return focusListener;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public final View.OnFocusChangeListener getEditFocusListener() {
        return focusListener;
    }

    @Override
    public final void setEditText(EditText editText) {
        this.editText = editText;
        // Sets the starting visibility at once, with no animation.
        textInputLayout.setEndIconVisible(shouldShowEndIcon());
    }

    @Override
    public final void onEndIconVisibilityChanged(boolean visible) {
        if (holder.suffixText == null) {
            return;
        }
        animateTo(visible);
    }

    @Override
    public final void setUp() {
        // The 0.8-to-1 animator takes the second duration and interpolator, while both 0-to-1 and
        // 1-to-0 animators take the first pair.
        ValueAnimator showAnimator = ValueAnimator.ofFloat(0.8f, 1f);
        showAnimator.setInterpolator(hideInterpolator);
        showAnimator.setDuration(hideDuration);
        showAnimator.addUpdateListener(new UpdateListener(this, 1));

        ValueAnimator opacityAnimator = ValueAnimator.ofFloat(0f, 1f);
        opacityAnimator.setInterpolator(showInterpolator);
        opacityAnimator.setDuration(showDuration);
        opacityAnimator.addUpdateListener(new UpdateListener(this, 0));

        showHideSet = new AnimatorSet();
        showHideSet.playTogether(showAnimator, opacityAnimator);
        // IconVisibilityListener kind 0 follows the show set, and kind 1 follows the hide animator
        // below.
        showHideSet.addListener(new IconVisibilityListener(this, 0));

        hideAnimator = ValueAnimator.ofFloat(1f, 0f);
        hideAnimator.setInterpolator(showInterpolator);
        hideAnimator.setDuration(showDuration);
        hideAnimator.addUpdateListener(new UpdateListener(this, 0));
        hideAnimator.addListener(new IconVisibilityListener(this, 1));
    }

    @Override
    public final void postEndIconUpdate() {
        if (editText != null) {
            // Posting defers the runnable until the edit text's message queue runs it; with no
            // edit text nothing is posted.
            editText.post(
                    new ToastRunnable(1, this));
        }
    }

    public final void animateTo(boolean showEndIcon) {
        // when the icon is already in the requested state the animation is jumped to its end
        boolean skipAnimation = holder.isEndIconVisible() == showEndIcon;
        // A show request while the set is already running is ignored, so the running animation
        // does not restart.
        if (showEndIcon && !showHideSet.isRunning()) {
            hideAnimator.cancel();
            showHideSet.start();
            // Starting and then ending at once jumps straight to the final values without
            // animating.
            if (skipAnimation) {
                showHideSet.end();
            }
        } else if (!showEndIcon) {
            // A hide request always cancels the show set and starts the hide animator again.
            showHideSet.cancel();
            hideAnimator.start();
            if (skipAnimation) {
                hideAnimator.end();
            }
        }
    }

    public final boolean shouldShowEndIcon() {
        // For example, a focused field holding "a" gives true, while empty text, no focus on
        // either view, or a null editText gives false.
        return editText != null
                && (editText.hasFocus() || endIconView.hasFocus())
                && editText.getText().length() > 0;
    }
}
