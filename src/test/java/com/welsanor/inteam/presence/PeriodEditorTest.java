/*
 * Drives the slot editor UI to add six periods, one per entry of the repeat-type list, then saves
 * and checks what the backend stored for each. The test sets only each period's name and repeat
 * type, so the stored fields reflect the editor's defaults for that type. details() reads the
 * saved slot's periods from the plan under its lock, keyed by name. The assertions check which
 * fields each kind fills and which stay empty.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.TimePeriodEditorFragment;

/**
 * The period editor builds each repeat type it offers (daily, weekly, monthly by date,
 * monthly by appearance, yearly, once) as that kind of period, and the slot reaches the server
 * with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodEditorTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void eachRepeatTypeIsSavedAsItsKind() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        Switchboard plan = PresenceFlow.plan(backend);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_timeslot");
        // Waits for the row to be enabled, because a click on a disabled preference starts
        // nothing.
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        AppCompatActivity list = PresenceFlow.open(settings.getActivity(), row::performClick);
        AppCompatActivity editor = PresenceFlow.open(list, () -> list.findViewById(R.id.fabAddTimeSlot).performClick());
        ((EditText) editor.findViewById(R.id.edtName)).setText("Rota");
        // The loop index is both the name suffix and the position picked in the repeat list, so P0
        // to P5 follow that list's order: daily, weekly, monthly by date, monthly by appearance,
        // yearly, once.
        for (int type = 0; type < 6; type++) {
            editor.findViewById(R.id.fabAddTimePeriod).performClick();
            // An always-true condition makes await idle the main looper once, so the period dialog
            // fragment gets shown before it is looked up.
            PresenceFlow.await(() -> true);
            AlertDialog period = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                    .findFragmentByTag(TimePeriodEditorFragment.TAG)).getDialog();
            ((EditText) period.findViewById(R.id.edtTimePeriod)).setText("P" + type);
            period.findViewById(R.id.rlRepeat).performClick();
            PresenceFlow.await(() -> true);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
            period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the editor opens the next period dialog only a second after the last one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Waits until all six periods are stored on the server slot; fewer would mean a period
        // dialog was lost.
        assertTrue("not created", PresenceFlow.await(() -> details(plan).size() == 6));

        Map<String, Switchboard.Detail> d = details(plan);
        assertFalse(d.get("P0").time.isEmpty());
        // Concatenating the four fields checks in one assertion that all of them are empty.
        assertEquals("daily", "", d.get("P0").week + d.get("P0").day + d.get("P0").month + d.get("P0").onceStart);
        assertEquals("weekly: Monday", "1", d.get("P1").week.replace(",", ""));
        assertEquals("monthly by date", "1-1", d.get("P2").day);
        assertEquals("monthly by date", "", d.get("P2").month + d.get("P2").week);
        assertEquals("monthly by appearance: Mondays, the first", "1:1", d.get("P3").week);
        assertEquals("yearly", "1-1", d.get("P4").day);
        assertFalse("yearly", d.get("P4").month.isEmpty());
        assertFalse("once", d.get("P5").onceStart.isEmpty() || d.get("P5").onceEnd.isEmpty());
        assertEquals("once", "", d.get("P5").week + d.get("P5").day + d.get("P5").month);
    }

    /** The periods of the slot "Rota" on the server, by name. */
    private static Map<String, Switchboard.Detail> details(Switchboard plan) {
        Map<String, Switchboard.Detail> out = new HashMap<>();
        synchronized (plan) {
            for (Switchboard.Slot s : plan.slots.values()) {
                // Periods of every slot named Rota go into one map, so a later period replaces an
                // earlier one of the same name.
                if (s.name.equals("Rota")) {
                    for (Switchboard.Detail detail : s.details) {
                        out.put(detail.name, detail);
                    }
                }
            }
        }
        return out;
    }
}
