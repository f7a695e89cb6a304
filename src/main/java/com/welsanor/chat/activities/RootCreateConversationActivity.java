/*
 * Binds the start-one-to-one-chat screen to the app. The subclass supplies the status bar colour,
 * where zero means black, and the chat window class to open. Contact searches run against the IM
 * entries of the local contact database.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;

import java.util.ArrayList;

import unnamed.ContactEntry;
import unnamed.ContactDatabase;
import unnamed.AppUtils;

public abstract class RootCreateConversationActivity extends FrsipStartOneToOneChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, getThemeColorRes() == 0 ? android.R.color.black : getThemeColorRes());
    }

    @Override
    public Class<? extends FrsipChatWindowActivity> getChatWindowClass() {

        return getConversationActivityClass();
    }

    @Override
    public ArrayList<ContactEntry> loadContacts(String query) {
        // A new database helper is created for each query.
        return new ContactDatabase(this).searchIms(query);
    }

    protected abstract int getThemeColorRes();
    protected abstract Class<? extends RootConversationActivity> getConversationActivityClass();
}
