/*
 * Builds the group avatar-change notice for one user JID, shown as a name followed by a localized
 * suffix. The constructor takes either a bare JID or a key in the form getKey produces, so a
 * stored key rebuilds the same message.
 */
package unnamed;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

public class AvatarSystemMessage extends SystemMessage {
    private MessagingApplication application;
    private String jid;

    public AvatarSystemMessage(MessagingApplication application, String message, boolean isLocalJID) {
        Logger2.debug(message);
        // A key such as "AvatarSystemMessage:abc" yields jid "abc". Only the segment between the
        // first and second colon is kept.
        if (message.startsWith("AvatarSystemMessage")) {
            jid = message.split(":")[1];
            Logger2.debug("message is " + message);
        } else {
            jid = message;
            Logger2.debug("mJid is " + jid);
        }
        this.application = application;
    }

    @Override
    public String getText() {
        String humanReadableJid = "";
        // The local user is shown as the localized "you" string. Other JIDs go through
        // switchHttpsAddress, and a null or empty result falls back to the raw JID.
        if (jid.equals(Messaging.getInstance().getUsernameFromJid(application))) {
            humanReadableJid = application.getString(R.string.you);
        } else {
            humanReadableJid = application.switchHttpsAddress(jid);
        }
        if (humanReadableJid == null || humanReadableJid.isEmpty())
            humanReadableJid = jid;
        Logger2.debug("human readable is  " + humanReadableJid + application.getString(R.string.group_avatar_system_message));
        return humanReadableJid + " " + application.getString(R.string.group_avatar_system_message);
    }

    @Override
    public String getKey() {
        return "AvatarSystemMessage:" + jid;
    }
}
