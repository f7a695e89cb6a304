/*
 * Checks that choosing "last name first" in the contacts' options stores "1" under
 * pref_contacts_order_by and reverses the list titles. A phonebook record is seeded on the server
 * before sign-in and pushed to the app with updatePhonebook. The list then shows "Dana Smith"
 * before the switch and "Smith Dana" after it.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts' options screen switches the list to "last name first" and keeps the choice. */
@RunWith(RobolectricTestRunner.class)
public class NameOrderTest {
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
        backend.stop();
    }

    @Test
    public void lastNameFirst() throws Exception {
        // a record of the server's phonebook, synced in
        backend.state().phonebook.put("9", new LinkedHashMap<>(Map.of("id", "9", "firstname", "Dana", "lastname", "Smith", "phone_number", "1009")));
        // Sign-in comes after the record is put on the server, so the sync pulls it in.
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        // Names record 9 in the pushed command so the app syncs it into the list.
        backend.pushCommand("updatePhonebook", "9");

        main.findViewById(R.id.menu_contacts_layout).performClick();
        // Before the switch, titles read first name then last name.
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).equals(Collections.singletonList("Dana Smith")));

        main.findViewById(R.id.contactOptionsButton).performClick();
        ContactsFlow.idle();
        main.findViewById(R.id.lastNameFirstButton).performClick();
        // The option stores "1". The "" default only appears if nothing was written, which fails
        // the check.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_contacts_order_by", ""));

        // Reopening the tab rebuilds the list with the stored order, turning "Dana Smith" into
        // "Smith Dana".
        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).equals(Collections.singletonList("Smith Dana")));
    }
}
