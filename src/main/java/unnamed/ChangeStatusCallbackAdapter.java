/*
 * Adapts saveStatus's remote StatusEditor result to a CancelCallback. Success calls onComplete,
 * and a failure passes its flag and message unchanged to onResult.
 */
package unnamed;

public final class ChangeStatusCallbackAdapter implements StatusEditor.EditStatusCallback {
    final Callbacks.CancelCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onFailure(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    ChangeStatusCallbackAdapter(Callbacks.CancelCallback callback) {
        this.$callback = callback;
    }
}
