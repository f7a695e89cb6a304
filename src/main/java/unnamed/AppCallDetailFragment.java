/*
 * Configures the shared call detail screen for this app. Conversations open in
 * ConversationActivity, and the unknown picture, name and address colors, the three call icons and
 * the caller background all return 0. Only the menu background returns colorPrimary.
 */
package unnamed;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.ConversationActivity;

public class AppCallDetailFragment extends CallDetailFragment {
    @Override
    protected Class<? extends RootConversationActivity> getConversationActivity() {
        return ConversationActivity.class;
    }

    @Override
    protected int getUnknownPictureId() {
        return 0;
    }

    @Override
    protected int getNameColorId() {
        return 0;
    }

    @Override
    protected int getAddressColorId() {
        return 0;
    }

    @Override
    protected int getMissedIconId() {
        return 0;
    }

    @Override
    protected int getOutgoingIconId() {
        return 0;
    }

    @Override
    protected int getIncomingIconId() {
        return 0;
    }

    @Override
    protected int getCallerBackgroundId() {
        return 0;
    }

    @Override
    protected int getMenuBackgroundId() {
        return R.color.colorPrimary;
    }
}
