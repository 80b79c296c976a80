// Stands in for androidx.appcompat.widget.ActionBarOverlayLayout (AndroidX AppCompat), whose
// fields below are private in the library. Only the members AnimatorEndListener uses.
package androidx.appcompat.widget;

import android.view.ViewPropertyAnimator;

/**
 * Unlike the library class, a ViewGroup, this stub extends nothing.
 */
public class ActionBarOverlayLayout {
    public ViewPropertyAnimator mCurrentActionBarTopAnimator;
    public boolean mAnimatingForFling;
}
