// Stand-in for the app's server: REST at /RESTful/index.php/<path>, /im/api_HTTP.php and the debug-log upload, over HTTPS.
package com.welsanor.inteam.stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves every path the app's request classes build. The HTTP method is GET or POST; the verb
 * (get/post/put/delete) is the path's first segment, as the app writes it. The second segment of
 * app and IM paths is the app's appUrl/imUrl resource, whatever its value.
 */
final class RestServer {

    /** One request, parsed. */
    static final class Req {
        String method;
        String verb;
        List<String> seg;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        Multipart multipart;
        byte[] body;
        String host;
        BackendState.Token token;
        HttpExchange ex;

        String p(String name) {
            String v = form.get(name);
            if (v == null) v = query.get(name);
            if (v == null && multipart != null) v = multipart.fields().get(name);
            return v;
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null ? def : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String user() {
            return token == null ? null : token.username;
        }
    }

    /** A reply: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object o) {
            return json(200, o);
        }
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Backend backend;
    private final BackendState state;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-https");
        t.setDaemon(true);
        return t;
    });

    RestServer(Backend backend, BackendState state, Tls tls, String bind, int port) throws IOException {
        this.backend = backend;
        this.state = state;
        server = HttpsServer.create(new InetSocketAddress(bind, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.context));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    void start() {
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/RESTful/index.php/")) {
                reply = rest(r, path.substring("/RESTful/index.php/".length()));
            } else if (path.equals("/im/api_HTTP.php")) {
                reply = imApi(r);
            } else if (path.equals("/internal/archive") && ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
                // the XMPP server posts each chat stanza here (stubs/prosody/mod_inteam_archive.lua)
                Im.archiveStanza(state, new String(r.body, StandardCharsets.UTF_8));
                reply = Reply.ok(Json.obj("success", true));
            } else if (path.equals("/internal/shutdown") && ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
                // another stand-in (a test's, in process) takes the ports over: see Backend.start
                reply = Reply.ok(Json.obj("success", true));
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(300); // let this reply go out first
                    } catch (InterruptedException ignored) {
                    }
                    backend.stop();
                    backend.exitIfMain();
                }, "backend-shutdown");
                t.start();
            } else if (path.endsWith("/mobileDebuggingLogUpload.php")) {
                reply = debugLogUpload(r);
            } else {
                reply = Reply.json(404, Json.obj("success", false, "error", "no such path"));
            }
        } catch (HttpError e) {
            reply = Reply.json(e.status, Json.obj("success", false, "error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.obj("success", false, "error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
        backend.log("HTTPS " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // the app sends GET values unencoded
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = ex.getLocalAddress().getHostString();
        if (host.startsWith("[")) host = host.substring(1, host.indexOf(']'));
        else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
        r.host = host;
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (Multipart.is(ct)) {
            r.multipart = new Multipart(ct, r.body);
        } else if (r.body.length > 0) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.form);
        }
        r.token = state.validToken(ex.getRequestHeaders().getFirst("X-frSIP-App-Token"));
        return r;
    }

    // ------------------------------------------------------------------------------- routing

    private static final List<String> FIXED = Arrays.asList("healthcare", "bms", "conference",
            "frsipswitchboard", "numberingplan");

    private Reply rest(Req r, String rawPath) {
        List<String> seg = new ArrayList<>();
        // URLDecoder also turns each plus sign into a space, so a path segment such as a+b arrives
        // as "a b", although in a URL path a plus sign is an ordinary character.
        for (String s : rawPath.split("/")) if (!s.isEmpty()) seg.add(decode(s));
        if (seg.isEmpty()) throw new HttpError(404, "empty path");
        r.verb = seg.get(0).toLowerCase(Locale.ROOT);
        String first = seg.size() > 1 ? seg.get(1) : "";
        boolean fixed = FIXED.contains(first)
                || (first.equals("phonebook") && seg.size() > 2 && seg.get(2).equals("corporatephonebook"))
                || (first.equals("user") && seg.size() > 2 && seg.get(2).equals("callpickupgroup"));
        // app and IM paths: drop the appUrl/imUrl segment, their resources do not overlap
        r.seg = fixed ? seg.subList(1, seg.size()) : seg.subList(Math.min(2, seg.size()), seg.size());
        String key = r.verb + " " + (fixed ? "" : "~/") + String.join("/", r.seg);

        // requests sent without a token
        if (key.equals("post ~/token/request")) return tokenRequest(r);
        if (key.equals("post ~/device/login")) return deviceLogin(r);
        if (key.equals("post ~/token/expire")) return tokenExpire(r);

        // avatars: the app's image loader (Picasso over a plain OkHttp client) sends no app token
        boolean avatar = !fixed && key.matches("get ~/(user|group)/[^/]+/avatar");
        if (r.token == null && !avatar) throw new HttpError(401, "invalid or expired token");
        synchronized (state) {
            return fixed ? fixedRoute(r) : appRoute(r);
        }
    }

    private String s(Req r, int k) {
        return r.seg.size() > k ? r.seg.get(k) : "";
    }

    private boolean is(Req r, String verb, String... pattern) {
        if (!r.verb.equals(verb) || r.seg.size() != pattern.length) return false;
        for (int k = 0; k < pattern.length; k++) {
            if (!pattern[k].equals("*") && !pattern[k].equals(r.seg.get(k))) return false;
        }
        return true;
    }

    private Reply appRoute(Req r) {
        if (is(r, "post", "token", "refresh")) return tokenRefresh(r);
        if (is(r, "post", "device", "register")) return deviceRegister(r);
        if (is(r, "post", "device", "unregister")) return deviceUnregister(r);
        if (is(r, "post", "device", "logoutall")) return logoutAll(r);
        if (is(r, "post", "call")) return prepareCall(r);
        if (is(r, "get", "extra", "view", "list")) return extras(r);
        if (is(r, "put", "extra")) return changeExtra(r);
        if (is(r, "get", "permission", "*")) return permission(r);
        if (is(r, "get", "mwi")) return mwi(r);
        if (is(r, "get", "blocklist", "view", "list")) return blocklist(r);
        if (is(r, "post", "blocklist")) return blocklistAdd(r);
        if (is(r, "delete", "blocklist")) return blocklistDelete(r);
        if (is(r, "get", "broadcastlist", "view", "list")) return broadcastLists(r);
        if (is(r, "post", "diagnosis")) return diagnosis(r);
        if (is(r, "get", "phonebook", "view", "list") || is(r, "get", "phonebook")) return phonebookList(r);
        if (is(r, "get", "phonebook", "*")) return phonebookGet(r, s(r, 1));
        if (is(r, "post", "phonebook")) return phonebookSave(r, null);
        if (is(r, "put", "phonebook", "*")) return phonebookSave(r, s(r, 1));
        if (is(r, "delete", "phonebook", "*")) return phonebookDelete(r, s(r, 1));
        if (is(r, "get", "profile", "*")) return profile(s(r, 1));
        if (is(r, "post", "user", "*", "init")) return imInit(r, s(r, 1));
        if (is(r, "get", "user", "*", "messages")) return Im.messages(this, r, s(r, 1), "latest");
        if (is(r, "get", "user", "*", "unread")) return Im.messages(this, r, s(r, 1), "unread");
        if (is(r, "get", "user", "*", "history")) return Im.messages(this, r, s(r, 1), "history");
        if (is(r, "get", "user", "*", "messages", "state")) return Im.messageState(this, r, s(r, 1));
        if (is(r, "get", "user", "*", "contact")) return contactLookup(r);
        if (is(r, "put", "user", "*", "avatar")) return Im.putUserAvatar(this, r, s(r, 1));
        if (is(r, "get", "user", "*", "avatar")) return Im.getUserAvatar(this, s(r, 1));
        if (is(r, "post", "group")) return Im.createGroup(this, r);
        if (is(r, "get", "group", "*")) return Im.getGroup(this, s(r, 1));
        if (is(r, "put", "group", "*")) return Im.renameGroup(this, r, s(r, 1));
        if (is(r, "post", "group", "*", "member")) return Im.addMember(this, r, s(r, 1));
        if (is(r, "delete", "group", "*", "member", "*")) return Im.removeMember(this, r, s(r, 1), s(r, 3));
        if (is(r, "put", "group", "*", "member", "*")) return Im.makeAdmin(this, r, s(r, 1), s(r, 3));
        if (is(r, "put", "group", "*", "avatar")) return Im.putGroupAvatar(this, r, s(r, 1));
        if (is(r, "get", "group", "*", "avatar")) return Im.getGroupAvatar(this, s(r, 1));
        if (is(r, "get", "group", "*", "history")) return Im.groupHistory(this, r, s(r, 1));
        if (is(r, "post", "attachment")) return Im.upload(this, r);
        if (is(r, "get", "attachment", "*")) return Im.download(this, r, s(r, 1));
        throw new HttpError(404, "unknown path " + r.verb + " " + String.join("/", r.seg));
    }

    private Reply fixedRoute(Req r) {
        String root = s(r, 0);
        switch (root) {
            case "healthcare":
                if (is(r, "put", "healthcare", "presence")) return setPresence(r);
                if (is(r, "get", "healthcare", "presence", "*")) return getPresence(s(r, 2));
                break;
            case "phonebook":
                if (is(r, "get", "phonebook", "corporatephonebook", "view", "list")) return corporate(r);
                break;
            case "user":
                if (is(r, "get", "user", "callpickupgroup", "pickupneighbours", "*")) return pickupNeighbours(s(r, 3));
                if (is(r, "get", "user", "callpickupgroup", "pickupprefix")) {
                    return Reply.ok(Json.obj("success", true, "data", Json.obj("pickupprefix", state.config.pickupPrefix)));
                }
                break;
            case "bms":
                if (is(r, "get", "bms", "alarm", "view", "list", "user", "*")) return alarms(r, s(r, 5));
                if (is(r, "post", "bms", "alarm", "acknowledge")) return acknowledgeAlarm(r);
                break;
            case "conference":
                return Conferences.route(this, r);
            case "frsipswitchboard":
            case "numberingplan":
                return switchboard(r);
            default:
        }
        throw new HttpError(404, "unknown path " + r.verb + " " + String.join("/", r.seg));
    }

    Backend backend() {
        return backend;
    }

    BackendState state() {
        return state;
    }

    BackendState.Account me(Req r) {
        BackendState.Account a = state.account(r.user());
        if (a == null) throw new HttpError(401, "no such user");
        return a;
    }

    // ------------------------------------------------------------------------- token, device

    private Reply tokenRequest(Req r) {
        String user = r.p("username", "");
        if (!state.checkPassword(user, r.p("info"), r.p("data"))) {
            return Reply.ok(Json.obj("success", false, "error", "wrong username or password"));
        }
        BackendState.Token t = state.issueToken(user, r.p("uuid", ""));
        return Reply.ok(Json.obj("success", true, "token", t.value, "expire", t.expiresAt));
    }

    private Reply tokenRefresh(Req r) {
        r.token.expiresAt = Instant.now().getEpochSecond() + state.config.tokenTtlSeconds;
        return Reply.ok(Json.obj("success", true, "expire", r.token.expiresAt));
    }

    private Reply tokenExpire(Req r) {
        String value = r.ex.getRequestHeaders().getFirst("X-frSIP-App-Token");
        boolean known;
        synchronized (state) {
            known = value != null && state.tokens.remove(value) != null;
        }
        return Reply.ok(Json.obj("success", true, "expired", known));
    }

    private Reply deviceLogin(Req r) {
        String user = r.p("username", "");
        if (!state.checkPassword(user, r.p("info"), null)) {
            return Reply.ok(Json.obj("success", false, "error", "wrong username or password"));
        }
        synchronized (state) {
            BackendState.Account a = state.account(user);
            BackendState.Device d = device(a, r);
            d.loggedIn = true;
            String domain = state.config.xmppDomain != null ? state.config.xmppDomain : r.host;
            int offset = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
            return Reply.ok(Json.obj("success", true, "username", user, "extension", a.user.extension,
                    "fullname", a.user.fullName, "server_version", state.config.serverVersion, "timezone", offset,
                    "sip", Json.obj("domain", r.host, "protocol", "tcp", "port", 5060),
                    "xmpp_domain", domain, "permission", a.permissions));
        }
    }

    private BackendState.Device device(BackendState.Account a, Req r) {
        String uuid = r.p("uuid", "");
        BackendState.Device d = a.devices.computeIfAbsent(uuid, k -> new BackendState.Device());
        d.uuid = uuid;
        for (String k : new String[]{"device", "model", "version", "registrationId", "bundleId", "osVersion", "deviceName"}) {
            if (r.p(k) != null) d.info.put(k, r.p(k));
        }
        return d;
    }

    private Reply deviceRegister(Req r) {
        BackendState.Device d = device(me(r), r);
        d.loggedIn = true;
        return Reply.ok(Json.obj("success", true, "registered", true));
    }

    private Reply deviceUnregister(Req r) {
        BackendState.Account a = me(r);
        BackendState.Device d = a.devices.remove(r.p("uuid", r.token.uuid));
        return Reply.ok(Json.obj("success", true, "unregistered", d != null));
    }

    /** Every device of the user is logged out and every token of the user dies. */
    private Reply logoutAll(Req r) {
        BackendState.Account a = me(r);
        a.devices.clear();
        state.tokens.values().removeIf(t -> t.username.equals(a.user.username));
        backend.commands().sendToUser(a.user.username, Json.obj("clientCmd", "reload", "type", "AppLogout", "data", ""));
        return Reply.ok(Json.obj("success", true));
    }

