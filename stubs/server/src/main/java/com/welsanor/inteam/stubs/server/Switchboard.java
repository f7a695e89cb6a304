// Stand-in for the app's server: one user's numbering plan (statuses, time slots, matching, overrides, call forward).
package com.welsanor.inteam.stubs.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A user's numbering plan, kept in the switchboard REST form (steps as the 12-field CSV
 * "parameter", periods as time/week/month/day/once_start/once_end) and shown in the legacy form
 * as well. Both protocols read and write the same objects.
 */
public final class Switchboard {

    public static final class Step {
        public String type;      // dial | voicemail | hangup
        public String parameter; // dial: 12-field CSV; voicemail: "{SELFVM},b|u|s"

        Step(String type, String parameter) {
            this.type = type;
            this.parameter = parameter == null ? "" : parameter;
        }
    }

    public static final class Status {
        public String id;
        public String name;
        public String desc;
        public String type = "user";
        public List<Step> steps = new ArrayList<>();
        public List<Step> busySteps = new ArrayList<>();
    }

    public static final class Detail {
        public String name = "";
        public String desc = "";
        public String time = "";
        public String week = "";
        public String month = "";
        public String day = "";
        public String onceStart = "";
        public String onceEnd = "";
    }

    public static final class Slot {
        public String id;
        public String name;
        public String desc;
        public int ownerType; // 0 = global (the app keeps it read-only), 2 = the user's own
        public List<Detail> details = new ArrayList<>();
        public String statusId; // matched status, or null
        public int priority;
    }

    /** What overrides the schedule now. */
    public enum Mode { SCHEDULE, TIMED, CALL_FORWARD, SIMPLE }

    public final String numberId;
    public final String extension;
    public final Map<String, Status> statuses = new LinkedHashMap<>();
    public final Map<String, Slot> slots = new LinkedHashMap<>();
    public Mode mode = Mode.SCHEDULE;
    public String overrideId;
    public String overrideStatusId;
    public long overrideStart; // epoch s
    public long overrideEnd;   // epoch s
    public String callForwardTo;
    public String callForwardId;
    private int nextId = 1;
    private final ZoneId zone = ZoneId.systemDefault();

