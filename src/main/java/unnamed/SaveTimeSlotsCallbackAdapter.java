/*
 * Adapts saveTimeSlots' remote TimeSlotPriorityApi result to a DeleteCallback. Success calls
 * onComplete, and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class SaveTimeSlotsCallbackAdapter implements TimeSlotPriorityApi.TimeSlotPriorityCallback {
    final Callbacks.DeleteCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    SaveTimeSlotsCallbackAdapter(Callbacks.DeleteCallback callback) {
        this.$callback = callback;
    }
}
