/*
 * Adapts deleteTimeSlot's local RemoveTimeSlotApi result to a RefreshCallback. Success calls
 * onComplete, and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class LoadSlotDetailsFallbackAdapter implements RemoveTimeSlotApi.RemoveTimeSlotListener {
    final Callbacks.RefreshCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    LoadSlotDetailsFallbackAdapter(Callbacks.RefreshCallback callback) {
        this.$callback = callback;
    }
}
