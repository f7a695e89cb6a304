/*
 * Renders a blocked-message notice and key for the JID found after the first colon of the given
 * text.
 */
package unnamed;

public class BlockSystemMessage extends SystemMessage {
    String blockedJid;

    public BlockSystemMessage(String jid) {
        try {
            String[] jids = jid.split("@");
            // The JID is set only when a colon exists and is neither the first nor the last
            // character; otherwise blockedJid stays null.
            int index = jid.indexOf(":");
            if (index > 0 && index < jid.length() - 1)
                blockedJid = jid.substring(index + 1);
        } catch (Throwable e) {
            Logger2.debug(e, "message is " + jid);
        }
    }

    @Override
    public String getText() {
        return "Message Blocked: " + blockedJid;
    }

    @Override
    public String getKey() {
        return "BlockSystemMessage:" + blockedJid;
    }
}
