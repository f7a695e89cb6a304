package unnamed;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.ConversationActivity;

/**
 * The inTeam contact detail page (main screen and conversation details): its chat button opens
 * the app's ConversationActivity, its menu bar has the primary colour; the other resources are 0
 * (the page's defaults).
 */
public class ConversationActivityConfig extends SelectedContact {

    @Override
    protected int getMenuBackgroundColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getNameColorRes() {
        return 0;
    }

    @Override
    protected int getDetailColorRes() {
        return 0;
    }

    @Override
    protected int getNameBackgroundRes() {
        return 0;
    }

    @Override
    protected Class<? extends RootConversationActivity> getConversationActivityClass() {
        return ConversationActivity.class;
    }

    @Override
    protected int getAvatarRes() {
        return 0;
    }
}
