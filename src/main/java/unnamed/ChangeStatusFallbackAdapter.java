/*
 * Adapts saveStatus's local SetStatusApi result to a CancelCallback. Success calls onComplete, and
 * an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class ChangeStatusFallbackAdapter implements SetStatusApi.SetStatusListener {
    final Callbacks.CancelCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    ChangeStatusFallbackAdapter(Callbacks.CancelCallback callback) {
        this.$callback = callback;
    }
}
