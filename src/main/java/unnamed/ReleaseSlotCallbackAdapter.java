/*
 * Adapts releaseTimeSlot's local SetTimeSlotApi result to a ToggleCallback. Success reports
 * onToggled(false), and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class ReleaseSlotCallbackAdapter implements SetTimeSlotApi.SetTimeSlotListener {
    final Callbacks.ToggleCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onToggled(false);
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    ReleaseSlotCallbackAdapter(Callbacks.ToggleCallback callback) {
        this.$callback = callback;
    }
}