    /** A temporary SIP account, valid for one call to the target. */
    private Reply prepareCall(Req r) {
        BackendState.Account a = me(r);
        String target = r.p("target", "");
        if (target.isEmpty()) return Reply.ok(Json.obj("success", false, "error", "no target"));
        String u = "tmp" + state.newId();
        String secret = state.randomToken().substring(0, 12);
        if (!state.config.callAccounts.isEmpty()) { // the pool the SIP peer knows, in turn
            String[] pooled = state.config.callAccounts.get(state.sipAccounts.size() % state.config.callAccounts.size()).split(";", 2);
            u = pooled[0];
            secret = pooled[1];
        }
        BackendState.SipAccount sip = new BackendState.SipAccount(u, secret, target,
                a.user.username);
        state.sipAccounts.put(u, sip);
        return Reply.ok(Json.obj("success", true, "sip_tel_no", target, "account", Json.obj("u", sip.username, "s", sip.secret)));
    }

    // ---------------------------------------------------------------------- small user lists

    private Reply extras(Req r) {
        BackendState.Account a = me(r);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : a.extras.entrySet()) {
            list.add(Json.obj("username", a.user.username, "name", e.getKey(), "value", e.getValue()));
        }
        return Reply.ok(Json.obj("success", true, "total", list.size(), "list", list));
    }

