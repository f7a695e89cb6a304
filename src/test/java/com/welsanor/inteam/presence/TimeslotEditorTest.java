/*
 * Creates a time slot from the list's add button with one weekly period made in the period editor
 * dialog, saves it, and checks the slot and its period in the backend's Switchboard plan. It then
 * reopens the slot from the list and deletes it. Each step goes through nested dialogs in order:
 * period editor, then its repeat chooser, then the day toggles, then the period editor's confirm.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.TimePeriodEditorFragment;

/**
 * From the time slot list, "+" opens the editor; its period editor adds a weekly
 * period (repeat "weekly", Monday and Wednesday) and the slot is saved with it; opened again from
 * the list, "delete" removes it. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeslotEditorTest {
    /**
     * Set at the start of createAndDelete; stopBackend stops it after each test.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void createAndDeleteOverRest() throws Exception {
        createAndDelete(PresenceFlow.REST);
    }

    @Test
    public void createAndDeleteOverLegacy() throws Exception {
        createAndDelete(PresenceFlow.LEGACY);
    }

    /**
     * Returns the first slot with exactly this name, or null, holding the plan's monitor while it
     * scans the slots.
     */
    private static Switchboard.Slot named(Switchboard plan, String name) {
        synchronized (plan) {
            for (Switchboard.Slot s : plan.slots.values()) {
                if (s.name.equals(name)) {
                    return s;
                }
            }
        }
        return null;
    }

    private void createAndDelete(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        Switchboard plan = PresenceFlow.plan(backend);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_timeslot");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        AppCompatActivity list = PresenceFlow.open(settings.getActivity(), row::performClick);

        AppCompatActivity editor = PresenceFlow.open(list, () -> list.findViewById(R.id.fabAddTimeSlot).performClick());
        ((EditText) editor.findViewById(R.id.edtName)).setText("Gym");
        ((EditText) editor.findViewById(R.id.edtDescription)).setText("Evenings");

        // the period editor: name, repeat weekly, Monday and Wednesday
        editor.findViewById(R.id.fabAddTimePeriod).performClick();
        PresenceFlow.await(() -> true);
        // The period editor is a dialog fragment found under its tag after the add-period click.
        DialogFragment periodEditor = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(TimePeriodEditorFragment.TAG);
        assertNotNull("no period editor", periodEditor);
        AlertDialog periodDialog = (AlertDialog) periodEditor.getDialog();
        ((EditText) periodDialog.findViewById(R.id.edtTimePeriod)).setText("Training");
        periodDialog.findViewById(R.id.rlRepeat).performClick();
        PresenceFlow.await(() -> true);
        // The repeat choices open as a dialog of their own, taken as the newest dialog shown.
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view with position 1 and id 1 is passed, and the list's item click listener
        // receives those.
        repeat.getListView().performItemClick(null, 1, 1); // weekly
        PresenceFlow.await(() -> true);
        periodDialog.findViewById(R.id.tvWednesdayWeekly).performClick(); // Monday starts selected
        periodDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PresenceFlow.await(() -> true);

        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue("not created", PresenceFlow.await(() -> named(plan, "Gym") != null));
        Switchboard.Slot gym = named(plan, "Gym");
        assertEquals("Evenings", gym.desc);
        // Exactly one period must be stored with the slot.
        assertEquals(1, gym.details.size());
        assertEquals("Training", gym.details.get(0).name);
        // Commas are removed before comparing, so "1,3" and "13" both pass; with Monday preset and
        // Wednesday tapped, the days are expected as 1 and 3.
        assertEquals("13", gym.details.get(0).week.replace(",", ""));

        assertTrue("the editor stays open", PresenceFlow.await(editor::isFinishing));
        PresenceFlow.returnTo(list);
        RecyclerView slots = list.findViewById(R.id.rvTimeslots);
        // TimeslotFlow.await is used here because it moves the looper's clock on, so the reopened
        // list is laid out again once its data arrives.
        assertTrue("the list misses the new slot", TimeslotFlow.await(() -> PresenceFlow.findRow(slots, "Gym") != null));
        AppCompatActivity again = PresenceFlow.open(list, () -> PresenceFlow.rowWithText(slots, "Gym").performClick());
        assertEquals("Gym", ((EditText) again.findViewById(R.id.edtName)).getText().toString());
        // Delete needs no save; the slot is expected to vanish from the plan.
        shadowOf(again).clickMenuItem(R.id.action_delete);
        assertTrue("not deleted", PresenceFlow.await(() -> named(plan, "Gym") == null));
    }
}
