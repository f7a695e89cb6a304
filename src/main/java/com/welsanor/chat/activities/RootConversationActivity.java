/*
 * Adapts the messaging chat window to this app. It tells the application tracker on each resume
 * and pause, places a SIP call to the conversation peer, and turns on larger font and the read
 * feature from app settings. The read feature needs the last login server version to be at least
 * 4.4. Group and contact detail screens come from subclasses through two abstract methods.
 */
package com.welsanor.chat.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.application.MessagingApplication;

import org.linphone.RootApplication;
import org.linphone.ui.AddressText;

import unnamed.AppModule;
import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.LinphoneManager;

public abstract class RootConversationActivity extends FrsipChatWindowActivity {
    private RootApplication appStateTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appStateTracker = (RootApplication) getApplication();
        // A zero colour from getStatusBarColor falls back to black.
        AppUtils.setStatusBarColor(this, getStatusBarColor() == 0 ? android.R.color.black : getStatusBarColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on both resume and pause so the tracker sees each visibility change of this
        // screen.
        appStateTracker.refreshForegroundState();
    }

    @Override
    public void onPause() {
        super.onPause();
        appStateTracker.refreshForegroundState();
    }

    @Override
    public int getListBackground() {
        return AppResources3.DrawableRes.dark_press_effect_with_conversation_bg;
    }

    @Override
    public Class<? extends FrsipGroupDetailPageActivity> getGroupDetailActivity() {
        return updateSendLayoutVisibility();
    }

    @Override
    public Class<? extends Activity> getContactDetailActivity() {
        return ensurePermissionFragment();
    }

    @Override
    public void onCallClicked(View sendButton) {
        // otherId is dialled as is, while the shown name is the same id passed through
        // switchHttpsAddress; the AddressText carries both into newOutgoingCall.
        String text = otherId;

        LinphoneManager.EditableText dialerEditText = new AddressText(this, null);

        dialerEditText.setDisplayedName(((MessagingApplication) getApplication()).switchHttpsAddress(otherId));
        dialerEditText.setText(text);
        LinphoneManager.getInstance().newOutgoingCall(dialerEditText);

    }

    @Override
    public boolean useLargerFont() {
        return AppModule.isFeatureFour();
    }

    @Override
    public boolean isReadFeatureAvailable() {
        SharedPreferences defaultPreferences =
            PreferenceManager.getDefaultSharedPreferences(this);
        String lastVersion = defaultPreferences.getString(
            getString(AppResources3.StringRes.pref_last_login_server_version), "");

        // Compares the server version saved at the last login with 4.4.
        boolean compatible = AppUtils.isVersionNewerOrEqual(lastVersion, "4.4");
        return compatible;
    }


    public abstract Class<? extends RootGroupConversationDetailsActivity> updateSendLayoutVisibility();
    public abstract Class<? extends Activity> ensurePermissionFragment();
}