    Switchboard(String numberId, String extension) {
        this.numberId = numberId;
        this.extension = extension;
        // A new number starts like a freshly provisioned one: three statuses and office hours.
        Status available = addStatus("Available", "Ring my phones, then voicemail",
                List.of(new Step("dial", dialCsv(30, false, false, "", true)), new Step("voicemail", "{SELFVM},u")),
                List.of(new Step("voicemail", "{SELFVM},b")));
        Status away = addStatus("Away", "Straight to voicemail",
                List.of(new Step("voicemail", "{SELFVM},u")), List.of(new Step("voicemail", "{SELFVM},b")));
        addStatus("Do not disturb", "Hang up", List.of(new Step("hangup", "")), List.of(new Step("hangup", "")));
        Detail office = new Detail();
        office.name = "Weekdays";
        office.time = "08:00-18:00";
        office.week = "12345";
        Slot officeHours = addSlot("Office hours", "Monday to Friday", 0, List.of(office));
        officeHours.statusId = available.id;
        officeHours.priority = 1;
        Detail rest = new Detail();
        rest.name = "All day";
        rest.time = "00:00-23:59";
        Slot allDay = addSlot("Any time", "Every day", 2, List.of(rest));
        allDay.statusId = away.id;
        allDay.priority = 2;
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    static String dialCsv(int ringTime, boolean callScreening, boolean mobile, String other, boolean desk) {
        return ringTime + ",0," + (callScreening ? "1" : "0") + ",0," + (mobile ? "1" : "0") + ",,"
                + (other == null ? "" : other) + ",," + (desk ? "{SELFEXT}" : "") + ",,,0";
    }

    Status addStatus(String name, String desc, List<Step> steps, List<Step> busy) {
        Status s = new Status();
        s.id = newId();
        s.name = name;
        s.desc = desc == null ? "" : desc;
        s.steps = new ArrayList<>(steps);
        s.busySteps = new ArrayList<>(busy);
        statuses.put(s.id, s);
        return s;
    }

    Slot addSlot(String name, String desc, int ownerType, List<Detail> details) {
        Slot t = new Slot();
        t.id = newId();
        t.name = name;
        t.desc = desc == null ? "" : desc;
        t.ownerType = ownerType;
        t.details = new ArrayList<>(details);
        t.priority = slots.size() + 1;
        slots.put(t.id, t);
        return t;
    }

    Status statusByName(String name) {
        for (Status s : statuses.values()) if (s.name.equals(name)) return s;
        return null;
    }

    void removeStatus(String id) {
        statuses.remove(id);
        for (Slot t : slots.values()) if (id.equals(t.statusId)) t.statusId = null;
        if (id.equals(overrideStatusId) && mode != Mode.CALL_FORWARD) clearOverride();
    }

    void removeSlot(String id) {
        slots.remove(id);
    }

    void clearOverride() {
        mode = Mode.SCHEDULE;
        overrideId = null;
        overrideStatusId = null;
        overrideStart = overrideEnd = 0;
        callForwardTo = null;
        callForwardId = null;
    }

    String setTimedOverride(String statusId, long start, long end) {
        clearOverride();
        mode = Mode.TIMED;
        overrideId = "o" + newId();
        overrideStatusId = statusId;
        overrideStart = start;
        overrideEnd = end;
        return overrideId;
    }

    String setCallForward(String number) {
        clearOverride();
        mode = Mode.CALL_FORWARD;
        callForwardTo = number;
        callForwardId = "f" + newId();
        overrideId = callForwardId;
        return callForwardId;
    }

    void setSimple(String statusId) {
        clearOverride();
        mode = Mode.SIMPLE;
        overrideStatusId = statusId;
        overrideId = "s" + newId();
    }

    /** A timed override whose end has passed no longer counts. */
    private void expire() {
        if (mode == Mode.TIMED && overrideEnd <= Instant.now().getEpochSecond()) clearOverride();
    }

    // ---------------------------------------------------------------- REST (switchboard) form

    static Map<String, Object> stepJson(int index, Step s) {
        return Json.obj("step", String.valueOf(index), "step_type", s.type, "parameter", s.parameter);
    }

    static List<Object> stepsJson(List<Step> steps) {
        List<Object> l = new ArrayList<>();
        for (int k = 0; k < steps.size(); k++) l.add(stepJson(k + 1, steps.get(k)));
        return l;
    }

    static Map<String, Object> detailJson(Detail d) {
        return Json.obj("detail_name", d.name, "detail_desc", d.desc, "time", d.time, "week", d.week,
                "month", d.month, "day", d.day,
                "once_start", d.onceStart.isEmpty() ? "0000-00-00 00:00:00" : d.onceStart,
                "once_end", d.onceEnd.isEmpty() ? "0000-00-00 00:00:00" : d.onceEnd);
    }

    /** GET get/frsipswitchboard/schedule/view/form */
    synchronized Map<String, Object> form() {
        List<Object> statusList = new ArrayList<>();
        for (Status s : statuses.values()) {
            statusList.add(Json.obj("value", s.id, "display", s.name, "desc", s.desc,
                    "steps", stepsJson(s.steps), "busysteps", stepsJson(s.busySteps)));
        }
        List<Object> slotList = new ArrayList<>();
        for (Slot t : slots.values()) {
            List<Object> details = new ArrayList<>();
            for (Detail d : t.details) details.add(detailJson(d));
            Map<String, Object> o = Json.obj("time_slot_id", t.id, "slot_name", t.name, "slot_desc", t.desc,
                    "slot_owner_type", t.ownerType, "slot_details", details);
            if (t.statusId != null) {
                o.put("number_status_id", t.statusId);
                o.put("time_slot_priority", String.valueOf(t.priority));
            }
            slotList.add(o);
        }
        return Json.obj("success", true, "numberStatusList", statusList, "viewableTimeSlots", slotList,
                "userNumber", Json.obj("id", numberId, "number", extension));
    }

    static List<Step> parseSteps(String json) {
        List<Step> l = new ArrayList<>();
        for (Object o : Json.parseArray(json)) {
            Map<String, Object> m = Json.asObj(o);
            String type = Json.str(m.get("step_type"));
            if (type == null && m.get("app") != null) type = Json.str(m.get("app")).toLowerCase();
            if (type == null) continue;
            l.add(new Step(type.toLowerCase(), Json.str(m.get("parameter"))));
        }
        return l;
    }

    static List<Detail> parseDetails(String json) {
        List<Detail> l = new ArrayList<>();
        for (Object o : Json.parseArray(json)) {
            Map<String, Object> m = Json.asObj(o);
            Detail d = new Detail();
            d.name = orEmpty(m.get("detail_name"));
            d.desc = orEmpty(m.get("detail_desc"));
            d.time = orEmpty(m.get("time"));
            d.week = orEmpty(m.get("week"));
            d.month = orEmpty(m.get("month"));
            d.day = orEmpty(m.get("day"));
            d.onceStart = orEmpty(m.get("once_start"));
            d.onceEnd = orEmpty(m.get("once_end"));
            l.add(d);
        }
        return l;
    }

    static String orEmpty(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * GET get/frsipswitchboard/schedule: today's timeline between todaystart and todayend (epoch
     * seconds), or the call forward / simple mode that replaces it.
     */
    synchronized Map<String, Object> schedule(long dayStart, long dayEnd) {
        expire();
        Map<String, Object> r = Json.obj("success", true);
        if (mode == Mode.CALL_FORWARD) {
            r.put("call_forward", true);
            r.put("overrideId", callForwardId);
            r.put("call_forward_to", callForwardTo);
            r.put("timeline", new ArrayList<>());
            return r;
        }
        r.put("call_forward", false);
        if (mode == Mode.SIMPLE && statuses.containsKey(overrideStatusId)) {
            Status s = statuses.get(overrideStatusId);
            r.put("simplemode", true);
            r.put("timeline", List.of(Json.obj("start", String.valueOf(dayStart), "end", String.valueOf(dayEnd),
                    "status", statusJson(s), "activeTimeSlots", new ArrayList<>())));
            return r;
        }
        r.put("simplemode", false);
        List<Object> timeline = new ArrayList<>();
        boolean timed = mode == Mode.TIMED && overrideStart < dayEnd && overrideEnd > dayStart
                && statuses.containsKey(overrideStatusId);
        long oStart = Math.max(overrideStart, dayStart);
        long oEnd = Math.min(overrideEnd, dayEnd);
        for (Segment seg : segments(dayStart, dayEnd)) {
            if (timed && seg.start < oEnd && seg.end > oStart) {
                // the override period cuts this segment; the parts outside it stay
                if (seg.start < oStart) timeline.add(seg.json(seg.start, oStart));
                if (seg.end > oEnd) timeline.add(seg.json(oEnd, seg.end));
            } else {
                timeline.add(seg.json(seg.start, seg.end));
            }
        }
        if (timed) {
            timeline.add(Json.obj("start", String.valueOf(oStart), "end", String.valueOf(oEnd),
                    "status", statusJson(statuses.get(overrideStatusId)), "activeTimeSlots", new ArrayList<>()));
            timeline.sort((a, b) -> Long.compare(Long.parseLong(Json.str(Json.asObj(a).get("start"))),
                    Long.parseLong(Json.str(Json.asObj(b).get("start")))));
            r.put("override", true);
            r.put("overrideId", overrideId);
        }
        r.put("overridePeriod", Json.obj("override", timed, "start", String.valueOf(timed ? oStart : 0),
                "end", String.valueOf(timed ? oEnd : 0)));
        r.put("timeline", timeline);
        return r;
    }

    static Map<String, Object> statusJson(Status s) {
        return Json.obj("id", s.id, "status_name", s.name, "status_desc", s.desc);
    }

    /** A stretch of the day with one winning status (or none: "Disconnect"). */
    final class Segment {
        final long start;
        final long end;
        final Slot winner;
        final List<Slot> active;

        Segment(long start, long end, Slot winner, List<Slot> active) {
            this.start = start;
            this.end = end;
            this.winner = winner;
            this.active = active;
        }

        Map<String, Object> json(long s, long e) {
            List<Object> act = new ArrayList<>();
            for (Slot t : active) act.add(Json.obj("id", t.id, "slot_name", t.name));
            Map<String, Object> status = winner == null
                    ? Json.obj("status_name", "Disconnect", "status_desc", "")
                    : statusJson(statuses.get(winner.statusId));
            return Json.obj("start", String.valueOf(s), "end", String.valueOf(e), "status", status,
                    "activeTimeSlots", act);
        }
    }

    /** Splits [dayStart, dayEnd) where matched slots begin or end; merges equal neighbours. */
    List<Segment> segments(long dayStart, long dayEnd) {
        Map<Slot, List<long[]>> ranges = new LinkedHashMap<>();
        TreeSet<Long> cuts = new TreeSet<>();
        cuts.add(dayStart);
        cuts.add(dayEnd);
        for (Slot t : slots.values()) {
            if (t.statusId == null || !statuses.containsKey(t.statusId)) continue;
            List<long[]> rs = new ArrayList<>();
            for (Detail d : t.details) rs.addAll(activeRanges(d, dayStart, dayEnd));
            for (long[] r : rs) {
                cuts.add(r[0]);
                cuts.add(r[1]);
            }
            ranges.put(t, rs);
        }
        List<Segment> out = new ArrayList<>();
        Long prev = null;
        for (Long c : cuts) {
            if (prev != null && c > prev) {
                long mid = prev;
                List<Slot> active = new ArrayList<>();
                Slot win = null;
                for (Map.Entry<Slot, List<long[]>> e : ranges.entrySet()) {
                    for (long[] r : e.getValue()) {
                        if (r[0] <= mid && mid < r[1]) {
                            active.add(e.getKey());
                            if (win == null || e.getKey().priority < win.priority) win = e.getKey();
                            break;
                        }
                    }
                }
                Segment last = out.isEmpty() ? null : out.get(out.size() - 1);
                if (last != null && last.winner == win && last.active.equals(active)) {
                    out.set(out.size() - 1, new Segment(last.start, c, win, active));
                } else {
                    out.add(new Segment(prev, c, win, active));
                }
            }
            prev = c;
        }
        return out;
    }

    private static final DateTimeFormatter ONCE = DateTimeFormatter.ofPattern("yyyy-M-d H:m[:s]");

    static LocalDateTime parseOnce(String s) {
        if (s == null || s.isEmpty() || s.startsWith("0000-00-00")) return null;
        return LocalDateTime.parse(s.trim(), ONCE);
    }

    /** The epoch-second ranges, within one day, in which a period applies. */
    List<long[]> activeRanges(Detail d, long dayStart, long dayEnd) {
        List<long[]> out = new ArrayList<>();
        LocalDate date = Instant.ofEpochSecond(dayStart).atZone(zone).toLocalDate();
        LocalDateTime os = parseOnce(d.onceStart);
        LocalDateTime oe = parseOnce(d.onceEnd);
        if (os != null && oe != null) {
            long s = Math.max(os.atZone(zone).toEpochSecond(), dayStart);
            long e = Math.min(oe.atZone(zone).toEpochSecond(), dayEnd);
            if (s < e) out.add(new long[]{s, e});
            return out;
        }
        if (!d.month.isEmpty() && !inRange(date.getMonthValue(), d.month)) return out;
        if (!d.day.isEmpty() && !inRange(date.getDayOfMonth(), d.day)) return out;
        if (!d.week.isEmpty()) {
            String days = d.week;
            int appearance = -1;
            if (days.contains(":")) {
                appearance = Integer.parseInt(days.substring(days.indexOf(':') + 1).trim());
                days = days.substring(0, days.indexOf(':'));
            }
            int dow = date.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : date.getDayOfWeek().getValue();
            if (!days.contains(String.valueOf(dow))) return out;
            if (appearance > 0 && (date.getDayOfMonth() - 1) / 7 + 1 != appearance) return out;
        }
        String time = d.time.isEmpty() ? "00:00-23:59" : d.time;
        String[] p = time.split("-");
        LocalTime ts = LocalTime.parse(pad(p[0]));
        LocalTime te = LocalTime.parse(pad(p[1]));
        long s = date.atTime(ts).atZone(zone).toEpochSecond();
        long e = te.equals(LocalTime.of(23, 59)) || !te.isAfter(ts) ? dayEnd
                : date.atTime(te).atZone(zone).toEpochSecond();
        s = Math.max(s, dayStart);
        e = Math.min(e, dayEnd);
        if (s < e) out.add(new long[]{s, e});
        return out;
    }

    private static String pad(String hm) {
        String[] p = hm.trim().split(":");
        return String.format("%02d:%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]));
    }

    static boolean inRange(int v, String range) {
        String[] p = range.split("-");
        int a = Integer.parseInt(p[0].trim());
        int b = p.length > 1 ? Integer.parseInt(p[1].trim()) : a;
        return a <= b ? v >= a && v <= b : v >= a || v <= b;
    }

    // ---------------------------------------------------------------- legacy (XML) form

    private static final String[] GREETING_CODES = {"b", "u", "s"};
    private static final String[] GREETING_LABELS = {"Busy", "Unavailable", "None"};

    /** One legacy step element from a REST step. */
    static Xml legacyStep(int index, Step s) {
        Xml step = new Xml("step").add("index", String.valueOf(index));
        Xml details = step.child("details");
        String[] f = (s.parameter + ",,,,,,,,,,,,").split(",", -1);
        if (s.type.equals("dial")) {
            Xml dial = details.child("dial");
            dial.add("ringTime", f[0].isEmpty() ? "30" : f[0]);
            dial.add("callScreening", "1".equals(f[2]) ? "yes" : "no");
            dial.add("mobile", "1".equals(f[4]) ? "yes" : "no");
            dial.add("deskAndSoft", "{SELFEXT}".equals(f[8]) ? "yes" : "no");
            if (!f[6].isEmpty()) dial.add("otherNum", f[6]);
        } else if (s.type.equals("voicemail")) {
            String code = f.length > 1 ? f[1] : "u";
            String label = "None";
            for (int k = 0; k < 3; k++) if (GREETING_CODES[k].equals(code)) label = GREETING_LABELS[k];
            details.child("vm").add("greeting", label);
        }
        return step;
    }

    /** A REST step from one legacy step element. */
    static Step fromLegacyStep(Xml step) {
        Xml details = step.get("details");
        if (details != null && details.get("dial") != null) {
            Xml dial = details.get("dial");
            int ring = 30;
            try {
                ring = Integer.parseInt(dial.text("ringTime").trim());
            } catch (NumberFormatException ignored) {
            }
            return new Step("dial", dialCsv(ring, "yes".equalsIgnoreCase(dial.text("callScreening")),
                    "yes".equalsIgnoreCase(dial.text("mobile")), dial.text("otherNum"),
                    "yes".equalsIgnoreCase(dial.text("deskAndSoft"))));
        }
        if (details != null && details.get("vm") != null) {
            String label = details.get("vm").text("greeting");
            String code = "s";
            for (int k = 0; k < 3; k++) if (GREETING_LABELS[k].equalsIgnoreCase(label)) code = GREETING_CODES[k];
            return new Step("voicemail", "{SELFVM}," + code);
        }
        return new Step("hangup", "");
    }

    static Xml legacyPeriod(Detail d) {
        Xml x = new Xml("detail").add("name", d.name).add("description", d.desc);
        String time = d.time.isEmpty() ? "00:00-23:59" : d.time;
        if (!d.onceStart.isEmpty() && !d.onceStart.startsWith("0000")) {
            x.child("once").add("once_start", d.onceStart).add("once_end", d.onceEnd);
        } else if (!d.month.isEmpty()) {
            x.child("yearly").add("month", d.month).add("day", d.day).add("time", time);
        } else if (!d.day.isEmpty()) {
            x.child("monthly").add("mode", "1").add("day", d.day).add("time", time);
        } else if (d.week.contains(":")) {
            String days = digits(d.week.substring(0, d.week.indexOf(':')));
            int n = Integer.parseInt(d.week.substring(d.week.indexOf(':') + 1).trim()) - 1; // legacy is 0-based
            x.child("monthly").add("mode", "2").add("daysbyappearence", days + ":" + n).add("time", time);
        } else if (!d.week.isEmpty()) {
            x.child("weekly").add("day", digits(d.week)).add("time", time);
        } else {
            x.child("daily").add("time", time);
        }
        return x;
    }

    static Detail fromLegacyPeriod(Xml x) {
        Detail d = new Detail();
        d.name = x.text("name");
        d.desc = x.get("description") != null ? x.text("description") : x.text("desc");
        if (x.get("once") != null) {
            d.onceStart = x.get("once").text("once_start");
            d.onceEnd = x.get("once").text("once_end");
        } else if (x.get("yearly") != null) {
            d.month = x.get("yearly").text("month");
            d.day = x.get("yearly").text("day");
            d.time = x.get("yearly").text("time");
        } else if (x.get("monthly") != null) {
            Xml m = x.get("monthly");
            d.time = m.text("time");
            if (m.get("daysbyappearence") != null) {
                String v = m.text("daysbyappearence");
                int n = v.contains(":") ? Integer.parseInt(v.substring(v.indexOf(':') + 1).trim()) : 0;
                d.week = digits(v.contains(":") ? v.substring(0, v.indexOf(':')) : v) + ":" + (n + 1);
            } else {
                d.day = m.text("day");
            }
        } else if (x.get("weekly") != null) {
            d.week = digits(x.get("weekly").text("day"));
            d.time = x.get("weekly").text("time");
        } else if (x.get("daily") != null) {
            d.time = x.get("daily").text("time");
        }
        return d;
    }

    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) if (Character.isDigit(c)) b.append(c);
        return b.toString();
    }

