/*
 * Fills in the chat list fragment's hooks for a host that is the main root activity. Four abstract
 * methods are left through which a subclass names the activity classes. The window hook returns
 * loadChats(), the share intent targets logUnreadMessages(), and the one-to-one and group hooks
 * return the two creation classes. Header clicks open the private or public group list with a
 * list-type argument, and resuming selects the chat tab.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.chat.activities.RootCreateGroupConversationActivity;
import com.welsanor.chat.search.RootSearchMessagesActivity;
import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipStartGroupChatActivity;
import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;

import org.linphone.RootMainActivity;

public abstract class ChatFragmentBase extends ChatListFragment {

    @Override
    protected Class<? extends FrsipChatWindowActivity> getChatWindowActivity() {
        return loadChats();
    }

    @Override
    protected void onSelectionCleared() {
        ((RootMainActivity) getActivity()).updateAccountFromPrefs();
    }

    @Override
    protected Intent createShareIntent() {
        return new Intent(getActivity(), logUnreadMessages());
    }

    @Override
    protected int getChatListType() {
        // This list uses type 0; the header clicks below open lists with types 2 and 3.
        return 0;
    }

    @Override
    protected Class<? extends FrsipStartOneToOneChatActivity> getOneToOneChatActivity() {
        return getCreateConversationClass();
    }

    @Override
    protected Class<? extends FrsipStartGroupChatActivity> getGroupChatActivity() {
        return getCreateGroupClass();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the fragment is hosted by any other activity.
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).selectChatTab();
        }
    }

    @Override
    protected void onPrivateHeaderClick() {
        if (getActivity() instanceof RootMainActivity) {
            Bundle arguments = new Bundle();
            // The list type travels in the fragment arguments under this key: 2 here, 3 for the
            // public list.
            arguments.putInt("chat.list.type.key", 2);
            ((RootMainActivity) getActivity()).showFragment(ActivityTarget.PRIVATE_GROUPS, arguments);
        }
    }

    @Override
    protected void onPublicHeaderClick() {
        if (getActivity() instanceof RootMainActivity) {
            Bundle arguments = new Bundle();
            arguments.putInt("chat.list.type.key", 3);
            ((RootMainActivity) getActivity()).showFragment(ActivityTarget.PUBLIC_GROUPS, arguments);
        }
    }

    /**
     * The class returned here is the target of the share intent.
     */
    protected abstract Class<? extends RootSearchMessagesActivity> logUnreadMessages();

    protected abstract Class<? extends RootCreateConversationActivity> getCreateConversationClass();

    protected abstract Class<? extends RootCreateGroupConversationActivity> getCreateGroupClass();

    protected abstract Class<? extends RootConversationActivity> loadChats();
}
