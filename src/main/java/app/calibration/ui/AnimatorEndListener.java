/*
 * Sends Animator lifecycle events to a target chosen by an integer kind: 0 a fade delegate, 1
 * AnimatorCallbacks, 2 TransitionHost, 3 TintedDrawable, 4 ActionBarOverlayLayout, any other a
 * HideBottomViewOnScrollBehavior. Start handles only kinds 1 and 3, and cancel only kinds 1 and 4;
 * every other kind falls back to the adapter's defaults. End handles every kind, so a kind that
 * does not match its target's type fails with a cast error there.
 */
package app.calibration.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.util.ArrayList;

import callbacks.AnimatorCallbacks;
import drawable.TintedDrawable;
import graphics.TintUtils;
import tint.TintEntry;
import tint.TintState;
import transition.TransitionHost;

public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    /**
     * Nothing checks that the kind matches the target's type; each callback casts the target
     * according to kind alone.
     */
    public AnimatorEndListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public AnimatorEndListener(AnimatorCallbacks target, View view) {
        this.kind = 1;
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 1:
                ((AnimatorCallbacks) target).onStart();
                break;
            case 3: {
                TintedDrawable tinted = (TintedDrawable) target;
                // The entries are copied into a new list, so the loop walks a snapshot of
                // tintEntries rather than the live collection.
                ArrayList focusList = new ArrayList<>(tinted.tintEntries);
                int size = focusList.size();

                for (int i = 0; i < size; i++) {
                    TintState state = ((TintEntry) focusList.get(i)).tintState;
                    ColorStateList color = state.tintList;

                    if (color != null) {
                        int[] unit = state.drawableState;
                        int activeColor = color.getDefaultColor();
                        // Resolves the entry's colour for its stored drawable state, falling back
                        // to the list's default colour, and applies that single colour to the
                        // drawable; entries with no tint list are skipped.
                        int colorForState = color.getColorForState(unit, activeColor);
                        TintUtils.setTint(tinted, colorForState);
                    }
                }
                break;
            }
            default:
                super.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (kind) {
            case 1:
                ((AnimatorCallbacks) target).onCancel();
                break;
            case 4: {
                ActionBarOverlayLayout l = (ActionBarOverlayLayout) target;
                // Cancel does the same reset as end, so a cancelled top animation leaves neither a
                // stale animator reference nor the fling flag behind.
                l.mCurrentActionBarTopAnimator = null;
                l.mAnimatingForFling = false;
                break;
            }
            default:
                super.onAnimationCancel(animation);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0: {
                FadeDelegate delegate = (FadeDelegate) target;
                // The icon state is refreshed before the fade-in starts, so the icon fades in
                // already showing its new state.
                delegate.refreshIconState();
                delegate.fadeInAnim.start();
                break;
            }
            case 1:
                ((AnimatorCallbacks) target).onEnd();
                break;
            case 2:
                ((TransitionHost) target).onAnimationFinished();
                // Removing itself after the callback stops a reused animator from notifying the
                // host again on a later run.
                animation.removeListener(this);
                break;
            case 3: {
                TintedDrawable tinted = (TintedDrawable) target;
                ArrayList focusList = new ArrayList<>(tinted.tintEntries);
                int size = focusList.size();

                for (int i = 0; i < size; i++) {
                    TintState state = ((TintEntry) focusList.get(i)).tintState;
                    ColorStateList color = state.tintList;

                    if (color != null) {
                        // At the end the whole ColorStateList is applied, rather than the one
                        // colour resolved for a single state at start.
                        TintUtils.setTintList(tinted, color);
                    }
                }
                break;
            }
            case 4: {
                ActionBarOverlayLayout l = (ActionBarOverlayLayout) target;
                l.mCurrentActionBarTopAnimator = null;
                l.mAnimatingForFling = false;
                break;
            }
            // Any other kind clears the behaviour's current animator once the animation finishes.
            default:
                ((HideBottomViewOnScrollBehavior) target).currentAnimator = null;
        }
    }
}
