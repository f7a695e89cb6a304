/*
 * Checks what happens to a screen-sharing offer, up to its display only. Bob (1002) sends a chat
 * message with a screen-sharing extension for session s42 in streaming mode and no body. The app
 * must store it in 1002's thread with a marker built from the session id in its encryption field.
 * Opening the chat with 1002 must then show exactly one row, a system message whose body text is
 * the session id.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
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
import unnamed.Message2;
import unnamed.ScreenSharingExtension;
import unnamed.ScreenSharingUtils;

/**
 * Only the offer: a screen-sharing offer from a peer is kept as a screen-sharing event of
 * the chat and shown in its chat window. Nothing in the code opens the chat window in the mode
 * that answers an offer and plays the stream (its "doStartScreensharing" extra is set nowhere).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private Backend backend;
    private ImSession session;
    /**
     * Closed in stop() only if the test got as far as connecting it.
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
    public void offerIsShownInTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        Message offer = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        offer.setStanzaId("m18offer");
        // The offer has no body; the extension alone makes it a screen-sharing event.
        offer.addExtension(new ScreenSharingExtension("s42", ScreenSharingUtils.SharingMode.Streaming));
        bob.sendStanza(offer);

        ChatMessageStore store = ChatMessageStore.getInstance(app);
        ImSession.await(() -> store.getMessage("m18offer") != null);
        Message2 stored = store.getMessage("m18offer");
        assertEquals("1002", stored.threadId);
        // The marker is the stored field's string form, with the session id after the colon.
        assertEquals("ScreenSharingSystemMessage:s42", String.valueOf(stored.encryption));

        // isMUC is not set here, unlike in the group test, so the window opens as a one-to-one
        // chat with 1002.
        Intent open = new Intent(app, ConversationActivity.class).putExtra("other_id", "1002").putExtra("serverName", "");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        RecyclerView list = chat.findViewById(R.id.listMessages);
        // Waits for the adapter to be attached and to hold exactly one item, the offer, since
        // nothing else was exchanged in this chat.
        MainLooperWait.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a holder for row 0 through the adapter itself, so the check reads the
        // view the adapter builds for the offer's view type.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        // The system-message row shows the session id from the offer.
        assertEquals("s42", ((TextView) row.itemView.findViewById(R.id.tvSystemMessageBody)).getText().toString());
    }
}
