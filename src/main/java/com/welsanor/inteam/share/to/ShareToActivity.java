package com.welsanor.inteam.share.to;

import android.app.Activity;
import android.content.Intent;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.services.InteamService;

import unnamed.ChatFragmentBase;
import unnamed.ShareChatFragment;

/**
 * Displays the list of contacts/rooms to which a file is being shared
 */

public class ShareToActivity extends RootShareToActivity {
    /**
     * Opened by the base share screen when the user is not signed in.
     */
    @Override
    protected Class<? extends Activity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    /**
     * The component is set explicitly, so the ACTION_MAIN action plays no part in choosing the
     * service.
     */
    @Override
    protected void startMessagingService() {
        startService(new Intent(Intent.ACTION_MAIN).setClass(this, InteamService.class));
    }

    @Override
    protected ChatFragmentBase handleIntent() {
        return new ShareChatFragment();
    }

    /**
     * Both getters return color resource IDs: dark primary for the status bar, primary for the
     * header.
     */
    @Override
    protected int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getHeaderBackground() {
        return R.color.colorPrimary;
    }
}
