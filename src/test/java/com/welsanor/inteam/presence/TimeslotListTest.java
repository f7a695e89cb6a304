/*
 * Opens the time slot list from the settings row against a stubbed backend and checks the texts
 * shown in its rows. One test reads the slots on both transports; the other first saves a slot
 * with a yearly period through the app's ScheduleManager and checks how that period's dates and
 * times are written. Polling goes through TimeslotFlow.await, since the list's data arrives after
 * the screen opens.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.AppUtils;
import unnamed.ScheduleManager;
import unnamed.TimePeriod;
import unnamed.TimeSlot;
import unnamed.YearlyPeriod;

/**
 * The settings' time slot row lists the time slots (a global one marked so) with their
 * periods. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeslotListTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void listsTimeslotsOverRest() throws Exception {
        listsTimeslots(PresenceFlow.REST);
    }

    @Test
    public void listsTimeslotsOverLegacy() throws Exception {
        listsTimeslots(PresenceFlow.LEGACY);
    }

    /** A yearly period from Dec 24 to Dec 26, 12:30 to 13:30, is shown with those dates and at noon, not midnight. */
    @Test
    public void showsYearlyPeriodAtNoon() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        List<TimePeriod> periods = new ArrayList<>();
        // The times are turned into millis by hoursMinutesToMillis; the last four numbers are the
        // start and end day (24, 26) and month (12, 12), as the test's own description gives them.
        periods.add(new YearlyPeriod("Lunch", "", AppUtils.hoursMinutesToMillis(12, 30),
                AppUtils.hoursMinutesToMillis(13, 30), 24, 26, 12, 12));
        // The slot is saved through the manager before the list opens, so the list loads it
        // together with the others.
        assertEquals("saved", PresenceFlow.addLesson(ScheduleManager.getInstance(null, null),
                new TimeSlot("Holidays", "yearly", periods, null)));

        Preference row = settings.findPreference("preference_timeslot");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        Activity screen = PresenceFlow.open(settings.getActivity(), row::performClick);
        RecyclerView list = screen.findViewById(R.id.rvTimeslots);
        List<String> shown = new ArrayList<>();
        // The text list is cleared on each poll so that rows from an earlier, partial layout are
        // not counted twice; it keeps the last poll's texts for the check below.
        assertTrue("no Lunch row", TimeslotFlow.await(() -> {
            shown.clear();
            if (list.getAdapter() != null) {
                for (View item : PresenceFlow.rows(list)) {
                    shown.addAll(PresenceFlow.rowTexts(item));
                }
            }
            return shown.contains("Lunch");
        }));
        // The period line must carry both dates and both times as entered, 12:30 PM and 1:30 PM.
        assertTrue(shown.toString(), shown.contains("From Dec 24, 12:30 PM to Dec 26, 1:30 PM"));
    }

    private void listsTimeslots(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_timeslot");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        Activity screen = PresenceFlow.open(settings.getActivity(), row::performClick);
        RecyclerView list = screen.findViewById(R.id.rvTimeslots);
        // Both checks are needed, since an adapter can be set before any row is laid out.
        assertTrue("no rows shown", TimeslotFlow.await(() -> list.getAdapter() != null && list.getChildCount() > 0));
        List<String> shown = new ArrayList<>();
        for (View item : PresenceFlow.rows(list)) {
            shown.addAll(PresenceFlow.rowTexts(item));
        }
        // A global slot's row is expected to show " (Global)" after its name.
        assertTrue(shown.toString(), shown.contains("Office hours (Global)") && shown.contains("Weekdays") && shown.contains("Any time"));
    }
}
