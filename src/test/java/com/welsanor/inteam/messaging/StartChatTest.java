/*
 * Two tests of the new-chat picker. The first saves contact Bob with IM user 1002 and a second
 * contact with no IM user. It checks that only Bob is offered, opens the chat, and sends a text
 * with non-ASCII letters to a raw 1002 connection. It then has 1002 answer and checks that the
 * answer is drawn below the sent row. The second adds a linked server to the backend's config
 * before sign-in, searches the remote list for "Carol" and checks that the chat opens for 1003 on
 * "east". The teardown disconnects the peer, stops the session, then stops the backend, skipping
 * any that a test did not create.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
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
import unnamed.ChatMessageStore;
import unnamed.ContactDatabase;
import unnamed.DomainManager;
import unnamed.NewLocalChatFragment;
import unnamed.NewRemoteChatFragment;

/**
 * "New chat" finds a saved contact or a person of a linked site and opens the chat with them;
 * in the new chat a sent text is drawn at once and reaches the contact, whose answer is drawn below it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartChatTest {
    private Backend backend;
    private Application app;
    private ImSession session;
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // The application is taken once here and used by both tests and the helpers.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        if (bob != null) {
            bob.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void savedContactOpensAChatWithTheirImUser() throws Exception {
        ChatPaths.saveContact(app, "Bob", "Example", "1002");
        // Inserts a contact row with no IM user.
        new ContactDatabase(app).insert(); // a contact without an IM user is not offered

        session = new ImSession(app).signIn("1001");
        CreateConversationActivity picker = ChatPaths.openNewChat(session.main);
        ListView local = ChatPaths.listOf(picker, NewLocalChatFragment.class);
        // Exactly one row, so the contact with no IM user was left out.
        assertEquals(1, local.getAdapter().getCount());
        Intent chat = ChatPaths.pick(picker, local, 0);
        assertEquals("1002", chat.getStringExtra("other_id"));
        // An empty server name is what the local list gives for a contact on the user's own site.
        assertEquals("", chat.getStringExtra("serverName"));

        // neither the phone nor the server holds messages between them
        bob = ImSession.peer("1002");
        List<String> received = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), MessageWithBodiesFilter.INSTANCE);
        ConversationActivity window = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        SwipeRefreshLayout fetching = window.findViewById(R.id.srlMessages);
        // Waits until the window's swipe-refresh spinner stops, meaning its initial load has
        // finished, before typing.
        MainLooperWait.await(() -> !fetching.isRefreshing());
        // The peer's check compares whole strings, so the non-ASCII letters must arrive unchanged.
        String text = "Hej Bob, första meddelandet";
        ((EditText) window.findViewById(R.id.sendText)).setText(text);
        window.findViewById(R.id.flSend).performClick();
        MainLooperWait.await(() -> received.contains(text));
        ChatPaths.shownRow(window, R.id.tvBody, text);
        // A grace period, then exactly one copy of the text must have arrived.
        Thread.sleep(500);
        assertEquals(1, received.stream().filter(text::equals).count());

        Message answer = new Message("1001@" + ImSession.DOMAIN, Message.Type.chat);
        answer.setStanzaId("m10answer");
        answer.setBody("Hej Alice");
        bob.sendStanza(answer);
        MainLooperWait.await(() -> ChatMessageStore.getInstance(app).getMessage("m10answer") != null);
        // Runs the main looper's pending work, so the stored answer is drawn before the positions
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // A larger top means lower on screen, so the answer is drawn below the sent text.
        assertTrue(ChatPaths.shownRow(window, R.id.tvBody, "Hej Alice").getTop()
                > ChatPaths.shownRow(window, R.id.tvBody, text).getTop());
    }

    @Test
    public void linkedSitePersonIsLookedUpAndOpened() throws Exception {
        // A linked server given as short name and host; the chosen chat later carries the short
        // name "east" as its server name.
        backend.config().linkedServers.add(new String[] {"east", "east.example"});
        // the IM sign-in names the linked sites
        session = new ImSession(app).signIn("1001");
        MainActivity main = session.main;
        // The linked sites are known only after sign-in, so the picker opens once they are stored.
        MainLooperWait.await(() -> DomainManager.Companion.hasDomains(app));
        CreateConversationActivity picker = ChatPaths.openNewChat(main);
        ListView remote = ChatPaths.listOf(picker, NewRemoteChatFragment.class);
        // The search field and button sit in the list's parent view.
        View searchBox = (View) remote.getParent();
        ((EditText) searchBox.findViewById(R.id.searchText)).setText("Carol");
        searchBox.findViewById(R.id.flSearch).performClick();
        // The search must return exactly one person, whose row is then picked.
        MainLooperWait.await(() -> remote.getAdapter().getCount() == 1);
        Intent chat = ChatPaths.pick(picker, remote, 0);
        assertEquals("1003", chat.getStringExtra("other_id"));
        assertEquals("east", chat.getStringExtra("serverName"));
    }
}
