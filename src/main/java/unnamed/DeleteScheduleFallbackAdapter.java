/*
 * Adapts deleteSchedule's local OverrideApi clear result to a SaveCallback. Success calls
 * onComplete, and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class DeleteScheduleFallbackAdapter implements OverrideApi.OverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    DeleteScheduleFallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
