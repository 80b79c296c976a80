/*
 * Builds a horizontal row of an edit text and a checkable icon button, and wires an
 * EndIconDelegate into both. setEndIconDelegate copies the delegate's resources and listeners onto
 * the views, lets the delegate set itself up and take the field, and then has the delegate's
 * resetEndIcon run after every text change. Icon visibility is kept only in the button's own
 * visibility, which isEndIconVisible reads back.
 */
package app.calibration.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.internal.CheckableImageButton;

/**
 * A row holding a text field and, after it, an end icon whose behaviour an EndIconDelegate gives.
 */
public class TextInputLayoutHolder extends LinearLayout {
    public final EditText editText;
    public final CheckableImageButton endIconView;
    public CharSequence suffixText;
    public View.OnLongClickListener endIconOnLongClickListener;

    public TextInputLayoutHolder(Context context, EditText editText) {
        super(context);
        this.editText = editText;
        endIconView = new CheckableImageButton(context);
        // Width 0 with weight 1 makes the field take all the width the icon leaves, so the icon
        // sits at the row's end.
        addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(endIconView);
    }

    public boolean isEndIconVisible() {
        return endIconView.getVisibility() == View.VISIBLE;
    }

    public void setEndIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon gives its width back to the field.
        endIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEndIconDelegate(final EndIconDelegate delegate) {
        endIconView.setImageResource(delegate.getIconDrawableRes());
        // A delegate without a description (id 0) leaves the icon without one.
        int description = delegate.getContentDescriptionRes();
        endIconView.setContentDescription(description != 0 ? getResources().getText(description) : null);
        // The default delegate returns null listeners here, which clears any listener an earlier
        // delegate left on the icon.
        endIconView.setOnClickListener(delegate.getClickListener());
        endIconView.setOnFocusChangeListener(delegate.getFocusListener());
        // A view keeps only one focus listener, so this replaces whatever the field had before.
        editText.setOnFocusChangeListener(delegate.getEditFocusListener());
        // setUp runs after the click listener is set, so a delegate may still make the icon
        // unclickable.
        delegate.setUp();
        delegate.setEditText(editText);
        // A watcher is added on every call, and the field keeps the ones added by earlier calls.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including a clear() from a click listener, so the
                // delegate can recheck the icon against the new text.
                delegate.resetEndIcon();
            }
        });
    }
}
