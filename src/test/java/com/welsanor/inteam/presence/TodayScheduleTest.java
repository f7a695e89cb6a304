package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings' "today's schedule" row opens today's sessions with their statuses' steps,
 * the session active now raised; over the switchboard REST API and over the legacy protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayScheduleTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void showsTodayOverRest() throws Exception {
        showsToday(PresenceFlow.REST);
    }

    @Test
    public void showsTodayOverLegacy() throws Exception {
        showsToday(PresenceFlow.LEGACY);
    }

    @Test
    public void opensAtTheActiveSession() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        Switchboard plan = PresenceFlow.plan(backend);
        // nothing can come before the day's first minute, and an end of "23:59" ends the day
        while (LocalTime.now().isBefore(LocalTime.of(0, 1))) {
            Thread.sleep(1000);
        }
        LocalTime end = LocalTime.now().isAfter(LocalTime.of(23, 58)) ? LocalTime.of(23, 58) : LocalTime.now();
        synchronized (plan) {
            // today: "Office hours" (Available) until this minute, then "Any time" (Away, with more
            // steps than the screen holds) for the rest of the day
            Switchboard.Status away = plan.statuses.get(PresenceFlow.statusId(backend, "Away"));
            away.steps.addAll(Collections.nCopies(12, away.steps.get(0)));
            away.busySteps.addAll(Collections.nCopies(12, away.busySteps.get(0)));
            for (Switchboard.Slot slot : plan.slots.values()) {
                if (slot.name.equals("Office hours")) {
                    slot.details.get(0).week = "";
                    slot.details.get(0).time = String.format("00:00-%tR", end);
                }
            }
        }
        RecyclerView list = PresenceFlow.openTodaySchedule().findViewById(R.id.rvStatus);
        // the list opens with the active session's header as its top row
        assertTrue(PresenceFlow.texts(list).toString(), TimeslotFlow.await(() -> list.getChildCount() > 0
                && list.getChildAt(0).getElevation() == 10f && PresenceFlow.texts(list.getChildAt(0)).contains("Away")));
    }

    private void showsToday(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference today = settings.findPreference("preference_today_schedule");
        assertTrue("the row stays disabled", PresenceFlow.await(today::isEnabled));

        Activity screen = PresenceFlow.open(settings.getActivity(), today::performClick);
        RecyclerView list = screen.findViewById(R.id.rvStatus);
        assertTrue(PresenceFlow.await(() -> list.getAdapter() != null && list.getChildCount() > 0));
        List<String> shown = new ArrayList<>();
        List<String> raised = new ArrayList<>();
        for (View row : PresenceFlow.rows(list)) {
            shown.addAll(PresenceFlow.rowTexts(row));
            if (row.getElevation() == 10f) {
                raised.addAll(PresenceFlow.rowTexts(row));
            }
        }
        // the seed: "Office hours" (weekdays 08-18: Available, ring then voicemail) over "Any
        // time" (Away: voicemail); the sections name the status and the slot
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Available", "Monday to Friday", "Away",
                "Every day", "Voice mail")));
        LocalDateTime now = LocalDateTime.now();
        boolean office = now.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0 && now.getHour() >= 8 && now.getHour() < 18;
        assertTrue(shown + " raised " + raised, raised.contains(office ? "Monday to Friday" : "Every day")
                && !raised.contains(office ? "Every day" : "Monday to Friday"));
    }
}