    /** put/<app>/extra/: either name+value, or each posted field is one extra. */
    private Reply changeExtra(Req r) {
        BackendState.Account a = me(r);
        if (r.p("name") != null && r.p("value") != null) {
            a.extras.put(r.p("name"), r.p("value"));
        } else {
            for (Map.Entry<String, String> e : r.form.entrySet()) {
                if (!e.getKey().equals("username") && !e.getKey().equals("uuid")) a.extras.put(e.getKey(), e.getValue());
            }
        }
        backend.commands().sendToUser(a.user.username, Json.obj("clientCmd", "reload", "type", "updateExtraSettings", "data", ""));
        return Reply.ok(Json.obj("success", true));
    }

    private Reply permission(Req r) {
        // the reply's key is the user exactly as the path names it (the app reads that key)
        String who = s(r, 1);
        BackendState.Account a = state.accountByNumber(who.contains("@") ? who.substring(0, who.indexOf('@')) : who);
        if (a == null) return Reply.ok(Json.obj("success", false, "error", "no such user"));
        return Reply.ok(Json.obj("success", true, who, new LinkedHashMap<>(a.permissions)));
    }

    private Reply mwi(Req r) {
        BackendState.Account a = me(r);
        return Reply.ok(Json.obj("success", true, "count", a.voicemailNew,
                "data", Json.obj("new", a.voicemailNew, "old", a.voicemailOld)));
    }

