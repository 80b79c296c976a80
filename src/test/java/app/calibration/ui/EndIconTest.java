/*
 * Robolectric tests that drive end-icon delegates of a TextInputLayoutHolder through real focus,
 * text, touch and click events. They then check the icon's visibility, alpha, scale and checked
 * state after the paused main looper has run the queued animations. A fresh Activity is built
 * before each test, so every view has a context and a window. The last test calls each animator
 * listener kind directly, using one shared ValueAnimator. It checks each kind's effect on its own
 * target: forwarded callbacks, one transition end, drawable tints, cleared animator fields and
 * parent invalidation.
 */
package app.calibration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import actionbar.ActionBarImpl;
import callbacks.AnimatorCallbacks;
import drawable.TintedDrawable;
import tint.TintEntry;
import tint.TintState;
import transition.TransitionHost;
import viewanim.ContainerUpdateListener;

@RunWith(RobolectricTestRunner.class)
public class EndIconTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the paused main looper so that posted runnables and animation frames falling due in
     * that span run; the tests pass 1000 ms so that animations started by the step before are
     * expected to have finished.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends only an ACTION_UP at (1, 1), with no DOWN before it, so whatever reacts here does so
     * on the up event alone.
     */
    private static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0));
    }

    @Test
    public void clearTextIconShowsWithFocusAndTextAndClearsOnClick() {
        LinearLayout screen = new LinearLayout(activity);
        EditText other = new EditText(activity);
        EditText field = new EditText(activity);
        TextInputLayoutHolder layout = new TextInputLayoutHolder(activity, field);
        layout.setEndIconDelegate(new PasswordToggleDelegate(layout));
        screen.addView(other);
        screen.addView(layout);
        activity.setContentView(screen);
        // Installing the delegate sets the icon's content description to the string with this
        // resource id.
        assertEquals(activity.getText(2131820607), layout.endIconView.getContentDescription());

        // Alpha and scale start at 0.5, so the later checks for 1 prove that the show animation
        // drove them there rather than leaving the defaults.
        layout.endIconView.setAlpha(0.5f);
        layout.endIconView.setScaleX(0.5f);
        // The icon needs both focus and non-empty text; each block that follows removes one of the
        // two conditions.
        field.requestFocus();
        field.setText("abc");
        idle(1000);
        assertTrue(layout.isEndIconVisible());
        assertEquals(1f, layout.endIconView.getAlpha(), 0f);
        assertEquals(1f, layout.endIconView.getScaleX(), 0f);

        field.setText("");
        idle(1000);
        assertFalse(layout.isEndIconVisible());

        field.setText("abc");
        idle(1000);
        // Focus moves away while the text stays, so the icon must hide on focus loss alone.
        other.requestFocus();
        idle(1000);
        assertFalse(layout.isEndIconVisible());

        // Regaining focus with the text still present brings the icon back without any text
        // change.
        field.requestFocus();
        idle(1000);
        assertTrue(layout.isEndIconVisible());
        // The click clears the field, and the now-empty text is what hides the icon.
        layout.endIconView.performClick();
        idle(1000);
        assertEquals("", field.getText().toString());
        assertFalse(layout.isEndIconVisible());
    }

    @Test
    public void touchUpTogglesDropdownAndIconFadesBackChecked() {
        AutoCompleteTextView field = new AutoCompleteTextView(activity);
        field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"}));
        TextInputLayoutHolder layout = new TextInputLayoutHolder(activity, field);
        FadeDelegate delegate = new FadeDelegate(layout);
        layout.setEndIconDelegate(delegate);
        activity.setContentView(layout);

        // Half alpha at the start lets the fade-in on the checked state be seen reaching 1.
        layout.endIconView.setAlpha(0.5f);
        // The first up opens the dropdown at once, while the icon becomes checked only after the
        // looper runs.
        touchUp(field);
        assertTrue(field.isPopupShowing());
        assertFalse(layout.endIconView.isChecked());
        // A second touch up within 300 ms does not toggle.
        touchUp(field);
        assertTrue(field.isPopupShowing());
        idle(1000);
        assertTrue(layout.endIconView.isChecked());
        assertEquals(1f, layout.endIconView.getAlpha(), 0f);

        // Moving the stored activation time 301 ms into the past puts the next up just outside the
        // 300 ms window. It therefore toggles the dropdown closed and unchecks the icon.
        delegate.dropdownPopupActivatedAt -= 301;
        touchUp(field);
        idle(1000);
        assertFalse(field.isPopupShowing());
        assertFalse(layout.endIconView.isChecked());
    }

    @Test
    public void resetDelegateDropsLongClickAndClickability() {
        TextInputLayoutHolder layout = new TextInputLayoutHolder(activity, new EditText(activity));
        View.OnLongClickListener longClick = v -> true;
        // The listener is set both on the holder field and on the view, so the assertions can show
        // the reset delegate dropping it from each.
        layout.endIconOnLongClickListener = longClick;
        layout.endIconView.setOnLongClickListener(longClick);
        layout.setEndIconDelegate(new EndIconResetDelegate(layout, 0));
        assertNull(layout.endIconOnLongClickListener);
        assertFalse(layout.endIconView.isClickable());
        assertFalse(layout.endIconView.performLongClick());
    }

    @Test
    public void listenerKindsActOnTheirTargets() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        List<String> calls = new ArrayList<>();
        // This form takes an AnimatorCallbacks object and a null second argument; each Animator
        // event goes to the matching callback in the order the calls are made.
        AnimatorEndListener callbacks = new AnimatorEndListener(new AnimatorCallbacks() {
            public void onStart() { calls.add("start"); }
            public void onCancel() { calls.add("cancel"); }
            public void onEnd() { calls.add("end"); }
        }, null);
        callbacks.onAnimationStart(animator);
        callbacks.onAnimationCancel(animator);
        callbacks.onAnimationEnd(animator);
        assertEquals(Arrays.asList("start", "cancel", "end"), calls);

        // A one-element array lets the lambda count calls, since captured locals must be
        // effectively final.
        int[] finished = {0};
        TransitionHost host = () -> finished[0]++;
        // The listener is added once and the animator runs twice; the expected count of one shows
        // that the host is told only once across both runs.
        animator.addListener(new AnimatorEndListener(2, host));
        animator.start();
        animator.end();
        animator.start();
        animator.end();
        assertEquals(1, finished[0]);

        List<ColorStateList> tints = new ArrayList<>();
        // The anonymous subclass records each setTintList call instead of tinting.
        TintedDrawable drawable = new TintedDrawable() {
            @Override
            public void setTintList(ColorStateList tint) { tints.add(tint); }
        };
        int[] checked = {android.R.attr.state_checked};
        ColorStateList list = new ColorStateList(new int[][] {checked, {}}, new int[] {Color.RED, Color.BLUE});
        drawable.tintEntries.add(new TintEntry(new TintState(list, checked)));
        // The second entry has a null list. The expected calls are, first, a single-colour list of
        // RED, the colour picked for the checked state, and then the first entry's list itself.
        drawable.tintEntries.add(new TintEntry(new TintState(null, checked)));
        AnimatorEndListener tint = new AnimatorEndListener(3, drawable);
        tint.onAnimationStart(animator);
        tint.onAnimationEnd(animator);
        assertEquals(2, tints.size());
        assertEquals(ColorStateList.valueOf(Color.RED), tints.get(0));
        assertSame(list, tints.get(1));

        ActionBarOverlayLayout overlay = new ActionBarOverlayLayout();
        AnimatorEndListener overlayListener = new AnimatorEndListener(4, overlay);
        // Cancel and end are each checked from a freshly set state, showing that both paths clear
        // the running animator and the fling flag.
        overlay.mCurrentActionBarTopAnimator = new View(activity).animate();
        overlay.mAnimatingForFling = true;
        overlayListener.onAnimationCancel(animator);
        assertNull(overlay.mCurrentActionBarTopAnimator);
        assertFalse(overlay.mAnimatingForFling);
        overlay.mCurrentActionBarTopAnimator = new View(activity).animate();
        overlay.mAnimatingForFling = true;
        overlayListener.onAnimationEnd(animator);
        assertNull(overlay.mCurrentActionBarTopAnimator);
        assertFalse(overlay.mAnimatingForFling);

        HideBottomViewOnScrollBehavior behavior = new HideBottomViewOnScrollBehavior();
        behavior.currentAnimator = new View(activity).animate();
        // Only the end path is checked for kind 5.
        new AnimatorEndListener(5, behavior).onAnimationEnd(animator);
        assertNull(behavior.currentAnimator);

        boolean[] invalidated = {false};
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void invalidate() { invalidated[0] = true; }
        };
        View container = new View(activity);
        parent.addView(container);
        // The flag is reset after addView, which may itself invalidate the parent, so only the
        // update listener can set it again.
        invalidated[0] = false;
        new AnimationUpdateListener(new ContainerUpdateListener(new ActionBarImpl(container)), container)
                .onAnimationUpdate(animator);
        assertTrue(invalidated[0]);
    }
}
