/*
 * Checks that the contact picker, reached from a room's invite dialog, asks for READ_CONTACTS when
 * it is missing and grows its pager from one page to two once the grant comes back. A backend is
 * started before each test and stopped after it. The test walks from the room detail to the invite
 * dialog, then to its contacts entry, then to the picker intent. It builds the picker from that
 * intent and answers its permission request by hand.
 */
package com.welsanor.inteam.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowActivity;
import unnamed.InviteParticipantDialog;

/** The picker asks for the contacts permission (code 5) and adds the device contacts tab once it is granted. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPermissionTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A freshly seeded backend for each test, so no server state carries over from another
        // test.
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void grantAddsDeviceContactsTab() throws Exception {
        // Puts contacts on the emulated device before anything reads them.
        ContactsFlow.installDeviceContacts();
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");
        // Denied after the room is open but before the picker exists, so the picker finds no
        // permission when it is created and has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        details.findViewById(R.id.llInvite).performClick();
        // Runs the work queued by the click so the invite dialog fragment is attached before it is
        // looked up by tag.
        ContactsFlow.idle();
        DialogFragment invite = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(InviteParticipantDialog.Companion.getTAG());
        invite.getDialog().findViewById(R.id.flContacts).performClick();
        // awaitStarted yields the intent the details activity started for the picker, or null if
        // none came, hence the assertion.
        Intent pick = LoginFlow.awaitStarted(details, ContactPickerActivity.class);
        assertNotNull("no contact picker", pick);

        // setup() takes the picker from the captured intent through its start-up, which is where
        // it issues the permission request read below.
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
        ContactsFlow.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        ViewPager pager = picker.findViewById(R.id.vpTransfer);
        // Without the permission the pager has one page.
        assertEquals(1, pager.getAdapter().getCount());

        // The grant is recorded on the application first so that a permission check made during
        // the callback sees it. The result then goes back with the request's own code and
        // permission array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ContactsFlow.idle();
        // The grant adds the device contacts page, so the count goes from 1 to 2.
        assertEquals(2, pager.getAdapter().getCount());
    }
}
