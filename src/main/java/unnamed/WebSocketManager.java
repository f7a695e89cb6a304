/*
 * Keeps one secure WebSocket to port 12122 of the current host, authenticates it with an appAuth
 * command and passes incoming text frames to registered CommandListeners. The constructor only
 * builds the socket. updateAuth stores the token and event list and starts the asynchronous
 * connect, after which the inner listener's onConnected sends appAuth from those stored fields.
 * Close, connect-error and disconnect events save a per-account disconnect time in seconds and
 * schedule a reconnect five seconds later on a Timer thread; that time is sent with the next
 * appAuth. switchConference rebuilds the socket for a new host and reapplies the stored auth.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for establishing and managing the WebSocket connection.
 * It manages connecting to the WebSocket server, reconnecting if connection dropped,
 * adding {@link CommandListener}s which will get callbacks from the WebSocket connection,
 * and updating authentication details.
 */
public final class WebSocketManager {
    private String host;
    private final Context context;
    /**
     * The account id plus a fixed suffix, so each account keeps its own disconnect time. It is
     * computed once, so a later account change is not picked up.
     */
    private final String disconnectTimeKey;
    private final Context appContext;
    /**
     * A single listener, attached to every socket that connect builds and kept by recreate;
     * switchConference detaches it from the old socket.
     */
    private final WebSocketListener listener;
    private final List<CommandListener> listeners;

    /**
     * Null after close, which makes send, updateAuth and later reconnect tasks do nothing;
     * replaced by connect and by the reconnect task.
     */
    private WebSocket socket;
    private Timer reconnectTimer;
    /**
     * The uuid of the latest appAuth; only a reply that carries it counts as a successful login.
     */
    private String authUuid;
    /**
     * token and subscribeEvents are set by updateAuth and read on every connect; if either is
     * null, sendAppAuth sends nothing.
     */
    private String token;
    private List<String> subscribeEvents;

    public WebSocketManager(String host, Context context) {
        this.listener = new WebSocketListener();
        this.listeners = new ArrayList<>();

        this.host = host;
        this.context = context;
        this.disconnectTimeKey = ProfileStore.getAccountId(context) + "@com.welsanor.key.disconnect.time";
        this.appContext = context.getApplicationContext();

        connect();
    }

    /**
     * Falls back to the current time in whole seconds when nothing is saved; for example, 5999 ms
     * since the epoch gives "5".
     */
    private String getDisconnectTime() {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString(disconnectTimeKey, System.currentTimeMillis() / 1000 + ""); // current UNIX time in seconds
    }

    private void saveDisconnectTime(String time) {
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putString(disconnectTimeKey, time)
                .apply();
    }

