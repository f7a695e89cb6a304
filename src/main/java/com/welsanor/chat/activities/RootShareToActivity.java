/*
 * Gives the share screen its checks and its fragment: the network type and the auto-start setting
 * come from the app, and the chat list fragment comes from the subclass.
 */
package com.welsanor.chat.activities;

import com.welsanor.messaging.activities.FrsipShareToActivity;

import org.linphone.NetworkManager;

import unnamed.ChatListFragment;
import unnamed.ChatFragmentBase;
import unnamed.AppUtils;

public abstract class RootShareToActivity extends FrsipShareToActivity {

    @Override
    protected boolean isAccountInvalid() {
        // Reports true whenever NetworkManager returns a type other than 0.
        return NetworkManager.getNetworkType(this) != 0;
    }

    @Override
    protected boolean isSignedIn() {
        return AppUtils.isAutoStart(this);
    }

    @Override
    protected ChatListFragment getShareFragment() {
        return handleIntent();
    }

    public abstract ChatFragmentBase handleIntent();
}
