package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Makes the unique id of a new group chat (its room name, the server's unique_id and the avatar
 * upload target): the ids Messaging gives its stanzas, which are unique per device and moment.
 */
public final class MessageIdGenerator {

    private MessageIdGenerator() {
    }

    public static String generateMessageId(Context context, XMPPConnection connection) {
        String id = Messaging.getInstance().generateId(context);
        // Room names travel in JIDs, so only characters that need no escaping are kept.
        return id.replaceAll("[^A-Za-z0-9-]", "-").toLowerCase(java.util.Locale.US);
    }
}
