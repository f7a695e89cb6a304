/*
 * Checks that opening a one-to-one chat sends two markers: a read-conversation element to the
 * sender and a view-conversation element to the user's other connections. Bob (1002) sends chat
 * message m7hello, and a second 1001 connection, "tablet", stands for the other device. Once the
 * app has stored the message, building the chat window for 1002 must make both listeners fire.
 * Both markers must name m7hello as the last message, and the view marker's target must be 1002's
 * bare JID.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import unnamed.ReadConversationExtension;
import unnamed.ViewConversationExtension;

/**
 * Opening a conversation tells the sender that their message was read, and the user's other
 * devices how far the conversation was viewed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadSyncTest {
    private static final String NS = "http://www.welsanor.com/im";
    private Backend backend;
    private ImSession session;
    private XMPPTCPConnection bob;
    /**
     * A second login of 1001 with resource "peer"; it receives what the app sends to the user's
     * own other connections.
     */
    private XMPPTCPConnection tablet;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        // Either connection can still be null if the test failed before creating it.
        for (XMPPTCPConnection c : new XMPPTCPConnection[] {bob, tablet}) {
            if (c != null) {
                c.disconnect();
            }
        }
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void openingTheChatSendsReadAndView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        tablet = ImSession.peer("1001");
        List<ReadConversationExtension> reads = new CopyOnWriteArrayList<>();
        // The filter passes only stanzas carrying the extension. Smack calls async listeners on
        // its own threads, hence the copy-on-write lists the test thread reads.
        bob.addAsyncStanzaListener(s -> reads.add(s.getExtension("read-conversation", NS)),
                s -> s.getExtension("read-conversation", NS) != null);
        List<ViewConversationExtension> views = new CopyOnWriteArrayList<>();
        tablet.addAsyncStanzaListener(s -> views.add(s.getExtension("view-conversation", NS)),
                s -> s.getExtension("view-conversation", NS) != null);

        Message hello = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        hello.setStanzaId("m7hello");
        hello.setBody("Read me");
        bob.sendStanza(hello);
        // The chat is opened only once the message is stored, so the window has a last message to
        // mark as read.
        ImSession.await(() -> ChatMessageStore.getInstance(app).getMessage("m7hello") != null);

        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        Robolectric.buildActivity(ConversationActivity.class, open).setup();

        // Runs the main looper until both markers have arrived; each list can hold several, and
        // only the first is checked.
        ImSession.await(() -> !reads.isEmpty() && !views.isEmpty());
        assertEquals("m7hello", reads.get(0).getLastMsgId());
        // The view marker names the conversation, 1002's bare JID, not the sending resource.
        assertEquals("1002@" + ImSession.DOMAIN, views.get(0).getTarget());
        assertEquals("m7hello", views.get(0).getLastMsgId());
    }
}
