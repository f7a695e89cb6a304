// Stand-in for the app's server: meet-me conference rooms (REST and the Meetme events of the command channel).
package com.welsanor.inteam.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rooms live in {@link BackendState#rooms}. Every change made here (REST or
 * {@link Backend#joinConference}) is also sent as a Meetme event to the command channel.
 */
final class Conferences {
    private Conferences() {
    }

    private static String yes(boolean b) {
        return b ? "Yes" : "No";
    }

    private static boolean talks(BackendState.Participant p) {
        return !p.joinOption.equals("listenOnly");
    }

    private static boolean listens(BackendState.Participant p) {
        return !p.joinOption.equals("talkOnly");
    }

    static Map<String, Object> joinEvent(BackendState.Room room, BackendState.Participant p) {
        return Json.obj("Event", "MeetmeJoin", "Meetme", room.number, "Usernum", p.usernum,
                "CallerIDname", p.callerIdName, "CallerIDnum", p.number, "JoinTime", String.valueOf(p.joinTime),
                "Mute", yes(p.muted), "Talk", yes(talks(p)), "Listen", yes(listens(p)), "Admin", yes(p.admin));
    }

    /** The data.m object of a getMeetme reply. */
    static Map<String, Object> meetme(BackendState state) {
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (state) {
            for (BackendState.Room room : state.rooms.values()) {
                Map<String, Object> conf = new LinkedHashMap<>();
                conf.put("-", Json.obj("lock", room.locked ? "on" : "off"));
                for (BackendState.Participant p : room.participants.values()) {
                    conf.put(p.usernum, Json.obj("usernum", p.usernum, "calleridname", p.callerIdName,
                            "calleridnum", p.number, "jointime", String.valueOf(p.joinTime), "muted", yes(p.muted),
                            "talk", yes(talks(p)), "listen", yes(listens(p)), "isadmin", yes(p.admin)));
                }
                m.put(room.number, conf);
            }
        }
        return m;
    }

    /** Adds a participant and announces it (MeetmeJoin). Call with the state locked. */
    static BackendState.Participant join(Backend backend, BackendState.Room room, String number, String name,
                                         boolean muted, boolean admin, String joinOption) {
        BackendState.Participant p = new BackendState.Participant();
        p.usernum = String.valueOf(room.nextUsernum++);
        p.number = number;
        p.callerIdName = name == null || name.isEmpty() ? number : name;
        p.joinTime = java.time.Instant.now().getEpochSecond();
        p.muted = muted;
        p.admin = admin;
        p.joinOption = joinOption == null ? "listenAndTalk" : joinOption;
        room.participants.put(p.usernum, p);
        backend.commands().sendEvent("Meetme", joinEvent(room, p));
        return p;
    }

    static void leave(Backend backend, BackendState.Room room, String usernum) {
        if (room.participants.remove(usernum) != null) {
            backend.commands().sendEvent("Meetme", Json.obj("Event", "MeetmeLeave", "Meetme", room.number, "Usernum", usernum));
        }
    }

    /** The participants a target names: one identifier, "all", or "users" (everyone but admins). */
    private static List<BackendState.Participant> targets(BackendState.Room room, String target) {
        List<BackendState.Participant> l = new ArrayList<>();
        for (BackendState.Participant p : room.participants.values()) {
            if (target.equals("all") || (target.equals("users") && !p.admin) || target.equals(p.usernum)) l.add(p);
        }
        return l;
    }

    static RestServer.Reply route(RestServer rs, RestServer.Req r) {
        BackendState state = rs.state();
        Backend backend = rs.backend();
        List<String> seg = r.seg; // conference, conference, room, ...
        if (seg.size() < 3 || !seg.get(1).equals("conference") || !seg.get(2).equals("room")) {
            throw new RestServer.HttpError(404, "unknown conference path");
        }
        if (seg.size() == 3 && r.verb.equals("get")) {
            List<Object> list = new ArrayList<>();
            List<BackendState.Room> rooms = new ArrayList<>(state.rooms.values());
            int start = r.i("start", 0);
            int limit = r.i("limit", 100);
            for (int k = start; k < rooms.size() && list.size() < limit; k++) {
                BackendState.Room room = rooms.get(k);
                list.add(Json.obj("confno", room.number, "user_cnt", String.valueOf(room.participants.size()),
                        "locked", room.locked ? "on" : "off", "limit", room.limit));
            }
            return RestServer.Reply.ok(Json.obj("success", true, "total", rooms.size(), "list", list));
        }
        BackendState.Room room = state.rooms.get(seg.get(3));
        if (room == null) return RestServer.Reply.json(404, Json.obj("success", false, "error", "no such room"));

        if (seg.size() == 4 && r.verb.equals("put")) {
            room.locked = "1".equals(r.p("lock", "0").trim());
            backend.commands().sendEvent("Meetme", Json.obj("Event", "MeetmeLock", "Meetme", room.number,
                    "Status", room.locked ? "on" : "off"));
            return RestServer.Reply.ok(Json.obj("success", true));
        }
        if (seg.size() == 5 && seg.get(4).equals("password") && r.verb.equals("put")) {
            String pin = r.p("pin", "");
            String admin = r.p("adminpin", "");
            if (!pin.equals(r.p("pin_verify", "")) || !admin.equals(r.p("adminpin_verify", ""))) {
                return RestServer.Reply.ok(Json.obj("success", false, "error", "the PINs do not match"));
            }
            if (!pin.isEmpty() && pin.equals(admin)) {
                return RestServer.Reply.ok(Json.obj("success", false, "error", "the admin PIN must differ"));
            }
            room.userPin = pin;
            room.adminPin = admin;
            return RestServer.Reply.ok(Json.obj("success", true));
        }
        if (seg.size() == 5 && seg.get(4).equals("participants")) {
            if (r.verb.equals("get")) {
                List<Object> list = new ArrayList<>();
                for (BackendState.Participant p : room.participants.values()) {
                    list.add(Json.obj("identifier", p.usernum, "number", p.number, "muted", p.muted ? "1" : "0",
                            "calleridnum", p.number, "calleridname", p.callerIdName,
                            "joinTime", String.valueOf(p.joinTime), "joinAs", p.admin ? "admin" : "user",
                            "joinOption", p.joinOption));
                }
                return RestServer.Reply.ok(Json.obj("success", true, "total", list.size(), "list", list));
            }
            if (r.verb.equals("post")) {
                String number = r.p("number", "").trim();
                if (number.isEmpty()) return RestServer.Reply.ok(Json.obj("success", false, "error", "no number"));
                if (room.locked) return RestServer.Reply.ok(Json.obj("success", false, "error", "the room is locked"));
                if (room.limit > 0 && room.participants.size() >= room.limit) {
                    return RestServer.Reply.ok(Json.obj("success", false, "error", "the room is full"));
                }
                BackendState.Account a = state.accountByNumber(number);
                BackendState.Participant p = join(backend, room, number, a == null ? number : a.user.fullName,
                        "1".equals(r.p("muted")), "admin".equals(r.p("joinAs")), r.p("joinOption"));
                return RestServer.Reply.ok(Json.obj("success", true, "identifier", p.usernum));
            }
        }
        if (seg.size() == 6 && seg.get(4).equals("participants")) {
            List<BackendState.Participant> hit = targets(room, seg.get(5));
            if (r.verb.equals("put")) {
                boolean mute = "1".equals(r.p("mute", "0").trim());
                for (BackendState.Participant p : hit) {
                    p.muted = mute;
                    backend.commands().sendEvent("Meetme", Json.obj("Event", "MeetmeMute", "Meetme", room.number,
                            "Usernum", p.usernum, "Status", mute ? "on" : "off"));
                }
                return RestServer.Reply.ok(Json.obj("success", !hit.isEmpty()));
            }
            if (r.verb.equals("delete")) {
                for (BackendState.Participant p : hit) leave(backend, room, p.usernum);
                return RestServer.Reply.ok(Json.obj("success", !hit.isEmpty()));
            }
        }
        throw new RestServer.HttpError(404, "unknown conference path");
    }
}
