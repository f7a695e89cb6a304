/*
 * Checks that a phonebook-changed command from the server syncs additions, changes and removals
 * into the contacts tab. The check runs once per protocol: "4.4" with updatePhonebook and "3.9"
 * with Phonebook. Records go into the backend's phonebook map under its lock before each push.
 * After each push the test waits for the list titles to match.
 */
package com.welsanor.inteam.contacts;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ContactsRegistry;

/**
 * When the command channel says the phonebook changed (updatePhonebook on 4.x, Phonebook before), the server's
 * phonebook is synced into the contacts tab: additions, changes and deletions.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookSyncTest {
    /**
     * Server started by the shared routine with the version under test.
     */
    private Backend backend;

    @Before
    public void freshRegistry() throws Exception {
        // the registry lives as long as the process: a fresh one, as a new process has
        Field instance = ContactsRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target is enough because the field is static.
        instance.set(null, null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds a record with the keys the server's phonebook uses and puts it under its id,
     * replacing any record already there. The put holds the state's monitor, the same lock taken
     * when a record is removed.
     */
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

    /**
     * Signs in 1001 against a backend of the given version and opens the contacts tab before any
     * record exists.
     */
    private void syncsWhenServerSaysChanged(String serverVersion, String command) throws Exception {
        BackendConfig config = BackendConfig.withDefaultSeed();
        config.serverVersion = serverVersion;
        backend = Backend.start(config);
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.idle();

        serverRecord("77", "Gus", "Hall", "1077");
        serverRecord("78", "Per", "Aas", "1078");
        // A single push naming only 77 must bring in both new records.
        backend.pushCommand(command, "77");
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).containsAll(Arrays.asList("Gus Hall", "Per Aas")));

        // Same id with a new last name: Hall becomes Hallam.
        serverRecord("77", "Gus", "Hallam", "1077");
        backend.pushCommand(command, "77");
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Gus Hallam"));

        synchronized (backend.state()) {
            backend.state().phonebook.remove("78");
        }
        // The push names the removed id. The wait checks that Per Aas is gone while Gus Hallam
        // stays, so the removal did not empty the list.
        backend.pushCommand(command, "78");
        ContactsFlow.waitUntil(() -> !ContactsFlow.titles(main, R.id.rvContacts).contains("Per Aas")
                && ContactsFlow.titles(main, R.id.rvContacts).contains("Gus Hallam"));
    }

    @Test
    public void onRestServer() throws Exception {
        // A "4.4" server with the updatePhonebook command.
        syncsWhenServerSaysChanged("4.4", "updatePhonebook");
    }

    @Test
    public void onLegacyServer() throws Exception {
        // A "3.9" server with the Phonebook command.
        syncsWhenServerSaysChanged("3.9", "Phonebook");
    }
}
