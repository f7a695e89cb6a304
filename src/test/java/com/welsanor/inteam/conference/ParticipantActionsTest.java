/*
 * Exercises participant actions in room 8000 against a stub backend with two participants joined
 * before the screen opens. The test mutes one row through its icon. It then picks scope items from
 * the action bar's popup: unmute for all, then kick for non-admins. After each step it waits until
 * the backend state or the shown rows reflect the change.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A row's mute icon mutes that participant; the bar's Unmute/Kick act on all or the non-admins. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantActionsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Clicking the action opens a popup kept in mPopupWindow, a private field declared two classes
     * above the details activity, and the scope item is clicked in that popup's content view; the
     * lookup depends on that class depth.
     */
    private static void chooseFromBar(ConferenceDetailsActivity details, int action, int scope) throws Exception {
        details.findViewById(action).performClick();
        java.lang.reflect.Field field = details.getClass().getSuperclass().getSuperclass().getDeclaredField("mPopupWindow");
        field.setAccessible(true);
        ((PopupWindow) field.get(details)).getContentView().findViewById(scope).performClick();
    }

    @Test
    public void mutesUnmutesAndKicks() throws Exception {
        // Bob is joined with both flags false and Carol with the last flag true; only Carol's row
        // survives the non-admin kick below.
        String bob = backend.joinConference("8000", "1002", "Bob Example", false, false);
        String carol = backend.joinConference("8000", "1003", "Carol Example", false, true);
        BackendState.Room room = backend.state().rooms.get("8000");
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");
        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).size() == 2);

        // the second row is Carol (user number 2): her mute icon mutes her, not the first one
        RecyclerView rv = details.findViewById(R.id.rvParticipants);
        rv.getChildAt(1).findViewById(R.id.flMuted).performClick();
        ConferenceFlow.waitUntil(() -> room.participants.get(carol).muted);
        // Muting one row must leave the other participant unmuted.
        assertFalse(room.participants.get(bob).muted);

        chooseFromBar(details, R.id.llUnMute, R.id.flAll);
        // Unmute with the all scope must clear Carol's mute on the backend.
        ConferenceFlow.waitUntil(() -> !room.participants.get(carol).muted);

        chooseFromBar(details, R.id.llKick, R.id.flNonAdmin);
        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).equals(
                Collections.singletonList("Carol Example <1003>")));
        // Carol must still be in the backend's room after the kick, not only in the shown list.
        assertTrue(room.participants.containsKey(carol));
    }
}
