// Stand-in for the app's server: the push-to-talk control channel (wss://<address>:12122/ptt), served
// beside the command channel.
package com.welsanor.inteam.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON text messages. {cmd:"auth", username, token} (and later {cmd:"groups"}) is answered {cmd:"groups",
 * groups:[{id, name, type, speaker, address, port}]} with the groups the user is a member of; {cmd:"acquire", group} gives the
 * floor when nobody speaks there ({cmd:"granted", group} to the caller, {cmd:"speaker", group, speaker,
 * active:true} to the other members) or answers {cmd:"denied", group}; {cmd:"release", group} ends it
 * (active:false). Binary frames (1 byte group id length, the group id, an audio packet) of INTERNET
 * groups go to the other members' channels; multicast groups carry their audio themselves.
 */
final class Ptt {

    static final class Group {
        final String id;
        final String name;
        final String type;
        final String address;
        final int port;
        final List<String> members;
        String speaker = "";

        Group(String id, String name, String type, String address, int port, List<String> members) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.address = address;
            this.port = port;
            this.members = members;
        }
    }

    private final BackendState state;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<CommandChannel.Connection, String> users = new ConcurrentHashMap<>();

    Ptt(BackendState state) {
        this.state = state;
    }

    synchronized void addGroup(String id, String name, String type, String address, int port, String... members) {
        groups.put(id, new Group(id, name, type, address, port, new ArrayList<>(Arrays.asList(members))));
    }

    void onText(CommandChannel.Connection conn, Map<String, Object> msg) {
        String cmd = Json.str(msg.get("cmd"));
        if ("auth".equals(cmd)) {
            BackendState.Token t = state.validToken(Json.str(msg.get("token")));
            if (t == null) {
                // refused: the channel is closed, so the client connects again with its next token
                conn.send(Json.write(Json.obj("cmd", "error", "error", "invalid token")));
                conn.close();
                return;
            }
            users.put(conn, t.username);
            sendGroups(conn, t.username);
            return;
        }
        String user = users.get(conn);
        if ("groups".equals(cmd) && user != null) {
            sendGroups(conn, user);
            return;
        }
        Group g;
        synchronized (this) {
            g = groups.get(Json.str(msg.get("group")));
        }
        if (user == null || g == null || !g.members.contains(user)) {
            conn.send(Json.write(Json.obj("cmd", "denied", "group", Json.str(msg.get("group")))));
        } else if ("acquire".equals(cmd)) {
            if (!g.speaker.isEmpty() && !g.speaker.equals(user)) {
                conn.send(Json.write(Json.obj("cmd", "denied", "group", g.id)));
                return;
            }
            conn.send(Json.write(Json.obj("cmd", "granted", "group", g.id)));
            speaker(g.id, user, true);
        } else if ("release".equals(cmd) && g.speaker.equals(user)) {
            speaker(g.id, user, false);
        }
    }

    private void sendGroups(CommandChannel.Connection conn, String user) {
        List<Object> list = new ArrayList<>();
        synchronized (this) {
            for (Group g : groups.values()) {
                if (g.members.contains(user)) {
                    list.add(Json.obj("id", g.id, "name", g.name, "type", g.type, "speaker", g.speaker,
                            "address", g.address, "port", g.port));
                }
            }
        }
        conn.send(Json.write(Json.obj("cmd", "groups", "groups", list)));
    }

    void onBinary(CommandChannel.Connection from, byte[] frame) {
        String user = users.get(from);
        int length = frame.length > 0 ? frame[0] & 0xff : 0;
        if (user == null || frame.length < 1 + length) return;
        Group g;
        synchronized (this) {
            g = groups.get(new String(frame, 1, length, java.nio.charset.StandardCharsets.UTF_8));
        }
        if (g == null || !"INTERNET".equals(g.type) || !user.equals(g.speaker)) return;
        for (Map.Entry<CommandChannel.Connection, String> e : users.entrySet()) {
            if (e.getKey() != from && g.members.contains(e.getValue())) e.getKey().sendBinary(frame);
        }
    }

    /** The user starts or stops speaking in the group: told to its other members. */
    void speaker(String groupId, String user, boolean active) {
        Group g;
        synchronized (this) {
            g = groups.get(groupId);
            if (g == null) return;
            g.speaker = active ? user : "";
        }
        String text = Json.write(Json.obj("cmd", "speaker", "group", g.id, "speaker", user, "active", active));
        for (Map.Entry<CommandChannel.Connection, String> e : users.entrySet()) {
            if (!e.getValue().equals(user) && g.members.contains(e.getValue())) e.getKey().send(text);
        }
    }

    void closed(CommandChannel.Connection conn) {
        users.remove(conn);
    }
}
