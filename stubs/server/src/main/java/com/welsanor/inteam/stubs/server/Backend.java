// Stand-in for the app's own server: starts/stops its REST, command-channel and legacy listeners; main class of the start command.
package com.welsanor.inteam.stubs.server;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The whole stand-in, in process:
 * <pre>
 * Backend backend = Backend.start(new BackendConfig()
 *         .user("alice", "secret", "1001", "4711")
 *         .room("8000", "1234", "4321", 0));
 * ... the app talks to https://127.0.0.1/RESTful/index.php/... ...
 * backend.pushCommand("alice", "updateBlocklist", "");
 * backend.stop();
 * </pre>
 * Command line: {@code java -jar stubs-server.jar [--users FILE]} (plus the -D settings of
 * {@link BackendConfig}); it runs until killed.
 */
public final class Backend implements AutoCloseable {

    private final BackendConfig config;
    private final BackendState state;
    private final Tls tls;
    private final RestServer rest;
    private final CommandChannel commands;
    private final LegacyServer legacy;
    private final boolean verbose = Boolean.parseBoolean(System.getProperty("backend.verbose", "true"));

    private Backend(BackendConfig config) throws Exception {
        this.config = config;
        this.state = new BackendState(config);
        this.tls = new Tls(config.keystore);
        CommandChannel c = null;
        LegacyServer l = null;
        int port = config.commandPort;
        try {
            c = new CommandChannel(this, state, tls, config.bindAddress, port);
            l = new LegacyServer(this, state, config.bindAddress, port = config.legacyPort);
            this.rest = new RestServer(this, state, tls, config.bindAddress, port = config.httpsPort);
        } catch (Exception e) {
            // free what is bound already, so that a retry can bind it again
            if (c != null) c.stop();
            if (l != null) l.stop();
            if (e instanceof java.net.BindException) {
                throw new java.net.BindException(config.bindAddress + ":" + port + ": " + e.getMessage());
            }
            throw e;
        }
        this.commands = c;
        this.legacy = l;
        rest.start();
        log("listening on " + config.bindAddress + ": https " + rest.port() + ", command channel " + commands.port()
                + ", legacy " + legacy.port() + "; users " + state.accounts.keySet());
    }

    /**
     * Starts every listener. If a port is taken, another stand-in that answers on the HTTPS port
     * (e.g. the one tools/servers.sh started) is asked to stop (every 5 s), and this one takes the ports over
     * once they are free, waiting up to 30 s (for a process that is ending, too); setting
     * backend.takeover=false turns that off. Throws if a port stays taken.
     */
    public static Backend start(BackendConfig config) {
        try {
            try {
                return new Backend(config);
            } catch (java.net.BindException e) {
                if (!Boolean.parseBoolean(System.getProperty("backend.takeover", "true"))) throw e;
                for (int k = 0; k < 300; k++) {
                    if (k % 50 == 0) askToStop(config); // again every 5 s, in case it was busy
                    try {
                        return new Backend(config);
                    } catch (java.net.BindException again) {
                        Thread.sleep(100);
                    }
                }
                return new Backend(config);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("the backend stand-in did not start: " + e, e);
        }
    }

    /** POST /internal/shutdown to a stand-in on the configured HTTPS port; true if it agreed. */
    private static boolean askToStop(BackendConfig config) {
        try {
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(X509Certificate[] c, String a) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                    "https://" + config.bindAddress + ":" + config.httpsPort + "/internal/shutdown").openConnection();
            c.setSSLSocketFactory(ctx.getSocketFactory());
            c.setHostnameVerifier((h, s) -> true);
            c.setRequestMethod("POST");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == 200;
        } catch (java.net.ConnectException e) {
            return false; // nothing listens there: the port is held by something else
        } catch (Exception e) {
            return true; // it went away while answering: the retries will tell
        }
    }

    private volatile boolean main;

    /** A stand-in started by main() ends its process when another takes its ports over. */
    void exitIfMain() {
        if (main) System.exit(0);
    }

