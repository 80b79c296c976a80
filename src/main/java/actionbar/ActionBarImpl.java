/*
 * Holds the view that contains an action bar. The view is fixed at construction, and nothing else
 * is kept.
 */
package actionbar;

import android.view.View;

/**
 * An action bar, known here only by the view that contains it.
 */
public final class ActionBarImpl {
    public final View containerView;

    public ActionBarImpl(View containerView) {
        this.containerView = containerView;
    }
}
