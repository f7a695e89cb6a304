/*
 * Adapts removeOverride's remote RemoveScheduleApi result to a SaveCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class RestoreScheduleCallbackAdapter implements RemoveScheduleApi.RemoveScheduleCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    RestoreScheduleCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
