/*
 * Opens today's schedule against a stubbed backend and sets an override from its menu. The test
 * picks tomorrow in the date picker, confirms the form, and reads the backend's plan to check
 * timed mode, the chosen status and the end date. The picker is reached from the form, so the two
 * dialogs are confirmed in that order: picker first, then form.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.DatePickerFragment;
import unnamed.OverrideFragment;

/**
 * Today's schedule's "override" menu sets a status until the date picked (from now on), and
 * the schedule shows it. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedOverrideTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void overrideOverRest() throws Exception {
        overrideUntilTomorrow(PresenceFlow.REST);
    }

    @Test
    public void overrideOverLegacy() throws Exception {
        overrideUntilTomorrow(PresenceFlow.LEGACY);
    }

    private void overrideUntilTomorrow(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        AppCompatActivity screen = PresenceFlow.openTodaySchedule();
        shadowOf(screen).clickMenuItem(R.id.action_override);
        PresenceFlow.await(() -> true);
        // The form is a dialog fragment found by its tag after the menu click; null here means the
        // menu did not open it.
        OverrideFragment form = (OverrideFragment) screen.getSupportFragmentManager().findFragmentByTag(OverrideFragment.TAG);
        assertNotNull("no override form", form);
        Dialog dialog = form.getDialog();
        TextView status = dialog.findViewById(R.id.tvStatus);
        // Available is expected to be the form's preselected status before a date is picked.
        assertTrue(PresenceFlow.await(() -> "Available".contentEquals(status.getText())));

        dialog.findViewById(R.id.rlUntilDate).performClick();
        PresenceFlow.await(() -> true);
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.TAG);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        DatePickerDialog date = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months count from zero, so getMonthValue() - 1; a tomorrow in March,
        // month 3, is passed as 2.
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        // Confirming the picker puts the end date into the form, and then the form's own positive
        // button submits the override.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Switchboard plan = PresenceFlow.plan(backend);
        String available = PresenceFlow.statusId(backend, "Available");
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.TIMED && available.equals(plan.overrideStatusId)));
        // overrideEnd is in epoch seconds. It is turned into a local date-time with the offset in
        // force at that instant, so the day compared is the device's own day even across a
        // daylight-saving change.
        LocalDateTime end = LocalDateTime.ofEpochSecond(plan.overrideEnd, 0, ZoneId.systemDefault().getRules()
                .getOffset(java.time.Instant.ofEpochSecond(plan.overrideEnd)));
        // Only the date is checked; the time of day the override ends at is not fixed by this
        // test.
        assertTrue("ends " + end, end.toLocalDate().equals(tomorrow));
    }
}
