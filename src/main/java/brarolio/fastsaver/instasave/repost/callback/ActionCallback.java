/*
 * One-method listener that reports an action code with a list position; UserInfoAdapter uses it
 * for row, delete and refresh taps.
 */
package brarolio.fastsaver.instasave.repost.callback;

/**
 * A callback taking an action code and the position it applies to.
 */
public interface ActionCallback {
    void onAction(int action, int position);
}
