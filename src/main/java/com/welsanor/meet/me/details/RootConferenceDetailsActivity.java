/*
 * Adds status bar styling, contact-picker invitations and conference dialing to the conference
 * details screen. The getLockTag value ties openContactPicker to onActivityResult. A picked number
 * is forwarded to onInviteNumber, and joinConference hands a number to LinphoneManager as an
 * outgoing call.
 */
package com.welsanor.meet.me.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorRes;

import com.welsanor.contacts.picker.ContactPickerActivity;
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity;

import org.linphone.ui.AddressText;

import unnamed.AppUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.LinphoneManager;

public abstract class RootConferenceDetailsActivity extends FrsipConferenceDetailsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resolveAccentColor is called twice, so it should return the same value each time; a 0
        // result falls back to android.R.color.black.
        int resolvedColor = resolveAccentColor() == 0 ?
                android.R.color.black
                : resolveAccentColor();
        AppUtils.setStatusBarColor(this, resolvedColor);
    }

    /**
     * @return the resource ID of the color to display the status bar with.
     */
    @ColorRes
    protected abstract int resolveAccentColor();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code, which must equal getLockTag as sent by openContactPicker, and the
        // result code must match before the extras are read.
        if (requestCode == getLockTag() &&
                resultCode == ContactPickerActivity.Companion.getRequestCode()) {
            if (data != null) {
                data.getStringExtra(ContactPickerActivity.Companion.getExtraContactName());
            }

            // A missing intent or number is sent as an empty string, so onInviteNumber() never
            // receives null.
            String receivedInviteNumber = data != null ? data.getStringExtra(ContactPickerActivity.Companion.getExtraContactNumber()) : null;
            onInviteNumber(receivedInviteNumber == null ? "" : receivedInviteNumber);
        }
    }

    @Override
    public void openContactPicker() {
        // The request code used here is what onActivityResult compares against, so both must use
        // getLockTag.
        startActivityForResult(new Intent(this, ContactPickerActivity.class),
                getLockTag());
    }

    @Override
    public void joinConference(String conferenceNum) {
        // A null conference number fails here, before any view or call is created.
        Intrinsics.checkParameterIsNotNull(conferenceNum, "conferenceNum");

        // The AddressText is built with null attributes and used only to carry the number text
        // into newOutgoingCall.
        AddressText addressText = new AddressText(this, null);
        addressText.setText(conferenceNum);
        LinphoneManager.getInstance().newOutgoingCall(addressText);
    }
}
