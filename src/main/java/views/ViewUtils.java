/*
 * Keeps a view's click and long-click flags equal, both taken from one null check on the listener;
 * the listener itself is never attached here.
 */
package views;

import android.view.View;

/**
 * Helpers for end-icon views.
 */
public final class ViewUtils {

    /**
     * Makes the icon clickable and long-clickable only when a long-click listener is given.
     */
    public static void setIconClickable(View view, View.OnLongClickListener listener) {
        boolean clickable = listener != null;
        view.setClickable(clickable);
        view.setLongClickable(clickable);
    }
}
