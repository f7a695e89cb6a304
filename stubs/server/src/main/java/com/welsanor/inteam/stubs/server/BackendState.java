// Stand-in for the app's server: everything it keeps, in memory (accounts, tokens, lists, rooms, chats).
package com.welsanor.inteam.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in's whole state. Every reader and writer synchronizes on this object, so a write
 * shows in the next read on any of the three protocols.
 */
public final class BackendState {

    public static final String SALT = "@examplevendor";

    /** A device the app registered (device/login or device/register). */
    public static final class Device {
        public String uuid;
        public Map<String, String> info = new LinkedHashMap<>();
        public boolean loggedIn;
    }

    public static final class Account {
        public final BackendConfig.User user;
        public final Switchboard switchboard;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final Map<String, String> extras = new LinkedHashMap<>();
        public final Map<String, Boolean> permissions = new LinkedHashMap<>();
        public final List<Map<String, Object>> blocklist = new ArrayList<>();
        public final List<Map<String, Object>> broadcastLists = new ArrayList<>();
        public final List<Map<String, Object>> alarms = new ArrayList<>();
        public final List<Map<String, Object>> diagnoses = new ArrayList<>();
        public String presence = "Available";
        public String presenceMessage = "";
        public int voicemailNew;
        public int voicemailOld;
        public byte[] avatar;
        public String avatarType;
        public String password;

        Account(BackendConfig.User user, String numberId) {
            this.user = user;
            this.password = user.password;
            this.switchboard = new Switchboard(numberId, user.extension);
            for (String p : new String[]{"mIsScreenSharingAllowed", "mIsTextMessageAllowed", "mIsEmojiAllowed",
                    "mIsFileTransferAllowed", "mIsAudioCallAllowed", "mIsVideoCallAllowed",
                    "mIsHostVideoConferenceAllowed", "mIsWhiteBoardAnnotationAllowed", "mIsDialpadSsoidAllowed"}) {
                permissions.put(p, true);
            }
            extras.put("simring", "0");
        }
    }

    public static final class Token {
        public final String value;
        public final String username;
        public final String uuid;
        public long expiresAt; // epoch s

        Token(String value, String username, String uuid, long expiresAt) {
            this.value = value;
            this.username = username;
            this.uuid = uuid;
            this.expiresAt = expiresAt;
        }
    }

    /** A temporary SIP account handed out by POST .../call. */
    public static final class SipAccount {
        public final String username;
        public final String secret;
        public final String target;
        public final String owner;

        SipAccount(String username, String secret, String target, String owner) {
            this.username = username;
            this.secret = secret;
            this.target = target;
            this.owner = owner;
        }
    }

    public static final class Participant {
        public String usernum;
        public String number;
        public String callerIdName;
        public long joinTime; // epoch s
        public boolean muted;
        public boolean admin;
        public String joinOption = "listenAndTalk"; // talkOnly | listenOnly | listenAndTalk
    }

    public static final class Room {
        public String number;
        public String userPin;
        public String adminPin;
        public int limit;
        public boolean locked;
        public final Map<String, Participant> participants = new LinkedHashMap<>();
        public int nextUsernum = 1;
    }

    public static final class Group {
        public String uniqueId;
        public String name;
        public String type = "IM"; // IM | PUBLIC | PRIVATE
        public final Map<String, String> members = new LinkedHashMap<>(); // username -> OWNER | MEMBER
        public byte[] avatar;
        public String avatarType;
    }

    /** A stored chat message: the stanza as XML plus what the history queries sort by. */
    public static final class ChatMessage {
        public long seq;
        public String id;
        public String from;   // bare username or room id
        public String to;     // username or room id
        public boolean group;
        public String body;
        public String xml;
        public long timestamp; // epoch ms
        public final Map<String, Long> readAt = new LinkedHashMap<>();
    }

    public static final class Attachment {
        public String fid;
        public String fileName;
        public String contentType;
        public byte[] data;
        public String owner;
    }

    final BackendConfig config;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, SipAccount> sipAccounts = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> phonebook = new LinkedHashMap<>();
    public final List<Map<String, Object>> corporate = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final List<ChatMessage> messages = new ArrayList<>();
    public final Map<String, Attachment> attachments = new LinkedHashMap<>();
    public final List<Map<String, Object>> hotlineCases = new ArrayList<>();
    public final List<Map<String, Object>> debugLogs = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    BackendState(BackendConfig config) {
        this.config = config;
        int n = 100;
        for (BackendConfig.User u : config.users) addAccount(u, String.valueOf(n++));
        for (BackendConfig.Room r : config.rooms) {
            Room room = new Room();
            room.number = r.number;
            room.userPin = r.userPin;
            room.adminPin = r.adminPin;
            room.limit = r.limit;
            rooms.put(room.number, room);
        }
    }

    synchronized Account addAccount(BackendConfig.User u, String numberId) {
        Account a = new Account(u, numberId);
        accounts.put(u.username, a);
        String[] names = u.fullName.split(" ", 2);
        corporate.add(Json.obj("firstname", names[0], "lastname", names.length > 1 ? names[1] : "",
                "othername", "", "nametitle", "", "company", "", "department", "", "jobTitle", "",
                "phone_number", u.extension, "mobile_number", "", "other_number", "", "sms1", "", "sms2", "",
                "fax", "", "email", u.username + "@example.org", "location", ""));
        return a;
    }

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public String randomToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the form's credentials (md5 forms of the password, or the password) fit. */
    synchronized boolean checkPassword(String username, String info, String data) {
        Account a = accounts.get(username);
        if (a == null) return false;
        String pw = a.password;
        if (info != null && (info.equals(md5(md5(pw) + SALT)) || info.equals(pw))) return true;
        return data != null && data.equals(md5(pw + SALT));
    }

    synchronized Token issueToken(String username, String uuid) {
        Token t = new Token(randomToken(), username, uuid, Instant.now().getEpochSecond() + config.tokenTtlSeconds);
        tokens.put(t.value, t);
        return t;
    }

    /** The live token, or null when it is unknown or expired (an expired one is dropped). */
    synchronized Token validToken(String value) {
        if (value == null) return null;
        Token t = tokens.get(value);
        if (t == null) return null;
        if (t.expiresAt <= Instant.now().getEpochSecond()) {
            tokens.remove(value);
            return null;
        }
        return t;
    }

    synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** The account whose username or extension this is. */
    synchronized Account accountByNumber(String number) {
        Account a = accounts.get(number);
        if (a != null) return a;
        for (Account x : accounts.values()) if (x.user.extension.equals(number)) return x;
        return null;
    }
}
