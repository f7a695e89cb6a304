/*
 * Checks that a local contact with one number appears in the contacts list. The test opens the
 * contact's detail, checks the shown name and clicks the dial button on the row holding 2000. It
 * then waits until a call to user 2000 exists.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ContactDatabase;
import unnamed.LinphoneManager;

/** A phonebook row opens the contact's detail, whose number row dials that number through the SIP peer. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookContactDetailTest {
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
        // Calls are shut down before the server they run against.
        CallsFlow.shutDown();
        backend.stop();
    }

    /**
     * Scans every call the core holds, not only the current one, for a remote user name equal to
     * user. It gives false when there are no calls.
     */
    private static boolean calling(String user) {
        for (LinphoneCall call : LinphoneManager.getCore().getCalls()) {
            if (user.equals(call.getRemoteAddress().getUserName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void detailDialsNumber() throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        ContactDatabase contact = new ContactDatabase(main);
        contact.setFirstName("Dana");
        contact.setLastName("Smith");
        // The number is set on the public field directly, before insert stores the contact.
        contact.phoneNumber = "2000";
        contact.insert();

        main.findViewById(R.id.menu_contacts_layout).performClick();
        // The inserted contact is the only row.
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).size() == 1);
        ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.rvContacts)).getChildAt(0).performClick();
        ContactsFlow.idle();
        assertEquals("Dana Smith", ((TextView) main.findViewById(R.id.ContactNameLabel)).getText().toString());

        ListView details = main.findViewById(R.id.frSIPContactDetails);
        ContactsFlow.waitUntil(() -> details.getChildCount() > 0);
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            // Only the row whose text contains 2000 has its dial button clicked.
            if (((TextView) row.findViewById(R.id.details)).getText().toString().contains("2000")) {
                row.findViewById(R.id.dial).performClick();
            }
        }
        // Passes once any call to 2000 exists, whatever its state.
        ContactsFlow.waitUntil(() -> calling("2000"));
    }
}
