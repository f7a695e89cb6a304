package unnamed;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Listener for the state changes of XmppConnectionManager. Each callback matches one state the
 * manager enters: onStart (Connecting), onConnected (Connected, logged in), onStop (Disconnecting),
 * onPause (WaitingForRetry), onResume (WaitingForNetwork), onError and then onDisconnected
 * (Disconnected or InstantDisconnected; onDisconnected only when the connection had been up).
 * A listener overrides the callbacks it cares about; the others do nothing.
 */
public abstract class ConnectionListenerBase {

    public void onStart() {
    }

    /**
     * Throwing NotConnectedException makes the manager schedule a reconnect.
     */
    public void onConnected(XMPPConnection connection) throws SmackException.NotConnectedException {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * @param message the reason reported with the state change, "" when there is none
     */
    public void onError(String message) {
    }

    public void onDisconnected(XMPPConnection connection) {
    }
}
