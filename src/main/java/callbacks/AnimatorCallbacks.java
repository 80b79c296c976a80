/*
 * Contract a caller implements to follow one animation through three events.
 */
package callbacks;

/**
 * Implemented by the caller to hear of an animation's start, cancel and end.
 */
public interface AnimatorCallbacks {
    void onStart();

    void onCancel();

    void onEnd();
}
