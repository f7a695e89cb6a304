/*
 * Keeps a push-to-talk session with a server and moves its audio. Control runs on the main-thread
 * handler: reconnect attempts, parsed control messages, disconnection handling and state
 * broadcasts all go through it, so groups, the talk queue and the floor state change on one
 * thread. Outgoing audio starts when the server grants the floor ("acquire", "granted", then
 * ALERT, TRANSMIT frames from the recorder, and on stop an END packet and "release"). Incoming
 * audio arrives on MulticastReceiver threads or on the websocket thread and reaches onAudio, which
 * plays only the group at the head of the talk queue through one AudioTrack. The groups and
 * groupInfos maps share the groups lock, while sendSocket and the AudioTrack share the service's
 * own monitor.
 */
package com.welsanor.pushtotalk.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import unnamed.AppUtils;
import unnamed.AudioDecoder;
import unnamed.AudioPacket;
import unnamed.AudioRecorder;
import unnamed.BmsAlarmAcknowledger;
import unnamed.CertificateTrustManager;
import unnamed.Logger2;
import unnamed.MegaboxPrefs;
import unnamed.MissedCallCounter;
import unnamed.MuLawCodec;
import unnamed.MulticastGroup;
import unnamed.MulticastInfo;
import unnamed.PacketBuilder;
import unnamed.PacketParser;
import unnamed.ProfileStore;
import unnamed.SessionManager;
import unnamed.TlsSocketFactory2;

/**
 * Push-to-talk. A control channel (a websocket to the profile address, port 12122, path /ptt,
 * JSON text messages) gives the user's groups (again on the SIP event X-frSIP-PTT-Update) and who speaks where, and arbitrates the floor: the
 * app asks to talk in a group ("acquire") and talks once "granted", until it "release"s. Audio
 * travels in the PacketBuilder format (an ALERT packet, TRANSMIT packets of 20 ms of G.711 u-law,
 * an END packet): over IP multicast to the group's address for the multicast kinds, and as binary
 * websocket frames (one byte of group id length, the group id, the packet) for INTERNET groups.
 * Received audio of the group at the head of the talk queue is played, unless a call is active.
 * <p>
 * Microphone states (TalkFragment): 0 idle, 1 this user talks, 2 someone else speaks.
 */
public class PushToTalkService extends Service {
    /**
     * Used both as a boolean extra and as an action; as an action it also forces the active-call
     * flag to true and reconnects the control channel.
     */
    public static final String HAS_ACTIVE_CALL = "com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL";
    /**
     * A start action that reconnects at once; NETWORK_DISCONNECTED instead tears the session down.
     */
    public static final String NETWORK_CONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_CONNECTED";
    public static final String NETWORK_DISCONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_DISCONNECTED";
    /**
     * Start action that plays the alarm tone for ALARM_NOTIFY_DURATION seconds (3 when absent) and
     * acknowledges the alarm named by ALARM_NOTIFY_ID.
     */
    public static final String ALARM_NOTIFY = "com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY";
    public static final String ALARM_NOTIFY_DURATION = "com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY_DURATION";
    public static final String ALARM_NOTIFY_ID = "com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY_ID";
    /**
     * Sent when a speaker starts in a group while no group listener is attached, after that
     * group's unread count was raised.
     */
    public static final String UPDATE_MISSED_PTT_BROADCAST = "com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_MISSED_PTT_BROADCAST";

