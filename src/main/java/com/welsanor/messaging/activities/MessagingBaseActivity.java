package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.messaging.application.MessagingApplication;

/**
 * Base activity for messaging screens that opens a chat window when started
 * with an intent asking to show a chat.
 */
public abstract class MessagingBaseActivity extends FrsipBaseActivity {

    /**
     * Public and static so other components can share the same action string for missed chat count
     * updates.
     */
    public static String missedChatCountAction = "com.welsanor.messaging.activities.MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openChatFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openChatFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((MessagingApplication) getApplication()).setCurrentActivity(null);
    }

    /**
     * Opens the chat window only when "doShowChat" is set and the activity was not relaunched from
     * recents. The recents flag is read from the intent passed in.
     */
    public void openChatFromIntent(Intent intent) {
        if (intent.getBooleanExtra("doShowChat", false)) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

                // The flag is cleared so a later pass over the same intent does not open the chat
                // again.
                intent.putExtra("doShowChat", false);
                intent.removeExtra("doShowChat");

                prepareChatView();

                String chatId = intent.getStringExtra("other_id");
                String serverName = intent.getStringExtra("serverName");
                // Without "other_id" no window opens, but prepareChatView has already run.
                if (chatId != null) {
                    Intent i = new Intent(this, getChatWindowClass());
                    i.putExtra("other_id", chatId);
                    i.putExtra("serverName", serverName);
                    // "isMUC" is forwarded only when it is true.
                    if (intent.getBooleanExtra("isMUC", false)) {
                        i.putExtra("isMUC", true);
                    }
                    startActivity(i);
                }
            }
        }
    }

    protected abstract Class<? extends FrsipChatWindowActivity> getChatWindowClass();

    protected abstract void prepareChatView();
}
