/*
 * A single-method callback, so a lambda can serve as a host.
 */
package transition;

/**
 * Implemented by the caller to hear that a transition's animation has finished.
 */
public interface TransitionHost {
    void onAnimationFinished();
}
