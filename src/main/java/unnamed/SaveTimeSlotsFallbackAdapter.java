/*
 * Adapts saveTimeSlots' local TimeSlotPriorityApi2 result to a DeleteCallback. Success calls
 * onComplete, and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class SaveTimeSlotsFallbackAdapter implements TimeSlotPriorityApi2.PriorityCallback {
    final Callbacks.DeleteCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    SaveTimeSlotsFallbackAdapter(Callbacks.DeleteCallback callback) {
        this.$callback = callback;
    }
}
