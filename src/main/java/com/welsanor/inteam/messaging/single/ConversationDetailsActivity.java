/*
 * Configures the single-conversation details screen with the dark primary color and a detail
 * fragment built fresh on each call.
 */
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
    public int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }

    /**
     * The fragment is a ConversationActivityConfig, typed to the root as SelectedContact.
     */
    @Override
    public SelectedContact createDetailFragment() {
        return new ConversationActivityConfig();
    }
}
