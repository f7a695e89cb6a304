package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * Marks a sent message as received by the other side when its delivery receipt (XEP-0184)
 * arrives, and tells the open chat screens so they can show the new state.
 */
public class ReceiptListener implements ReceiptReceivedListener {

    /** Local broadcast sent after a message's state changed; the extra holds its id. */
    public static final String ACTION_MESSAGE_STATUS_CHANGED = "com.welsanor.messages.msg.status.changed";
    public static final String EXTRA_MESSAGE_ID = "com.welsanor.messages.msg.status.changed.id";

    private final ChatMessageStore store;
    private final Context context;

    public ReceiptListener(ChatMessageStore store, Context context) {
        this.store = store;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
        if (receiptId == null) {
            return;
        }
        Message2 message = store.getMessage(receiptId);
        // A receipt never takes a message back from read; one marked failed did arrive after all.
        if (message == null || message.getProgress() == Message2.MessageStatus.ReceivedByRemote.getValue()
                || message.getProgress() == Message2.MessageStatus.Read.getValue()) {
            return;
        }
        message.setProgress(Message2.MessageStatus.ReceivedByRemote.getValue());
        store.updateMessage(message);
        Intent intent = new Intent(ACTION_MESSAGE_STATUS_CHANGED);
        intent.putExtra(EXTRA_MESSAGE_ID, receiptId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
