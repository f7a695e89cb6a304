/*
 * Walks the status list and status editor screens against a stubbed backend. It creates, renames
 * and deletes a status on both transports, keeps the list after the activity is recreated, asks to
 * save when Up is pressed after the name changed, and saves from a recreated editor. Each test
 * starts the backend into the field that stopBackend stops afterwards, signs in to settings, waits
 * for the status row to be enabled and opens the next screen from it. Results are read from the
 * backend's Switchboard plan through named.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the status list, "+" creates a status with the name and description typed; tapping
 * it opens it again, where a new name is saved and "delete" removes it. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusEditorTest {
    /**
     * Set by every test before anything else; stopBackend calls stop on it after each test.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void createEditDeleteOverRest() throws Exception {
        createEditDelete(PresenceFlow.REST);
    }

    @Test
    public void createEditDeleteOverLegacy() throws Exception {
        createEditDelete(PresenceFlow.LEGACY);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusListShowsAgainWhenTurned() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_status");
        // The click is tried only once the row is enabled, so a row that never enables fails here
        // with its own message.
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        row.performClick();
        // The result is ignored; the call is made only for its wait, before the started intent is
        // read.
        PresenceFlow.await(() -> true);
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        // The list is built from the started intent instead of through PresenceFlow.open, so an
        // ActivityController is kept and recreate can be called on it.
        ActivityController<AppCompatActivity> list = Robolectric.buildActivity(
                (Class<AppCompatActivity>) Class.forName(next.getComponent().getClassName()), next).setup();
        assertTrue(PresenceFlow.await(() -> PresenceFlow.findRow(list.get().findViewById(R.id.rvStatus), "Available") != null));

        // the phone is turned: the screen is made again from its saved state
        list.recreate();
        // After recreate the controller hands out a new activity instance. The lambda therefore
        // looks the view up through list.get() on every poll and allows it to be null until the
        // new layout exists.
        assertTrue("the list is gone after turning", PresenceFlow.await(() -> {
            RecyclerView statuses = list.get().findViewById(R.id.rvStatus);
            return statuses != null && PresenceFlow.findRow(statuses, "Available") != null;
        }));
    }

    @Test
    public void upAsksToSaveWhenOtherFieldIsPutBack() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_status");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        // PresenceFlow.open runs the click and returns the activity it started, without giving a
        // controller.
        AppCompatActivity list = PresenceFlow.open(settings.getActivity(), row::performClick);
        assertTrue(PresenceFlow.await(() -> PresenceFlow.findRow(list.findViewById(R.id.rvStatus), "Available") != null));
        AppCompatActivity editor = PresenceFlow.open(list, () -> PresenceFlow.rowWithText(
                list.findViewById(R.id.rvStatus), "Available").performClick());

        ((EditText) editor.findViewById(R.id.edtName)).setText("Around");
        // The description is changed and then set back to its loaded text, so only the name
        // differs in the end; the save prompt is still expected because of the name.
        EditText description = editor.findViewById(R.id.edtDescription);
        String before = description.getText().toString();
        description.setText(before + " soon");
        description.setText(before);
        // android.R.id.home is the action bar's Up button; with a changed name it is expected to
        // show a dialog rather than leave.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        PresenceFlow.await(() -> true);
        // Takes the newest dialog shown, which is null if none appeared.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("left without asking to save", dialog != null && dialog.isShowing());
        // The exact message text is compared, so a changed wording fails this test.
        assertEquals("Do you want to save changes",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editorSavesAfterTurning() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        // Fetched once up front; the assertions below poll this object for the renamed status.
        Switchboard plan = PresenceFlow.plan(backend);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_status");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        AppCompatActivity list = PresenceFlow.open(settings.getActivity(), row::performClick);
        assertTrue(PresenceFlow.await(() -> PresenceFlow.findRow(list.findViewById(R.id.rvStatus), "Available") != null));
        PresenceFlow.rowWithText(list.findViewById(R.id.rvStatus), "Available").performClick();
        PresenceFlow.await(() -> true);
        // As in statusListShowsAgainWhenTurned, the editor is built from the started intent so
        // that its controller can recreate it.
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<AppCompatActivity> editor = Robolectric.buildActivity(
                (Class<AppCompatActivity>) Class.forName(next.getComponent().getClassName()), next).setup();

        // the phone is turned, then the status is renamed and saved
        editor.recreate();
        // The result is ignored; the wait gives the recreated editor time before its name field is
        // edited.
        PresenceFlow.await(() -> true);
        ((EditText) editor.get().findViewById(R.id.edtName)).setText("Around");
        shadowOf(editor.get()).clickMenuItem(R.id.action_save);
        // Both halves are needed: the new name present and the old one gone shows the existing
        // status was updated, not a second one added.
        assertTrue("not renamed", PresenceFlow.await(() -> named(plan, "Around") != null && named(plan, "Available") == null));
        // Read through editor.get() because recreate replaced the first instance.
        assertTrue("the editor stays open", PresenceFlow.await(editor.get()::isFinishing));
    }

    /**
     * Returns the first status in the plan whose name matches exactly, or null. The plan's monitor
     * is held during the scan, so code that locks the same object cannot change it mid-loop.
     */
    private static Switchboard.Status named(Switchboard plan, String name) {
        synchronized (plan) {
            for (Switchboard.Status s : plan.statuses.values()) {
                if (s.name.equals(name)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Runs the whole create, rename and delete cycle on one transport, going back to the list
     * between steps so the list is checked after each save.
     */
    private void createEditDelete(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        Switchboard plan = PresenceFlow.plan(backend);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_status");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        AppCompatActivity list = PresenceFlow.open(settings.getActivity(), row::performClick);

        // The floating add button opens an empty editor.
        AppCompatActivity editor = PresenceFlow.open(list, () -> list.findViewById(R.id.fabAddStatus).performClick());
        ((EditText) editor.findViewById(R.id.edtName)).setText("Lunch");
        ((EditText) editor.findViewById(R.id.edtDescription)).setText("Back at two");
        // The result is ignored; the wait lets the typed text settle before saving.
        PresenceFlow.await(() -> true);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue("not created", PresenceFlow.await(() -> named(plan, "Lunch") != null));
        // named is called again after the wait; it found the status just above, so it is not null
        // here.
        assertEquals("Back at two", named(plan, "Lunch").desc);
        assertTrue("the editor stays open", PresenceFlow.await(editor::isFinishing));
        // The list is brought back after the editor finished, and only then are its rows read.
        PresenceFlow.returnTo(list);

        assertTrue("the list misses the new status", PresenceFlow.await(() -> PresenceFlow.findRow(
                list.findViewById(R.id.rvStatus), "Lunch") != null));
        // The row is clicked only after findRow has seen it, because rowWithText is used to click
        // it directly.
        AppCompatActivity again = PresenceFlow.open(list, () -> PresenceFlow.rowWithText(
                list.findViewById(R.id.rvStatus), "Lunch").performClick());
        EditText name = again.findViewById(R.id.edtName);
        assertEquals("Lunch", name.getText().toString());
        name.setText("Late lunch");
        PresenceFlow.await(() -> true);
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertTrue("not renamed", PresenceFlow.await(() -> named(plan, "Late lunch") != null && named(plan, "Lunch") == null));
        assertTrue(PresenceFlow.await(again::isFinishing));
        PresenceFlow.returnTo(list);

        assertTrue(PresenceFlow.await(() -> PresenceFlow.findRow(list.findViewById(R.id.rvStatus), "Late lunch") != null));
        AppCompatActivity last = PresenceFlow.open(list, () -> PresenceFlow.rowWithText(
                list.findViewById(R.id.rvStatus), "Late lunch").performClick());
        // Delete needs no save step; the status is expected to vanish from the plan.
        shadowOf(last).clickMenuItem(R.id.action_delete);
        assertTrue("not deleted", PresenceFlow.await(() -> named(plan, "Late lunch") == null));
    }
}
