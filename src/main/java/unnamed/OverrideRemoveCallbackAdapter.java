/*
 * Adapts the remote setAdvancedMode result, requested when setOverrideEnabled gets false, to a
 * SaveCallback. Success calls onComplete, and a failure passes its flag and message unchanged to
 * onResult.
 */
package unnamed;

public final class OverrideRemoveCallbackAdapter implements SimpleModeApi.SimpleModeCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    OverrideRemoveCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