    private Reply blocklist(Req r) {
        BackendState.Account a = me(r);
        return Reply.ok(Json.obj("success", true, "total", a.blocklist.size(), "list", new ArrayList<>(a.blocklist)));
    }

    private static final List<String> NOT_RULE_FIELDS = Arrays.asList("uuid", "device", "username");

    private Reply blocklistAdd(Req r) {
        BackendState.Account a = me(r);
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("id", state.newId());
        for (Map.Entry<String, String> e : r.form.entrySet()) {
            if (!NOT_RULE_FIELDS.contains(e.getKey()) && !e.getKey().equals("id")) rule.put(e.getKey(), e.getValue());
        }
        a.blocklist.add(rule);
        backend.commands().sendToUser(a.user.username, Json.obj("clientCmd", "reload", "type", "updateBlocklist", "data", ""));
        return Reply.ok(Json.obj("success", true, "id", rule.get("id"), "record", rule));
    }

    /** Removes the rule with that id, or every rule whose fields equal all the posted ones. */
    private Reply blocklistDelete(Req r) {
        BackendState.Account a = me(r);
        Map<String, String> match = new LinkedHashMap<>(r.form);
        match.putAll(r.query);
        NOT_RULE_FIELDS.forEach(match::remove);
        int before = a.blocklist.size();
        a.blocklist.removeIf(rule -> {
            if (match.isEmpty()) return false;
            for (Map.Entry<String, String> e : match.entrySet()) {
                if (!e.getValue().equals(Json.str(rule.get(e.getKey())))) return false;
            }
            return true;
        });
        boolean removed = a.blocklist.size() < before;
        if (removed) {
            backend.commands().sendToUser(a.user.username, Json.obj("clientCmd", "reload", "type", "updateBlocklist", "data", ""));
        }
        return Reply.ok(Json.obj("success", removed));
    }

    private Reply broadcastLists(Req r) {
        BackendState.Account a = me(r);
        return Reply.ok(Json.obj("success", true, "total", a.broadcastLists.size(), "list", new ArrayList<>(a.broadcastLists)));
    }

