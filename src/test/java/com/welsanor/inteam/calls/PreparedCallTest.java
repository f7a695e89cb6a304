/*
 * Tests a call whose account comes from the backend: the app is built with ServerCallsApplication,
 * a contact with number 2000 is stored and dialled from its detail row, and the audio choice is
 * taken. The test then checks that the call runs from 2001, that the peer logged one more
 * REGISTERED line for 2001, and that after the call ends 2001's proxy config is gone and the
 * default config is 1001's again. Each REGISTERED count is taken as a baseline first, since the
 * peer log is shared by all calls.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import unnamed.ContactDatabase;
import unnamed.LinphoneManager;

/**
 * A contact's number (the contact detail's dial button, audio picked) goes through CallMaker:
 * the backend hands out a call account (POST .../call), the app registers it with the peer, dials
 * from it and, when the call has ended, drops it and configures the user's own account again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerCallsApplication.class)
public class PreparedCallTest {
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
    public void dialsFromTheAccountTheBackendHandsOut() throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        // The contact is written to the app's database, so it appears in the contacts tab.
        ContactDatabase contact = new ContactDatabase(main);
        contact.setFirstName("Dana");
        contact.setLastName("Smith");
        contact.phoneNumber = "2000";
        contact.insert();
        // Baseline of the peer's REGISTERED lines for the call account before the dial.
        int registered = CallsFlow.peerLogLines("REGISTERED 2001 ");

        main.findViewById(R.id.menu_contacts_layout).performClick();
        RecyclerView contacts = main.findViewById(R.id.rvContacts);
        // Only the one contact is stored, so one row means the list has loaded.
        CallsFlow.await("the contact list", () -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();
        ListView details = main.findViewById(R.id.frSIPContactDetails);
        CallsFlow.await("the contact's details", () -> details.getChildCount() > 0);
        // Only the row whose text holds 2000 gets its dial button clicked; other detail rows are
        // skipped.
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            if (((TextView) row.findViewById(R.id.details)).getText().toString().contains("2000")) {
                row.findViewById(R.id.dial).performClick();
            }
        }
        // The dial button opens a popup menu instead of calling at once.
        CallsFlow.await("the audio/video choice", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu choice = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, choice.getMenu().size());
        // Calls the menu's listener directly with the first item, the audio call.
        org.robolectric.Shadows.shadowOf(choice).getOnMenuItemClickListener().onMenuItemClick(choice.getMenu().getItem(0));

        CallsFlow.await("the call", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        LinphoneCall call = CallsFlow.currentCall();
        // The call goes to the contact's number.
        assertEquals("2000", call.getRemoteAddress().getUserName());
        // The caller is the handed-out account 2001, not the user's own 1001.
        assertEquals("2001", call.getCallLog().getFrom().getUserName());
        // Exactly one new registration of 2001, made for this call.
        assertEquals(registered + 1, CallsFlow.peerLogLines("REGISTERED 2001 "));

        LinphoneCore core = LinphoneManager.getCore();
        // Ending the call from the test side starts the cleanup.
        core.terminateCall(call);
        // Three conditions must all hold: no calls, no proxy config with 2001's identity, and a
        // default config back on 1001.
        CallsFlow.await("the call account dropped", () -> core.getCallsNb() == 0 && Arrays.stream(core.getProxyConfigList())
                .noneMatch(config -> config.getIdentity().contains("2001@"))
                && core.getDefaultProxyConfig() != null && core.getDefaultProxyConfig().getIdentity().contains("1001@"));
    }
}
