/*
 * Static pass-throughs that give a drawable either one fixed colour or a state-dependent colour
 * list through the platform Drawable tint calls.
 */
package graphics;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Tints a drawable with one colour or with a colour list.
 */
public final class TintUtils {

    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
