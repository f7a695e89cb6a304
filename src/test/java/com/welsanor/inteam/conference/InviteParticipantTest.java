/*
 * Drives the invite dialog on room 8000's details screen against a stub backend. The test opens
 * the dialog from the invite row and finds it by the dialog class's tag. It types 1003, taps the
 * admin and listen-only rows and confirms. It then waits until the participant list shows exactly
 * that guest, and checks the admin flag and join option the backend recorded.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.InviteParticipantDialog;

/** Invite sends the typed number with the dialog's choices (admin, listen only); the guest then shows up. */
@RunWith(RobolectricTestRunner.class)
public class InviteParticipantTest {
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
    public void invitesTypedNumber() throws Exception {
        BackendState.Room room = backend.state().rooms.get("8000");
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");

        details.findViewById(R.id.llInvite).performClick();
        // Showing the dialog fragment is not immediate, so the main looper runs before the
        // fragment is looked up by its tag.
        ConferenceFlow.idle(details);
        DialogFragment fragment = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(InviteParticipantDialog.Companion.getTAG());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.edtNumber)).setText("1003");
        dialog.findViewById(R.id.rlJoinAsAdmin).performClick();
        dialog.findViewById(R.id.rlListenOnly).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).equals(
                Collections.singletonList("Carol Example <1003>")));
        // The list shows only the invited guest, so the room's first recorded participant is taken
        // to be that guest.
        BackendState.Participant guest = room.participants.values().iterator().next();
        assertTrue(guest.admin);
        assertEquals("listenOnly", guest.joinOption);
    }
}
