/*
 * Runs the same call forward steps once for each server version, PresenceFlow.REST and
 * PresenceFlow.LEGACY. Each run starts its own backend in forwardAndClear, since there is no
 * @Before, and @After stops it. A run waits for the settings rows, turns forwarding on with number
 * "2002", and polls the backend's Switchboard until it is in CALL_FORWARD to that number and the
 * row shows it. Unchecking the row then must bring the switchboard back to SCHEDULE and leave the
 * row unchecked.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings' call forward row forwards the number to the number typed (the row then
 * shows it) and, unchecked, gives the number back to its schedule. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardTest {
    /**
     * Assigned in forwardAndClear, so each test stops the backend it started.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void forwardOverRest() throws Exception {
        forwardAndClear(PresenceFlow.REST);
    }

    @Test
    public void forwardOverLegacy() throws Exception {
        forwardAndClear(PresenceFlow.LEGACY);
    }

    private void forwardAndClear(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        CheckBoxPreference forward = (CheckBoxPreference) settings.findPreference("preference_call_forward");
        EditTextPreference number = (EditTextPreference) settings.findPreference("preference_call_forward_edit");
        // Also waits for the current-status row, so the presence settings have loaded before the
        // forward row is used.
        assertTrue("no call forward row", PresenceFlow.await(() -> forward.isVisible()
                && settings.findPreference("preference_current_status").isVisible()));
        // The Switchboard's fields are read again on each poll, so the assertions follow the
        // backend's changes as they happen.
        Switchboard plan = PresenceFlow.plan(backend);

        // checked without a number, the row asks for one (the number editor opens)
        forward.performClick();
        // Sends "2002" to the number row's change listener as if the editor had been confirmed,
        // without showing a dialog.
        number.callChangeListener("2002");
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.CALL_FORWARD && "2002".equals(plan.callForwardTo)));
        assertTrue(PresenceFlow.await(() -> forward.isChecked() && number.isVisible() && "2002".equals(number.getText())));

        // Unchecking the row clears the forward.
        forward.performClick();
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SCHEDULE));
        assertTrue(PresenceFlow.await(() -> !forward.isChecked()));
    }
}
