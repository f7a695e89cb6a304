/*
 * Fills in the chat list base with this app's activity classes for broadcast lists, conversations,
 * message search, and single and group conversation creation. It returns colorPrimary as the
 * background theme.
 */
package unnamed;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.chat.activities.RootCreateGroupConversationActivity;
import com.welsanor.chat.search.RootSearchMessagesActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.ConversationActivity;
import com.welsanor.inteam.messaging.broadcast.BroadcastListActivity;
import com.welsanor.inteam.messaging.group.CreateGroupConversationActivity;
import com.welsanor.inteam.messaging.search.SearchMessagesActivity;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
import com.welsanor.messaging.activities.FrsipBroadcastListActivity;

public class AppChatFragment extends ChatFragmentBase {
    @Override
    protected Class<? extends FrsipBroadcastListActivity> getBroadcastListActivity() {
        return BroadcastListActivity.class;
    }

    /**
     * Returns ConversationActivity as the conversation class the base uses; this method starts no
     * loading.
     */
    @Override
    protected Class<? extends RootConversationActivity> loadChats() {
        return ConversationActivity.class;
    }

    /**
     * Returns SearchMessagesActivity as the message search class; this method logs nothing.
     */
    @Override
    protected Class<? extends RootSearchMessagesActivity>
    logUnreadMessages() {
        return SearchMessagesActivity.class;
    }

    @Override
    protected Class<? extends RootCreateConversationActivity> getCreateConversationClass() {
        return CreateConversationActivity.class;
    }

    @Override
    protected Class<? extends RootCreateGroupConversationActivity> getCreateGroupClass() {
        return CreateGroupConversationActivity.class;
    }

    @Override
    protected int getBackgroundTheme() {
        return R.color.colorPrimary;
    }
}
