/*
 * Tests the transfer screen opened from a running call: @Before signs in as 1001, dials 1002 and
 * waits for StreamsRunning, keeping the call and its screen in fields. Each test opens the
 * transfer screen, types a number in its dialpad dialog and presses the negative button for a
 * blind transfer or the positive one for a consultative transfer. For a consultative transfer the
 * screen returns result 5, which the test delivers to the call screen by hand. The checks follow
 * the toasts and the original call's state: it ends on success and stays running on failure.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.CallScreenActivity;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.LinphoneManager;

/**
 * The in-call transfer button's screen transfers blind (REFER; the peer reports the target
 * reached, or never does: after 5 s the failure toast, and the screen closes) and consultative
 * (the call is held, the target called, and the consultation call's prompt hands the held call
 * over to it: REFER with Replaces on the held call).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Robolectric's application for this test, used to read the expected strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private MainActivity main;
    private CallScreenActivity screen;
    /**
     * The first call, to 1002; the tests check its state after the transfer.
     */
    private LinphoneCall call;

    @Before
    public void callThePeer() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Installed before the transfer screen opens, since its phone-contacts tab queries the
        // contacts provider.
        PhoneContacts.installEmpty(); // the transfer screen's phone-contacts tab reads them
        main = CallsFlow.signInRegistered(app, "1001");
        CallsFlow.dial(main, "1002");
        screen = CallsFlow.awaitCallScreen(main);
        CallsFlow.await("the answered call", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        call = CallsFlow.currentCall();
    }

    @After
    public void stop() {
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void blindTransferReachesTheTarget() throws Exception {
        // The negative button starts the blind transfer.
        typeNumber(openTransfer(), "1003").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The success toast appears once the peer reports the target reached.
        CallsFlow.await("the transfer", () -> app.getString(R.string.call_transfer_successful).equals(ShadowToast.getTextOfLatestToast()));
        // Either end state counts, as the call may already be released when the check runs.
        CallsFlow.await("the transferred call to end", () -> call.getState() == LinphoneCall.State.CallEnd
                || call.getState() == LinphoneCall.State.CallReleased);
    }

    @Test
    public void unreportedTransferFailsAfterFiveSeconds() throws Exception {
        TransferCallActivity transfer = openTransfer();
        // A target for which the peer never reports the transfer's outcome.
        typeNumber(transfer, "nonotify").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String failed = app.getString(R.string.call_transfer_failed);
        long start = SystemClock.uptimeMillis();
        // Up to 20 s of real time; each pass moves the app's clock about 20 ms and sleeps about 20
        // ms, so the app's 5 s timeout is reached in real time.
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && SystemClock.uptimeMillis() - start < 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock, about as fast as ours
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The toast must not come before the 5 s timeout.
        assertTrue("not before 5 s", SystemClock.uptimeMillis() - start >= 5000);
        // The failed transfer also closes the transfer screen.
        assertTrue("the transfer screen closes", transfer.isFinishing());
        // The failed blind transfer leaves the first call running.
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
    }

    @Test
    public void consultativeTransferJoinsBothCalls() throws Exception {
        TransferCallActivity transfer = openTransfer();
        // The positive button starts the consultative transfer.
        typeNumber(transfer, "1003").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's button handler runs on the main looper
        // Result code 5 asks the call screen for a consultative transfer.
        assertEquals(5, shadowOf(transfer).getResultCode());
        // Robolectric does not hand results back on its own, so the result is given to the call
        // screen here.
        shadowOf(screen).receiveResult(transfer.getIntent(), 5, shadowOf(transfer).getResultIntent());
        LinphoneCore core = LinphoneManager.getCore();
        // The first call is held and a second, running call is current.
        CallsFlow.await("the consultation call", () -> call.getState() == LinphoneCall.State.Paused
                && core.getCurrentCall() != null && core.getCurrentCall() != call
                && core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        LinphoneCall consultation = core.getCurrentCall();
        assertEquals("1003", consultation.getRemoteAddress().getUserName());

        // the consultation call's screen offers to hand the held call over to it
        View prompt = CallsFlow.awaitCallScreen(main).findViewById(R.id.btnTransfer);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        CallsFlow.await("the transfer", () -> app.getString(R.string.call_transfer_successful).equals(ShadowToast.getTextOfLatestToast()));
        CallsFlow.await("the held call to end", () -> call.getState() == LinphoneCall.State.CallEnd
                || call.getState() == LinphoneCall.State.CallReleased);
        // The consultation call goes on after the held call is handed over.
        assertEquals(LinphoneCall.State.StreamsRunning, consultation.getState());
    }

    @Test
    public void consultationThatCannotBeCalledLeavesTheCallGoing() throws Exception {
        TransferCallActivity transfer = openTransfer();
        // A number the app cannot call, because of the trailing @.
        typeNumber(transfer, "1003@").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(transfer.getIntent(), 5, shadowOf(transfer).getResultIntent());
        // the number is told as not callable, and the call is not left on hold
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("1003@"));
        CallsFlow.await("the call to go on", () -> call.getState() == LinphoneCall.State.StreamsRunning);
        // No second call is created and the first is current again.
        assertEquals(1, LinphoneManager.getCore().getCallsNb());
        assertEquals(call, LinphoneManager.getCore().getCurrentCall());
    }

    /** The in-call screen's transfer button opens the transfer screen for the call. */
    private TransferCallActivity openTransfer() {
        screen.findViewById(R.id.flTransfer).performClick();
        // The button starts the transfer screen for a result, so the intent is read from the
        // started-for-result record.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TransferCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TransferCallActivity.class, intent).setup().get();
    }

    /** The dialpad button's dialog with the number typed in. */
    private static AlertDialog typeNumber(TransferCallActivity transfer, String number) {
        // The dialpad button opens a dialog; the latest dialog is the one it showed.
        transfer.findViewById(R.id.fabTransferDialpad).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTransfer)).setText(number);
        // Returned unpressed, so the caller picks the blind or the consultative button.
        return dialog;
    }
}
