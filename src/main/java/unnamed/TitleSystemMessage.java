package unnamed;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

/**
 * A group renamed by one of its members. The own user name is shown as the localized "you".
 */
public class TitleSystemMessage extends SystemMessage {
    private final MessagingApplication application;
    private final String user;
    private final String title;

    public TitleSystemMessage(MessagingApplication application, String user, String title) {
        this.application = application;
        this.user = user;
        this.title = title;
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
        return application.getString(R.string.system_message_title_changed, name, title);
    }

    @Override
    public String getKey() {
        return "TitleSystemMessage:" + title;
    }
}
