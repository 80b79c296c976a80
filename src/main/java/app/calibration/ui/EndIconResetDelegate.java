/*
 * An end-icon delegate whose setUp, in mode 0, clears the holder's long-click listener and the end
 * icon view's handler, then updates the icon's clickable state through ViewUtils with no listener;
 * any other mode does nothing.
 */
package app.calibration.ui;

import com.google.android.material.internal.CheckableImageButton;

import views.ViewUtils;

public final class EndIconResetDelegate extends EndIconDelegate {
    public final int mode;

    public EndIconResetDelegate(TextInputLayoutHolder holder, int mode) {
        super(holder);
        this.mode = mode;
    }

    @Override
    public void setUp() {
        switch (mode) {
            case 0:
                holder.endIconOnLongClickListener = null;
                CheckableImageButton endIconView = holder.endIconView;
                endIconView.setOnLongClickListener(null);
                ViewUtils.setIconClickable(endIconView, null);
                break;
            default:
                break;
        }
    }
}
