/*
 * Wraps one TintState reference as an entry in TintedDrawable's list.
 */
package tint;

/**
 * One tint of a TintedDrawable.
 */
public final class TintEntry {
    public final TintState tintState;

    public TintEntry(TintState tintState) {
        this.tintState = tintState;
    }
}
