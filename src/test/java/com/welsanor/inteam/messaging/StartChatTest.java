package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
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
import unnamed.DomainManager;
import unnamed.NewLocalChatFragment;
import unnamed.NewRemoteChatFragment;

/** M10: "New chat" finds a saved contact or a person of a linked site and opens the chat with them. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {
    private Backend backend;
    private Application app;
    private ImSession session;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        if (session != null) {
            session.stop();
        }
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

    @Test
    public void linkedSitePersonIsLookedUpAndOpened() throws Exception {
        backend.config().linkedServers.add(new String[] {"east", "east.example"});
        // the IM sign-in names the linked sites
        session = new ImSession(app).signIn("1001");
        MainActivity main = session.main;
        MainLooperWait.await(() -> DomainManager.Companion.hasDomains(app));
        CreateConversationActivity picker = ChatPaths.openNewChat(main);
        ListView remote = ChatPaths.listOf(picker, NewRemoteChatFragment.class);
        View searchBox = (View) remote.getParent();
        ((EditText) searchBox.findViewById(R.id.searchText)).setText("Carol");
        searchBox.findViewById(R.id.flSearch).performClick();
        MainLooperWait.await(() -> remote.getAdapter().getCount() == 1);
        Intent chat = ChatPaths.pick(picker, remote, 0);
        assertEquals("1003", chat.getStringExtra("other_id"));
        assertEquals("east", chat.getStringExtra("serverName"));
    }
}
