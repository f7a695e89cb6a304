/*
 * Adapts getOverrideByNumber's remote CallForwardUpdater result to a SaveCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class ClearNumberCallbackAdapter implements CallForwardUpdater.CallForwardCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    ClearNumberCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
