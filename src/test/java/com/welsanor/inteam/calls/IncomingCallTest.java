/*
 * Tests the ringing side of a call: each test starts a backend from the default seed, signs in as
 * 1001 through CallsFlow, has the peer call 1001 and waits for the call screen. The ring helper
 * then checks that the core's call is IncomingReceived and that the screen's intent is marked
 * incoming, so every test clicks answer or reject from the same ringing point. The backend field
 * is set in @Before and, after CallsFlow.shutDown, stopped in @After.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.CallScreenActivity;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.LinphoneManager;

/** A call from the peer opens the ringing screen; answer, decline, and reject with a reason for an acute caller. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Started fresh for each test and stopped after it, so no test sees another's users or calls.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        // The app side is shut down before the backend it talks to is stopped.
        CallsFlow.shutDown();
        backend.stop();
    }

    /**
     * Extra SIP header lines go to the peer's INVITE; with none, the call is a plain one.
     */
    private CallScreenActivity ring(String... headers) throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        CallsFlow.peerCalls("1001", headers);
        CallScreenActivity screen = CallsFlow.awaitCallScreen(main);
        assertEquals(LinphoneCall.State.IncomingReceived, CallsFlow.currentCall().getState());
        // The extra defaults to false, so a screen started without it fails here rather than
        // passing.
        assertTrue(screen.getIntent().getBooleanExtra("com.welsanor.call.RootCallScreenActivity.INCOMING", false));
        return screen;
    }

    @Test
    public void answers() throws Exception {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.answerCall).performClick();
        // StreamsRunning means media flows, not just that the answer was sent.
        CallsFlow.await("the answered call", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        // Runs the UI work queued by the state change, so the in-call view exists before it is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull("no in-call screen", screen.findViewById(R.id.flEndCall));
    }

    @Test
    public void declines() throws Exception {
        CallScreenActivity screen = ring();
        screen.findViewById(R.id.rejectCall).performClick();
        // Declining leaves no call in the core at all, not a paused or ended one.
        CallsFlow.await("the declined call to end", () -> LinphoneManager.getCore().getCallsNb() == 0);
    }

    @Test
    public void rejectsAnAcuteCallWithAReason() throws Exception {
        // This header marks the caller as acute, which makes reject ask for a reason before ending
        // the call.
        CallScreenActivity screen = ring("X-Caller-User-Agent: frSIP-Acute");
        screen.findViewById(R.id.rejectCall).performClick();
        // The reject click opened a dialog instead of ending the call.
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.choose_your_reason), shadowOf(reasons).getTitle().toString());
        // While the reason is unchosen the call keeps ringing.
        assertEquals(LinphoneCall.State.IncomingReceived, CallsFlow.currentCall().getState());
        // Choosing any listed reason, here the first, completes the rejection.
        shadowOf(reasons).clickOnItem(0);
        CallsFlow.await("the rejected call to end", () -> LinphoneManager.getCore().getCallsNb() == 0);
    }
}
