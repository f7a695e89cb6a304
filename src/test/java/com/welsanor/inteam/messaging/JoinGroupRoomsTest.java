/*
 * Checks that a group listed at IM init becomes a joined MUC room that other members can see. The
 * test seeds g2room with 1001 as owner and 1002 as member, signs 1001 in, and waits until the app
 * reports the room joined. It then connects 1002, joins the same room as "bob", and waits for the
 * app user to show up in Smack's occupant list.
 */
package com.welsanor.inteam.messaging;


import android.app.Application;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.messaging.common.Messaging;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The groups that IM init lists are joined as MUC rooms, where the other members see the user. */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupRoomsTest {
    private Backend backend;
    private ImSession session;
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Seeded before sign-in, so IM init already lists this room.
        ImSession.seedTeamRoom(backend, "g2room");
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
    public void groupFromInitIsJoined() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        // Bob joins only after this, so the app user is already an occupant when bob's join brings
        // in the room's presences.
        ImSession.await(() -> Messaging.getInstance().getGroupJoinedMap().containsKey("g2room"));

        bob = ImSession.peer("1002");
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat("g2room@conference." + ImSession.DOMAIN);
        room.join("bob");
        String alice = "g2room@conference." + ImSession.DOMAIN + "/" + Messaging.getInstance().getFullJid(app);
        // the occupants' presences reach Smack's listener after join() returns
        MainLooperWait.await(() -> room.getOccupants().contains(alice));
    }
}
