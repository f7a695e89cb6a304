/*
 * Adapts the local clear-override result of setOverrideEnabled(false) to a SaveCallback. Success
 * calls onComplete, and an error reaches onResult with a false flag.
 */
package unnamed;

public final class ClearOverrideCallbackAdapter implements OverrideApi.OverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    ClearOverrideCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
