/*
 * Configures the group-creation screen with a dark and a light color resource and names
 * ConversationActivity as the conversation screen class the root activity uses.
 */
package com.welsanor.inteam.messaging.group;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootCreateGroupConversationActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.ConversationActivity;

/**
 * activity to create group conversation
 */

public class CreateGroupConversationActivity extends RootCreateGroupConversationActivity {

  /**
   * Returns the dark primary color resource id, not a fragment.
   */
  @Override
  protected int initFragment() {
    return R.color.colorPrimaryDark;
  }

  @Override
  protected Class<? extends RootConversationActivity> getConversationActivityClass() {
    return ConversationActivity.class;
  }

  @Override
  protected int getHeaderTheme() {
    return R.color.colorPrimary;
  }
}
