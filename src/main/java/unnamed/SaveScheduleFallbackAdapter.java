/*
 * Adapts createOverride's local OverrideApi scheduled-override result to a SaveCallback. Success
 * calls onComplete, and an error reaches onResult with a false flag.
 */
package unnamed;

public final class SaveScheduleFallbackAdapter implements OverrideApi.OverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    SaveScheduleFallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
