/*
 * Checks the phone contacts list of the contacts tab and dialing from a contact's detail. Two
 * device contacts and one app-local contact are set up. The spinner switches between the lists, a
 * search narrows the phone list to one entry, and that contact's first number is dialed with the
 * first popup choice. The test asserts the call is answered, placed to 2000 and sent from user
 * 2001. It then hangs up, waits for 1001 to register anew and dials 1002 from the dialer,
 * expecting the call to come from 1001.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import unnamed.ContactDatabase;
import unnamed.LinphoneManager;

/** The contacts tab's "Phone contacts" lists the phone's contacts; a contact's detail dials its number through the SIP peer (on the server's call account); after the hang-up the own account calls again. */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactDetailTest {
    /**
     * Server for the current test, stopped after it.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        // The call side is shut down before the backend it talks to is stopped.
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void phoneContactDials() throws Exception {
        // Name and number pairs: Dana Smith at 2000 and Eli Jones at 2001.
        ContactsFlow.installDeviceContacts("Dana Smith", "2000", "Eli Jones", "2001");
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        // An app-local contact with no number, used to tell the local list apart from the phone
        // list.
        ContactDatabase contact = new ContactDatabase(main);
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        contact.insert();

        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.idle();
        Spinner types = main.findViewById(R.id.spinContactTypes);
        // Index 1 lists exactly the two phone contacts, in this order, and not Ann Lee.
        types.setSelection(1);
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).equals(Arrays.asList("Dana Smith", "Eli Jones")));
        // Index 0 is the local list, which holds Ann Lee.
        types.setSelection(0);
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Ann Lee"));
        types.setSelection(1);
        ((EditText) main.findViewById(R.id.edtSearch)).setText("Dana");
        // The search text narrows the phone list to Dana Smith alone.
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).equals(Collections.singletonList("Dana Smith")));

        ((RecyclerView) main.findViewById(R.id.rvContacts)).getChildAt(0).performClick();
        ContactsFlow.idle();
        assertEquals("Dana Smith", ((TextView) main.findViewById(R.id.contactName)).getText().toString());
        TableLayout numbers = main.findViewById(R.id.controls);
        // The first row of the number table carries Dana's 2000.
        assertEquals("2000", ((TextView) numbers.getChildAt(0).findViewById(R.id.numeroOrAddress)).getText().toString());
        numbers.getChildAt(0).findViewById(R.id.dial).performClick();
        // Dialing first offers an audio or video choice in a popup menu. Item 0 is picked by
        // calling its click listener directly.
        CallsFlow.await("the audio/video choice", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu choice = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(choice).getOnMenuItemClickListener().onMenuItemClick(choice.getMenu().getItem(0));
        // StreamsRunning means the peer answered and media is flowing.
        CallsFlow.await("the peer answers", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        assertEquals("2000", CallsFlow.currentCall().getRemoteAddress().getUserName());
        // The caller is 2001, not the signed-in 1001.
        assertEquals("2001", CallsFlow.currentCall().getCallLog().getFrom().getUserName());

        // hung up: the server's call account goes, the own account (1001) registers again and the next call leaves from it
        int registered = CallsFlow.peerLogLines("REGISTERED 1001 ");
        LinphoneManager.getCore().terminateCall(CallsFlow.currentCall());
        // Done only when no call remains, the log shows a later registration of 1001 and the app
        // reports RegistrationOk.
        CallsFlow.await("the own account registered again", () -> CallsFlow.currentCall() == null
                && CallsFlow.peerLogLines("REGISTERED 1001 ") > registered
                && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk);
        main.findViewById(R.id.menu_dialer_layout).performClick();
        ContactsFlow.idle();
        // A plain dial of 1002 from the dialer tab.
        CallsFlow.dial(main, "1002");
        CallsFlow.await("the call from the own account", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        // After the hang-up, the caller is the own account again.
        assertEquals("1001", CallsFlow.currentCall().getCallLog().getFrom().getUserName());
    }
}
