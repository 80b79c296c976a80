/*
 * Holds, in final fields, a colour list and the state set used to pick one colour from it; the
 * constructor accepts a null list.
 */
package tint;

import android.content.res.ColorStateList;

/**
 * A tint list and the drawable state its colour is picked for.
 */
public final class TintState {
    public final ColorStateList tintList;
    public final int[] drawableState;

    public TintState(ColorStateList tintList, int[] drawableState) {
        this.tintList = tintList;
        this.drawableState = drawableState;
    }
}
