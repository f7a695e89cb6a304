package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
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
import unnamed.ChatMessageStore;
import unnamed.ResendManager;
import unnamed.XmppConnectionManager;

/**
 * M6: text typed in the chat window reaches the other person, is stored, and leaves the resend
 * list once the server acknowledged it; an empty message is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {
    private Backend backend;
    private ImSession session;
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
        bob.addAsyncStanzaListener(stanza -> received.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);

        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        EditText input = chat.findViewById(R.id.sendText);
        input.setText("   ");
        chat.findViewById(R.id.flSend).performClick();
        input.setText("Hi Bob");
        chat.findViewById(R.id.flSend).performClick();

        ImSession.await(() -> !received.isEmpty());
        Message hi = received.get(0);
        assertEquals("Hi Bob", hi.getBody());
        assertEquals("Hi Bob", ChatMessageStore.getInstance(app).getMessage(hi.getStanzaId()).contentType);
        ResendManager resend = XmppConnectionManager.getInstance(app).getResendManager();
        ImSession.await(() -> !resend.containsMessage(hi.getStanzaId(), false) && !resend.containsMessage(hi.getStanzaId(), true));
        Thread.sleep(500);
        assertEquals(1, received.size());
        assertFalse(input.getText().toString().contains("Hi Bob"));
    }
}
