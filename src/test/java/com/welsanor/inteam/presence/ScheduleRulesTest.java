/*
 * Unit checks of schedule logic without a backend: the legacy merge of overlapping slots, the
 * order of sessions, the date comparison used for overrides, and parsing a REST timeline reply.
 * merged() calls ScheduleManager's private filterSchedule by reflection. It prints each resulting
 * session as its program name and whole hours.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.AppUtils;
import unnamed.Program;
import unnamed.ScheduleManager;
import unnamed.ScheduleTimeline;
import unnamed.Session;
import unnamed.TimeSlot;

/** The schedule rules: merging the legacy schedule's slots, the override date checks, the REST timeline. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Builds a session whose program and time slot both carry the name, running from fromHour to
     * toHour on the hour.
     */
    private static Session slot(int priority, String name, int fromHour, int toHour) {
        return new Session(priority, new Program(name, name, ""), new TimeSlot(name, name),
                AppUtils.hoursMinutesToMillis(fromHour, 0), AppUtils.hoursMinutesToMillis(toHour, 0));
    }

    /** What the legacy schedule shows: ScheduleManager's filter for a normal day, merged. */
    @SuppressWarnings("unchecked")
    private static String merged(Session... sessions) throws Exception {
        // The method is private and called with a null receiver, hence getDeclaredMethod and
        // setAccessible.
        Method filter = ScheduleManager.class.getDeclaredMethod("filterSchedule", List.class, int.class, boolean.class);
        filter.setAccessible(true);
        StringBuilder out = new StringBuilder();
        // The sessions are copied into a resizable list, because Arrays.asList cannot grow or
        // shrink.
        for (Session s : (List<Session>) filter.invoke(null, new ArrayList<>(Arrays.asList(sessions)), 99, true)) {
            // Milliseconds divide down to whole hours, e.g. 8 hours is 28,800,000 ms and prints 8;
            // any minutes would be dropped.
            out.append(s.getProgram().getName()).append(' ')
                    .append(s.getOriginalStart() / 3_600_000).append('-').append(s.getOriginalEnd() / 3_600_000).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void higherPriorityWinsAndLowerFillsTheGaps() throws Exception {
        // overlapping: the day around office hours
        assertEquals("day 0-8 office 8-18 day 18-24", merged(slot(2, "day", 0, 24), slot(1, "office", 8, 18)));
        // touching: both stay whole
        assertEquals("a 8-12 b 12-14", merged(slot(2, "b", 12, 14), slot(1, "a", 8, 12)));
        // contained: the lower one disappears
        assertEquals("a 8-18", merged(slot(1, "a", 8, 18), slot(2, "b", 9, 10)));
    }

    @Test
    public void sessionOrderIsConsistent() {
        Session.SessionComparator order = new Session.SessionComparator();
        Session whole = slot(1, "a", 8, 12);
        Session piece = slot(1, "a", 8, 14);
        piece.setOriginalStart(AppUtils.hoursMinutesToMillis(12, 0)); // a piece left after a merge
        // The comparator must be antisymmetric: swapping the arguments flips the sign. Here the
        // merged piece runs from 12 to 14 and shares its program and priority with the whole
        // 8-to-12 session.
        assertEquals(-Integer.signum(order.compare(whole, piece)), Integer.signum(order.compare(piece, whole)));
    }

    @Test
    public void overrideDatesCompareAsCalendarDates() {
        // 1-based months: 30 January is before 1 February, 1 March after 28 February
        assertFalse(AppUtils.isBeforeDateTime(2026, 1, 30, 2026, 2, 1));
        // In these three cases the call is true just when the second date falls before the first,
        // across a month end and a year end.
        assertTrue(AppUtils.isBeforeDateTime(2026, 3, 1, 2026, 2, 28));
        assertFalse(AppUtils.isBeforeDateTime(2026, 12, 31, 2027, 1, 1));
    }

    @Test
    public void timelineKeepsTheOverrideAndDisconnect() throws Exception {
        // Start and end arrive as quoted strings, and the Disconnect entry has no status id, so
        // the parser has to handle both.
        JSONObject reply = new JSONObject("{timeline:["
                + "{start:'3600',end:'7200',status:{id:'3',status_name:'Away',status_desc:''},activeTimeSlots:[]},"
                + "{start:'7200',end:'9000',status:{status_name:'Disconnect'},activeTimeSlots:[]},"
                + "{start:'9000',end:'9900',status:{id:'1',status_name:'Available',status_desc:''},activeTimeSlots:[]},"
                + "{start:'9900',end:'10800',status:{id:'1',status_name:'Available',status_desc:'d'},"
                + "activeTimeSlots:[{id:'5',slot_name:'Office hours'}]}],"
                + "override:true,overridePeriod:{override:true,start:'3600',end:'7200'},overrideId:'o7'}");
        List<Session> sessions = ScheduleTimeline.readTimeline(ScheduleTimeline.INSTANCE, reply);
        // Four entries give three sessions: the two adjacent Available entries end up as the
        // single third session, which carries the Office hours slot.
        assertEquals(3, sessions.size());
        // The override id labels the first session, whose span matches overridePeriod.
        assertEquals("o7", sessions.get(0).getLabel());
        assertEquals("Away", sessions.get(0).getProgram().getName());
        assertTrue(sessions.get(0).getTimeSlot().isOverride());
        assertEquals("", sessions.get(1).getProgram().getName()); // Disconnect: no status
        assertEquals("Office hours", sessions.get(2).getTimeSlot().getName());
        assertEquals(0, ScheduleTimeline.getCurrentMode(ScheduleTimeline.INSTANCE));
    }
}
