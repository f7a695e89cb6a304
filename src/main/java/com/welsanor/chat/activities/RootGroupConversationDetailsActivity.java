/*
 * Base for the group detail screen. It colours the status bar, black when the subclass returns
 * zero, and routes invites and member details to activities the subclass picks. It narrows the
 * parent's return types to this package's create-conversation and conversation-details bases, so
 * those screens get the same setup.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;
import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;

import unnamed.AppUtils;

public abstract class RootGroupConversationDetailsActivity extends FrsipGroupDetailPageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, getThemeColorRes() == 0 ? android.R.color.black : getThemeColorRes());
    }

    @Override
    protected Class<? extends FrsipStartOneToOneChatActivity> getInviteActivityClass() {

        // Invites open the one-to-one create screen chosen by the subclass.
        return getCreateConversationClass();
    }

    @Override
    protected Class<? extends FrsipOneToOneDetailPageActivity> getDetailActivityClass() {

        return getConversationDetailsClass();
    }

    protected abstract int getThemeColorRes();
    protected abstract Class<? extends RootCreateConversationActivity> getCreateConversationClass();
    protected abstract Class<? extends RootConversationDetailsActivity> getConversationDetailsClass();
}
