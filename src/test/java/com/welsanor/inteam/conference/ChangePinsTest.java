/*
 * Tests the conference change-PIN dialog: the test opens room 8001's details, picks the menu
 * entry, fills in the new admin PIN twice and the new user PIN twice, and confirms. It then
 * watches the backend's room object until the user PIN changes and checks the admin PIN.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.BaseChangePasswordDialog;

/** The menu's change-password dialog sets the room's user and admin PINs on the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void changesPins() throws Exception {
        // The backend's live room object; the test reads its fields after the dialog.
        BackendState.Room room = backend.state().rooms.get("8001");
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8001");

        shadowOf(details).clickMenuItem(R.id.action_change_password);
        // Runs the queued work, so the dialog fragment exists before it is looked up.
        ConferenceFlow.idle(details);
        // The fragment is found by the tag its dialog class gives.
        DialogFragment fragment = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(BaseChangePasswordDialog.Companion.getTag());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminNewPassword)).setText("9999");
        ((EditText) dialog.findViewById(R.id.edtAdminConfirmPassword)).setText("9999");
        ((EditText) dialog.findViewById(R.id.edtUserNewPassword)).setText("5555");
        ((EditText) dialog.findViewById(R.id.edtUserConfirmPassword)).setText("5555");
        // The positive button sends the new PINs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the user PIN; the admin PIN is then checked once.
        ConferenceFlow.waitUntil(() -> "5555".equals(room.userPin));
        assertEquals("9999", room.adminPin);
    }
}
