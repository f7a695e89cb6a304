/*
 * Opens from a link whose path holds a number to call. When auto-start is on and the number is not
 * empty, it opens the subclass's main activity and then finishes. If the service and core are both
 * up, it places the call at once; otherwise it passes the number to the main activity as an extra.
 * Any other case opens the subclass's splash activity.
 */
package com.welsanor.deep.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;
import org.linphone.ui.AddressText;

import unnamed.LinphoneManager;
import unnamed.AppUtils;

public abstract class RootDeepLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every slash is removed, so "/12345" gives "12345", and a bare "/" gives an empty string
        // that falls to the splash branch.
        String number = getIntent().getData().getPath().replace("/", "");

        if (AppUtils.isAutoStart(this) && !number.isEmpty()) {
            Intent i = new Intent(this, getMainActivityClass());
            if (((RootApplication)getApplication()).getRootService() != null && LinphoneManager.getCoreIfAvailable() != null) {
                LinphoneManager.EditableText addressText = new AddressText(this, null);
                addressText.setText(number);
                LinphoneManager.getInstance().newOutgoingCall(addressText);
            }else {
                i.putExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL", number);
            }
            startActivity(i);

            finish();
        }else {
            startActivity(new Intent(this, getSplashActivityClass()));
        }
    }

    protected abstract Class<? extends RootSplashActivity> getSplashActivityClass();

    protected abstract Class<? extends RootMainActivity> getMainActivityClass();

}
