/*
 * Adapts setStatus's local AddStatusApi result to an UpdateCallback. Success calls onComplete, and
 * an error reaches onResult with its message and a false flag.
 */
package unnamed;

public final class AssignStatusFallbackAdapter implements AddStatusApi.AddStatusListener {
    final Callbacks.UpdateCallback $callback;

    @Override
    public void onSuccess() {
        this.$callback.onComplete();
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    AssignStatusFallbackAdapter(Callbacks.UpdateCallback callback) {
        this.$callback = callback;
    }
}
