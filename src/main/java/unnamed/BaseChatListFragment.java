/*
 * Declares what a chat-list fragment subclass must supply: its chat window activity class and a
 * background theme value.
 */
package unnamed;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;

public abstract class BaseChatListFragment extends BaseFragment2 {
  protected abstract Class<? extends FrsipChatWindowActivity> getChatWindowActivity();
  protected abstract int getBackgroundTheme();
}
