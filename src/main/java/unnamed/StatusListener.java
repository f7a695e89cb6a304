/*
 * Reports a status change together with a callback for signalling done or failure.
 */
package unnamed;

public interface StatusListener {
    void onStatusChanged(int status, StatusCallback callback);

    interface StatusCallback {
        void onDone();
        void onFail();
    }
}
