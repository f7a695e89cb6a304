/*
 * Checks the chat tab's conversation list: one archived message from 1002 is fetched at sign-in,
 * then the tab is opened and its single row must show that message as subtitle and an unread count
 * of 1. Each wait polls, because both the fetch and the list's loading run asynchronously.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;

/** The Chat tab lists the conversation with its last message and unread count. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    private Backend backend;
    private ImSession session;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void chatTabShowsConversationWithUnreadCount() throws Exception {
        String id = backend.archiveMessage("1002@" + ImSession.DOMAIN + "/peer", "1001@" + ImSession.DOMAIN, false, "See you at ten");
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        // The tab reads the store, so the message has to be stored before the tab is opened or the
        // list could come up empty.
        ImSession.await(() -> ChatMessageStore.getInstance(app).getMessage(id) != null);

        session.main.findViewById(R.id.menu_chat_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView chats = session.main.findViewById(R.id.chatsList);
        // The adapter stays null until the tab's list is set up, so the wait checks for null
        // before counting.
        ImSession.await(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        // getView builds a fresh row from the adapter, so no layout pass is needed to read its
        // texts.
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("See you at ten", ((TextView) row.findViewById(R.id.tvSubTitle)).getText().toString());
        // The one stored, unread message gives the count "1".
        assertEquals("1", ((TextView) row.findViewById(R.id.tvUnreadCount)).getText().toString());
    }
}
