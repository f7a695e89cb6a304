/*
 * Robolectric tests of outgoing calls from the dialer, each with the app signed in and registered
 * with the SIP peer. The tests cover refusing an empty number and dialling keypad digits. They
 * also cover normalising a formatted number, dialling from a sip: VIEW intent, and dropping a
 * contact's name after a digit is retyped. Every check reads the remote address of the SIP core's
 * current call.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.ui.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import unnamed.LinphoneManager;

/** The dialer calls the number typed on its keypad (the peer answers) or a sip: intent's; an empty number is refused (normalised). */
@RunWith(RobolectricTestRunner.class)
public class DialerCallTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void dialsTheTypedNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = CallsFlow.signInRegistered(app, "1001");

        // Nothing has been typed yet, so the tap must only show the toast and place no call.
        main.findViewById(R.id.Call).performClick();
        assertEquals(app.getString(R.string.please_input_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LinphoneManager.getCore().getCallsNb());

        CallsFlow.dial(main, "1002");
        // Robolectric records a started activity without running it, so awaitCallScreen builds the
        // call screen from the recorded intent.
        CallsFlow.awaitCallScreen(main);
        CallsFlow.await("the peer answers", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        assertEquals("1002", CallsFlow.currentCall().getRemoteAddress().getUserName());
    }

    /** The typed number loses its spaces, brackets and dashes before it is dialled. */
    @Test
    public void normalisesTheNumber() throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        AddressText address = main.findViewById(R.id.Adress);
        address.setText("(10) 0-3");
        main.findViewById(R.id.Call).performClick();
        // Removing the brackets, space and dash from "(10) 0-3" gives "1003", and the field itself
        // is rewritten before the call goes out.
        assertEquals("1003", address.getText().toString());
        CallsFlow.await("a call to 1003", () -> CallsFlow.currentCall() != null
                && "1003".equals(CallsFlow.currentCall().getRemoteAddress().getUserName()));
    }

    /** A sip: intent to the main screen goes through the dialer (DialerFragment.handleDialIntent) and dials. */
    @Test
    public void sipIntentDials() throws Exception {
        CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sip:1002"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CallsFlow.await("a call to 1002", () -> CallsFlow.currentCall() != null
                && "1002".equals(CallsFlow.currentCall().getRemoteAddress().getUserName()));
    }

    /** A digit typed over a selected one makes another number: its call goes out without the name the first number came with. */
    @Test
    public void retypedDigitDropsTheContactName() throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        // Opening the dialer with a number and a name places the call at once, as the following
        // wait shows.
        main.openDialerWithNumber("1002", "Bob Example", null); // a contact's dial button
        CallsFlow.await("a call to 1002", () -> CallsFlow.currentCall() != null
                && "1002".equals(CallsFlow.currentCall().getRemoteAddress().getUserName()));
        LinphoneManager.getCore().terminateAllCalls();
        // The call is ended so the dialer can place the next one.
        CallsFlow.await("the call ended", () -> CallsFlow.currentCall() == null);

        AddressText address = main.findViewById(R.id.Adress);
        // After the call ends, the field still holds the number that was dialled.
        assertEquals("1002", address.getText().toString());
        address.requestFocus();
        // Selecting index 3 to 4 marks the final "2", so typing "3" replaces it and turns 1002
        // into 1003.
        address.setSelection(3, 4);
        CallsFlow.dial(main, "3");
        CallsFlow.await("a call to 1003", () -> CallsFlow.currentCall() != null
                && "1003".equals(CallsFlow.currentCall().getRemoteAddress().getUserName()));
        // The new number's call carries no display name, because the name belonged only to 1002.
        assertNull(CallsFlow.currentCall().getRemoteAddress().getDisplayName());
    }
}
