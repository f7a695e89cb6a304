/*
 * Follows the invite dialog's contacts button through the contact picker and back. An empty
 * provider is registered for the device contacts, and one contact is inserted into the app's own
 * database, so the picker's Dana Smith row comes from that database. After the row is picked and
 * the dialog it raises is confirmed, the picker's result is handed to the details activity through
 * its shadow. The number must then appear in the invite dialog's number field.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.welsanor.contacts.picker.ContactPickerActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.conference.ConferenceFlow;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import unnamed.ContactDatabase;
import unnamed.InviteParticipantDialog;

/** The invite dialog's contacts button picks a phonebook contact's number into the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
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
    public void picksPhonebookNumber() throws Exception {
        // Registers an empty provider under the contacts authority, so any query the picker makes
        // on the phone's contacts returns no rows.
        ContactsFlow.installDeviceContacts();
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");
        // The contact is stored in the app database with the details activity as its context, once
        // the screen is open.
        ContactDatabase contact = new ContactDatabase(details);
        contact.setFirstName("Dana");
        contact.setLastName("Smith");
        contact.mobileNumber = "1009";
        contact.insert();

        details.findViewById(R.id.llInvite).performClick();
        ContactsFlow.idle();
        DialogFragment invite = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(InviteParticipantDialog.Companion.getTAG());
        invite.getDialog().findViewById(R.id.flContacts).performClick();
        Intent pick = LoginFlow.awaitStarted(details, ContactPickerActivity.class);
        assertNotNull("no contact picker", pick);

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
        ContactsFlow.waitUntil(() -> ContactsFlow.titles(picker, R.id.rvContacts).contains("Dana Smith"));
        RecyclerView rv = picker.findViewById(R.id.rvContacts);
        // The first row is taken to be Dana Smith; with no device contacts and one stored contact
        // it is expected to be the only row.
        rv.getChildAt(0).performClick();
        ContactsFlow.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ContactsFlow.idle();

        // The picker's result code and intent are delivered to the details activity for the same
        // intent that started the picker, since the two activities are built separately and
        // nothing else passes the result back.
        shadowOf(details).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ContactsFlow.idle();
        assertEquals("1009", ((EditText) invite.getDialog().findViewById(R.id.edtNumber)).getText().toString());
    }
}