    /** Legacy getMyStatusAndTimeSlot: myStatus, timeSlot and matching lists. */
    synchronized Xml legacyStatusAndTimeSlot(String username) {
        Xml data = new Xml("data");
        for (Status s : statuses.values()) {
            Xml ms = data.child("myStatus").add("id", s.id).add("name", s.name).add("description", s.desc)
                    .add("type", s.type);
            // the legacy protocol knows dial and voicemail steps only: a hangup step is left out
            Xml main = ms.child("routing").add("type", "0");
            int n = 0;
            for (Step st : s.steps) if (!st.type.equals("hangup")) main.add(legacyStep(++n, st));
            Xml alt = ms.child("routing").add("type", "1");
            n = 0;
            for (Step st : s.busySteps) if (!st.type.equals("hangup")) alt.add(legacyStep(++n, st));
        }
        for (Slot t : slots.values()) {
            Xml ts = data.child("timeSlot").add("id", t.id).add("name", t.name).add("description", t.desc)
                    .add("owner", t.ownerType == 2 ? username : "").add("owner_type", String.valueOf(t.ownerType));
            for (Detail d : t.details) ts.add(legacyPeriod(d));
        }
        for (Slot t : slots.values()) {
            if (t.statusId == null) continue;
            data.child("matching").add("timeSlotId", t.id).add("statusId", t.statusId)
                    .add("timeSlotPriority", String.valueOf(t.priority));
        }
        return data;
    }

