package unnamed;

import android.content.Context;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * The XMPP connection's listener for chat, normal and group chat messages (Messaging registers it
 * with that filter): each message goes to ChatMessageManager, which stores it, applies its
 * events and notifies.
 */
public class StanzaPacketListener implements StanzaListener {

    private final Context context;

    public StanzaPacketListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void processPacket(Stanza stanza) {
        if (!(stanza instanceof Message)) {
            return;
        }
        ChatMessageManager.getInstance(context).processStanza(stanza, false, null);
    }
}
