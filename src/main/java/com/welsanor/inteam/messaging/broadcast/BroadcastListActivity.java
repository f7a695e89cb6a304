/*
 * Makes the broadcast list open the app's ConversationActivity as its chat window, which supplies
 * the message adapter, detail screens and colors for that chat.
 */
package com.welsanor.inteam.messaging.broadcast;

import com.welsanor.inteam.messaging.ConversationActivity;
import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.activities.FrsipChatWindowActivity;

/**
 * broadcast list activity class
 */

public final class BroadcastListActivity extends FrsipBroadcastListActivity {

  @Override
  public Class<? extends FrsipChatWindowActivity> getChatActivityClass() {
    return ConversationActivity.class;
  }
}