    private static final DateTimeFormatter LEGACY_DT = DateTimeFormatter.ofPattern("yyyy-M-d HH:mm:ss");

    /** Legacy getMySchedule: today's matched periods and the override. */
    synchronized Xml legacySchedule() {
        expire();
        Xml data = new Xml("data");
        Xml schedule = data.child("schedule");
        LocalDate today = LocalDate.now(zone);
        long dayStart = today.atStartOfDay(zone).toEpochSecond();
        long dayEnd = today.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1;
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        for (Slot t : slots.values()) {
            if (t.statusId == null || !statuses.containsKey(t.statusId)) continue;
            for (Detail d : t.details) {
                for (long[] r : activeRanges(d, dayStart, dayEnd)) {
                    String time = hm.format(Instant.ofEpochSecond(r[0]).atZone(zone))
                            + "-" + (r[1] >= dayEnd ? "23:59" : hm.format(Instant.ofEpochSecond(r[1]).atZone(zone)));
                    schedule.child("item").add("timeSlotId", t.id).add("priority", String.valueOf(t.priority))
                            .add("statusId", t.statusId).add("status", statuses.get(t.statusId).name)
                            .add("time", time);
                }
            }
        }
        if (schedule.children.isEmpty()) schedule.add("item", "");
        String from = LEGACY_DT.format(LocalDateTime.now(zone));
        if (mode == Mode.TIMED && statuses.containsKey(overrideStatusId)) {
            schedule.child("override").add("expire_option", "0")
                    .add("valid_from", LEGACY_DT.format(Instant.ofEpochSecond(overrideStart).atZone(zone)))
                    .add("valid_to", LEGACY_DT.format(Instant.ofEpochSecond(overrideEnd).atZone(zone)))
                    .add("number_status_id", overrideStatusId).add("status", statuses.get(overrideStatusId).name)
                    .add("call_forward", "");
        } else if (mode == Mode.CALL_FORWARD) {
            schedule.child("override").add("expire_option", "2").add("valid_from", from).add("valid_to", from)
                    .add("number_status_id", "").add("status", "").add("call_forward", callForwardTo);
        } else if (mode == Mode.SIMPLE && statuses.containsKey(overrideStatusId)) {
            schedule.child("override").add("expire_option", "-1").add("valid_from", from).add("valid_to", from)
                    .add("number_status_id", overrideStatusId).add("status", statuses.get(overrideStatusId).name)
                    .add("call_forward", "");
        }
        return data;
    }

