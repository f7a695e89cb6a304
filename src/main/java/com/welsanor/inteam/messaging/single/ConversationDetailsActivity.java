package com.welsanor.inteam.messaging.single;

import com.welsanor.chat.activities.RootConversationDetailsActivity;
import com.welsanor.inc.inteam.R;

import unnamed.ConversationActivityConfig;
import unnamed.SelectedContact;

/**
 * conversation details activity class
 */

public class ConversationDetailsActivity extends RootConversationDetailsActivity {

    @Override
    protected int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected SelectedContact createSelectedContact() {
        // The selected contact is backed by a ConversationActivityConfig, created anew on every
        // call.
        return new ConversationActivityConfig();
    }
}
