/*
 * Configures group conversation details by naming the create-conversation and conversation-details
 * screen classes the root activity uses, and by supplying two color resources. Both screen classes
 * come from the single package, so group and one-to-one flows share them.
 */
package com.welsanor.inteam.messaging.group;

import com.welsanor.chat.activities.RootConversationDetailsActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.single.ConversationDetailsActivity;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;

/**
 * activity to handle group conversation details
 */

public class GroupConversationDetailsActivity extends RootGroupConversationDetailsActivity {

    @Override
    protected Class<? extends RootCreateConversationActivity> getCreateConversationClass() {
        return CreateConversationActivity.class;
    }

    @Override
    protected Class<? extends RootConversationDetailsActivity> getConversationDetailsClass() {
        return ConversationDetailsActivity.class;
    }

    /**
     * This method and getThemeColor both return color resource ids: dark primary here, light
     * primary there.
     */
    @Override
    protected int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getThemeColor() {
        return R.color.colorPrimary;
    }
}
