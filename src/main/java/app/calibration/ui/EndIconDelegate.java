/*
 * Base for end-icon behaviours that TextInputLayoutHolder.setEndIconDelegate queries and calls. It
 * reads the icon and description resource ids and the three listeners, then calls setUp and then
 * setEditText, and it calls resetEndIcon after every text change. holder and textInputLayout are
 * the same object, and endIconView is taken once from it at construction.
 */
package app.calibration.ui;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;

/**
 * Behaviour of a TextInputLayoutHolder's end icon. Subclasses override what they need; the
 * defaults do nothing and name no resource or listener.
 */
public abstract class EndIconDelegate {
    public final TextInputLayoutHolder holder;
    public final TextInputLayoutHolder textInputLayout;
    public final CheckableImageButton endIconView;

    public EndIconDelegate(TextInputLayoutHolder holder) {
        this.holder = holder;
        this.textInputLayout = holder;
        this.endIconView = holder.endIconView;
    }

    public void setUp() {
    }

    public void resetEndIcon() {
    }

    /**
     * 0 stands for no resource; the holder then clears the icon's content description.
     */
    public int getContentDescriptionRes() {
        return 0;
    }

    public int getIconDrawableRes() {
        return 0;
    }

    public View.OnFocusChangeListener getFocusListener() {
        return null;
    }

    public View.OnClickListener getClickListener() {
        return null;
    }

    public View.OnFocusChangeListener getEditFocusListener() {
        return null;
    }

    public void setEditText(EditText editText) {
    }

    public void onEndIconVisibilityChanged(boolean visible) {
    }

    public void postEndIconUpdate() {
    }
}
