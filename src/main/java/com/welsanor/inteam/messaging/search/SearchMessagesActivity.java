package com.welsanor.inteam.messaging.search;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.search.RootSearchMessagesActivity;
import com.welsanor.inteam.messaging.ConversationActivity;

/**
 * activity to handle searching conversation/group conversation activity
 */

public class SearchMessagesActivity extends RootSearchMessagesActivity {

    /**
     * get the conversation activity class
     *
     * @return ConversationActivity class
     */
    @Override
    protected Class<? extends RootConversationActivity> getConversationActivityClass() {
        // Search results open the same ConversationActivity used throughout messaging, so a change
        // there affects search too.
        return ConversationActivity.class;
    }
}
