/*
 * Adapts saveTimeSlot's local AddTimeSlotApi result to a LoadCallback. Success calls onComplete,
 * and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class LoadSlotPeriodsFallbackAdapter implements AddTimeSlotApi.AddTimeSlotListener {
    final Callbacks.LoadCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    LoadSlotPeriodsFallbackAdapter(Callbacks.LoadCallback callback) {
        this.$callback = callback;
    }
}
