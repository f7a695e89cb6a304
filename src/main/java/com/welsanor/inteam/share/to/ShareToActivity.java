/*
 * Fills in the share screen's hooks for this app: the login activity to open when signed out, how
 * to start the messaging service, the chat fragment, and two header and status bar colors.
 */
package com.welsanor.inteam.share.to;

import android.app.Activity;
import android.content.Intent;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.services.InteamService;

import unnamed.ChatFragmentBase;
import unnamed.AppChatFragment;

/**
 * Displays the list of contacts/rooms to which a file is being shared
 */

public class ShareToActivity extends RootShareToActivity {
    @Override
    public Class<? extends Activity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public void startMessagingService() {
        // An explicit intent built from ACTION_MAIN and the InteamService class starts that
        // service directly.
        startService(new Intent(Intent.ACTION_MAIN).setClass(this, InteamService.class));
    }

    @Override
    public ChatFragmentBase handleIntent() {
        return new AppChatFragment();
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getHeaderBackground() {
        return R.color.colorPrimary;
    }
}