    /** Legacy addMyStatus / setMyStatus. Returns the status id. */
    synchronized String legacySaveStatus(Xml myStatus, boolean create) {
        String id = myStatus.text("id");
        Status s = create || !statuses.containsKey(id) ? null : statuses.get(id);
        if (s == null && !create) {
            Status byName = statusByName(myStatus.get("oldName") != null ? myStatus.text("oldName") : myStatus.text("name"));
            s = byName;
        }
        if (s == null) {
            s = new Status();
            s.id = newId();
            statuses.put(s.id, s);
        }
        s.name = myStatus.text("name");
        s.desc = myStatus.get("description") != null ? myStatus.text("description") : myStatus.text("desc");
        List<Step> main = new ArrayList<>();
        List<Step> busy = new ArrayList<>();
        for (Xml routing : myStatus.all("routing")) {
            List<Step> target = "1".equals(routing.text("type")) ? busy : main;
            for (Xml step : routing.all("step")) target.add(fromLegacyStep(step));
        }
        for (Xml step : myStatus.all("step")) main.add(fromLegacyStep(step));
        s.steps = main;
        s.busySteps = busy;
        return s.id;
    }

    /** Legacy addTimeSlot / setTimeSlot. Returns the slot id. */
    synchronized String legacySaveSlot(Xml timeSlot, boolean create) {
        String id = timeSlot.text("id");
        Slot t = create ? null : slots.get(id);
        if (t == null) {
            t = new Slot();
            t.id = newId();
            t.priority = slots.size() + 1;
            slots.put(t.id, t);
        }
        t.name = timeSlot.text("name");
        t.desc = timeSlot.get("description") != null ? timeSlot.text("description") : timeSlot.text("desc");
        String ownerType = timeSlot.text("owner_type");
        t.ownerType = ownerType.isEmpty() ? 0 : Integer.parseInt(ownerType.trim());
        if (timeSlot.get("matching_statusId") != null && statuses.containsKey(timeSlot.text("matching_statusId"))) {
            t.statusId = timeSlot.text("matching_statusId");
        }
        List<Detail> details = new ArrayList<>();
        for (Xml d : timeSlot.all("detail")) details.add(fromLegacyPeriod(d));
        t.details = details;
        return t.id;
    }
}
