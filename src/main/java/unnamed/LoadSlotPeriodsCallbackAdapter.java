/*
 * Adapts saveTimeSlot's remote TimeSlotUpdater result to a LoadCallback. Success calls onComplete,
 * and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class LoadSlotPeriodsCallbackAdapter implements TimeSlotUpdater.TimeSlotCallback {
    final Callbacks.LoadCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    LoadSlotPeriodsCallbackAdapter(Callbacks.LoadCallback callback) {
        this.$callback = callback;
    }
}
