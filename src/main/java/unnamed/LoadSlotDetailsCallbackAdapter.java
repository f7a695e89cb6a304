/*
 * Adapts deleteTimeSlot's remote TimeSlotDeleter result to a RefreshCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class LoadSlotDetailsCallbackAdapter implements TimeSlotDeleter.DeleteTimeSlotCallback {
    final Callbacks.RefreshCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    LoadSlotDetailsCallbackAdapter(Callbacks.RefreshCallback callback) {
        this.$callback = callback;
    }
}
