// Stand-in for the app's server: the legacy AES/CBC XML protocol on TCP port 13134.
package com.welsanor.inteam.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request is {@code <request><encrypt>HEX</encrypt></request>} (no newline; read up to the
 * closing tag); HEX is AES-128/CBC/PKCS5 with a zero IV over
 * {@code <request><auth><user/><password/></auth><action><name/><data/></action></request>}. The
 * key is the setting's key text, zero-padded to 16 bytes. The reply is one line,
 * {@code <response><encrypt>HEX</encrypt></response>}, whose plain text is
 * {@code <?xml version="1.0"?><response><action><name/><result>ok|fail</result></action><data/></response>}.
 */
final class LegacyServer {

    private final Backend backend;
    private final BackendState state;
    private final ServerSocket server;
    private volatile boolean running = true;

    LegacyServer(Backend backend, BackendState state, String bind, int port) throws IOException {
        this.backend = backend;
        this.state = state;
        this.server = new ServerSocket(port, 50, InetAddress.getByName(bind));
        Thread t = new Thread(this::acceptLoop, "backend-legacy-accept");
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
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "backend-legacy");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    static byte[] key(String text) {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        byte[] k = new byte[16];
        System.arraycopy(raw, 0, k, 0, Math.min(raw.length, 16));
        return k;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] unhex(String s) {
        s = s.trim();
        byte[] b = new byte[s.length() / 2];
        for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        return b;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                buf.write(c);
                if (c == '>' && buf.toString(StandardCharsets.ISO_8859_1).endsWith("</request>")) break;
            }
            String req = buf.toString(StandardCharsets.UTF_8);
            int a = req.indexOf("<encrypt>");
            int b = req.indexOf("</encrypt>");
            if (a < 0 || b < a) return;
            byte[] cipherText = unhex(req.substring(a + 9, b));
            byte[] usedKey = null;
            String plain = null;
            for (String k : backend.config().legacyKeys) {
                try {
                    byte[] kb = key(k);
                    String p = new String(aes(Cipher.DECRYPT_MODE, kb, cipherText), StandardCharsets.UTF_8);
                    if (p.contains("<request>")) {
                        usedKey = kb;
                        plain = p;
                        break;
                    }
                } catch (Exception ignored) {
                    // not this key
                }
            }
            if (plain == null) {
                backend.log("LEGACY request that no configured key decrypts");
                return;
            }
            String reply = handle(plain);
            backend.log("LEGACY " + reply);
            OutputStream out = socket.getOutputStream();
            out.write(("<response><encrypt>" + hex(aes(Cipher.ENCRYPT_MODE, usedKey, reply.getBytes(StandardCharsets.UTF_8)))
                    + "</encrypt></response>\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            if (running) backend.log("LEGACY connection failed: " + e);
        }
    }

