/*
 * Runs the broadcast path end to end under Robolectric against a freshly started backend stub.
 * User 1003 signs in, the backend pushes a list for 1001 and 1002, and the test waits until the
 * app has stored it. A second XMPP connection for 1001 joins the list's MUC room and collects
 * every message with a body. The test then walks the chat tab's dialog to the list screen, picks
 * the list and opens the chat window with the broadcast extras. Typed text must reach the room
 * once and be drawn as one row. A one-to-one message arriving later must neither close the window,
 * retitle it nor cause another send.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.broadcast.BroadcastListActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.ChatMessageStore;
import unnamed.MessageInfoStore;

/**
 * A broadcast list pushed by the server is fetched, picked on the broadcast screen by its name,
 * and the text typed in the broadcast window reaches the list's room, which this phone has not joined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BroadcastListTest {
    private Backend backend;
    private ImSession session;
    private XMPPTCPConnection alice;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        // A failed assertion can end the test before the peer or the session exists, so each
        // teardown step is guarded.
        if (alice != null) {
            alice.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        // Stopped last, after both clients that talk to it have gone.
        backend.stop();
    }

    @Test
    public void pushedListIsPickedAndTheTextReachesItsRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1003");
        MainActivity main = session.main;
        // The returned id is the room's local part and the only value expected in the window's
        // broadcastGroups extra.
        String listId = backend.addBroadcastList("1003", "Night shift", "1001", "1002");
        // The push reaches the app asynchronously, so this polls the main looper until exactly one
        // stored list is loaded.
        MainLooperWait.await(() -> MessageInfoStore.loadBroadcastList(app).size() == 1);
        // 1001 is in the list's room (without the history earlier runs left); this phone has not joined it
        alice = ImSession.peer("1001");
        DiscussionHistory noHistory = new DiscussionHistory();
        noHistory.setMaxStanzas(0);
        // The room JID is the list id plus "@conference." plus the session domain, and join waits
        // up to 10_000 ms for the room to answer.
        MultiUserChatManager.getInstanceFor(alice).getMultiUserChat(listId + "@conference." + ImSession.DOMAIN).join("alice", null, noHistory, 10_000);
        // The Smack listener adds from its own thread while the test thread reads, hence a
        // copy-on-write list.
        List<Message> inRoom = new CopyOnWriteArrayList<>();
        // The filter passes only messages with a body, so presences and bodiless stanzas never
        // count toward the checks at the end.
        alice.addAsyncStanzaListener(stanza -> inRoom.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);

        main.findViewById(R.id.menu_chat_layout).performClick();
        // Idling runs the tab switch so that buttonTwo belongs to the now shown chat tab.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonTwo).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's third option, index 2, is the broadcast list; other tests take 0 for a new
        // chat and 1 for a new group.
        assertEquals(3, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(2);
        // Robolectric only records the started intent, so the test builds the next screen from it
        // itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastListActivity.class.getName(), started.getComponent().getClassName());

        BroadcastListActivity screen = Robolectric.buildActivity(BroadcastListActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.chatsList);
        assertEquals(1, list.getAdapter().getCount());
        // Each row's root view is the TextView holding the list's name.
        assertEquals("Night shift", ((TextView) list.getChildAt(0)).getText().toString());
        // The list has to be selected first; the broadcast menu item then starts the chat window
        // for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.action_broadcast);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isBroadcasting", false));
        assertArrayEquals(new String[] {listId}, chat.getStringArrayExtra("broadcastGroups"));

        // another chat's message at the server is no history of the broadcast window
        backend.archiveMessage("1001@" + ImSession.DOMAIN + "/peer", "1003@" + ImSession.DOMAIN, false, "Noch da? 42");
        ConversationActivity window = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        // Waits until the history load ends and the refresh spinner stops, so the sent row is not
        // replaced by a reload.
        MainLooperWait.await(() -> !((SwipeRefreshLayout) window.findViewById(R.id.srlMessages)).isRefreshing());
        ((EditText) window.findViewById(R.id.sendText)).setText("Shift starts at 8");
        window.findViewById(R.id.flSend).performClick();
        // Blocks until the peer's listener has seen a bodied message in the room.
        MainLooperWait.await(() -> !inRoom.isEmpty());
        assertEquals("Shift starts at 8", inRoom.get(0).getBody());
        // The row's parent is the message list, so a count of 1 means the archived message was not
        // shown and the sent text appears only once.
        assertEquals(1, ((ViewGroup) ChatPaths.shownRow(window, R.id.tvBody, "Shift starts at 8").getParent()).getChildCount());

        // a message for another chat arrives while the broadcast window is open
        Message hello = new Message("1003@" + ImSession.DOMAIN, Message.Type.chat);
        // A fixed stanza id lets the store be queried for this exact message.
        hello.setStanzaId("m14hello");
        hello.setBody("Hello Carol");
        alice.sendStanza(hello);
        MainLooperWait.await(() -> ChatMessageStore.getInstance(app).getMessage("m14hello") != null);
        // Idling runs whatever the window does in reaction to the stored message before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isFinishing());
        assertEquals("Broadcast message", ((TextView) window.findViewById(R.id.windowHeading)).getText().toString());
        // Still one: the incoming chat message did not make the window send again to the room.
        assertEquals(1, inRoom.size());
    }
}
