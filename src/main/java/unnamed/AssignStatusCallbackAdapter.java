/*
 * Adapts setStatus's remote StatusUpdater result to an UpdateCallback. Success calls onComplete,
 * and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class AssignStatusCallbackAdapter implements StatusUpdater.StatusCallback {
    final Callbacks.UpdateCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    AssignStatusCallbackAdapter(Callbacks.UpdateCallback callback) {
        this.$callback = callback;
    }
}
