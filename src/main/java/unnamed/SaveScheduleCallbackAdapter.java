/*
 * Adapts createOverride's remote NumberOverrideApi result to a SaveCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class SaveScheduleCallbackAdapter implements NumberOverrideApi.NumberOverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    SaveScheduleCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
