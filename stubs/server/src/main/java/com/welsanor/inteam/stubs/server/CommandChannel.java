// Stand-in for the app's server: the websocket command channel (wss://<address>:12122/sockjs/websocket).
package com.welsanor.inteam.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain RFC 6455 server over TLS. The app sends {uuid, cmd:"appAuth", token, subscribeOnly,
 * disconnectTime} and is answered {uuid, success, data:{cmd:[{Name: extra}]}} with the commands
 * queued for its user since disconnectTime; {uuid, cmd:"getMeetme"} is answered
 * {uuid, success, data:{m:{...}}}. Pushes are {clientCmd:"reload", type, data}; Meetme events
 * go to connections that subscribed to "Meetme".
 */
final class CommandChannel {

    final class Connection {
        final Socket socket;
        final OutputStream out;
        volatile String username;
        volatile List<String> subscribed = new ArrayList<>();
        /** A push-to-talk channel (path /ptt, see Ptt). */
        volatile boolean pttChannel;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String text) {
            try {
                byte[] p = text.getBytes(StandardCharsets.UTF_8);
                out.write(0x81);
                if (p.length < 126) {
                    out.write(p.length);
                } else if (p.length < 65536) {
                    out.write(126);
                    out.write(p.length >> 8);
                    out.write(p.length & 0xff);
                } else {
                    out.write(127);
                    for (int k = 7; k >= 0; k--) out.write((int) (((long) p.length >> (8 * k)) & 0xff));
                }
                out.write(p);
                out.flush();
                backend.log("WS -> " + (username == null ? "?" : username) + " " + text);
            } catch (IOException e) {
                close();
            }
        }

