package unnamed;

import android.content.Context;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Keeps the connection checked with XEP-0199 pings while it is up. A failed ping means the server
 * is gone even though the socket has not noticed yet: the connection is dropped at once and
 * connected again through XmppConnectionManager's own retry logic.
 */
public class PingFailureHandler extends ConnectionListenerBase implements PingFailedListener {
    /** Seconds between two pings to the server. */
    private static final int PING_INTERVAL = 60;

    private final Context context;
    private PingManager pingManager;

    public PingFailureHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onConnected(XMPPConnection connection) {
        unregister();
        pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(PING_INTERVAL);
        pingManager.registerPingFailedListener(this);
    }

    @Override
    public void onDisconnected(XMPPConnection connection) {
        unregister();
    }

    @Override
    public void pingFailed() {
        Logger2.d("pingFailed: reconnecting");
        unregister();
        XmppConnectionManager manager = XmppConnectionManager.getInstance(context);
        manager.instantDisconnect();
        manager.connect();
    }

    private void unregister() {
        if (pingManager != null) {
            pingManager.unregisterPingFailedListener(this);
            pingManager = null;
        }
    }
}
