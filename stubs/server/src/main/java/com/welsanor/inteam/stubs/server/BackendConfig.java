// Stand-in for the app's server: its settings (addresses, ports, AES key, seed accounts).
package com.welsanor.inteam.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of the stand-in. Defaults are the app's ports; every value can come from a system
 * property (names below) or be set in Java before {@link Backend#start(BackendConfig)}.
 *
 * <pre>
 * backend.bind          address to listen on (127.0.0.1)
 * backend.https.port    REST and im/api_HTTP.php (443)
 * backend.command.port  websocket command channel (12122)
 * backend.legacy.port   legacy AES/XML protocol (13134)
 * backend.legacy.keys   AES key text(s) of the legacy protocol, comma separated
 * backend.xmpp.domain   XMPP domain that IM init returns (default: the host the app addressed)
 * backend.token.ttl     seconds an app token lives (86400)
 * backend.keystore      PKCS12 file holding the TLS key (made with keytool if missing)
 * backend.users         seed file (see {@link #readSeedFile})
 * backend.server.version server_version the login answers (4.4)
 * </pre>
 */
public final class BackendConfig {

    /** A seeded account: login name, password, extension and the XMPP PIN that IM init returns. */
    public static final class User {
        public final String username;
        public final String password;
        public final String extension;
        public final String pin;
        public final String fullName;

        public User(String username, String password, String extension, String pin, String fullName) {
            this.username = username;
            this.password = password;
            this.extension = extension;
            this.pin = pin;
            this.fullName = fullName == null || fullName.isEmpty() ? username : fullName;
        }
    }

    /** A seeded meet-me room. */
    public static final class Room {
        public final String number;
        public final String userPin;
        public final String adminPin;
        public final int limit;

        public Room(String number, String userPin, String adminPin, int limit) {
            this.number = number;
            this.userPin = userPin;
            this.adminPin = adminPin;
            this.limit = limit;
        }
    }

    public String bindAddress = System.getProperty("backend.bind", "127.0.0.1");
    public int httpsPort = Integer.getInteger("backend.https.port", 443);
    public int commandPort = Integer.getInteger("backend.command.port", 12122);
    public int legacyPort = Integer.getInteger("backend.legacy.port", 13134);
    /** Key texts tried in turn on each legacy request; the reply uses the one that fitted. */
    public List<String> legacyKeys = new ArrayList<>(Arrays.asList(
            System.getProperty("backend.legacy.keys", "AES_KEY_PLACEHOLDER,REPLACE_WITH_KEY").split(",")));
    public String xmppDomain = System.getProperty("backend.xmpp.domain");
    public long tokenTtlSeconds = Long.getLong("backend.token.ttl", 86400L);
    public String keystore = System.getProperty("backend.keystore");
    /** Prefix that every call forward / pickup uses; GET get/user/callpickupgroup/pickupprefix. */
    public String pickupPrefix = System.getProperty("backend.pickup.prefix", "*8");
    /** server_version of the login answer; below 4.0 the app takes the numbering plan over the legacy protocol. */
    public String serverVersion = System.getProperty("backend.server.version", "4.4");
    public final List<User> users = new ArrayList<>();
    public final List<Room> rooms = new ArrayList<>();
    /** SIP accounts that POST .../call hands out in turn ("user;password", known to the SIP peer); none: random ones. */
    public final List<String> callAccounts = new ArrayList<>();
    /** Other sites IM init names in "linkedservers": each entry {name, xmpp_domain}; none by default. */
    public final List<String[]> linkedServers = new ArrayList<>();

    public BackendConfig() {
        String seed = System.getProperty("backend.users");
        if (seed != null && !seed.isEmpty()) {
            try {
                readSeedFile(Path.of(seed));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + seed, e);
            }
        }
    }

    /**
     * The settings plus the seed file that tools/servers.sh gives prosody as well
     * (stubs/server/users.conf, looked up from the working folder and its parents), so the
     * accounts' PINs are the XMPP passwords prosody knows.
     */
    public static BackendConfig withDefaultSeed() throws IOException {
        BackendConfig c = new BackendConfig();
        if (System.getProperty("backend.users") != null) return c;
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/server/users.conf");
            if (Files.exists(f)) return c.readSeedFile(f);
        }
        throw new IOException("stubs/server/users.conf not found above " + Path.of("").toAbsolutePath());
    }

    public BackendConfig user(String username, String password, String extension, String pin) {
        users.add(new User(username, password, extension, pin, null));
        return this;
    }

    public BackendConfig user(String username, String password, String extension, String pin, String fullName) {
        users.add(new User(username, password, extension, pin, fullName));
        return this;
    }

    public BackendConfig room(String number, String userPin, String adminPin, int limit) {
        rooms.add(new Room(number, userPin, adminPin, limit));
        return this;
    }

    /** Ports 0 = any free port (read them back from the running {@link Backend}). */
    public BackendConfig ports(int https, int command, int legacy) {
        this.httpsPort = https;
        this.commandPort = command;
        this.legacyPort = legacy;
        return this;
    }

    /**
     * Reads a seed file. One entry a line, '#' starts a comment:
     * <pre>
     * user USERNAME PASSWORD EXTENSION PIN [FULL NAME...]
     * room NUMBER USERPIN ADMINPIN LIMIT
     * callaccount SIPUSER SIPPASSWORD
     * </pre>
     */
    public BackendConfig readSeedFile(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] f = l.split("\\s+");
            if (f[0].equals("user") && f.length >= 5) {
                String name = f.length > 5 ? String.join(" ", Arrays.copyOfRange(f, 5, f.length)) : null;
                user(f[1], f[2], f[3], f[4], name);
            } else if (f[0].equals("room") && f.length >= 2) {
                room(f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "", f.length > 4 ? Integer.parseInt(f[4]) : 0);
            } else if (f[0].equals("callaccount") && f.length >= 3) {
                callAccounts.add(f[1] + ";" + f[2]);
            }
        }
        return this;
    }
}
