// Stands in for com.google.android.material.internal.CheckableImageButton (Material Components),
// an internal class of the library: an ImageButton that is Checkable, with only what the end-icon
// code uses.
package com.google.android.material.internal;

import android.content.Context;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton implements Checkable {
    private boolean checked;

    public CheckableImageButton(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // This stub only stores the flag, whereas the library's setChecked also refreshes the
        // drawable state.
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
