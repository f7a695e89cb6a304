/*
 * Drives the group details screen end to end against a backend started for each test and the XMPP
 * server, with the signed-in user 1001 as the room's owner. A second account, 1002, joins the room
 * as "bob", and a packet collector on that connection records what the room relays. The test then
 * renames the group, adds 1003 through the invite picker, promotes 1002, removes 1003 and leaves.
 * After each step it checks both the backend's group record, read under its lock by group() and
 * members(), and the matching app element in the room via nextInRoom. The steps depend on their
 * order: 1003 must be added before it can be removed. nextInRoom also discards the messages it
 * skips, so each element has to be awaited in the order the room sends it.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.group.GroupConversationDetailsActivity;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import com.welsanor.messaging.common.Messaging;
import java.util.Map;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.NewLocalChatFragment;
import unnamed.Participant;

/** The group details screen renames the group, adds, promotes and removes members, and leaves. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {
    /**
     * Namespace under which nextInRoom looks for the app's own elements in room messages: title,
     * command and kick.
     */
    private static final String NS = "http://www.welsanor.com/im";
    /**
     * Used both as the backend group's key and as the local part of the MUC room JID built in the
     * test.
     */
    private static final String ROOM = "g12room";
    private Backend backend;
    private ImSession session;
    /**
     * The second account's own connection. It is disconnected in stop() before the app session,
     * and stays null if the test fails before connecting it.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        // A fresh backend for every test, so the group state seeded below starts the same each
        // time.
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Seeded before sign-in, so the room already exists when the app joins its groups after IM
        // init.
        ImSession.seedTeamRoom(backend, ROOM);
    }

    @After
    public void stop() {
        if (bob != null) {
            // Only connected once the test reaches peer(), hence the null check.
            bob.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        // Stopped last, after both clients that talk to it.
        backend.stop();
    }

    @Test
    public void ownerRenamesAddsPromotesRemovesAndLeaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Carol is the only saved contact, so the invite picker later lists exactly one row
        // (checked below), mapped to user 1003.
        ChatPaths.saveContact(app, "Carol", "Example", "1003");
        session = new ImSession(app).signIn("1001");
        // Waits for the app to join the room before bob joins and starts collecting, so the room
        // messages the app sends later reach bob.
        ImSession.await(() -> Messaging.getInstance().getGroupJoinedMap().containsKey(ROOM));
        bob = ImSession.peer("1002");
        String roomJid = ROOM + "@conference." + ImSession.DOMAIN;
        MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(roomJid).join("bob");
        // Created after bob has joined, so it only holds groupchat messages the room relays from
        // this point on.
        PacketCollector inRoom = bob.createPacketCollector(MessageTypeFilter.GROUPCHAT);

        // the chat window of the group (as the chat list opens it) hands over to its details
        Intent open = new Intent(app, ConversationActivity.class).putExtra("other_id", ROOM).putExtra("isMUC", true).putExtra("serverName", "");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        chat.findViewById(R.id.flInfo).performClick();
        // Robolectric only records the started activity. The details screen is built from that
        // intent, so it gets exactly the extras the chat window set.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupConversationDetailsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GroupConversationDetailsActivity> controller = Robolectric.buildActivity(GroupConversationDetailsActivity.class, started).setup();
        GroupConversationDetailsActivity details = controller.get();

        // rename: the server's name, and a <title> in the room
        details.findViewById(R.id.edit_group_name).performClick();
        ((EditText) details.findViewById(R.id.groupName)).setText("Night team");
        details.findViewById(R.id.edit_save_group_name).performClick();
        // Waits on the server's record of the name, not on the screen; the title message is
        // checked next.
        MainLooperWait.await(() -> "Night team".equals(group().name));
        assertNotNull(nextInRoom(inRoom, "title"));

        // add: the invite screen adds the picked contact at the server
        details.findViewById(R.id.buttonTwo).performClick();
        // The add button opens the contact picker with the room id in "invitingTo", which is how
        // the picker knows which group to add to.
        Intent invite = shadowOf(details).getNextStartedActivity();
        assertEquals(CreateConversationActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(ROOM, invite.getStringExtra("invitingTo"));
        CreateConversationActivity picker = Robolectric.buildActivity(CreateConversationActivity.class, invite).setup().get();
        ListView contacts = ChatPaths.listOf(picker, NewLocalChatFragment.class);
        assertEquals(1, contacts.getAdapter().getCount());
        // Row 0 is Carol, the single contact; clicking her adds 1003 at the server and finishes
        // the picker.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        MainLooperWait.await(() -> picker.isFinishing());
        // The newly added member gets the role MEMBER at the server.
        assertEquals("MEMBER", members().get("1003"));
        // Pauses and resumes the details screen, as returning from the picker would, before
        // memberAction reads its participants.
        controller.pause().resume();

        // make 1002 admin, then remove 1003
        memberAction(details, "1002", 2);
        MainLooperWait.await(() -> "OWNER".equals(members().get("1002")));
        assertNotNull(nextInRoom(inRoom, "command"));
        // Option 1 removes the member; the room then carries a kick element.
        memberAction(details, "1003", 1);
        MainLooperWait.await(() -> !members().containsKey("1003"));
        assertNotNull(nextInRoom(inRoom, "kick"));

        // leave: the user is removed at the server and the screen closes
        details.findViewById(R.id.leaveGroup).performClick();
        // Leaving asks for confirmation; this confirms it through the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.await(() -> !members().containsKey("1001") && details.isFinishing());
        // The details screen must finish with exactly this result code for its caller.
        assertEquals(133123, shadowOf(details).getResultCode());
        // The group itself remains at the server with 1002 in it after the owner leaves.
        assertTrue(members().containsKey("1002"));
    }

    /** Taps the member's row and picks the option (0 details, 1 remove, 2 make admin). */
    private static void memberAction(GroupConversationDetailsActivity details, String user, int option) {
        ListView list = details.findViewById(R.id.groupOccupants);
        // Keeps the last index whose vCard JID equals user; -1 means no match.
        int row = -1;
        for (int i = 0; i < details.participants.size(); i++) {
            Participant p = details.participants.get(i);
            if (user.equals(p.vCard.getJabberId())) {
                row = i;
            }
        }
        // row > 0 also fails on a match at index 0, so the member must not be in the first row.
        assertTrue(user + " not listed", row > 0);
        // Passes the row as both position and id, with a fresh view from the adapter for that row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The option index picks from the dialog the row click opened, as listed in the javadoc.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** Runs the main looper (the app sends from its response handlers) until the room carries the element. */
    private static Message nextInRoom(PacketCollector inRoom, String element) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Message[] found = new Message[1];
        MainLooperWait.await(() -> {
            // pollResult does not block and returns null once the collector is empty. Messages
            // without the element are consumed and lost, so a later call cannot find them.
            for (Message m; found[0] == null && (m = (Message) inRoom.pollResult()) != null; ) {
                if (m.getExtension(element, NS) != null) {
                    found[0] = m;
                }
            }
            // Returning false makes MainLooperWait idle the looper again, which lets the app's
            // response handlers send.
            return found[0] != null;
        });
        return found[0];
    }

    private BackendState.Group group() {
        // Locks the same state object that seedTeamRoom locks, so the read does not overlap
        // backend updates.
        synchronized (backend.state()) {
            return backend.state().groups.get(ROOM);
        }
    }

    private Map<String, String> members() {
        synchronized (backend.state()) {
            // Copies the map under the lock, so the wait conditions can query it without holding
            // the lock while the backend changes the group.
            return new java.util.HashMap<>(group().members);
        }
    }
}
