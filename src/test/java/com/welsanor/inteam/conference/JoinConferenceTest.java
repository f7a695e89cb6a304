/*
 * Checks that joining room 8000 from its details screen places a SIP call. The conference manager
 * is reset, then the user signs in through CallsFlow.signInRegistered rather than the plain login.
 * The test taps the join button and confirms the dialog it raises. It then waits until the
 * Linphone core holds a connected call whose remote user is Conference-8000. Teardown shuts the
 * SIP side down before stopping the backend.
 */
package com.welsanor.inteam.conference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import unnamed.LinphoneManager;

/** The join button, once confirmed, calls the room ("Conference-8000") through the SIP peer. */
@RunWith(RobolectricTestRunner.class)
public class JoinConferenceTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        CallsFlow.shutDown();
        backend.stop();
    }

    /**
     * A call counts only in the Connected or StreamsRunning state, so a call that is still being
     * set up does not end the wait.
     */
    private static boolean inCallWith(String user) {
        for (LinphoneCall call : LinphoneManager.getCore().getCalls()) {
            if (user.equals(call.getRemoteAddress().getUserName())
                    && (call.getState() == LinphoneCall.State.Connected || call.getState() == LinphoneCall.State.StreamsRunning)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void joinsBySipCall() throws Exception {
        // The openConferences overload taking a MainActivity does not reset the conference
        // manager, so the reset is done here before signing in.
        ConferenceFlow.freshProcess();
        ConferenceDetailsActivity details = ConferenceFlow.openDetails(ConferenceFlow.openConferences(
                CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001")), "8000");

        details.findViewById(R.id.fabJoin).performClick();
        ConferenceFlow.idle(details);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The core is checked for null first because inCallWith calls getCalls on it without a
        // check.
        ConferenceFlow.waitUntil(() -> LinphoneManager.getCore() != null && inCallWith("Conference-8000"));
    }
}
