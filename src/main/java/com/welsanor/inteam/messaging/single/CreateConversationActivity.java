/*
 * Configures the screen for starting a one-to-one conversation: the conversation class it opens,
 * the dark and light primary colors, and three tab colors.
 */
package com.welsanor.inteam.messaging.single;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.ConversationActivity;

/**
 * create conversation activity class
 */

public class CreateConversationActivity extends RootCreateConversationActivity {

    @Override
    protected Class<? extends RootConversationActivity> getConversationActivityClass() {
        return ConversationActivity.class;
    }

    @Override
    protected int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getHeaderBackground() {
        return R.color.colorPrimary;
    }

    // framework (android.R.color) resource ids
    @Override
    protected int getTabTextColor() {
        // Unselected tab text uses a different framework color from selected text, while the
        // selected text and the indicator share one id.
        return 17170440;
    }

    @Override
    protected int getTabSelectedTextColor() {
        return 17170443;
    }

    @Override
    protected int getTabIndicatorColor() {
        return 17170443;
    }
}
