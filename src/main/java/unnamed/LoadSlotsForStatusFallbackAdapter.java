/*
 * Adapts deleteStatus's local RemoveStatusApi result to a SyncCallback. Success calls onComplete,
 * and an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class LoadSlotsForStatusFallbackAdapter implements RemoveStatusApi.RemoveStatusListener {
    final Callbacks.SyncCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    LoadSlotsForStatusFallbackAdapter(Callbacks.SyncCallback callback) {
        this.$callback = callback;
    }
}
