/*
 * Callback with a plain run step and a Void result hook.
 */
package unnamed;

public interface ResultCallback {
    void run();

    void onResult(Void result);
}
