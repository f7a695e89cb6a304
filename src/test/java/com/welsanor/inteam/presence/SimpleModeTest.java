/*
 * Drives the settings screen's current-status list against a stubbed backend started for either
 * transport. It then reads the backend's Switchboard plan to check the switch into simple mode
 * with the chosen status, and back into schedule mode. Each test goes through simpleModeAndBack,
 * which stores the backend in the field that stopBackend stops afterwards.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a status in the settings' current status list puts the number in simple mode with
 * it (the summary names it); "Follow my schedule" goes back to the schedule. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleModeTest {
    /**
     * Assigned at the start of each test by simpleModeAndBack; stopBackend calls stop on it after
     * every test.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void simpleModeOverRest() throws Exception {
        simpleModeAndBack(PresenceFlow.REST);
    }

    @Test
    public void simpleModeOverLegacy() throws Exception {
        simpleModeAndBack(PresenceFlow.LEGACY);
    }

    private void simpleModeAndBack(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        ListPreference current = (ListPreference) settings.findPreference("preference_current_status");
        // Waits until the list is visible with exactly four entries, so the options from the
        // backend are in place before a change is fired.
        assertTrue("no status list", PresenceFlow.await(() -> current.isVisible() && current.getEntries().length == 4));
        Switchboard plan = PresenceFlow.plan(backend);
        String away = PresenceFlow.statusId(backend, "Away");

        // callChangeListener runs the preference's listener as if the user had picked the entry;
        // the value passed is the backend's id for Away, not its label.
        current.callChangeListener(away);
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SIMPLE && away.equals(plan.overrideStatusId)));
        // The summary is checked on its own, apart from the plan, because it names the label
        // rather than the id.
        assertTrue("summary " + current.getSummary(), PresenceFlow.await(() -> "Away".contentEquals(current.getSummary())));

        // The follow-schedule entry is matched by its label from resources; the last assertion
        // expects the list's value to become that same label.
        String follow = settings.getString(R.string.follow_my_schedule);
        current.callChangeListener(follow);
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SCHEDULE));
        assertTrue(PresenceFlow.await(() -> follow.equals(current.getValue())));
    }
}
