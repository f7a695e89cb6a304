package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ContactDatabase;

/** E11: the contacts tab's "add" editor saves a new contact on the server (REST on 4.x, the legacy protocol before) and locally. */
@RunWith(RobolectricTestRunner.class)
public class EditPhonebookContactTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void addsContact(String serverVersion) throws Exception {
        BackendConfig config = BackendConfig.withDefaultSeed();
        config.serverVersion = serverVersion;
        backend = Backend.start(config);
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");

        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.idle();
        main.findViewById(R.id.addContactButton).performClick();
        ContactsFlow.idle();
        ((EditText) main.findViewById(R.id.firstNameField)).setText("Erin");
        ((EditText) main.findViewById(R.id.lastNameField)).setText("Lee");
        ((EditText) main.findViewById(R.id.phoneNumberField)).setText("1010");
        main.findViewById(R.id.saveContactButton).performClick();

        ContactsFlow.waitUntil(() -> backend.state().phonebook.size() == 1);
        Map<String, Object> saved = backend.state().phonebook.values().iterator().next();
        assertEquals("1010", saved.get("phone_number"));
        ContactsFlow.waitUntil(() -> new ContactDatabase(main).searchContacts("Erin").size() == 1);
    }

    @Test
    public void addsOnRestServer() throws Exception {
        addsContact("4.4");
    }

    @Test
    public void addsOverLegacyProtocol() throws Exception {
        addsContact("3.9");
    }
}
