// Stand-in for the app's server: the IM part of its REST API (groups, members, message archive, attachments, avatars).
package com.welsanor.inteam.stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IM endpoints. Messages reach the archive from the XMPP server (prosody posts each chat stanza
 * to /internal/archive) or from {@link Backend#archiveMessage}. An archived message is a JSON
 * object: {id, from, to, type (chat|groupchat), body, timestamp (ms), time (s), isRead, xml}.
 */
final class Im {
    private Im() {
    }

    static Map<String, Object> groupJson(BackendState.Group g) {
        List<Object> members = new ArrayList<>();
        for (Map.Entry<String, String> e : g.members.entrySet()) {
            members.add(Json.obj("username", e.getKey(), "type", e.getValue()));
        }
        return Json.obj("unique_id", g.uniqueId, "name", g.name, "group_type", g.type, "member", members);
    }

    private static String local(String jid) {
        if (jid == null) return "";
        String s = jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
        return s.contains("@") ? s.substring(0, s.indexOf('@')) : s;
    }

    private static void notifyMembers(RestServer rs, BackendState.Group g) {
        for (String m : g.members.keySet()) {
            rs.backend().commands().sendToUser(m, Json.obj("clientCmd", "reload", "type", "updateIMGroup", "data", g.uniqueId));
        }
    }

    private static BackendState.Group group(RestServer rs, String id) {
        BackendState.Group g = rs.state().groups.get(id);
        if (g == null) throw new RestServer.HttpError(404, "no such group");
        return g;
    }

    private static void requireOwner(RestServer rs, RestServer.Req r, BackendState.Group g) {
        if (!"OWNER".equals(g.members.get(r.user()))) throw new RestServer.HttpError(403, "only an owner may do this");
    }

    /** post/<im>/group/: unique_id, name, member (JSON array of user ids), owner. */
    static RestServer.Reply createGroup(RestServer rs, RestServer.Req r) {
        String id = r.p("unique_id", "").trim();
        if (id.isEmpty()) id = "g" + rs.state().newId();
        if (rs.state().groups.containsKey(id)) return RestServer.Reply.ok(Json.obj("success", false, "error", "group exists"));
        BackendState.Group g = new BackendState.Group();
        g.uniqueId = id;
        g.name = r.p("name", "");
        if (r.p("group_type") != null) g.type = r.p("group_type");
        String owner = local(r.p("owner", r.user()));
        g.members.put(owner, "OWNER");
        if (!owner.equals(r.user())) g.members.put(r.user(), "OWNER");
        for (Object o : Json.parseArray(r.p("member", "[]"))) {
            String m = local(String.valueOf(o));
            if (!m.isEmpty()) g.members.putIfAbsent(m, "MEMBER");
        }
        rs.state().groups.put(id, g);
        notifyMembers(rs, g);
        Map<String, Object> out = groupJson(g);
        out.put("success", true);
        return RestServer.Reply.ok(out);
    }

    static RestServer.Reply getGroup(RestServer rs, String id) {
        Map<String, Object> out = groupJson(group(rs, id));
        out.put("success", true);
        return RestServer.Reply.ok(out);
    }

    static RestServer.Reply renameGroup(RestServer rs, RestServer.Req r, String id) {
        BackendState.Group g = group(rs, id);
        if (!g.members.containsKey(r.user())) throw new RestServer.HttpError(403, "not a member");
        g.name = r.p("name", g.name);
        notifyMembers(rs, g);
        return RestServer.Reply.ok(Json.obj("success", true, "name", g.name));
    }

    static RestServer.Reply addMember(RestServer rs, RestServer.Req r, String id) {
        BackendState.Group g = group(rs, id);
        if (!g.members.containsKey(r.user())) throw new RestServer.HttpError(403, "not a member");
        String raw = r.p("username", "");
        List<String> users = new ArrayList<>();
        if (raw.trim().startsWith("[")) {
            for (Object o : Json.parseArray(raw)) users.add(local(String.valueOf(o)));
        } else {
            users.add(local(raw));
        }
        for (String u : users) if (!u.isEmpty()) g.members.putIfAbsent(u, "MEMBER");
        notifyMembers(rs, g);
        return RestServer.Reply.ok(Json.obj("success", true, "member", groupJson(g).get("member")));
    }

    static RestServer.Reply removeMember(RestServer rs, RestServer.Req r, String id, String user) {
        BackendState.Group g = group(rs, id);
        String u = local(user);
        if (!u.equals(r.user())) requireOwner(rs, r, g);
        boolean removed = g.members.remove(u) != null;
        notifyMembers(rs, g);
        rs.backend().commands().sendToUser(u, Json.obj("clientCmd", "reload", "type", "updateIMGroup", "data", g.uniqueId));
        if (g.members.isEmpty()) rs.state().groups.remove(id);
        return RestServer.Reply.ok(Json.obj("success", removed));
    }

    static RestServer.Reply makeAdmin(RestServer rs, RestServer.Req r, String id, String user) {
        BackendState.Group g = group(rs, id);
        requireOwner(rs, r, g);
        String u = local(user);
        if (!g.members.containsKey(u)) return RestServer.Reply.ok(Json.obj("success", false, "error", "not a member"));
        g.members.put(u, "OWNER");
        notifyMembers(rs, g);
        return RestServer.Reply.ok(Json.obj("success", true));
    }

    private static Multipart.Part image(RestServer.Req r) {
        if (r.multipart == null) throw new RestServer.HttpError(400, "multipart expected");
        Multipart.Part p = r.multipart.get("change_avatar");
        if (p == null && !r.multipart.parts.isEmpty()) p = r.multipart.parts.get(0);
        if (p == null) throw new RestServer.HttpError(400, "no image");
        return p;
    }

    static RestServer.Reply putUserAvatar(RestServer rs, RestServer.Req r, String user) {
        if (!user.equals(r.user())) throw new RestServer.HttpError(403, "not this user");
        Multipart.Part p = image(r);
        BackendState.Account a = rs.me(r);
        a.avatar = p.data;
        a.avatarType = p.contentType == null ? "image/jpeg" : p.contentType;
        rs.backend().commands().sendToAll(Json.obj("clientCmd", "reload", "type", "Avatar", "data", user));
        return RestServer.Reply.ok(Json.obj("success", true, "md5", BackendState.md5(new String(p.data, StandardCharsets.ISO_8859_1))));
    }

    static RestServer.Reply getUserAvatar(RestServer rs, String user) {
        BackendState.Account a = rs.state().account(user);
        if (a == null || a.avatar == null) return RestServer.Reply.json(404, Json.obj("success", false, "error", "no avatar"));
        return new RestServer.Reply(200, a.avatarType, a.avatar);
    }

    static RestServer.Reply putGroupAvatar(RestServer rs, RestServer.Req r, String id) {
        BackendState.Group g = group(rs, id);
        if (!g.members.containsKey(r.user())) throw new RestServer.HttpError(403, "not a member");
        Multipart.Part p = image(r);
        g.avatar = p.data;
        g.avatarType = p.contentType == null ? "image/jpeg" : p.contentType;
        notifyMembers(rs, g);
        return RestServer.Reply.ok(Json.obj("success", true));
    }

    static RestServer.Reply getGroupAvatar(RestServer rs, String id) {
        BackendState.Group g = group(rs, id);
        if (g.avatar == null) return RestServer.Reply.json(404, Json.obj("success", false, "error", "no avatar"));
        return new RestServer.Reply(200, g.avatarType, g.avatar);
    }

    /** post/<im>/attachment/: multipart part "attachment". */
    static RestServer.Reply upload(RestServer rs, RestServer.Req r) {
        Multipart.Part p = r.multipart == null ? null : r.multipart.get("attachment");
        if (p == null) return RestServer.Reply.ok(Json.obj("success", false, "error", Json.obj("reason", "no attachment part")));
        BackendState.Attachment a = new BackendState.Attachment();
        a.fid = "f" + rs.state().newId();
        a.fileName = p.fileName == null ? a.fid : p.fileName;
        a.contentType = p.contentType == null ? "application/octet-stream" : p.contentType;
        a.data = p.data;
        a.owner = r.user();
        rs.state().attachments.put(a.fid, a);
        // One line: the app reads only the first line of this reply.
        return RestServer.Reply.ok(Json.obj("success", true, "meta", Json.obj("fid", a.fid, "thumbnail", false,
                "fileName", a.fileName, "fileSize", a.data.length)));
    }

    static RestServer.Reply download(RestServer rs, RestServer.Req r, String fid) {
        BackendState.Attachment a = rs.state().attachments.get(fid);
        if (a == null) return RestServer.Reply.json(404, Json.obj("success", false, "error", "no such file"));
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + a.fileName + "\"");
        return new RestServer.Reply(200, a.contentType, a.data);
    }

    // ------------------------------------------------------------------------------ archive

    static Map<String, Object> messageJson(BackendState.ChatMessage m, String reader) {
        return Json.obj("id", m.id, "from", m.from, "to", m.to, "type", m.group ? "groupchat" : "chat",
                "body", m.body, "timestamp", m.timestamp, "time", m.timestamp / 1000,
                "isRead", reader != null && m.readAt.containsKey(reader), "xml", m.xml);
    }

    private static boolean involves(BackendState state, BackendState.ChatMessage m, String user) {
        if (m.group) {
            BackendState.Group g = state.groups.get(m.to);
            return g != null && g.members.containsKey(user);
        }
        return m.from.equals(user) || m.to.equals(user);
    }

    private static long sinceParam(RestServer.Req r) {
        for (String k : new String[]{"since", "running_time", "time", "timestamp", "start_time", "from"}) {
            String v = r.p(k);
            if (v == null) continue;
            try {
                long t = Long.parseLong(v.trim());
                return t < 100_000_000_000L ? t * 1000 : t; // seconds or ms
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * get/<im>/user/<u>/messages (latest N, "limit", default 50), .../unread (after the time in
     * "since"/"running_time"/"time", seconds or ms) and .../history ("with" = other user or
     * room, "before" = message id or time, "limit").
     * Reply: {success, chat:[msg], groupchat:[msg], readStatus:[{toJid,msgId}], list:[msg], hasMore}.
     */
    static RestServer.Reply messages(RestServer rs, RestServer.Req r, String user, String kind) {
        if (!user.equals(r.user())) throw new RestServer.HttpError(403, "not this user");
        BackendState state = rs.state();
        int limit = r.i("limit", 50);
        long since = kind.equals("unread") ? sinceParam(r) : 0;
        String with = local(r.p("with", r.p("jid", "")));
        String before = r.p("before", r.p("msgId", ""));
        long beforeTime = Long.MAX_VALUE;
        if (!before.isEmpty()) {
            for (BackendState.ChatMessage m : state.messages) if (m.id.equals(before)) beforeTime = m.timestamp;
            if (beforeTime == Long.MAX_VALUE) {
                try {
                    beforeTime = Long.parseLong(before.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        List<BackendState.ChatMessage> hits = new ArrayList<>();
        for (BackendState.ChatMessage m : state.messages) {
            if (!involves(state, m, user)) continue;
            if (kind.equals("unread") && m.timestamp <= since) continue;
            if (kind.equals("history")) {
                if (with.isEmpty() || !(m.to.equals(with) || (!m.group && m.from.equals(with)))) continue;
                if (m.timestamp >= beforeTime) continue;
            }
            hits.add(m);
        }
        boolean hasMore = hits.size() > limit;
        if (hasMore) hits = hits.subList(hits.size() - limit, hits.size());
        List<Object> chat = new ArrayList<>();
        List<Object> groupchat = new ArrayList<>();
        List<Object> list = new ArrayList<>();
        for (BackendState.ChatMessage m : hits) {
            Map<String, Object> j = messageJson(m, user);
            (m.group ? groupchat : chat).add(j);
            list.add(j);
        }
        return RestServer.Reply.ok(Json.obj("success", true, "chat", chat, "groupchat", groupchat,
                "readStatus", readStatus(state, user, since), "list", list, "hasMore", hasMore));
    }

    /** Messages the user sent that the peer has read since the given time. */
    private static List<Object> readStatus(BackendState state, String user, long since) {
        List<Object> out = new ArrayList<>();
        for (BackendState.ChatMessage m : state.messages) {
            if (m.group || !m.from.equals(user)) continue;
            Long t = m.readAt.get(m.to);
            if (t != null && t > since) out.add(Json.obj("toJid", m.to, "msgId", m.id, "readAt", t));
        }
        return out;
    }

    static RestServer.Reply messageState(RestServer rs, RestServer.Req r, String user) {
        return RestServer.Reply.ok(Json.obj("success", true, "readStatus", readStatus(rs.state(), user, 0)));
    }

    static RestServer.Reply groupHistory(RestServer rs, RestServer.Req r, String id) {
        BackendState.Group g = group(rs, id);
        if (!g.members.containsKey(r.user())) throw new RestServer.HttpError(403, "not a member");
        int limit = r.i("limit", 50);
        List<BackendState.ChatMessage> hits = new ArrayList<>();
        for (BackendState.ChatMessage m : rs.state().messages) if (m.group && m.to.equals(id)) hits.add(m);
        boolean hasMore = hits.size() > limit;
        if (hasMore) hits = hits.subList(hits.size() - limit, hits.size());
        List<Object> list = new ArrayList<>();
        for (BackendState.ChatMessage m : hits) list.add(messageJson(m, r.user()));
        return RestServer.Reply.ok(Json.obj("success", true, "list", list, "hasMore", hasMore));
    }

    /** Stores one message. Group messages are addressed to the room id. */
    static BackendState.ChatMessage archive(BackendState state, String id, String from, String to, boolean group,
                                            String body, String xml) {
        synchronized (state) {
            BackendState.ChatMessage m = new BackendState.ChatMessage();
            m.id = id == null || id.isEmpty() ? "m" + state.newId() : id;
            m.from = local(from);
            m.to = local(to);
            m.group = group;
            m.body = body == null ? "" : body;
            m.xml = xml;
            m.timestamp = java.time.Instant.now().toEpochMilli();
            m.seq = state.messages.size();
            for (BackendState.ChatMessage old : state.messages) {
                if (old.id.equals(m.id) && old.from.equals(m.from)) return old; // the copy to the sender's own JID
            }
            state.messages.add(m);
            return m;
        }
    }

    /**
     * A stanza posted by the XMPP server (mod_inteam_archive): chat and groupchat messages with a
     * body are archived; a read-conversation element marks earlier messages as read.
     */
    static void archiveStanza(BackendState state, String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        if (!e.getLocalName().equals("message")) return;
        String type = e.getAttribute("type");
        String from = e.getAttribute("from");
        String to = e.getAttribute("to");
        NodeList read = e.getElementsByTagNameNS("*", "read-conversation");
        if (read.getLength() > 0) {
            synchronized (state) {
                long now = java.time.Instant.now().toEpochMilli();
                String reader = local(from);
                String peer = local(to);
                for (BackendState.ChatMessage m : state.messages) {
                    if (!m.group && m.from.equals(peer) && m.to.equals(reader)) m.readAt.putIfAbsent(reader, now);
                }
            }
        }
        NodeList bodies = e.getElementsByTagNameNS("*", "body");
        boolean hasPayload = bodies.getLength() > 0 || e.getElementsByTagNameNS("*", "attachment").getLength() > 0;
        if (!hasPayload) return;
        if (!type.equals("chat") && !type.equals("groupchat") && !type.equals("normal") && !type.isEmpty()) return;
        String body = bodies.getLength() > 0 ? bodies.item(0).getTextContent() : "";
        // the app's first copy of a 1:1 message goes to the sender's own JID with <outgoing>
        if (local(from).equals(local(to)) && e.getElementsByTagNameNS("*", "outgoing").getLength() > 0) return;
        archive(state, e.getAttribute("id"), from, to, type.equals("groupchat"), body, xml);
    }

    static Map<String, Object> stats(BackendState state) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messages", state.messages.size());
        m.put("groups", state.groups.size());
        return m;
    }
}