    /** post/<app>/diagnosis/: multipart "log" (HTML) and an optional "attachment" zip. */
    private Reply diagnosis(Req r) {
        BackendState.Account a = me(r);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", state.newId());
        d.put("time", Instant.now().getEpochSecond());
        if (r.multipart != null) {
            Multipart.Part log = r.multipart.get("log");
            Multipart.Part att = r.multipart.get("attachment");
            d.put("log", log == null ? "" : log.text());
            d.put("attachmentName", att == null ? "" : att.fileName);
            d.put("attachmentSize", att == null ? 0 : att.data.length);
            d.put("attachment", att == null ? new byte[0] : att.data);
        } else {
            d.put("log", r.p("log", ""));
        }
        a.diagnoses.add(d);
        return Reply.ok(Json.obj("success", true, "id", d.get("id")));
    }

    private Reply debugLogUpload(Req r) {
        Multipart.Part part = r.multipart == null ? null : r.multipart.get("debugging");
        if (part == null) return Reply.json(400, Json.obj("success", false, "error", "no debugging part"));
        synchronized (state) {
            state.debugLogs.add(Json.obj("time", Instant.now().getEpochSecond(), "fileName", part.fileName,
                    "size", part.data.length, "data", part.data));
        }
        return Reply.ok(Json.obj("success", true));
    }

    // --------------------------------------------------------------------------- phonebook

    static final List<String> PHONEBOOK_FIELDS = Arrays.asList("firstname", "lastname", "firstname_p", "lastname_p",
            "othername", "phone_number", "mobile_number", "other_number", "sms_number", "fax", "email", "location",
            "nametitle", "jobTitle", "company", "department");

    private Reply phonebookList(Req r) {
        List<Map<String, Object>> all = new ArrayList<>(state.phonebook.values());
        int start = r.i("start", 0);
        int limit = r.i("limit", Integer.MAX_VALUE);
        List<Object> page = new ArrayList<>();
        for (int k = start; k < all.size() && page.size() < limit; k++) page.add(all.get(k));
        return Reply.ok(Json.obj("success", true, "count", all.size(), "list", page));
    }

    private Reply phonebookGet(Req r, String id) {
        Map<String, Object> rec = state.phonebook.get(id);
        if (rec == null) return Reply.json(404, Json.obj("success", false, "error", "no such record"));
        Map<String, Object> out = new LinkedHashMap<>(rec);
        out.put("success", true);
        return Reply.ok(out);
    }

    private Reply phonebookSave(Req r, String id) {
        BackendState.Account a = me(r);
        Map<String, Object> rec;
        if (id == null) {
            rec = new LinkedHashMap<>();
            rec.put("id", state.newId());
            for (String f : PHONEBOOK_FIELDS) rec.put(f, "");
            rec.put("recordtype", "User");
            rec.put("recordowner", a.user.username);
            state.phonebook.put((String) rec.get("id"), rec);
        } else {
            rec = state.phonebook.get(id);
            if (rec == null) return Reply.json(404, Json.obj("success", false, "error", "no such record"));
        }
        for (String f : PHONEBOOK_FIELDS) if (r.p(f) != null) rec.put(f, r.p(f));
        backend.commands().sendToAll(Json.obj("clientCmd", "reload", "type", "updatePhonebook", "data", rec.get("id")));
        return Reply.ok(Json.obj("success", true, "record", Json.obj("id", rec.get("id"))));
    }

    private Reply phonebookDelete(Req r, String id) {
        boolean removed = state.phonebook.remove(id) != null;
        if (removed) backend.commands().sendToAll(Json.obj("clientCmd", "reload", "type", "updatePhonebook", "data", id));
        return Reply.ok(Json.obj("success", removed));
    }

    private Reply profile(String id) {
        BackendState.Account a = state.accountByNumber(id);
        if (a == null) return Reply.json(404, Json.obj("success", false, "error", "no such user"));
        return Reply.ok(Json.obj("success", true, "id", a.user.username, "username", a.user.username,
                "name", a.user.fullName, "extension", a.user.extension));
    }

    private Reply corporate(Req r) {
        String q = r.p("query", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> c : state.corporate) {
            if (q.isEmpty()) {
                hits.add(c);
                continue;
            }
            for (Object v : c.values()) {
                if (String.valueOf(v).toLowerCase(Locale.ROOT).contains(q)) {
                    hits.add(c);
                    break;
                }
            }
        }
        int start = r.i("start", 0);
        int limit = r.i("limit", 20);
        List<Object> page = new ArrayList<>();
        for (int k = start; k < hits.size() && page.size() < limit; k++) page.add(hits.get(k));
        return Reply.ok(Json.obj("success", true, "count", hits.size(), "list", page));
    }