    /**
     * Name of the private preferences file that holds the missed-alarm tracking start time.
     */
    private static final String PREFS = "com.welsanor.pushtotalk.services.RootPushToTalkService";
    private static final String KEY_MISSED_ALARM_TIME = "missed.alarm.time";
    private static final int CONTROL_PORT = 12122;
    /**
     * Wait before retrying after a failed connect or a lost channel; first connects and network-up
     * events use a delay of 0.
     */
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * Encoding of the group id inside binary websocket frames, both ways.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returned from onBind, so a client bound in the same process gets this service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public PushToTalkService getService() {
            return PushToTalkService.this;
        }
    }

    /** The control channel; isConnected tells whether it is open. */
    public class ControlSocket {
        /**
         * The wrapped library socket; ControlListener compares it with the current one to tell a
         * replaced socket apart.
         */
        private final WebSocket socket;

        ControlSocket(WebSocket socket) {
            this.socket = socket;
        }

        public boolean isConnected() {
            return socket.isOpen();
        }

        /**
         * Text frames are dropped without error when the socket is not open; nothing is queued for
         * later.
         */
        void send(JSONObject message) {
            if (socket.isOpen()) {
                socket.sendText(message.toString());
            }
        }

        void sendBinary(byte[] data) {
            if (socket.isOpen()) {
                socket.sendBinary(data);
            }
        }

        /**
         * Does not clear the service's webSocket field; each caller nulls it itself.
         */
        void close() {
            socket.disconnect();
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler: every posted control action runs in order on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by group id in the server's order; read and written only while synchronized on this
     * map.
     */
    private final Map<String, MulticastGroup> groups = new LinkedHashMap<>();
    /**
     * Type, address and port of each group, rebuilt together with groups under the same lock.
     */
    private final Map<String, MulticastInfo.GroupInfo> groupInfos = new HashMap<>();
    /**
     * One receiving thread per multicast group id, changed only from main-thread code
     * (updateGroups, disconnect).
     */
    private final Map<String, MulticastReceiver> receivers = new HashMap<>();
    /**
     * Ids of groups with an active speaker, each at most once, in arrival order; the head is the
     * group being played. A concurrent queue because receiver threads peek it.
     */
    private final BlockingQueue<String> talkQueue = new LinkedBlockingQueue<>();
    private final MuLawCodec muLawCodec = new MuLawCodec();

    private MulticastGroup.MulticastGroupListener groupListener;
    private ControlSocket webSocket;
    private MulticastSocket sendSocket;
    private AudioRecorder recorder;
    /**
     * Rebuilt on each grant with a fresh session id and the current token; null until the first
     * grant.
     */
    private PacketBuilder packetBuilder;
    /**
     * Set when the floor is asked for, kept through the grant, cleared on stop or denial; the
     * recorder thread reads it.
     */
    private MulticastGroup talkingGroup;
    private AudioTrack audioTrack;
    /**
     * These three flags are read on the recorder, receiver and websocket threads, hence volatile.
     */
    private volatile boolean talkAcquired;
    private volatile int microphoneState;
    private volatile boolean hasActiveCall;
    /**
     * Set in onDestroy so that scheduleReconnect posts nothing more.
     */
    private boolean stopped;
    /**
     * One shared instance, so removeCallbacks in scheduleReconnect cancels any pending attempt.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The SIP event "X-frSIP-PTT-Update" (CallUtils.sendCallEvent): the groups are fetched again. */
    private final BroadcastReceiver groupUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null group the message is just {"cmd":"groups"}; the server's "groups" reply
            // goes through updateGroups.
            if (webSocket != null) {
                webSocket.send(message("groups", null));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(groupUpdate, new IntentFilter("X-frSIP-PTT-Update"));
        // Connects right away; later start commands only reschedule this same attempt.
        scheduleReconnect(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The extra is applied first, then the action: an intent with action HAS_ACTIVE_CALL
            // and the extra false ends with the flag true.
            if (intent.hasExtra(HAS_ACTIVE_CALL)) {
                setActiveCall(intent.getBooleanExtra(HAS_ACTIVE_CALL, false));
            }
            String action = intent.getAction();
            if (HAS_ACTIVE_CALL.equals(action)) {
                setActiveCall(true);
            }
            // A null action is a plain start, or the system's restart of this sticky service.
            if (action == null || HAS_ACTIVE_CALL.equals(action)) {
                scheduleReconnect(0);
            } else if (NETWORK_DISCONNECTED.equals(action)) {
                disconnect();
            } else if (NETWORK_CONNECTED.equals(action)) {
                scheduleReconnect(0);
            } else if (ALARM_NOTIFY.equals(action)) {
                playAlarm(intent.getIntExtra(ALARM_NOTIFY_DURATION, 3));
                acknowledgeAlarm(intent.getStringExtra(ALARM_NOTIFY_ID));
            }
        }
        // After the process is killed the system restarts the service with a null intent, which is
        // skipped above; onCreate reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before anything else so that a disconnection callback still in the queue cannot
        // schedule a new connection.
        stopped = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupUpdate);
        handler.removeCallbacks(reconnect);
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        // Sends END and release if this user is talking, then closes the channel and every
        // multicast socket.
        disconnect();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        super.onDestroy();
    }

    // ---- what the screens read ----

    /** The user's groups by id, in the server's order. */
    public Map<String, MulticastGroup> getGroups() {
        // A copy made under the lock, so callers iterate without holding it.
        synchronized (groups) {
            return new LinkedHashMap<>(groups);
        }
    }

    /** Who speaks in the group (the speaker's id), or the group's name when nobody does. */
    public String getGroupName(String groupId) {
        MulticastGroup group;
        synchronized (groups) {
            group = groups.get(groupId);
        }
        if (group == null) {
            return null;
        }
        // A stopped speaker leaves an empty string (see onSpeaker), so both null and empty mean
        // nobody speaks.
        if (group.getSpeakerId() != null && !group.getSpeakerId().isEmpty()) {
            return group.getSpeakerId();
        }
        return group.getAlternateName() != null ? group.getAlternateName() : group.getGroupName();
    }

    /** The ids of the groups with a speaker, the one being played first. */
    public BlockingQueue<String> getTalkQueue() {
        // The live queue, not a copy: callers see every change and can change it too.
        return talkQueue;
    }

    public boolean isTalkAcquired() {
        return talkAcquired;
    }

    public int getMicrophoneState2() {
        return microphoneState;
    }

    /** Also tells the Talk screen ("MicrophoneStateBroadcast"). */
    public void setMicrophoneState(int state) {
        // The state goes out as a string extra "micState", e.g. "1" while this user talks.
        microphoneState = state;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MicrophoneStateBroadcast")
                .putExtra("micState", String.valueOf(state)));
    }

    /** One listener at a time; null stops the notifications. */
    public void addGroupListener(MulticastGroup.MulticastGroupListener listener) {
        this.groupListener = listener;
    }

    public ControlSocket getWebSocket() {
        return webSocket;
    }

    // ---- talking ----

    /** Asks for the floor in the group; talking starts when the server grants it. */
    public void startTalkSession(MulticastGroup group) {
        // Asks nothing while a call runs, while already talking or while the channel is not open.
        // A second request before the grant replaces talkingGroup, so a grant for the earlier
        // group is then ignored.
        if (group == null || hasActiveCall || talkAcquired || webSocket == null || !webSocket.isConnected()) {
            return;
        }
        talkingGroup = group;
        webSocket.send(message("acquire", group.getId()));
    }

    /** Ends this user's talk (END packet, floor released); does nothing when not talking. */
    public void stopTalkSession(MulticastGroup group) {
        // Not yet granted: the pending request is withdrawn, and clearing talkingGroup makes a
        // late "granted" be ignored.
        if (!talkAcquired) {
            if (webSocket != null && group != null) {
                webSocket.send(message("release", group.getId()));
            }
            talkingGroup = null;
            return;
        }
        // Cleared before the END packet so recorder frames stop being sent ahead of it.
        talkAcquired = false;
        if (recorder != null) {
            recorder.pauseRecording();
        }
        // Falls back to the argument when talkingGroup is already cleared.
        MulticastGroup talking = talkingGroup != null ? talkingGroup : group;
        if (talking != null && packetBuilder != null) {
            sendPacket(talking, packetBuilder.buildEndPacket());
            if (webSocket != null) {
                webSocket.send(message("release", talking.getId()));
            }
        }
        talkingGroup = null;
        setMicrophoneState(0);
    }

    /** Starts the (paused) microphone thread, once. */
    public void startRecorder() {
        // At most one recorder per service life; it is paused between talks and resumed on each
        // grant.
        if (recorder != null) {
            return;
        }
        recorder = new AudioRecorder((RootApplication) getApplication(), new AudioRecorder.FrameListener() {
            @Override
            public void onFrame(short[] buffer) {
                // Read once, since another thread can clear talkingGroup between the checks and
                // the send.
                MulticastGroup group = talkingGroup;
                if (!talkAcquired || group == null || packetBuilder == null) {
                    return;
                }
                // u-law gives one byte per sample: a 160-sample frame (20 ms at 8 kHz) becomes a
                // 160-byte payload.
                byte[] encoded = new byte[buffer.length];
                muLawCodec.encode(buffer, buffer.length, encoded, 0);
                sendPacket(group, packetBuilder.buildTransmitPacket(encoded));
            }
        });
        recorder.start();
    }

    // ---- control channel ----

    /** (Re)connects the control channel after delayMs. */
    public void scheduleReconnect(long delayMs) {
        // Cancelling first leaves at most one pending attempt; a later call replaces the earlier
        // delay.
        handler.removeCallbacks(reconnect);
        if (!stopped) {
            handler.postDelayed(reconnect, delayMs);
        }
    }

    private void connect() {
        // A socket that is still connecting is not open yet, so it is closed and replaced here;
        // its later callbacks are recognised by isReplaced.
        if (webSocket != null && webSocket.isConnected()) {
            return;
        }
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
        String address = SessionManager.getProfileAddress(this);
        // Without a profile address nothing is retried; a later start command or network event
        // tries again.
        if (address == null || address.isEmpty()) {
            return;
        }
        try {
            // the server's certificate is trusted as for the command channel (the user's choice)
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{new CertificateTrustManager(this, new Handler())}, new SecureRandom());
            WebSocket socket = new WebSocketFactory().setSocketFactory(new TlsSocketFactory2(this, handler))
                    .setSSLContext(sslContext).setConnectionTimeout(10000)
                    .createSocket("wss://" + address + ":" + CONTROL_PORT + "/ptt");
            socket.addListener(new ControlListener());
            // Stored before connecting so that the listener's callbacks can compare against it.
            webSocket = new ControlSocket(socket);
            socket.connectAsynchronously();
        } catch (IOException | GeneralSecurityException e) {
            Logger2.error("PushToTalkService: unable to open the control channel: " + e);
            // A failure to build the socket is retried after RECONNECT_DELAY_MS like a connect
            // error.
            scheduleReconnect(RECONNECT_DELAY_MS);
        }
    }

    private void disconnect() {
        // The talk is ended while the socket is still set, so END and release can still go out.
        if (talkAcquired) {
            stopTalkSession(talkingGroup);
        }
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
        // Closing a receiver makes its blocked receive fail and its thread end; a copy is iterated
        // before the map is cleared.
        for (MulticastReceiver receiver : new ArrayList<>(receivers.values())) {
            receiver.close();
        }
        receivers.clear();
        // The same monitor as sendPacket, which creates this socket on the recorder thread.
        synchronized (this) {
            if (sendSocket != null) {
                sendSocket.close();
                sendSocket = null;
            }
        }
    }

    private final class ControlListener extends WebSocketAdapter {
        /** True when connect() has opened another socket since this one; a socket still connecting ignores close(). */
        private boolean isReplaced(WebSocket websocket) {
            ControlSocket current = webSocket;
            return current != null && current.socket != websocket;
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            // A socket that finishes connecting after being replaced is dropped instead of
            // authenticating.
            if (isReplaced(websocket)) {
                websocket.disconnect();
                return;
            }
            // Authentication is the first text frame on the channel; if building it fails nothing
            // is sent and no connected state is broadcast.
            JSONObject auth = new JSONObject();
            try {
                auth.put("cmd", "auth");
                auth.put("username", ProfileStore.getUsername(PushToTalkService.this));
                auth.put("token", SessionManager.getInstance(PushToTalkService.this).getToken());
            } catch (JSONException e) {
                return;
            }
            websocket.sendText(auth.toString());
            sendSocketState(true);
        }

        @Override
        public void onTextMessage(WebSocket websocket, final String text) {
            // Websocket callbacks run on the library's thread; posting keeps all control state
            // changes on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onControlMessage(text);
                }
            });
        }

        /**
         * Audio frames are handled on the websocket thread, not posted. Layout: byte 0 is the id
         * length n, then n bytes of id, then the packet; e.g. [2,'g','1',p...] gives group "g1"
         * and packet p.
         */
        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            if (binary.length < 2) {
                return;
            }
            int idLength = binary[0] & 0xFF;
            // An id longer than the frame drops it; a frame of exactly 1 + n bytes gives an empty
            // packet.
            if (binary.length < 1 + idLength) {
                return;
            }
            String groupId = new String(binary, 1, idLength, UTF_8);
            byte[] packet = new byte[binary.length - 1 - idLength];
            System.arraycopy(binary, 1 + idLength, packet, 0, packet.length);
            onAudio(groupId, packet, packet.length);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            Logger2.warn("PushToTalkService: control channel not reachable: " + exception.getMessage());
            // Only the current socket schedules a retry; a replaced one's error is only logged.
            if (!isReplaced(websocket)) {
                scheduleReconnect(RECONNECT_DELAY_MS);
            }
        }

        @Override
        public void onDisconnected(final WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where sockets are replaced, so a stale socket's
                    // close cannot reset the current session.
                    if (isReplaced(websocket)) {
                        return;
                    }
                    // The floor is gone with the channel: talking state and microphone are reset
                    // and the socket state broadcast before a retry in 5 seconds.
                    talkAcquired = false;
                    setMicrophoneState(0);
                    sendSocketState(false);
                    scheduleReconnect(RECONNECT_DELAY_MS);
                }
            });
        }
    }

    private void onControlMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // optString gives "" when "cmd" is missing, so such messages and unknown commands fall
            // through and are ignored.
            String cmd = json.optString("cmd");
            if ("groups".equals(cmd)) {
                updateGroups(MulticastInfo.fromJson(json));
            } else if ("granted".equals(cmd)) {
                MulticastGroup group = talkingGroup;
                // A grant counts only for the group currently asked for.
                if (group == null || !group.getId().equals(json.optString("group"))) {
                    return;
                }
                // Steps in order: new builder, floor flag, microphone state, ALERT packet, then
                // the recorder, so ALERT precedes any TRANSMIT packet.
                packetBuilder = new PacketBuilder(newSessionId(), SessionManager.getInstance(this).getToken());
                talkAcquired = true;
                setMicrophoneState(1);
                sendPacket(group, packetBuilder.buildAlertPacket());
                startRecorder();
                recorder.resumeRecording();
            } else if ("denied".equals(cmd)) {
                talkingGroup = null;
                setMicrophoneState(0);
            } else if ("speaker".equals(cmd)) {
                // optBoolean gives false when "active" is missing, so such a message counts as the
                // speaker stopping.
                onSpeaker(json.optString("group"), json.optString("speaker"), json.optBoolean("active"));
            }
        } catch (JSONException e) {
            // An unparsable message is logged and dropped; no state changes.
            Logger2.error("PushToTalkService: unreadable control message: " + e);
        }
    }

    private void updateGroups(MulticastInfo info) {
        List<MulticastGroup> added = new ArrayList<>();
        List<MulticastGroup> removed = new ArrayList<>();
        synchronized (groups) {
            // Ids found again are removed from this copy; what is left was removed. E.g. old
            // {A,B}, new {B,C}: added [C], removed [A].
            Map<String, MulticastGroup> old = new LinkedHashMap<>(groups);
            groups.clear();
            groupInfos.clear();
            for (MulticastGroup group : MulticastGroup.fromInfos(info.getGroups())) {
                groups.put(group.getId(), group);
                if (old.remove(group.getId()) == null) {
                    added.add(group);
                }
            }
            removed.addAll(old.values());
            for (MulticastInfo.GroupInfo groupInfo : info.getGroups()) {
                groupInfos.put(groupInfo.getId(), groupInfo);
            }
            // the Talk screen talks in the app's transport group: the first group until one is chosen
            RootApplication application = (RootApplication) getApplication();
            // If the app's transport group is no longer in the list it becomes the first group; an
            // empty list leaves it as it is.
            if (!groups.isEmpty() && !groups.containsKey(application.getTransportSettings().getId())) {
                application.setTransportSettings(groups.values().iterator().next());
            }
        }
        // Done outside the lock: removed groups leave the talk queue and their receivers are
        // closed.
        for (MulticastGroup group : removed) {
            talkQueue.remove(group.getId());
            MulticastReceiver receiver = receivers.remove(group.getId());
            if (receiver != null) {
                receiver.close();
            }
        }
        // A receiver is started for each non-INTERNET group that has an address and has none yet;
        // INTERNET audio comes over the websocket.
        for (MulticastInfo.GroupInfo groupInfo : info.getGroups()) {
            if (groupInfo.getType() != MulticastInfo.GroupInfo.GroupType.INTERNET
                    && !receivers.containsKey(groupInfo.getId()) && !groupInfo.getAddress().isEmpty()) {
                MulticastReceiver receiver = new MulticastReceiver(groupInfo);
                receivers.put(groupInfo.getId(), receiver);
                receiver.start();
            }
        }
        // Read once so a listener cleared meanwhile is not half notified.
        MulticastGroup.MulticastGroupListener listener = groupListener;
        if (listener != null) {
            for (MulticastGroup group : added) {
                listener.onAdded(group);
            }
            for (MulticastGroup group : removed) {
                listener.onRemoved(group);
            }
            listener.onChanged();
        }
        // Screens reload the groups on this broadcast; the result extra is always the string
        // "true".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GroupUpdateBroadcast")
                .putExtra("GroupUpdateBroadcastResult", "true"));
    }

    private void sendSocketState(final boolean connected) {
        // Posted because onConnected calls this from the websocket thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(PushToTalkService.this).sendBroadcast(
                        new Intent("com.welsanor.ptt.socket.state.changed.broadcast")
                                .putExtra("com.welsanor.ptt.socket.state.is.connected.key", connected));
            }
        });
    }

    /** The device's own (Wi-Fi) address: the interface multicast audio goes out and comes in on. */
    private InetAddress localAddress() {
        // Null when no address is stored or it cannot be resolved; callers then use the system's
        // default interface.
        String ip = MegaboxPrefs.getLocalIpAddress(this);
        try {
            return ip == null ? null : InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private void onSpeaker(String groupId, String speaker, boolean active) {
        MulticastGroup group;
        synchronized (groups) {
            group = groups.get(groupId);
        }
        if (group == null) {
            return;
        }
        // An empty speaker id marks the group as silent for getGroupName.
        group.setSpeakerId(active ? speaker : "");
        if (active) {
            if (!talkQueue.contains(groupId)) {
                talkQueue.add(groupId);
            }
            MegaboxPrefs.setLastReceivedDate(this, groupId,
                    new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date()));
            // With no listener attached no groups screen is showing, so the talk counts as unread.
            if (groupListener == null) {
                MegaboxPrefs.setUnreadCount(this, groupId, MegaboxPrefs.getUnreadCount(this, groupId) + 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_MISSED_PTT_BROADCAST));
            }
        } else {
            talkQueue.remove(groupId);
        }
        // Status per group: 2 for the queue head being played, 1 for waiting, 0 otherwise; e.g.
        // queue [B,C] gives B 2, C 1, A 0.
        for (String id : groupIds()) {
            String head = talkQueue.peek();
            MegaboxPrefs.setQueueStatus(this, id, id.equals(head) ? 2 : talkQueue.contains(id) ? 1 : 0);
        }
        MulticastGroup.MulticastGroupListener listener = groupListener;
        if (listener != null) {
            if (active) {
                listener.onSpeakerStarted(group);
            } else {
                listener.onSpeakerStopped(group);
            }
            listener.onChanged();
        }
    }

    /**
     * A copy taken under the lock, iterated without it.
     */
    private List<String> groupIds() {
        synchronized (groups) {
            return new ArrayList<>(groups.keySet());
        }
    }

    // ---- audio ----

    private void sendPacket(final MulticastGroup group, final byte[] packet) {
        final MulticastInfo.GroupInfo info;
        synchronized (groups) {
            info = groupInfos.get(group.getId());
        }
        // Groups without stored info also go over the websocket. E.g. id "g1" and a 100-byte
        // packet make a 103-byte frame [2,'g','1',packet].
        if (info == null || info.getType() == MulticastInfo.GroupInfo.GroupType.INTERNET) {
            ControlSocket socket = webSocket;
            if (socket != null) {
                byte[] id = group.getId().getBytes(UTF_8);
                byte[] frame = new byte[1 + id.length + packet.length];
                frame[0] = (byte) id.length;
                System.arraycopy(id, 0, frame, 1, id.length);
                System.arraycopy(packet, 0, frame, 1 + id.length, packet.length);
                socket.sendBinary(frame);
            }
            return;
        }
        try {
            MulticastSocket out;
            // Created lazily on the sending thread; the lock is shared with disconnect, which
            // closes and nulls it.
            synchronized (this) {
                if (sendSocket == null) {
                    sendSocket = new MulticastSocket();
                    InetAddress local = localAddress();
                    if (local != null) {
                        sendSocket.setInterface(local);
                    }
                }
                out = sendSocket;
            }
            // The group address is resolved again for each packet.
            out.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(info.getAddress()), info.getPort()));
        } catch (IOException e) {
            Logger2.error("PushToTalkService: unable to send to " + info.getAddress() + ": " + e);
        }
    }

    /** Plays the packet's audio when its group is the one being listened to and no call runs. */
    private void onAudio(String groupId, byte[] data, int length) {
        // Called from receiver threads and the websocket thread; only the queue head is heard, and
        // nothing while a call is active.
        if (hasActiveCall || !groupId.equals(talkQueue.peek())) {
            return;
        }
        AudioPacket packet;
        try {
            // A packet the parser rejects is dropped silently.
            packet = new PacketParser(String.valueOf(System.currentTimeMillis())).parse(data, length);
        } catch (IllegalArgumentException e) {
            return;
        }
        // the newest frame is the packet's last one (the first of two repeats the previous frame)
        if (packet.getOpCode() != AudioPacket.OpCode.TRANSMIT || packet.getExtraAudio() == null) {
            return;
        }
        short[] pcm = AudioDecoder.decode(packet.getExtraAudio(), packet.getCodec());
        if (pcm != null) {
            // G.722 decodes at 16 kHz, every other codec here at 8 kHz.
            play(pcm, packet.getCodec() == AudioPacket.CodecType.G722 ? 16000 : 8000);
        }
    }

    /**
     * Synchronized because several threads feed audio into the one AudioTrack; onDestroy releases
     * it without this lock.
     */
    private synchronized void play(short[] pcm, int sampleRate) {
        // A rate change rebuilds the track: G.711 audio at 8000 Hz followed by a G.722 packet
        // gives a new track at 16000 Hz.
        if (audioTrack != null && audioTrack.getSampleRate() != sampleRate) {
            audioTrack.release();
            audioTrack = null;
        }
        if (audioTrack == null) {
            // Room for four packets at least: 160 samples give 160 × 8 = 1280 bytes, or the
            // platform minimum if larger.
            int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), pcm.length * 8);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        // 16-bit PCM in the device's (little-endian) byte order
        byte[] bytes = new byte[pcm.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
        // In stream mode write blocks until the data is queued, while this lock is held.
        audioTrack.write(bytes, 0, bytes.length);
    }

    private void setActiveCall(boolean active) {
        // A starting call ends this user's talk; a call ending only clears the flag.
        hasActiveCall = active;
        if (active && talkAcquired) {
            stopTalkSession(talkingGroup);
        }
    }

    /** A short alert tone, repeated for the given number of seconds (a BMS alarm). */
    private void playAlarm(int durationSeconds) {
        // A new generator per alarm, released 200 ms after the tone ends; a duration of 0 gives a
        // 1 second tone released at 1200 ms.
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, Math.max(1, durationSeconds) * 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tone.release();
            }
        }, Math.max(1, durationSeconds) * 1000L + 200);
    }

    // ---- missed alarms ----

    /**
     * Tells the server this device got the alarm (its device key), then has the alarm history
     * reload ("X-frSIP-BMS-Alarm") and the missed alarms counted again.
     */
    private void acknowledgeAlarm(String alarmId) {
        // Success and failure lead to the same follow-up, so the history reloads either way.
        BmsAlarmAcknowledger.acknowledgeBmsAlarm(this, ProfileStore.getUsername(this), alarmId,
                AppUtils.getPackageDeviceKey(this), new BmsAlarmAcknowledger.AcknowledgeCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        onAlarmHandled();
                    }

                    @Override
                    public void onFailure() {
                        onAlarmHandled();
                    }
                });
    }

    private void onAlarmHandled() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("X-frSIP-BMS-Alarm"));
        MissedCallCounter.getInstance().fetchMissedCount(this, this);
    }

    /** From now on, alarms count as missed until the count is fetched again. */
    public void startMissedAlarmTracking() {
        // Stored as milliseconds since the epoch.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_MISSED_ALARM_TIME, System.currentTimeMillis()).apply();
    }

    /** When missed-alarm tracking last started; now when it never did. */
    public static Date getMissedAlarmTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing stored the current time is returned, so no earlier alarm counts as missed.
        return new Date(prefs.getLong(KEY_MISSED_ALARM_TIME, System.currentTimeMillis()));
    }

    /**
     * The UUID's first eight hex digits, upper-cased.
     */
    private static String newSessionId() {
        // eight hex digits: the four session id bytes of the packets
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.US);
    }

    private static JSONObject message(String cmd, String groupId) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            // A null group id removes the key, so the message carries only "cmd".
            json.put("group", groupId);
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number
        }
        return json;
    }

    /** Receives one multicast group's audio. */
    private final class MulticastReceiver extends Thread {
        private final MulticastInfo.GroupInfo info;
        /**
         * Volatile because close runs on the main thread while run opens the socket on this
         * thread.
         */
        private volatile MulticastSocket socket;
        private volatile boolean running = true;

        MulticastReceiver(MulticastInfo.GroupInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            // One buffer reused for every datagram; longer datagrams are cut to 2048 bytes by
            // receive.
            byte[] buffer = new byte[2048];
            try {
                // Bound to the group's port, then joined on the local interface when it is known.
                socket = new MulticastSocket(info.getPort());
                InetAddress local = localAddress();
                if (local != null) {
                    socket.joinGroup(new InetSocketAddress(InetAddress.getByName(info.getAddress()), info.getPort()),
                            NetworkInterface.getByInetAddress(local));
                } else {
                    socket.joinGroup(InetAddress.getByName(info.getAddress()));
                }
                while (running) {
                    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                    socket.receive(datagram);
                    byte[] data = new byte[datagram.getLength()];
                    // Copied out because the buffer is overwritten by the next receive.
                    System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, data.length);
                    onAudio(info.getId(), data, data.length);
                }
            } catch (IOException e) {
                // After close, running is false, so the exception from the closed socket is not
                // logged.
                if (running) {
                    Logger2.warn("PushToTalkService: multicast receive stopped for " + info.getId() + ": " + e);
                }
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        void close() {
            // running is cleared before the socket closes so the loop exits without logging.
            running = false;
            if (socket != null) {
                socket.close();
            }
        }
    }
}
