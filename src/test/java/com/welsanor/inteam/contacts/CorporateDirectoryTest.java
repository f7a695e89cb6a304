/*
 * Exercises the corporate directory search in the contacts tab against a backend that holds
 * directory entries. Each test signs in as 1001, picks the third entry of the contact-type
 * spinner, searches and opens the single hit. It then inspects the rows of the detail ListView.
 * One test clicks the e-mail row and checks the mailto intent. The other adds a second entry and
 * checks that its location text is shown unchanged.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts tab's "Corporate search" finds a directory entry; tapping its e-mail row mails it. */
@RunWith(RobolectricTestRunner.class)
public class CorporateDirectoryTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Every test starts with the Dana Smith entry already in the directory.
        backend = Backend.start(BackendConfig.withDefaultSeed());
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("firstname", "Dana");
        entry.put("lastname", "Smith");
        entry.put("phone_number", "2000");
        entry.put("email", "dana@example.com");
        backend.addCorporateContact(entry);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void searchesAndMails() throws Exception {
        // "Dana" must match exactly one entry, the one added in setup.
        MainActivity main = openTheOnlyEntryFound("Dana");
        assertEquals("Dana Smith", ((TextView) main.findViewById(R.id.ContactNameLabel)).getText().toString());

        ListView details = main.findViewById(R.id.frSIPContactDetails);
        // The detail rows fill in asynchronously, so the loop waits until at least one exists.
        ContactsFlow.waitUntil(() -> details.getChildCount() > 0);
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            // Any row whose text contains the address is clicked. Only the e-mail row is expected
            // to match.
            if (((TextView) row.findViewById(R.id.details)).getText().toString().contains("dana@example.com")) {
                row.performClick();
            }
        }
        // The row click started the mail activity; its data is the mailto URI built from the
        // address.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:dana@example.com", mail.getDataString());
    }

    @Test
    public void showsLocationAsGiven() throws Exception {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("firstname", "Lee");
        entry.put("lastname", "Park");
        entry.put("phone_number", "2001");
        entry.put("location", "Block A - Ward 3");
        // Added after setup, so the directory holds Dana Smith and Lee Park, and "Park" matches
        // only the latter.
        backend.addCorporateContact(entry);
        MainActivity main = openTheOnlyEntryFound("Park");

        // the location row shows the text as the directory gives it, not formatted as a number
        ListView details = main.findViewById(R.id.frSIPContactDetails);
        ContactsFlow.waitUntil(() -> details.getChildCount() > 0);
        String location = null;
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            // The location row is found by its localized type label, not by position; the last
            // matching row wins.
            if (main.getString(R.string.contact_view_location).equals(((TextView) row.findViewById(R.id.detailType)).getText().toString())) {
                location = ((TextView) row.findViewById(R.id.details)).getText().toString();
            }
        }
        // Stays null, and fails here, if no row carries the location label.
        assertEquals("Block A - Ward 3", location);
    }

    /** Signs 1001 in, searches the corporate directory for {@code query} and opens the one entry found. */
    private static MainActivity openTheOnlyEntryFound(String query) throws Exception {
        // 1001 is signed in fresh for each call.
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        main.findViewById(R.id.menu_contacts_layout).performClick();
        ContactsFlow.idle();
        ((Spinner) main.findViewById(R.id.spinContactTypes)).setSelection(2);
        // Index 2 of the spinner is the corporate directory; the idle lets the list switch before
        // the search.
        ContactsFlow.idle();

        EditText search = main.findViewById(R.id.edtSearch);
        search.setText(query);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for exactly one title, so a query matching several entries times out instead of
        // opening the wrong one.
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).size() == 1);
        ((RecyclerView) main.findViewById(R.id.rvContacts)).getChildAt(0).performClick();
        // Lets the detail open before the caller reads its views.
        ContactsFlow.idle();
        return main;
    }
}
