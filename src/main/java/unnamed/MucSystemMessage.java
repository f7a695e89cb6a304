package unnamed;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

/**
 * A group membership event about one member, such as a member removed from the group. The own
 * user name is shown as the localized "you".
 */
public class MucSystemMessage extends SystemMessage {

    public enum MucAction {
        Kick
    }

    private final MessagingApplication application;
    private final MucAction action;
    private final String user;

    public MucSystemMessage(MessagingApplication application, MucAction action, String user) {
        this.application = application;
        this.action = action;
        this.user = user;
    }

    @Override
    public String getText() {
        String name;
        if (user.equals(Messaging.getInstance().getUsernameFromJid(application))) {
            name = application.getString(R.string.you);
        } else {
            name = application.switchHttpsAddress(user);
            if (name == null || name.isEmpty()) {
                name = user;
            }
        }
        switch (action) {
            case Kick:
            default:
                return application.getString(R.string.system_message_muc_kick, name);
        }
    }

    @Override
    public String getKey() {
        return "MucSystemMessage:" + action + ":" + user;
    }
}
