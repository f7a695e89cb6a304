package unnamed;

/**
 * Adapts the local override result to SaveCallback. Failure always reports false.
 */
public final class SetOverrideCallbackAdapter implements OverrideApi.OverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    SetOverrideCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