    /** get/im/user/<username>/contact?query=&domain=: users whose name, login or extension fit. */
    private Reply contactLookup(Req r) {
        String q = r.p("query", "").toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (BackendState.Account a : state.accounts.values()) {
            if (q.isEmpty() || a.user.username.toLowerCase(Locale.ROOT).contains(q)
                    || a.user.extension.contains(q) || a.user.fullName.toLowerCase(Locale.ROOT).contains(q)) {
                list.add(Json.obj("username", a.user.username, "name", a.user.fullName, "extension", a.user.extension,
                        "domain", r.p("domain", "")));
            }
        }
        return Reply.ok(Json.obj("success", true, "total", list.size(), "list", list));
    }

    // --------------------------------------------------------------------------------- IM init

    private Reply imInit(Req r, String username) {
        BackendState.Account a = state.account(username);
        if (a == null || !a.user.username.equals(r.user())) throw new HttpError(403, "not this user");
        String domain = state.config.xmppDomain != null ? state.config.xmppDomain : r.host;
        List<Object> groups = new ArrayList<>();
        for (BackendState.Group g : state.groups.values()) {
            if (g.members.containsKey(username)) groups.add(Im.groupJson(g));
        }
        Map<String, Object> reply = Json.obj("success", true, "auth", Json.obj("PIN", a.user.pin),
                "settings", Json.obj("domain", domain, "max_im_grp_member_count", 50,
                        "max_upload_filesize", 20 * 1024 * 1024, "disallow_filetype", "exe,bat,cmd,apk"),
                "groupchat", groups);
        if ("1".equals(r.p("linkedservers"))) {
            List<Object> linked = new ArrayList<>();
            for (String[] site : state.config.linkedServers) linked.add(Json.obj("name", site[0], "xmpp_domain", site[1]));
            reply.put("linkedservers", linked);
        }
        return Reply.ok(reply);
    }

    // --------------------------------------------------------------------- presence, pickup, BMS

    private Reply setPresence(Req r) {
        BackendState.Account a = state.account(r.p("username", r.user()));
        if (a == null) return Reply.ok(Json.obj("success", false, "error", "no such user"));
        a.presence = r.p("presence", "Available");
        a.presenceMessage = r.p("message", "");
        return Reply.ok(Json.obj("success", true));
    }

    private Reply getPresence(String who) {
        BackendState.Account a = state.accountByNumber(who);
        if (a == null) return Reply.ok(Json.obj("success", false, "error", "no such user"));
        boolean online = a.devices.values().stream().anyMatch(d -> d.loggedIn)
                || state.tokens.values().stream().anyMatch(t -> t.username.equals(a.user.username));
        String presence = online ? a.presence : "Offline";
        return Reply.ok(Json.obj("success", true, "data", Json.obj("presence", presence, "message", a.presenceMessage)));
    }

    /** Every other user is in the caller's pickup group. */
    private Reply pickupNeighbours(String ext) {
        List<Object> data = new ArrayList<>();
        for (BackendState.Account a : state.accounts.values()) {
            if (!a.user.extension.equals(ext)) data.add(Json.obj("name", a.user.fullName, "ext", a.user.extension));
        }
        return Reply.ok(Json.obj("success", true, "data", data));
    }