    /**
     * Any failure, checked exceptions included, leaves through rethrow without being declared, so
     * the constructor and switchConference can throw it.
     */
    public void connect() {
        try {
            // Trust manager that asks the user about certificates the platform does not accept
            TrustManager[] trustAllCerts = new TrustManager[]{new CertificateTrustManager(appContext, new Handler())};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Handler on the application's main looper, used by the socket factory
            Handler mainHandler = new Handler(appContext.getMainLooper());
            // Create SSL Socket Factory
            SSLSocketFactory factory = new TlsSocketFactory2(appContext, mainHandler);

            // The second argument to createSocket is the connect timeout of 10000 ms; the ping
            // interval below, 200000 ms, means a ping every 200 s.
            socket = new WebSocketFactory()
                    .setSocketFactory(factory)
                    .setSSLContext(sslContext)
                    .createSocket("wss://" + host + ":12122/sockjs/websocket", 10000);
            if (socket != null) {
                socket.setPingInterval(200000L);
                socket.addListener(listener);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void addListener(CommandListener listener) {
        listeners.add(listener);
    }

    /**
     * Only stores the values and starts the connect; the appAuth itself is sent later, from
     * onConnected.
     */
    public void updateAuth(String token, List<String> subscribeEvents) {
        this.token = token;
        this.subscribeEvents = subscribeEvents;
        if (socket != null)
            socket.connectAsynchronously();
    }

    /**
     * The timer is cancelled first and socket is then nulled, so any reconnect task that runs
     * afterwards finds null and does nothing.
     */
    public void close() {
        Logger2.debug("close");

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (socket != null)
            socket.disconnect();
        socket = null;

        saveDisconnectTime(System.currentTimeMillis() / 1000 + "");
    }

    /**
     * Each call makes a new uuid, so replies to older attempts no longer match. The payload has
     * the shape {uuid, cmd:"appAuth", token, subscribeOnly:[events], disconnectTime:"seconds"}.
     */
    private void sendAppAuth(String token, List<String> subscribeEvents) throws JSONException {
        if (token == null) {
            Logger2.error("Null token when authenticating");
            return;
        }
        if (subscribeEvents == null) {
            Logger2.error("Null subscribe events when authenticating");
            return;
        }

        authUuid = UUID.randomUUID().toString();

        JSONObject appAuth = new JSONObject();
        appAuth.put("uuid", authUuid);
        appAuth.put("cmd", "appAuth");
        appAuth.put("token", token);
        JSONArray subscribeEventsArray = new JSONArray();
        for (String event : subscribeEvents)
            subscribeEventsArray.put(event);
        appAuth.put("subscribeOnly", subscribeEventsArray);
        appAuth.put("disconnectTime", getDisconnectTime());

        if (socket != null)
            socket.sendText(appAuth.toString());
        Logger2.debug("appAuth sent");
    }

    public void send(String text) {
        if (socket != null)
            socket.sendText(text);
    }

    /**
     * Does nothing for an empty host, when no socket exists, or when the socket already points at
     * host; a null host throws at isEmpty.
     */
    public void switchConference(String host) {
        Log.d("ServiceMonitor", "Conference trying to switch to " + host);
        if (socket != null && socket.getURI()!= null) {
            Log.d("ServiceMonitor", "current Conference address = " + socket.getURI().getHost());
        }
        if (host.isEmpty()) return;
        if (socket == null || socket.getURI() == null) return;
        if (socket != null && socket.getURI() != null && host.equals(socket.getURI().getHost())) return;
        if (socket != null) { // clean up previous socket if it exists
            // The listener is removed before the disconnect, so the old socket's disconnect
            // callback neither saves a time nor schedules a reconnect.
            socket.removeListener(listener);
            socket.disconnect();
        }
        this.host = host;
        connect();
        // Reapplies the stored auth, substituting an empty token and an empty list for nulls, so
        // the new socket is opened either way.
        updateAuth(token == null ? "" : token, subscribeEvents == null ? new ArrayList<>() : subscribeEvents);
        Log.d("ServiceMonitor", "Conference switched to " + host + " successfully");
    }

    /**
     * Cancelling the earlier timer keeps at most one reconnect pending: a close frame followed by
     * a disconnect schedules twice but reconnects once. Each call starts a new Timer thread.
     */
    public void scheduleReconnect(long millis) {
        Logger2.debug("reconnectWebSocketAfterDelay");

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (socket == null)
            return;

        // Schedule reconnect timer
        TimerTask reconnectTask = new TimerTask() {
            @Override
            public void run() {
                // Reads socket once, so a concurrent close cannot null it between the check and
                // recreate; recreate builds a new socket with the same settings and listeners.
                WebSocket current = socket;
                if (current != null) {
                    if (current.isOpen())
                        Logger2.warn("trying to connect to the WebSocket which is already open");
                    else {
                        try {
                            socket = current.recreate();
                            WebSocket recreated = socket;
                            if (recreated != null)
                                recreated.connectAsynchronously();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed recreate leaves the old socket in place and retries after 5
                            // s.
                            scheduleReconnect(5000);
                        }
                    }
                }
            }
        };

        reconnectTimer = new Timer("WebSocket Reconnect Timer");
        if (reconnectTimer != null) {
            reconnectTimer.schedule(reconnectTask, millis);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    final class WebSocketListener extends WebSocketAdapter {
        public WebSocketListener() {
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, java.util.List<String>> headers) throws JSONException {
            Logger2.debug("onConnected");
            // Uses the fields as they stand at connect time, so updateAuth must set them before
            // the connection opens.
            sendAppAuth(token, subscribeEvents);
        }

        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
            Logger2.debug("onFrameSent: " + (frame != null ? frame.getPayloadText() : null));
        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onTextFrame(websocket, frame);
            Logger2.debug("onTextFrame = " + (frame != null ? frame.getPayloadText() : null));

            // A frame that is not a JSON object throws here, before any listener sees it.
            JSONObject json = new JSONObject(frame != null ? frame.getPayloadText() : null);

            String text = frame != null ? frame.getPayloadText() : "";
            for (CommandListener listener : listeners)
                listener.onMessage(WebSocketManager.this, text);

            // An auth reply carries a uuid equal to authUuid and success true. Listeners get
            // onStart, then any data.cmd array as a list of string maps; for example,
            // {"uuid":"u","success":true,"data":{"cmd":[{"a":"1"}]}} gives [{a=1}].
            if (json.has("uuid") && json.getString("uuid").equals(authUuid)
                    && json.has("success") && json.getBoolean("success")) {
                for (CommandListener listener : listeners)
                    listener.onStart(WebSocketManager.this);

                // Get the commands sent with the response
                if (json.has("data") && json.getJSONObject("data").has("cmd")) {
                    JSONArray commands = json.getJSONObject("data").getJSONArray("cmd");
                    List<Map<String, String>> result = new ArrayList<>();

                    for (int i = 0; i <= commands.length() - 1; i++) {
                        JSONObject command = commands.getJSONObject(i);
                        // LinkedHashMap keeps each command's keys in the order that keys() returns
                        // them.
                        Map<String, String> string = new LinkedHashMap<>();
                        Iterator myVeryOwnIterator = command.keys();
                        String key;
                        while (myVeryOwnIterator.hasNext()) {
                            key = (String) myVeryOwnIterator.next();
                            String value = command.getString(key);
                            string.put(key, value);
                            Logger2.debug(key + " - " + value);
                        }
                        result.add(string);
                    }

                    for (CommandListener listener : listeners)
                        listener.onCommands(WebSocketManager.this, result);
                }
            } else if (json.has("clientCmd") && json.getString("clientCmd").equals("reload")) {
                // A reload push such as {"clientCmd":"reload","type":"T","data":"D"} becomes the
                // one-entry list [{T=D}], and a missing type or data throws. Any other frame
                // reaches listeners only through onMessage.
                Map<String,String> map = MapsKt.mapOf(TuplesKt.to(json.getString("type"), json.getString("data")));
                for (CommandListener listener : listeners)
                    listener.onCommands(WebSocketManager.this, CollectionsKt.listOf(map));
            } else
                Log.d("", "");
        }

        /**
         * Close frame, connect error and disconnect each save the current time and retry after 5
         * s; the scheduled task recreates the socket rather than reusing it.
         */
        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame serverCloseFrame) {
            Logger2.debug("onCloseFrame");
            saveDisconnectTime(System.currentTimeMillis() / 1000 + "");
            scheduleReconnect(5000);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) {
            Logger2.debug("onConnectError");
            saveDisconnectTime(System.currentTimeMillis() / 1000 + "");
            scheduleReconnect(5000);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            Logger2.debug("onDisconnected");
            saveDisconnectTime(System.currentTimeMillis() / 1000 + "");
            scheduleReconnect(5000);
        }
    }
}
