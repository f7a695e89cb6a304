/*
 * Binds the start-group-chat screen to the app. The subclass supplies the status bar colour
 * through initFragment, where zero means black, and the chat window class to open. Contact
 * searches run against the IM entries of the local contact database.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipStartGroupChatActivity;

import java.util.ArrayList;

import unnamed.ContactEntry;
import unnamed.ContactDatabase;
import unnamed.AppUtils;

public abstract class RootCreateGroupConversationActivity extends FrsipStartGroupChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initFragment is called up to twice here and only supplies a colour resource.
        AppUtils.setStatusBarColor(this, initFragment() == 0 ? android.R.color.black : initFragment());
    }

    @Override
    public Class<? extends FrsipChatWindowActivity> getChatWindowClass() {

        return getConversationActivityClass();
    }

    @Override
    public ArrayList<ContactEntry> searchContacts(String query) {
        return new ContactDatabase(this).searchIms(query);
    }

    protected abstract int initFragment();
    protected abstract Class<? extends RootConversationActivity> getConversationActivityClass();
}
