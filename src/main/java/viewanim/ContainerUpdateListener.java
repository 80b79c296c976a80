/*
 * Stores an untyped action-bar reference for AnimationUpdateListener to read; it implements no
 * listener interface itself.
 */
package viewanim;

/**
 * Holds the action bar whose container's parent AnimationUpdateListener kind 1 invalidates.
 */
public final class ContainerUpdateListener {
    public final Object actionBar;

    public ContainerUpdateListener(Object actionBar) {
        this.actionBar = actionBar;
    }
}
