package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import java.time.Instant;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P3: while a timed override runs, today's schedule offers "deactivate override", which gives
 * the number back to its schedule. Both transports.
 */
@RunWith(RobolectricTestRunner.class)
public class DeactivateOverrideTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void deactivateOverRest() throws Exception {
        deactivate(PresenceFlow.REST);
    }

    @Test
    public void deactivateOverLegacy() throws Exception {
        deactivate(PresenceFlow.LEGACY);
    }

    private void deactivate(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        Switchboard plan = PresenceFlow.plan(backend);
        String away = PresenceFlow.statusId(backend, "Away");
        synchronized (plan) {
            long now = Instant.now().getEpochSecond();
            plan.mode = Switchboard.Mode.TIMED;
            plan.overrideId = "o99";
            plan.overrideStatusId = away;
            plan.overrideStart = now - 60;
            plan.overrideEnd = now + 7200;
        }
        AppCompatActivity screen = PresenceFlow.openTodaySchedule();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue("no deactivate item", PresenceFlow.await(() -> menu.findItem(R.id.action_deactivate_override) != null));

        screen.onOptionsItemSelected(menu.findItem(R.id.action_deactivate_override));
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SCHEDULE));
    }
}
