/*
 * Adapts deleteSchedule's remote RemoveOverrideApi result to a SaveCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class DeleteScheduleCallbackAdapter implements RemoveOverrideApi.RemoveOverrideCallback {
    final Callbacks.SaveCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    DeleteScheduleCallbackAdapter(Callbacks.SaveCallback callback) {
        this.$callback = callback;
    }
}
