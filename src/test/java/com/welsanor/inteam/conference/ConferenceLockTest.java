/*
 * Verifies the details screen's lock action against a stub backend. The room object is taken from
 * the backend state first, so the waits can read its locked flag while the app runs. Each tap on
 * the lock row is followed by a wait until the backend flag and the shown icon agree.
 */
package com.welsanor.inteam.conference;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock button locks and unlocks the room; the icon follows the server's MeetmeLock events. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceLockTest {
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
     * Returns the resource id the lock image's drawable was created from, or 0 when no drawable is
     * set, so it can be compared with the expected lock or unlock drawable id.
     */
    private static int icon(ConferenceDetailsActivity details) {
        ImageView lock = details.findViewById(R.id.ivLock);
        return lock.getDrawable() == null ? 0 : shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void locksAndUnlocks() throws Exception {
        // The same live room object is read inside both wait conditions below, so its flag
        // reflects each request as the backend handles it.
        BackendState.Room room = backend.state().rooms.get("8000");
        ConferenceDetailsActivity details = ConferenceFlow.openRoom(RuntimeEnvironment.getApplication(), "8000");

        details.findViewById(R.id.llLock).performClick();
        ConferenceFlow.waitUntil(() -> room.locked && icon(details) == R.drawable.ic_meetme_conference_action_lock);

        details.findViewById(R.id.llLock).performClick();
        ConferenceFlow.waitUntil(() -> !room.locked && icon(details) == R.drawable.ic_meetme_conference_action_unlock);
    }
}
