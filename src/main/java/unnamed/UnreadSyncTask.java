package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the messages of an IM API reply back into XMPP message stanzas, off the main thread, so
 * the message processor handles them as if they had arrived over XMPP. Each entry carries its
 * stanza as "xml"; an entry without one is rebuilt from its id, from, to, type and body, the
 * missing side being the given jid (the sender when isFromJid, else the recipient). Pages of
 * older messages (isLoadMore) are put in time order.
 */
public class UnreadSyncTask extends AsyncTask<Void, Void, List<Message>> {

    public interface ResultCallback {
        void onMessagesLoaded(List<Message> messages);
    }

    private final Context context;
    private final JSONArray messages;
    private final String jid;
    private final boolean isFromJid;
    private final boolean isLoadMore;
    private final ResultCallback callback;

    public UnreadSyncTask(Context context, JSONArray messages, String jid, boolean isFromJid, boolean isLoadMore,
                          ResultCallback callback) {
        this.context = context;
        this.messages = messages;
        this.jid = jid;
        this.isFromJid = isFromJid;
        this.isLoadMore = isLoadMore;
        this.callback = callback;
    }

    @Override
    protected List<Message> doInBackground(Void... nothing) {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject entry = messages.optJSONObject(i);
            if (entry != null) {
                entries.add(entry);
            }
        }
        if (isLoadMore) {
            Collections.sort(entries, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    long first = a.optLong("timestamp", 0L);
                    long second = b.optLong("timestamp", 0L);
                    return first < second ? -1 : (first == second ? 0 : 1);
                }
            });
        }
        List<Message> result = new ArrayList<Message>();
        for (JSONObject entry : entries) {
            Message message = toMessage(entry);
            if (message != null) {
                result.add(message);
            }
        }
        return result;
    }

    private Message toMessage(JSONObject entry) {
        String xml = entry.optString("xml", "");
        if (!xml.isEmpty()) {
            try {
                Stanza stanza = PacketParserUtils.parseStanza(xml);
                if (stanza instanceof Message) {
                    return (Message) stanza;
                }
            } catch (Exception e) {
                Logger2.warn(e, "Cannot parse archived stanza " + entry.optString("id"));
            }
        }
        String body = entry.optString("body", null);
        if (body == null) {
            return null;
        }
        Message message = new Message();
        message.setStanzaId(entry.optString("id", null));
        String from = entry.optString("from", "");
        String to = entry.optString("to", "");
        message.setFrom(from.isEmpty() && isFromJid ? jid : from);
        message.setTo(to.isEmpty() && !isFromJid ? jid : to);
        message.setType("groupchat".equals(entry.optString("type")) ? Message.Type.groupchat : Message.Type.chat);
        message.setBody(body);
        return message;
    }

    @Override
    protected void onPostExecute(List<Message> result) {
        if (callback != null) {
            callback.onMessagesLoaded(result);
        }
    }
}
