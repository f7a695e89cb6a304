package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ContactDatabase;
import unnamed.NewLocalChatFragment;

/** M10: "New chat" finds a saved contact and opens the chat with their IM user. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {
    private Backend backend;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void savedContactOpensAChatWithTheirImUser() throws Exception {
        ChatPaths.saveContact(app, "Bob", "Example", "1002");
        new ContactDatabase(app).insert(); // a contact without an IM user is not offered

        CreateConversationActivity picker = ChatPaths.openNewChat(app, "1001");
        ListView local = ChatPaths.listOf(picker, NewLocalChatFragment.class);
        assertEquals(1, local.getAdapter().getCount());
        Intent chat = ChatPaths.pick(picker, local, 0);
        assertEquals("1002", chat.getStringExtra("other_id"));
        assertEquals("", chat.getStringExtra("serverName"));
    }
}
