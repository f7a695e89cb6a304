package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contacts tab's "add" editor saves a new contact on the server (REST on 4.x, the legacy protocol
 * before) and locally; once the Phonebook command has synced it, it is edited (saved from the prompt on leaving the
 * editor) and deleted on the server and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPhonebookContactTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void addsEditsAndDeletesContact(String serverVersion) throws Exception {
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
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Erin Lee"));

        // the server renames it and pushes the Phonebook command: the row shown is the synced record
        synchronized (backend.state()) {
            saved.put("firstname", "Ingrid");
        }
        backend.pushCommand("1001", "Phonebook", "");
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).contains("Ingrid Lee"));

        // leaving the editor with the change unsaved: the prompt's Yes saves it as an edit
        openEditor(main);
        ((EditText) main.findViewById(R.id.phoneNumberField)).setText("1011");
        main.findViewById(R.id.menu_contacts_layout).performClick();
        assertEquals("Save changes to contact", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ContactsFlow.waitUntil(() -> "1011".equals(saved.get("phone_number")));
        ContactsFlow.waitUntil(() -> {
            RecyclerView list = main.findViewById(R.id.rvContacts);
            return list != null && list.getChildCount() == 1
                    && "1011".equals(((TextView) list.getChildAt(0).findViewById(R.id.cSubTitle)).getText().toString());
        });

        openEditor(main);
        main.findViewById(R.id.deleteContact).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the answer's dialog ("deleted") leads back to the list
        ContactsFlow.waitUntil(() -> backend.state().phonebook.isEmpty() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(main, R.id.rvContacts).isEmpty());
    }

    /** Opens the contact listed first, then its editor (refused for a contact not the user's). */
    private static void openEditor(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.rvContacts)).getChildAt(0).performClick();
        ContactsFlow.idle();
        main.findViewById(R.id.editContact).performClick();
        ContactsFlow.idle();
    }

    @Test
    public void onRestServer() throws Exception {
        addsEditsAndDeletesContact("4.4");
    }

    @Test
    public void overLegacyProtocol() throws Exception {
        addsEditsAndDeletesContact("3.9");
    }
}
