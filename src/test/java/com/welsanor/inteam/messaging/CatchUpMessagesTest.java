/*
 * Checks the sign-in catch-up: a message is put into the backend's archive for 1001 before that
 * user signs in, then the test polls the app's message store for the id archiveMessage returned.
 * The stored message must belong to the sender's thread, carry the archived text and be unread.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/** A message sent while the user was away is fetched from the backend's archive at sign-in, unread. */
@RunWith(RobolectricTestRunner.class)
public class CatchUpMessagesTest {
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
    public void awayMessageIsFetchedUnread() throws Exception {
        // The returned id is the stanza id under which the app's store keys the fetched message.
        String id = backend.archiveMessage("1002@" + ImSession.DOMAIN + "/peer", "1001@" + ImSession.DOMAIN, false, "While you were away");
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");

        ChatMessageStore store = ChatMessageStore.getInstance(app);
        ImSession.await(() -> store.getMessage(id) != null);
        Message2 fetched = store.getMessage(id);
        // The thread is the sender's user part, without the domain or the resource.
        assertEquals("1002", fetched.threadId);
        // The store keeps the message text in the field named contentType.
        assertEquals("While you were away", fetched.contentType);
        assertFalse(fetched.isRead);
    }
}
