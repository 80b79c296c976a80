// Stands in for com.google.android.material.behavior.HideBottomViewOnScrollBehavior (Material
// Components), whose field below is private in the library. Only the member AnimatorEndListener
// uses.
package com.google.android.material.behavior;

import android.view.ViewPropertyAnimator;

/**
 * Unlike the library's generic CoordinatorLayout.Behavior subclass, this stub extends nothing.
 */
public class HideBottomViewOnScrollBehavior {
    public ViewPropertyAnimator currentAnimator;
}
