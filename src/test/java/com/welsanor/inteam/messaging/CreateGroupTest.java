/*
 * Drives "New group" from the chat tab as 1001 with two saved contacts, checks the backend's state
 * for the created group and its roles, then checks what 1002 receives. A second connection for
 * 1002 collects stanzas carrying the app's group extension, and the first such message of type
 * normal must be an INVITE naming the group's MUC room. 1002 then joins that room and waits until
 * 1001's occupant appears, which shows the app joined its own room. The peer connection, session
 * and backend are torn down in that order.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.group.CreateGroupConversationActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import com.welsanor.messaging.common.Messaging;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.GroupExtension;

/** "New group" creates the group at the server and its MUC room, and invites the members, who can join it. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {
    /**
     * Namespace of the app's own message extensions, used by both the invitation filter and the
     * extension lookup.
     */
    private static final String NS = "http://www.welsanor.com/im";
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
    public void newGroupIsCreatedJoinedAndMembersInvited() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The group form lists the saved contacts, so these two rows are what the picker shows.
        ChatPaths.saveContact(app, "Bob", "Example", "1002");
        ChatPaths.saveContact(app, "Carol", "Example", "1003");
        session = new ImSession(app).signIn("1001");
        bob = ImSession.peer("1002");
        // Created before the group is made so that an invitation arriving early is still queued
        // for nextResult.
        PacketCollector invites = bob.createPacketCollector(new StanzaExtensionFilter("group", NS));

        session.main.findViewById(R.id.menu_chat_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        session.main.findViewById(R.id.buttonTwo).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Option 1 of the chat tab's dialog is "New group".
        shadowOf(options).clickOnItem(1);
        Intent started = shadowOf(session.main).getNextStartedActivity();
        assertEquals(CreateGroupConversationActivity.class.getName(), started.getComponent().getClassName());
        CreateGroupConversationActivity form = Robolectric.buildActivity(CreateGroupConversationActivity.class, started).setup().get();

        ((EditText) form.findViewById(R.id.groupName)).setText("Night shift");
        ListView contacts = form.findViewById(R.id.lvSearch);
        assertEquals(2, contacts.getAdapter().getCount());
        // Tapping each row selects it, so both contacts become members.
        for (int i = 0; i < 2; i++) {
            contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
        }
        // This form's own buttonTwo submits the group.
        form.findViewById(R.id.buttonTwo).performClick();

        // Either outcome ends the wait; the later assertion then requires that the form has
        // finished.
        MainLooperWait.await(() -> shadowOf(form).getNextStartedActivity() != null || form.isFinishing());
        String id = null;
        // The backend's threads change its state while the test iterates over it, so the loop
        // holds the state's lock.
        synchronized (backend.state()) {
            for (BackendState.Group g : backend.state().groups.values()) {
                if ("Night shift".equals(g.name)) {
                    id = g.uniqueId;
                    // The creator is stored as OWNER and each picked contact as MEMBER.
                    assertEquals("OWNER", g.members.get("1001"));
                    assertEquals("MEMBER", g.members.get("1002"));
                    assertEquals("MEMBER", g.members.get("1003"));
                }
            }
        }
        assertNotNull("group not created at the server", id);
        assertTrue(form.isFinishing());

        String room = id + "@conference." + ImSession.DOMAIN;
        Message invite = null;
        // nextResult returns null after 10_000 ms with no stanza, which ends the loop and fails
        // the assertion below.
        for (Message m; (m = (Message) invites.nextResult(10_000)) != null; ) {
            // Only a message of type normal counts as the invitation; other stanzas carrying the
            // group element are skipped.
            if (m.getType() == Message.Type.normal) {
                invite = m;
                break;
            }
        }
        assertNotNull("no invitation reached 1002", invite);
        GroupExtension group = invite.getExtension("group", NS);
        assertEquals(GroupExtension.GroupAction.INVITE, group.getAction());
        // The first JID in the extension is the room's, built from the server's group id.
        assertEquals(room, group.getJids().get(0));

        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        muc.join("bob");
        // In the room, the app's occupant is named by its full JID after the room JID and a slash.
        String alice = room + "/" + Messaging.getInstance().getFullJid(app);
        // the occupants' presences reach Smack's listener after join() returns
        MainLooperWait.await(() -> muc.getOccupants().contains(alice));
    }
}
