/*
 * Adapts deleteStatus's remote StatusDeleter result to a SyncCallback. Success calls onComplete,
 * and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class LoadSlotsForStatusCallbackAdapter implements StatusDeleter.DeleteStatusCallback {
    final Callbacks.SyncCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    LoadSlotsForStatusCallbackAdapter(Callbacks.SyncCallback callback) {
        this.$callback = callback;
    }
}
