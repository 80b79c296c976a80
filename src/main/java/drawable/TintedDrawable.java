/*
 * A ColorDrawable that adds only a public, initially empty, mutable list of tint entries for other
 * code to fill and read.
 */
package drawable;

import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;

import tint.TintEntry;

/**
 * A plain colour drawable holding the tint entries that AnimatorEndListener kind 3 applies to it.
 */
public class TintedDrawable extends ColorDrawable {
    public final ArrayList<TintEntry> tintEntries = new ArrayList<>();
}