        synchronized void sendBinary(byte[] p) {
            try {
                out.write(0x82);
                if (p.length < 126) {
                    out.write(p.length);
                } else {
                    out.write(126);
                    out.write(p.length >> 8);
                    out.write(p.length & 0xff);
                }
                out.write(p);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void control(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            out.write(payload.length);
            out.write(payload);
            out.flush();
        }

        void close() {
            connections.remove(this);
            ptt.closed(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A command kept for a user who had no open channel when it was pushed. */
    static final class Pending {
        final long time; // epoch s
        final String type;
        final String data;

        Pending(long time, String type, String data) {
            this.time = time;
            this.type = type;
            this.data = data;
        }
    }

    private final Backend backend;
    private final BackendState state;
    private final ServerSocket server;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, List<Pending>> pending = new LinkedHashMap<>();
    private volatile boolean running = true;
    final Ptt ptt;

    CommandChannel(Backend backend, BackendState state, Tls tls, String bind, int port) throws IOException {
        this.backend = backend;
        this.state = state;
        this.ptt = new Ptt(state);
        this.server = tls.context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(bind));
        Thread t = new Thread(this::acceptLoop, "backend-ws-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) c.close();
    }

    /** Connections that passed appAuth, with their user. */
    List<String> connectedUsers() {
        List<String> l = new ArrayList<>();
        for (Connection c : connections) if (c.username != null) l.add(c.username);
        return l;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "backend-ws");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) throw new EOFException();
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private void serve(Socket s) {
        Connection conn = null;
        try {
            InputStream in = s.getInputStream();
            String request = readLine(in);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            OutputStream out = s.getOutputStream();
            String key = headers.get("sec-websocket-key");
            String[] parts = request.split(" ");
            if (key == null || parts.length < 2 || !(parts[1].startsWith("/sockjs/websocket") || parts[1].startsWith("/ptt"))) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                s.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            conn = new Connection(s);
            conn.pttChannel = parts[1].startsWith("/ptt");
            connections.add(conn);
            backend.log("WS connected from " + s.getRemoteSocketAddress());
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (running) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                int opcode = b0 & 0x0f;
                boolean fin = (b0 & 0x80) != 0;
                long len = b1 & 0x7f;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) {
                    len = 0;
                    for (int k = 0; k < 8; k++) len = (len << 8) | in.read();
                }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] payload = in.readNBytes((int) len);
                if (payload.length < len) break;
                if (mask != null) for (int k = 0; k < payload.length; k++) payload[k] ^= mask[k % 4];
                if (opcode == 8) {
                    conn.control(8, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    break;
                } else if (opcode == 9) {
                    conn.control(10, payload);
                } else if (opcode == 2 && fin && conn.pttChannel) {
                    ptt.onBinary(conn, payload);
                } else if (opcode == 1 || opcode == 0) {
                    message.write(payload);
                    if (fin) {
                        String text = message.toString(StandardCharsets.UTF_8);
                        message.reset();
                        onText(conn, text);
                    }
                }
            }
        } catch (Exception e) {
            // a bare TCP probe (tools/servers.sh waiting for the port) ends in the handshake
            boolean probe = conn == null && e instanceof javax.net.ssl.SSLException;
            if (running && !probe && !(e instanceof EOFException)) backend.log("WS connection ended: " + e);
        } finally {
            if (conn != null) conn.close();
            else try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onText(Connection conn, String text) {
        backend.log("WS <- " + text);
        Map<String, Object> msg;
        try {
            msg = Json.asObj(Json.parse(text));
        } catch (RuntimeException e) {
            conn.send(Json.write(Json.obj("success", false, "error", "not JSON")));
            return;
        }
        if (conn.pttChannel) {
            ptt.onText(conn, msg);
            return;
        }
        Object uuid = msg.get("uuid");
        String cmd = Json.str(msg.get("cmd"));
        if ("appAuth".equals(cmd)) {
            BackendState.Token t = state.validToken(Json.str(msg.get("token")));
            if (t == null) {
                conn.send(Json.write(Json.obj("uuid", uuid, "success", false, "error", "invalid token")));
                return;
            }
            conn.username = t.username;
            List<String> subs = new ArrayList<>();
            Object so = msg.get("subscribeOnly");
            if (so instanceof List) for (Object o : (List<?>) so) subs.add(String.valueOf(o));
            conn.subscribed = subs;
            // Everything kept was pushed while the user had no open channel, i.e. after its
            // disconnectTime; the app's clock is not compared (a test's clock may be a fake one).
            List<Object> cmds = new ArrayList<>();
            synchronized (pending) {
                List<Pending> l = pending.remove(t.username);
                if (l != null) for (Pending p : l) cmds.add(Json.obj(p.type, p.data));
            }
            conn.send(Json.write(Json.obj("uuid", uuid, "success", true, "data", Json.obj("cmd", cmds))));
        } else if ("getMeetme".equals(cmd)) {
            if (conn.username == null) {
                conn.send(Json.write(Json.obj("uuid", uuid, "success", false, "error", "not authenticated")));
                return;
            }
            conn.send(Json.write(Json.obj("uuid", uuid, "success", true, "data", Json.obj("m", Conferences.meetme(state)))));
        } else {
            conn.send(Json.write(Json.obj("uuid", uuid, "success", false, "error", "unknown command " + cmd)));
        }
    }

    /** Sends to every open channel of the user; a reload command is kept for later if none is open. */
    void sendToUser(String username, Map<String, Object> message) {
        boolean sent = false;
        for (Connection c : connections) {
            if (username.equals(c.username)) {
                c.send(Json.write(message));
                sent = true;
            }
        }
        if (!sent && "reload".equals(message.get("clientCmd"))) {
            synchronized (pending) {
                pending.computeIfAbsent(username, k -> new ArrayList<>()).add(new Pending(java.time.Instant.now().getEpochSecond(),
                        Json.str(message.get("type")), Json.str(message.get("data"))));
            }
        }
    }

    void sendToAll(Map<String, Object> message) {
        List<String> users = new ArrayList<>();
        synchronized (state) {
            users.addAll(state.accounts.keySet());
        }
        for (String u : users) sendToUser(u, message);
    }

    /** An event (e.g. Meetme) to the authenticated channels that subscribed to it. */
    void sendEvent(String channel, Map<String, Object> event) {
        String text = Json.write(event);
        for (Connection c : connections) {
            if (c.username != null && (c.subscribed.isEmpty() || c.subscribed.contains(channel))) c.send(text);
        }
    }
}
