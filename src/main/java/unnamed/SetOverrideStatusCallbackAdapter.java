package unnamed;

/**
 * Adapts the remote simple-mode result to SaveCallback. The failure flag passes through as the
 * backend gives it.
 */
public final class SetOverrideStatusCallbackAdapter implements SimpleModeApi.SimpleModeCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    SetOverrideStatusCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
