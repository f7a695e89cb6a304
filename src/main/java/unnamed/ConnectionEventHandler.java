package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Ties the connection state to the messaging service. Once connected and logged in it starts the
 * running-time timer (the last second of a live connection, used to fetch unread messages later)
 * and lets the messaging service finish its login work (presence, rooms, message fetch). When the
 * connection goes down the timer stops.
 */
public class ConnectionEventHandler extends ConnectionListenerBase {
    private final Context context;

    public ConnectionEventHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onConnected(XMPPConnection connection) throws SmackException.NotConnectedException {
        if (connection == null || !connection.isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        // The login work first: its fetch reads the running time the last connection left.
        FrsipMessagingService service = getMessagingService();
        if (service != null) {
            service.onConnectAndLoginFinished();
        } else {
            Logger2.d("onConnected: no messaging service to finish the login");
        }
        Messaging.startRefreshTimer(context);
    }

    @Override
    public void onError(String message) {
        if (message != null && message.length() > 0) {
            Logger2.d("connection error: " + message);
        }
    }

    @Override
    public void onDisconnected(XMPPConnection connection) {
        Messaging.cancelRefreshTimer();
    }

    private FrsipMessagingService getMessagingService() {
        if (Messaging.getInstance().getApplication() == null) {
            return null;
        }
        return Messaging.getInstance().getApplication().getMessagingService();
    }
}
