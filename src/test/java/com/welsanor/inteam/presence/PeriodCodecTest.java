/*
 * Checks that each of the six period kinds survives a save and a reload through ScheduleManager
 * over both server transports. roundTrip signs in, adds one slot holding a period of each kind,
 * loads every slot back and picks the one named Codec. It compares the periods by position, so the
 * read list must keep the saved order. Name, description, class and the text describe() renders
 * are compared, the last standing for the times and repeat settings.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseBooleanArray;
import com.welsanor.inteam.stubs.server.Backend;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppUtils;
import unnamed.Callbacks;
import unnamed.DailyPeriod;
import unnamed.MonthlyAppearancePeriod;
import unnamed.MonthlyDatePeriod;
import unnamed.OnceTimePeriod;
import unnamed.ScheduleManager;
import unnamed.TimePeriod;
import unnamed.TimeSlot;
import unnamed.WeeklyPeriod;
import unnamed.YearlyPeriod;

/**
 * The codecs: a time slot with one period of each kind, saved and read back through the app's
 * schedule manager, comes back the same over each transport (REST detail fields, legacy XML).
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodCodecTest {
    /**
     * Started by roundTrip and stopped after each test, so each test gets its own server.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void periodsRoundTripOverRest() throws Exception {
        roundTrip(PresenceFlow.REST);
    }

    @Test
    public void periodsRoundTripOverLegacy() throws Exception {
        roundTrip(PresenceFlow.LEGACY);
    }

    /** Only the days set, as a user's picks may come. */
    private static SparseBooleanArray days(int... on) {
        // Days not listed are simply absent from the array rather than stored as false.
        SparseBooleanArray days = new SparseBooleanArray(7);
        for (int d : on) {
            days.put(d, true);
        }
        return days;
    }

    private static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight of that day; month - 1
        // turns the 1-based month into Calendar's 0-based one, e.g. 3 becomes index 2, March.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    private void roundTrip(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PresenceFlow.signInToSettings();
        // startBackend has cleared the singleton, so this call builds a new manager rather than
        // reusing the previous test's one.
        ScheduleManager manager = ScheduleManager.getInstance(null, null);
        Context context = RuntimeEnvironment.getApplication();
        long nine = AppUtils.hoursMinutesToMillis(9, 0);
        long five = AppUtils.hoursMinutesToMillis(17, 30);
        List<TimePeriod> periods = Arrays.asList(
                new DailyPeriod("daily", "d", nine, five),
                new WeeklyPeriod("weekly", "w", nine, five, days(1, 3, 5)),
                new MonthlyDatePeriod("by date", "m", nine, five, 10, 20),
                new MonthlyAppearancePeriod("by appearance", "a", nine, five, days(2), 1),
                new YearlyPeriod("yearly", "y", nine, five, 24, 26, 12, 12),
                new OnceTimePeriod("once", "o", nine, five, date(2027, 3, 1), date(2027, 3, 5)));
        TimeSlot slot = new TimeSlot("Codec", "every kind", new ArrayList<>(periods), null);

        assertEquals("saved", PresenceFlow.addLesson(manager, slot));

        // One-element arrays let the anonymous callback write its results back to this method.
        String[] result = {null};
        TimeSlot[] back = {null};
        manager.loadLessons(new Callbacks.TimeSlotMapCallback() {
            @Override
            public void onTimeSlotMap(Map<String, TimeSlot> slots) {
                for (TimeSlot s : slots.values()) {
                    if ("Codec".equals(s.getName())) {
                        back[0] = s;
                    }
                }
                result[0] = "loaded";
            }

            @Override
            public void onResult(boolean success, String message) {
                // A failure never becomes "loaded", so the await below runs out its 20-second
                // limit and the test fails there.
                result[0] = "failed " + message;
            }
        });
        assertTrue(PresenceFlow.await(() -> "loaded".equals(result[0])));
        assertNotNull(back[0]);
        List<TimePeriod> read = back[0].getRules();
        assertEquals(periods.size(), read.size());
        for (int i = 0; i < periods.size(); i++) {
            assertEquals(periods.get(i).getName(), read.get(i).getName());
            assertEquals(periods.get(i).getDescription(), read.get(i).getDescription());
            assertEquals(periods.get(i).getClass(), read.get(i).getClass());
            // describe() renders a period as text, so equal output means the codec kept the
            // settings that text shows.
            assertEquals(periods.get(i).describe(context), read.get(i).describe(context));
        }
    }
}
