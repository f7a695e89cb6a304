package org.linphone.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import unnamed.DialerFragment;
import unnamed.LinphoneManager;

/**
 * The address field of the dialer, and the holder that call code fills with the number or SIP
 * address to call: LinphoneManager.newOutgoingCall reads its text and display name. The display
 * name and picture belong to the address they were set with: typing another address drops them.
 */
public class AddressText extends AppCompatEditText implements LinphoneManager.EditableText {

    private String displayedName;
    private Uri pictureUri;
    private DialerFragment dialerFragment;
    private boolean settingAddress;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialerFragment(DialerFragment dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    public DialerFragment getDialerFragment() {
        return dialerFragment;
    }

    @Override
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    @Override
    public String getDisplayedName() {
        return displayedName;
    }

    public void setPictureUri(Uri pictureUri) {
        this.pictureUri = pictureUri;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }

    /**
     * Called after a call was placed from the field: the dialer clears the number, and with it the
     * name and picture that came with it.
     */
    public void refresh() {
        settingAddress = true;
        try {
            setText("");
        } finally {
            settingAddress = false;
        }
        displayedName = null;
        pictureUri = null;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A typed change makes the address another one than the name and picture were given for.
        if (!settingAddress && (lengthBefore != 0 || lengthAfter != 0) && hasFocus()) {
            displayedName = null;
            pictureUri = null;
        }
    }
}