    private Reply alarms(Req r, String user) {
        BackendState.Account a = state.account(user);
        if (a == null) return Reply.ok(Json.obj("success", false, "error", "no such user"));
        boolean missedOnly = "1".equals(r.p("missed"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (int k = a.alarms.size() - 1; k >= 0; k--) {
            Map<String, Object> al = a.alarms.get(k);
            if (!missedOnly || "1".equals(al.get("missed"))) hits.add(al);
        }
        int start = r.i("start", 0);
        int limit = r.i("limit", 10);
        List<Object> page = new ArrayList<>();
        for (int k = start; k < hits.size() && page.size() < limit; k++) page.add(hits.get(k));
        return Reply.ok(Json.obj("success", true, "count", hits.size(), "list", page));
    }

    private Reply acknowledgeAlarm(Req r) {
        BackendState.Account a = state.account(r.p("username", r.user()));
        String id = r.p("frSIPBMSAlarmId", "");
        if (a != null) {
            for (Map<String, Object> al : a.alarms) {
                if (id.equals(al.get("id"))) {
                    al.put("missed", "0");
                    al.put("acknowledgedBy", r.p("udid", ""));
                    return Reply.ok(Json.obj("success", true));
                }
            }
        }
        return Reply.ok(Json.obj("success", false, "error", "no such alarm"));
    }

    // ---------------------------------------------------------------------------- switchboard

    private static final java.time.format.DateTimeFormatter DT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-M-d H:m[:s]");

    private Reply switchboard(Req r) {
        BackendState.Account a = me(r);
        Switchboard sb = a.switchboard;
        synchronized (sb) {
            if (is(r, "get", "frsipswitchboard", "schedule", "view", "form")) return Reply.ok(sb.form());
            if (is(r, "get", "frsipswitchboard", "schedule")) {
                ZoneId z = ZoneId.systemDefault();
                long start = r.p("todaystart") != null ? Long.parseLong(r.p("todaystart").trim())
                        : LocalDate.now(z).atStartOfDay(z).toEpochSecond();
                long end = r.p("todayend") != null ? Long.parseLong(r.p("todayend").trim()) : start + 86399;
                return Reply.ok(sb.schedule(start, end));
            }
            if (is(r, "post", "numberingplan", "numberstatusoverride")) {
                checkNumber(sb, r);
                String status = r.p("number_status_id", "");
                if (!sb.statuses.containsKey(status)) return Reply.ok(Json.obj("success", false, "error", "no such status"));
                ZoneId z = ZoneId.systemDefault();
                long s = LocalDateTime.parse(r.p("override_duration_start_date") + " " + r.p("override_duration_start_time"), DT)
                        .atZone(z).toEpochSecond();
                long e = LocalDateTime.parse(r.p("override_duration_end_date") + " " + r.p("override_duration_end_time"), DT)
                        .atZone(z).toEpochSecond();
                if (e <= s) return Reply.ok(Json.obj("success", false, "error", "the end is not after the start"));
                String id = sb.setTimedOverride(status, s, e);
                return Reply.ok(Json.obj("success", true, "id", id, "overrideId", id));
            }
            if (is(r, "post", "numberingplan", "numberstatusoverride", "*")
                    || is(r, "delete", "numberingplan", "numberstatusoverride", "*")) {
                boolean hit = s(r, 2).equals(sb.overrideId) && sb.mode == Switchboard.Mode.TIMED;
                if (hit) sb.clearOverride();
                return Reply.ok(Json.obj("success", hit));
            }
            if (is(r, "post", "numberingplan", "numbercallforward")) {
                checkNumber(sb, r);
                String to = r.p("call_forward", "").trim();
                if (to.isEmpty()) return Reply.ok(Json.obj("success", false, "error", "no number"));
                String id = sb.setCallForward(to);
                return Reply.ok(Json.obj("success", true, "id", id, "overrideId", id));
            }
            if (is(r, "delete", "numberingplan", "numbercallforward", "*")) {
                boolean hit = s(r, 2).equals(sb.callForwardId) && sb.mode == Switchboard.Mode.CALL_FORWARD;
                if (hit) sb.clearOverride();
                return Reply.ok(Json.obj("success", hit));
            }
            if (is(r, "put", "frsipswitchboard", "schedule")) {
                if ("simple".equals(r.p("mode"))) {
                    String status = r.p("number_status_id", "");
                    if (!sb.statuses.containsKey(status)) return Reply.ok(Json.obj("success", false, "error", "no such status"));
                    sb.setSimple(status);
                } else {
                    sb.clearOverride();
                }
                return Reply.ok(Json.obj("success", true));
            }
            if (is(r, "put", "frsipswitchboard", "schedule", "matching")) {
                for (Object o : Json.parseArray(r.p("matching", "[]"))) {
                    Map<String, Object> m = Json.asObj(o);
                    Switchboard.Slot t = sb.slots.get(Json.str(m.get("time_slot_id")));
                    if (t == null) continue;
                    if (m.get("time_slot_priority") != null) t.priority = Integer.parseInt(Json.str(m.get("time_slot_priority")).trim());
                    String st = Json.str(m.get("number_status_id"));
                    if (st != null && sb.statuses.containsKey(st)) t.statusId = st;
                }
                return Reply.ok(Json.obj("success", true));
            }
            if (is(r, "put", "frsipswitchboard", "schedule", "matching", "status")) {
                Switchboard.Slot t = sb.slots.get(r.p("time_slot_id", ""));
                String st = r.p("number_status_id", "");
                if (t == null || !sb.statuses.containsKey(st)) return Reply.ok(Json.obj("success", false, "error", "unknown id"));
                t.statusId = st;
                return Reply.ok(Json.obj("success", true));
            }
            if (is(r, "post", "numberingplan", "timeslot")) {
                String name = r.p("slot_name", "");
                if (name.isEmpty()) return Reply.ok(Json.obj("success", false, "error", "no name"));
                Switchboard.Slot t = sb.addSlot(name, r.p("slot_desc", ""), 2, Switchboard.parseDetails(r.p("detail", "[]")));
                return Reply.ok(Json.obj("success", true, "id", t.id, "time_slot_id", t.id));
            }
            if (is(r, "put", "numberingplan", "timeslot", "*")) {
                Switchboard.Slot t = sb.slots.get(s(r, 2));
                if (t == null) return Reply.ok(Json.obj("success", false, "error", "no such time slot"));
                if (r.p("slot_name") != null) t.name = r.p("slot_name");
                if (r.p("slot_desc") != null) t.desc = r.p("slot_desc");
                if (r.p("detail") != null) t.details = Switchboard.parseDetails(r.p("detail"));
                return Reply.ok(Json.obj("success", true, "id", t.id));
            }
            if (is(r, "delete", "numberingplan", "timeslot", "*")) {
                boolean hit = sb.slots.containsKey(s(r, 2));
                sb.removeSlot(s(r, 2));
                return Reply.ok(Json.obj("success", hit));
            }
            if (is(r, "post", "numberingplan", "numberstatus")) {
                checkNumber(sb, r);
                String name = r.p("status_name", "");
                if (name.isEmpty()) return Reply.ok(Json.obj("success", false, "error", "no name"));
                Switchboard.Status st = sb.addStatus(name, r.p("status_desc", ""),
                        Switchboard.parseSteps(r.p("step", "[]")), Switchboard.parseSteps(r.p("busystep", "[]")));
                return Reply.ok(Json.obj("success", true, "id", st.id));
            }
            if (is(r, "put", "numberingplan", "numberstatus", "*")) {
                Switchboard.Status st = sb.statuses.get(s(r, 2));
                if (st == null) return Reply.ok(Json.obj("success", false, "error", "no such status"));
                if (r.p("status_name") != null) st.name = r.p("status_name");
                if (r.p("status_desc") != null) st.desc = r.p("status_desc");
                if (r.p("step") != null) st.steps = Switchboard.parseSteps(r.p("step"));
                if (r.p("busystep") != null) st.busySteps = Switchboard.parseSteps(r.p("busystep"));
                return Reply.ok(Json.obj("success", true, "id", st.id));
            }
            if (is(r, "delete", "numberingplan", "numberstatus", "*")) {
                boolean hit = sb.statuses.containsKey(s(r, 2));
                sb.removeStatus(s(r, 2));
                return Reply.ok(Json.obj("success", hit));
            }
        }
        throw new HttpError(404, "unknown path " + r.verb + " " + String.join("/", r.seg));
    }

    /** A number id that is not the caller's own: HTTP 403, as the app expects. */
    private void checkNumber(Switchboard sb, Req r) {
        String n = r.p("number_id");
        if (n != null && !n.equals(sb.numberId)) throw new HttpError(403, "not your number");
    }

    // ------------------------------------------------------------------------- im/api_HTTP.php

    /**
     * The older IM API: form or multipart fields, credentials in the body (username, password),
     * action createHotlineCase or removeGroupChatJID.
     */
    private Reply imApi(Req r) {
        String action = r.p("action", "");
        String user = r.p("username", "");
        synchronized (state) {
            BackendState.Account a = state.account(user);
            if (a == null || !(r.p("password", "").equals(a.password) || state.checkPassword(user, r.p("password"), null))) {
                return Reply.json(401, Json.obj("success", false, "error", "wrong username or password"));
            }
            if (action.equals("createHotlineCase")) {
                Map<String, Object> c = Json.obj("case_id", state.newId(), "username", user,
                        "student_ssoid", r.p("student_ssoid", ""), "hotline_id", r.p("hotline_id", ""),
                        "version", r.p("version", ""), "time", Instant.now().getEpochSecond());
                state.hotlineCases.add(c);
                return Reply.ok(Json.obj("success", true, "case_id", c.get("case_id")));
            }
            if (action.equals("removeGroupChatJID")) {
                String room = r.p("muc_room", "");
                String id = room.contains("@") ? room.substring(0, room.indexOf('@')) : room;
                BackendState.Group g = state.groups.get(id);
                if (g == null) return Reply.ok(Json.obj("success", false, "error", "no such group"));
                // "jid": the JSON array of the members to remove (a single id is taken as one)
                List<String> jids = new ArrayList<>();
                String jid = r.p("jid", "").trim();
                if (jid.startsWith("[")) {
                    for (Object o : Json.parseArray(jid)) if (o != null) jids.add(String.valueOf(o));
                } else if (!jid.isEmpty() && !jid.equals("null")) {
                    jids.add(jid);
                }
                if (jids.isEmpty()) {
                    g.members.remove(user);
                } else {
                    for (String j : jids) g.members.remove(j.contains("@") ? j.substring(0, j.indexOf('@')) : j);
                }
                if (g.members.isEmpty()) state.groups.remove(id);
                return Reply.ok(Json.obj("success", true));
            }
        }
        return Reply.ok(Json.obj("success", false, "error", "unknown action " + action));
    }
}
