/*
 * A single test runs the chat with 1002 from start to end. A raw connection as 1002 first sends
 * "Hello Alice", so the window has a received row. Alice's window then sends whitespace only, and
 * after that real text. The test checks that the peer gets the text exactly once, that it is
 * stored, that it leaves the resend manager, and that the input is cleared. It then long-presses
 * the received row, chooses the last menu item (Reply), and checks that the reply carries the
 * answered message's id and quotes its text. The fixed screen qualifier gives the rows a real size
 * to lay out in.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import unnamed.ChatMessageStore;
import unnamed.ReplyToExtension;
import unnamed.ResendManager;
import unnamed.XmppConnectionManager;

/**
 * Text typed in the chat window reaches the other person, is stored, and leaves the resend
 * list once the server acknowledged it; an empty message is not sent. Received and sent texts are
 * drawn rows; a long-press offers Reply, and the reply names the message it answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendTextTest {
    private Backend backend;
    private ImSession session;
    /**
     * Raw XMPP connection as 1002, disconnected in stop() before the session and the backend.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void textReachesBobAndIsAcknowledged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        // Bob's phone answers receipt requests, as this app does (ReceiveMessageTest)
        org.jivesoftware.smackx.receipts.DeliveryReceiptManager.getInstanceFor(bob)
                .setAutoReceiptMode(org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode.always);
        List<Message> received = new CopyOnWriteArrayList<>();
        // Filters to messages with bodies, so receipts and other bodiless stanzas do not enter the
        // count.
        bob.addAsyncStanzaListener(stanza -> received.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);
        Message hello = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        // A fixed stanza id, so the store lookup and the reply-to check below can both name this
        // message.
        hello.setStanzaId("m6hello");
        hello.setBody("Hello Alice");
        bob.sendStanza(hello);
        // Waits until the incoming message is stored before opening the chat, so it is in the
        // window's history.
        ImSession.await(() -> ChatMessageStore.getInstance(app).getMessage("m6hello") != null);

        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        EditText input = chat.findViewById(R.id.sendText);
        // Whitespace only; the later check that exactly one message arrived shows that this click
        // sent nothing.
        input.setText("   ");
        chat.findViewById(R.id.flSend).performClick();
        input.setText("Hi Bob");
        chat.findViewById(R.id.flSend).performClick();

        ImSession.await(() -> !received.isEmpty());
        Message hi = received.get(0);
        assertEquals("Hi Bob", hi.getBody());
        // The stored message's contentType field holds the text that was sent.
        assertEquals("Hi Bob", ChatMessageStore.getInstance(app).getMessage(hi.getStanzaId()).contentType);
        ResendManager resend = XmppConnectionManager.getInstance(app).getResendManager();
        // The message must be gone from the resend manager under both values of its boolean
        // argument.
        ImSession.await(() -> !resend.containsMessage(hi.getStanzaId(), false) && !resend.containsMessage(hi.getStanzaId(), true));
        // A short grace period, so that a late duplicate or a sent whitespace message would arrive
        // before the count is checked.
        Thread.sleep(500);
        assertEquals(1, received.size());
        // After the send the input no longer holds the sent text.
        assertFalse(input.getText().toString().contains("Hi Bob"));

        // Throws unless a row showing the sent text is drawn.
        ChatPaths.shownRow(chat, R.id.tvBody, "Hi Bob");
        ChatPaths.shownRow(chat, R.id.tvBody, "Hello Alice").findViewById(R.id.llParentMessage).performLongClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Reply is expected as the last item of the popup menu.
        MenuItem reply = options.getMenu().getItem(options.getMenu().size() - 1);
        assertEquals("Reply", reply.getTitle().toString());
        // Robolectric does not show the popup, so the item's click listener is called directly.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(reply);
        input.setText("Hello again");
        chat.findViewById(R.id.flSend).performClick();
        ImSession.await(() -> received.size() == 2);
        // The reply-to extension's body is the id of the message being answered, not its text.
        assertEquals("m6hello", ((ReplyToExtension) received.get(1)
                .getExtension("reply-to", "http://www.welsanor.com/im")).getBody());
        // The new row quotes the text of the answered message.
        ChatPaths.shownRow(chat, R.id.tvReplyBody, "Hello Alice");
    }
}