    private boolean stopped;

    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        commands.stop();
        legacy.stop();
        rest.stop();
        log("stopped");
    }

    @Override
    public void close() {
        stop();
    }

    public int httpsPort() {
        return rest.port();
    }

    public int commandPort() {
        return commands.port();
    }

    public int legacyPort() {
        return legacy.port();
    }

    public BackendConfig config() {
        return config;
    }

    /** The live state; lock it ({@code synchronized (backend.state())}) to read or change it. */
    public BackendState state() {
        return state;
    }

    /** The certificate every TLS listener presents (the app's trust prompt decides about it). */
    public X509Certificate certificate() {
        return tls.certificate;
    }

    CommandChannel commands() {
        return commands;
    }

    void log(String line) {
        if (verbose) {
            System.out.println(DateTimeFormatter.ISO_LOCAL_TIME.format(LocalDateTime.now()) + " [backend] " + line);
        }
    }

    // ------------------------------------------------------------------------ API for tests

    /** Pushes {clientCmd:"reload", type, data} to every user (kept for users not connected). */
    public void pushCommand(String type, String data) {
        commands.sendToAll(Json.obj("clientCmd", "reload", "type", type, "data", data == null ? "" : data));
    }

    /** Pushes {clientCmd:"reload", type, data} to one user's channels (kept if none is open). */
    public void pushCommand(String username, String type, String data) {
        commands.sendToUser(username, Json.obj("clientCmd", "reload", "type", type, "data", data == null ? "" : data));
    }

    /** Sends any JSON text (e.g. a Meetme event) to the channels subscribed to that event. */
    public void pushEvent(String channel, Map<String, Object> event) {
        commands.sendEvent(channel, event);
    }

    /**
     * A push-to-talk group of the members (type INTERNET, POLYCOM_MULTICAST or SECURE_MULTICAST; the
     * multicast ones with the address and port of their audio), given to them on the /ptt channel.
     */
    public void addPttGroup(String id, String name, String type, String address, int port, String... members) {
        commands.ptt.addGroup(id, name, type, address, port, members);
    }

    /** The user starts or stops speaking in the push-to-talk group, as a member's phone would. */
    public void pttSpeaker(String groupId, String username, boolean active) {
        commands.ptt.speaker(groupId, username, active);
    }

    /** Users whose command channel passed appAuth. */
    public List<String> connectedUsers() {
        return commands.connectedUsers();
    }

    public void addRoom(String number, String userPin, String adminPin, int limit) {
        synchronized (state) {
            BackendState.Room room = new BackendState.Room();
            room.number = number;
            room.userPin = userPin;
            room.adminPin = adminPin;
            room.limit = limit;
            state.rooms.put(number, room);
        }
    }

    /** Someone dials into a meet-me room: MeetmeJoin goes out. Returns the participant's usernum. */
    public String joinConference(String room, String number, String name, boolean muted, boolean admin) {
        synchronized (state) {
            BackendState.Room r = state.rooms.get(room);
            if (r == null) throw new IllegalArgumentException("no room " + room);
            return Conferences.join(this, r, number, name, muted, admin, "listenAndTalk").usernum;
        }
    }

    /** A participant hangs up: MeetmeLeave goes out. */
    public void leaveConference(String room, String usernum) {
        synchronized (state) {
            BackendState.Room r = state.rooms.get(room);
            if (r != null) Conferences.leave(this, r, usernum);
        }
    }

    /** A BMS alarm for the user (newest first in the list). Returns its id. */
    public String addAlarm(String username, String alertCode, String category, String operationCode,
                           String alarmConfigId, String description, boolean missed) {
        synchronized (state) {
            BackendState.Account a = requireAccount(username);
            String id = state.newId();
            a.alarms.add(Json.obj("id", id,
                    "time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    "alertCode", alertCode, "category", category, "operationCode", operationCode,
                    "alarmConfigID", alarmConfigId, "alarmDescription", description, "missed", missed ? "1" : "0"));
            return id;
        }
    }

    public void setVoicemail(String username, int newMessages, int oldMessages) {
        synchronized (state) {
            BackendState.Account a = requireAccount(username);
            a.voicemailNew = newMessages;
            a.voicemailOld = oldMessages;
        }
    }

    /** Sets one of the nine FeaturePermissions flags (e.g. mIsFileTransferAllowed) and pushes updatePermission. */
    public void setPermission(String username, String name, boolean allowed) {
        synchronized (state) {
            requireAccount(username).permissions.put(name, allowed);
        }
        pushCommand(username, "updatePermission", "");
    }

    /** A broadcast list of the user, pushed as updateBroadcastList. Returns its id. */
    public String addBroadcastList(String username, String name, String... members) {
        String id;
        synchronized (state) {
            id = "b" + state.newId();
            requireAccount(username).broadcastLists.add(Json.obj("id", id, "unique_id", id, "name", name,
                    "member", new ArrayList<>(Arrays.asList(members))));
        }
        pushCommand(username, "updateBroadcastList", "");
        return id;
    }

    /** A corporate directory entry (fields as the app reads them: firstname, lastname, phone_number...). */
    public void addCorporateContact(Map<String, Object> entry) {
        synchronized (state) {
            state.corporate.add(entry);
        }
    }

    /** Puts a chat message into the archive that messages/unread/history serve. */
    public String archiveMessage(String from, String to, boolean group, String body) {
        String id = "m" + state.newId();
        String xml = "<message xmlns='jabber:client' id='" + id + "' type='" + (group ? "groupchat" : "chat")
                + "' from='" + from + "' to='" + to + "'><body>" + Xml.escape(body) + "</body></message>";
        return Im.archive(state, id, from, to, group, body, xml).id;
    }

    /** Ends every token of the user at once (the next request gets 401). */
    public void expireTokens(String username) {
        synchronized (state) {
            state.tokens.values().removeIf(t -> t.username.equals(username));
        }
    }

    /**
     * Adds an account (to this stand-in and, with prosodyctl, to the XMPP server that
     * tools/servers.sh configured in INTEAM_SERVERS_DIR) whose XMPP password is the PIN.
     */
    public void addUser(String username, String password, String extension, String pin, String fullName) throws Exception {
        synchronized (state) {
            state.addAccount(new BackendConfig.User(username, password, extension, pin, fullName),
                    String.valueOf(100 + state.accounts.size()));
        }
        String dir = System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers");
        java.io.File cfg = new java.io.File(dir, "prosody.cfg.lua");
        if (!cfg.exists()) return;
        for (String domain : System.getenv().getOrDefault("XMPP_DOMAINS", "127.0.0.1 localhost").trim().split("\\s+")) {
            Process p = new ProcessBuilder("prosodyctl", "--config", cfg.getPath(), "register", username, domain, pin)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("prosodyctl register " + username + "@" + domain + " failed");
        }
    }

    private BackendState.Account requireAccount(String username) {
        BackendState.Account a = state.account(username);
        if (a == null) throw new IllegalArgumentException("no user " + username);
        return a;
    }

    public static void main(String[] args) throws Exception {
        BackendConfig config = new BackendConfig();
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--users") && k + 1 < args.length) config.readSeedFile(Path.of(args[++k]));
        }
        Backend backend = start(config);
        backend.main = true;
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Thread.currentThread().join();
    }
}
