/*
 * Tests the participant list of room 8000's details screen: the backend joins and removes
 * participants, and the test waits for the screen's rows to follow each change. Each row reads
 * "name <extension>" and rows stay in join order.
 */
package com.welsanor.inteam.conference;

import static org.junit.Assert.assertEquals;

import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A room's details list who is in it and follow the command channel's Meetme join and leave events. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDetailsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void showsParticipantsLive() throws Exception {
        // The returned id names this participant for leaveConference later.
        String bob = backend.joinConference("8000", "1002", "Bob Example", false, false);
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");
        // Only Bob is in the room when it opens.
        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).equals(
                Collections.singletonList("Bob Example <1002>")));

        backend.joinConference("8000", "1003", "Carol Example", true, true);
        // Waits for the count first, then checks both rows in join order.
        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).size() == 2);
        assertEquals(Arrays.asList("Bob Example <1002>", "Carol Example <1003>"), ConferenceFlow.rows(details));

        // Removes Bob by his id; only Carol's row should remain.
        backend.leaveConference("8000", bob);
        ConferenceFlow.waitUntil(() -> ConferenceFlow.rows(details).equals(
                Collections.singletonList("Carol Example <1003>")));
    }
}
