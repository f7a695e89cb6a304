/*
 * Exercises the presence preference in settings against a REST backend. Picking value 1 asks for a
 * note, and confirming it must leave the account Unavailable with that message and the summary
 * ending in it. PresenceRequester.getPresence must then report state 1 with the same note, and
 * picking value 0 sets Available.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.PresenceRequester;

/**
 * The settings' presence list sets "Unavailable" with the note the user types (asked for
 * first) and "Available" at once; the healthcare presence lookup reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void setsAndGetsPresence() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        ListPreference presence = (ListPreference) settings.findPreference(settings.getString(
                com.welsanor.inc.inteam.R.string.pref_default_presence));
        BackendState.Account me = backend.state().accounts.get("1001");

        // Captured first so the wait below notices a new dialog rather than one shown earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // callChangeListener runs the preference's change listener as a user's pick would, without
        // writing the value itself.
        presence.callChangeListener("1");
        assertTrue("no note asked for", PresenceFlow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) note.findViewById(android.R.id.edit)).setText("In surgery");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PresenceFlow.await(() -> "Unavailable".equals(me.presence) && "In surgery".equals(me.presenceMessage)));
        assertTrue("summary " + presence.getSummary(), presence.getSummary().toString().endsWith(": In surgery"));

        // State starts at -1 so that an unset state cannot pass as 1.
        int[] state = {-1};
        String[] message = {null};
        PresenceRequester.getPresence(settings.getActivity(), new PresenceRequester.PresenceStatusCallback() {
            @Override
            public void onPresence(int s, String m) {
                state[0] = s;
                message[0] = m;
            }

            @Override
            public void onError(String error) {
                // Setting the message on error also ends the wait, and the equality check below
                // then shows the error text.
                message[0] = "error " + error;
            }
        });
        assertTrue(PresenceFlow.await(() -> message[0] != null));
        assertEquals(1, state[0]);
        assertEquals("In surgery", message[0]);

        presence.callChangeListener("0");
        assertTrue(PresenceFlow.await(() -> "Available".equals(me.presence)));
        // The preference's stored value, which callChangeListener alone does not write, must now
        // read 0.
        assertEquals("0", presence.getValue());
    }
}
