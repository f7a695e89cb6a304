/*
 * Checks the meet-me conference list against a stub backend that is started from its default seed
 * before each test and stopped after it. The test signs in through ConferenceFlow and waits until
 * the list shows two rows. It reads room 8000's status and the second row's subtitle, then joins a
 * participant on the backend, fires the pull-to-refresh listener itself and waits for the status
 * to change. Last, it taps the room and checks the room number handed to the details screen.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.ConferenceActivity;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The meet-me entry lists the server's rooms; pull to refresh shows who joined since; a tap opens the room. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceListTest {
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
     * Scans only the rows attached to the RecyclerView and returns null when no title equals room,
     * so callers compare with "[1]".equals(...) rather than calling a method on the result.
     */
    private static String status(RecyclerView rv, String room) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (room.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText())) {
                return ((TextView) rv.getChildAt(i).findViewById(R.id.tvStatus)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void listsRoomsAndRefreshes() throws Exception {
        ConferenceActivity list = ConferenceFlow.openConferences(RuntimeEnvironment.getApplication());
        RecyclerView rv = list.findViewById(R.id.rvConference);
        // The list loads asynchronously, so the test waits for both rooms' rows before reading any
        // status.
        ConferenceFlow.waitUntil(() -> rv.getChildCount() == 2);
        // With nobody joined, room 8000's status reads "[0]"; one join below turns it into "[1]".
        assertEquals("[0]", status(rv, "8000"));
        assertEquals(list.getString(R.string.meetme_max_participants, "5"),
                ((TextView) rv.getChildAt(1).findViewById(R.id.tvPrimarySubtitle)).getText().toString());

        backend.joinConference("8000", "1002", "Bob Example", false, false);
        SwipeRefreshLayout srl = list.findViewById(R.id.srlConference);
        // The refresh listener is taken from the private mListener field and called directly, in
        // place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        ConferenceFlow.waitUntil(() -> "[1]".equals(status(rv, "8000")));

        ConferenceDetailsActivity details = ConferenceFlow.openDetails(list, "8000");
        // The details screen gets the room number under the key published by the details
        // activity's companion.
        assertEquals("8000", details.getIntent().getStringExtra(
                com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity.Companion.getConferenceNumberKey()));
    }
}
