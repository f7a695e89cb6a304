/*
 * Tests that the deactivate-override menu item on today's schedule returns the account's plan from
 * a timed override to its schedule. Each test starts a backend of one server version and writes a
 * timed override straight into the plan under its lock, as another device would. It then opens the
 * schedule screen and idles the main looper until the plan's mode reads SCHEDULE. Two tests run
 * that path over REST and legacy. The third starts the override after the screen has loaded and
 * refreshes only the Busy tab.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import java.lang.reflect.Field;
import java.time.Instant;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While a timed override runs, today's schedule offers "deactivate override", which gives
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

    /**
     * The override starts elsewhere while the screen is open and only the Busy tab is pulled to
     * refresh, so the Available tab never saw it and holds no override to name: one tap still
     * ends it.
     */
    @Test
    public void deactivateSeenOnlyBySecondTab() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        Switchboard plan = PresenceFlow.plan(backend);
        AppCompatActivity screen = PresenceFlow.openTodaySchedule();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue("no override item", PresenceFlow.await(() -> menu.findItem(R.id.action_override) != null));
        // The override begins only after the screen has loaded and shown the override item, so the
        // first load knows nothing of it.
        startOverride(plan);

        ((TabLayout) screen.findViewById(R.id.tlTodaySchedule)).getTabAt(1).select();
        // The tag is the one FragmentPagerAdapter gives the page at position 1 of the pager, here
        // the Busy tab.
        View busy = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpTodaySchedule + ":1").getView();
        // SwipeRefreshLayout keeps its listener in a private field; calling onRefresh on it
        // directly does what a finished pull would do, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(busy.findViewById(R.id.srlTodaySchedule))).onRefresh();
        RecyclerView list = busy.findViewById(R.id.rvStatus);
        assertTrue("no override shown", PresenceFlow.await(() -> PresenceFlow.findRow(list, "Away **") != null));
        assertTrue("no deactivate item", PresenceFlow.await(() -> menu.findItem(R.id.action_deactivate_override) != null));

        // Only the Busy tab has fetched the override, so this checks that deactivation works
        // without the Available tab's data.
        screen.onOptionsItemSelected(menu.findItem(R.id.action_deactivate_override));
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SCHEDULE));
        assertTrue("override still shown", PresenceFlow.await(() -> PresenceFlow.findRow(list, "Away **") == null));
        assertTrue("override not offered again", PresenceFlow.await(() -> menu.findItem(R.id.action_override) != null
                && menu.findItem(R.id.action_override).isVisible()));
    }

    private void deactivate(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        Switchboard plan = PresenceFlow.plan(backend);
        // Here the override exists before the screen opens, so the first load already shows it and
        // offers the deactivate item.
        startOverride(plan);
        AppCompatActivity screen = PresenceFlow.openTodaySchedule();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue("no deactivate item", PresenceFlow.await(() -> menu.findItem(R.id.action_deactivate_override) != null));

        screen.onOptionsItemSelected(menu.findItem(R.id.action_deactivate_override));
        assertTrue(PresenceFlow.await(() -> plan.mode == Switchboard.Mode.SCHEDULE));
    }

    /** Away for two hours from a minute ago, as another device would set it. */
    private void startOverride(Switchboard plan) {
        String away = PresenceFlow.statusId(backend, "Away");
        // The backend reads the plan on its own threads, so all five fields change under its lock
        // and no request sees a half-written override.
        synchronized (plan) {
            long now = Instant.now().getEpochSecond();
            plan.mode = Switchboard.Mode.TIMED;
            plan.overrideId = "o99";
            plan.overrideStatusId = away;
            // Times are epoch seconds: the window runs from 60 seconds ago to 7200 seconds (two
            // hours) ahead, so it is active when the screen loads.
            plan.overrideStart = now - 60;
            plan.overrideEnd = now + 7200;
        }
    }
}
