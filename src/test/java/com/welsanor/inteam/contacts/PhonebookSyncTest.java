package com.welsanor.inteam.contacts;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ContactsRegistry;

/** E12: when the command channel says the phonebook changed, the server's phonebook is synced into the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookSyncTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // the registry lives as long as the process: a fresh one, as a new process has
        Field instance = ContactsRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void serverRecord(String id, String first, String last, String number) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", id);
        rec.put("firstname", first);
        rec.put("lastname", last);
        rec.put("phone_number", number);
        synchronized (backend.state()) {
            backend.state().phonebook.put(id, rec);
        }
    }

    @Test
    public void syncsWhenServerSaysChanged() throws Exception {
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.idle();

        serverRecord("77", "Gus", "Hall", "1077");
        backend.pushCommand("updatePhonebook", "77");
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Gus Hall"));

        serverRecord("77", "Gus", "Hallam", "1077");
        backend.pushCommand("updatePhonebook", "77");
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Gus Hallam"));
    }
}
