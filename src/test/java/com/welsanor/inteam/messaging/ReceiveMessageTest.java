/*
 * Checks the path of one incoming chat message from bob (1002) to the app user 1001. The message
 * carries a delivery receipt request, and the test checks three results in turn. The app must
 * store it under its stanza id, post a notification whose text contains the body, and send back a
 * receipt naming that stanza id, which bob's async listener collects.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/**
 * A message from another account arrives, is stored, shows the message notification, and
 * its receipt request is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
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
    public void messageIsStoredNotifiedAndReceipted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        // Filled on Smack's listener threads and read by the test thread, hence a copy-on-write
        // list.
        List<String> receipts = new CopyOnWriteArrayList<>();
        StanzaFilter hasReceipt = stanza -> stanza.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) != null;
        // Records the id inside each receipt, which must equal the id of the message it
        // acknowledges.
        bob.addAsyncStanzaListener(stanza -> receipts.add(((DeliveryReceipt) stanza.getExtension(
                DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE)).getId()), hasReceipt);

        Message hello = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        hello.setStanzaId("m3hello");
        hello.setBody("Hello Alice");
        // Without this request the app has no reason to send the receipt awaited at the end.
        hello.addExtension(new DeliveryReceiptRequest());
        bob.sendStanza(hello);

        ChatMessageStore store = ChatMessageStore.getInstance(app);
        // Storing happens asynchronously, so the test waits on the main looper before reading the
        // message back.
        ImSession.await(() -> store.getMessage("m3hello") != null);
        Message2 stored = store.getMessage("m3hello");
        // The thread is keyed by the sender's user name alone, 1002, without domain or resource.
        assertEquals("1002", stored.threadId);
        // The stored message is expected to carry the body in its contentType field.
        assertEquals("Hello Alice", stored.contentType);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is awaited separately, because it can be posted after the message is
        // stored; it is looked up under id 5.
        ImSession.await(() -> shadowOf(nm).getNotification(5) != null);
        Notification notification = shadowOf(nm).getNotification(5);
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Hello Alice"));
        // The receipt must name m3hello, the stanza id bob set, not some id the app generated.
        ImSession.await(() -> receipts.contains("m3hello"));
    }
}