    static String response(String action, boolean ok, Xml data, String error) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><response><action><name>")
                .append(Xml.escape(action)).append("</name><result>").append(ok ? "ok" : "fail").append("</result>");
        if (error != null) b.append("<error>").append(Xml.escape(error)).append("</error>");
        b.append("</action>").append(data == null ? "<data></data>" : data.toString()).append("</response>");
        return b.toString();
    }

    private String handle(String plain) {
        String action = "";
        try {
            String xml = plain.startsWith("<?xml") ? plain.substring(plain.indexOf("?>") + 2) : plain;
            Xml request = Xml.parse(xml.trim());
            Xml auth = request.get("auth");
            Xml act = request.get("action");
            action = act == null ? "" : act.text("name");
            String user = auth == null ? "" : auth.text("user");
            String password = auth == null ? "" : auth.text("password");
            synchronized (state) {
                BackendState.Account acc = state.account(user);
                if (acc == null || !(acc.password.equals(password) || state.checkPassword(user, password, password))) {
                    return response(action, false, null, "wrong username or password");
                }
                Xml data = act.get("data") == null ? new Xml("data") : act.get("data");
                return dispatch(acc, action, data);
            }
        } catch (Exception e) {
            return response(action, false, null, String.valueOf(e));
        }
    }

    private static final DateTimeFormatter LEGACY_DT = DateTimeFormatter.ofPattern("yyyy-M-d H:m[:s]");

    private String dispatch(BackendState.Account acc, String action, Xml data) {
        Switchboard sb = acc.switchboard;
        synchronized (sb) {
            switch (action) {
                case "getMyStatusAndTimeSlot":
                    return response(action, true, sb.legacyStatusAndTimeSlot(acc.user.username), null);
                case "getMySchedule":
                    return response(action, true, sb.legacySchedule(), null);
                case "addMyStatus":
                case "setMyStatus": {
                    Xml ms = data.get("myStatus") != null ? data.get("myStatus") : data;
                    String id = sb.legacySaveStatus(ms, action.equals("addMyStatus"));
                    return response(action, true, new Xml("data").add("id", id), null);
                }
                case "removeMyStatus": {
                    Xml ms = data.get("myStatus") != null ? data.get("myStatus") : data;
                    Switchboard.Status st = sb.statuses.get(ms.text("id"));
                    if (st == null) st = sb.statusByName(ms.text("name"));
                    if (st == null) return response(action, false, null, "no such status");
                    sb.removeStatus(st.id);
                    return response(action, true, null, null);
                }
                case "useMyStatus": {
                    Xml ms = data.get("myStatus") != null ? data.get("myStatus") : data;
                    Switchboard.Status st = sb.statusByName(ms.text("name"));
                    if (st == null) st = sb.statuses.get(ms.text("id"));
                    if (st == null) return response(action, false, null, "no such status");
                    sb.setSimple(st.id);
                    return response(action, true, null, null);
                }
                case "addTimeSlot":
                case "setTimeSlot": {
                    Xml ts = data.get("timeSlot") != null ? data.get("timeSlot") : data;
                    if (action.equals("setTimeSlot") && !sb.slots.containsKey(ts.text("id"))) {
                        return response(action, false, null, "no such time slot");
                    }
                    String id = sb.legacySaveSlot(ts, action.equals("addTimeSlot"));
                    return response(action, true, new Xml("data").add("id", id), null);
                }
                case "removeTimeSlot": {
                    Xml ts = data.get("timeSlot") != null ? data.get("timeSlot") : data;
                    if (!sb.slots.containsKey(ts.text("id"))) return response(action, false, null, "no such time slot");
                    sb.removeSlot(ts.text("id"));
                    return response(action, true, null, null);
                }
                case "setTimeSlotPriority": {
                    for (Xml ts : data.all("timeSlot")) {
                        Switchboard.Slot t = sb.slots.get(ts.text("id"));
                        if (t != null && !ts.text("priority").isEmpty()) t.priority = Integer.parseInt(ts.text("priority"));
                    }
                    return response(action, true, null, null);
                }
                case "setOverride":
                    return setOverride(sb, action, data.get("schedule") != null ? data.get("schedule") : data);
                case "getContact":
                    return getContacts(action);
                case "addContact":
                case "setContact":
                    return saveContact(acc, action, data);
                case "removeContact": {
                    String id = data.get("contact") != null ? data.get("contact").text("id") : data.text("id");
                    if (state.phonebook.remove(id) == null) return response(action, false, null, "no such contact");
                    backend.commands().sendToAll(Json.obj("clientCmd", "reload", "type", "updatePhonebook", "data", id));
                    return response(action, true, new Xml("data").add("id", id), null);
                }
                default:
                    return response(action, false, null, "unknown action");
            }
        }
    }

    private String setOverride(Switchboard sb, String action, Xml s) {
        String option = s.text("expire_option");
        ZoneId z = ZoneId.systemDefault();
        switch (option) {
            case "":
                sb.clearOverride();
                return response(action, true, null, null);
            case "0": {
                Switchboard.Status st = sb.statuses.get(s.text("id"));
                if (st == null) st = sb.statusByName(s.text("name"));
                if (st == null) return response(action, false, null, "no such status");
                long from;
                long to;
                if (!s.text("valid_from").isEmpty()) {
                    from = LocalDateTime.parse(s.text("valid_from"), LEGACY_DT).atZone(z).toEpochSecond();
                    to = LocalDateTime.parse(s.text("valid_to"), LEGACY_DT).atZone(z).toEpochSecond();
                } else {
                    // older form: a duration in minutes from now
                    from = java.time.Instant.now().getEpochSecond();
                    to = from + 60L * Long.parseLong(s.text("duration").isEmpty() ? "60" : s.text("duration"));
                }
                if (to <= from) return response(action, false, null, "the end is not after the start");
                String id = sb.setTimedOverride(st.id, from, to);
                return response(action, true, new Xml("data").add("id", id), null);
            }
            case "1": {
                // older form: the status until further notice
                Switchboard.Status st = sb.statuses.get(s.text("id"));
                if (st == null) st = sb.statusByName(s.text("name"));
                if (st == null) return response(action, false, null, "no such status");
                sb.setSimple(st.id);
                return response(action, true, null, null);
            }
            case "2": {
                String to = s.text("call_forward");
                if (to.isEmpty()) return response(action, false, null, "no number");
                return response(action, true, new Xml("data").add("id", sb.setCallForward(to)), null);
            }
            case "-1": {
                Switchboard.Status st = sb.statuses.get(s.text("id"));
                if (st == null) {
                    sb.clearOverride();
                } else {
                    sb.setSimple(st.id);
                }
                return response(action, true, null, null);
            }
            default:
                return response(action, false, null, "unknown expire_option " + option);
        }
    }

    /** REST field name to the legacy element name. */
    private static final Map<String, String> LEGACY_NAMES = new LinkedHashMap<>();

    static {
        String[][] pairs = {{"firstname", "firstName"}, {"lastname", "lastName"}, {"firstname_p", "firstName_p"},
                {"lastname_p", "lastName_p"}, {"othername", "otherName"}, {"nametitle", "nameTitle"},
                {"company", "company"}, {"department", "department"}, {"jobTitle", "jobTitle"},
                {"phone_number", "phoneNumber"}, {"mobile_number", "mobileNumber"}, {"sms_number", "smsNumber"},
                {"other_number", "otherNumber"}, {"fax", "fax"}, {"email", "email"}, {"location", "location"},
                {"recordtype", "recordType"}, {"recordowner", "recordOwner"}};
        for (String[] p : pairs) LEGACY_NAMES.put(p[0], p[1]);
    }

    private String getContacts(String action) {
        Xml data = new Xml("data");
        for (Map<String, Object> rec : state.phonebook.values()) {
            Xml c = data.child("contact").add("index", Json.str(rec.get("id")));
            for (Map.Entry<String, String> e : LEGACY_NAMES.entrySet()) {
                c.add(e.getValue(), rec.get(e.getKey()) == null ? "" : Json.str(rec.get(e.getKey())));
            }
        }
        return response(action, true, data, null);
    }

    private String saveContact(BackendState.Account acc, String action, Xml data) {
        Xml c = data.get("contact") != null ? data.get("contact") : data;
        String id = c.text("id");
        Map<String, Object> rec = action.equals("setContact") ? state.phonebook.get(id) : null;
        if (action.equals("setContact") && rec == null) return response(action, false, null, "no such contact");
        if (rec == null) {
            rec = new LinkedHashMap<>();
            id = state.newId();
            rec.put("id", id);
            for (String f : RestServer.PHONEBOOK_FIELDS) rec.put(f, "");
            rec.put("recordowner", acc.user.username);
            state.phonebook.put(id, rec);
        }
        for (Map.Entry<String, String> e : LEGACY_NAMES.entrySet()) {
            if (c.get(e.getValue()) != null) rec.put(e.getKey(), c.text(e.getValue()));
        }
        backend.commands().sendToAll(Json.obj("clientCmd", "reload", "type", "updatePhonebook", "data", id));
        return response(action, true, new Xml("data").add("id", id), null);
    }
}
