/*
 * Tests the pickup group: the settings screen's list lets the user choose neighbours, its store
 * keeps at most three, and the dialer shows one button per stored neighbour. The test clicks four
 * rows to hit the cap, then taps the first dialer button and checks that the core's new call goes
 * to "*8" plus that neighbour's extension on the local host. The backend is started with two extra
 * users and stopped after CallsFlow.shutDown.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.settings.pickupgroup.PickupGroupSelectionActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import unnamed.LinphoneManager;
import unnamed.PickupNeighbour;

/** The settings' pickup group screen keeps up to three neighbours; the dialer picks up with prefix + extension. */
@RunWith(RobolectricTestRunner.class)
public class PickupGroupTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Two more users, so the list can reach the four rows the test clicks.
        backend.addUser("1004", "secret1004", "1004", "pin1004", "Dave Example");
        backend.addUser("1005", "secret1005", "1005", "pin1005", "Erin Example");
    }

    @After
    public void stop() {
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void choosesThreeNeighboursAndPicksUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = CallsFlow.signInRegistered(app, "1001");
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);
        // The preference click only starts an activity; Robolectric records the intent without
        // launching it.
        settings.findPreference("preference_pickup_group").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PickupGroupSelectionActivity.class.getName(), intent.getComponent().getClassName());

        // Launched by hand from the recorded intent, so it gets the same extras as the real start.
        PickupGroupSelectionActivity screen = Robolectric.buildActivity(PickupGroupSelectionActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvGroups);
        // The adapter fills in after a backend fetch, so the test waits for at least four rows.
        CallsFlow.await("the neighbours", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 4);
        // Rows are created and bound by hand, as the RecyclerView may not have laid out all four;
        // each click goes through the row's own listener.
        for (int i = 0; i < 4; i++) {
            RecyclerView.Adapter adapter = list.getAdapter();
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            row.itemView.performClick();
        }
        // The fourth click is refused: the store still holds three.
        assertEquals(3, PickupNeighbour.store.getNeighbours(app).size());
        // The refusal shows this toast.
        assertEquals(app.getString(R.string.pickup_group_max_selected), ShadowToast.getTextOfLatestToast());
        screen.finish();

        // the dialer offers a pickup button for each; a tap dials prefix + extension
        main.findViewById(R.id.menu_dialer_layout).performClick();
        // Runs the dialer's queued setup so its pickup buttons exist.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout buttons = main.findViewById(R.id.llPickupGroups);
        assertEquals(3, buttons.getChildCount());
        // Each button carries its neighbour as the view tag, which tells which extension it should
        // dial.
        PickupNeighbour first = (PickupNeighbour) buttons.getChildAt(0).getTag();
        buttons.getChildAt(0).performClick();
        LinphoneCore core = LinphoneManager.getCore();
        CallsFlow.await("the pickup call", () -> core.getCurrentCall() != null);
        // The dialled user is "*8" followed by the extension, so a neighbour with extension 1004
        // gives "*81004".
        assertEquals("*8" + first.getExtensionNumber(), core.getCurrentCall().getRemoteAddress().getUserName());
        // The pickup is sent to the local peer at 127.0.0.1.
        assertTrue(core.getCurrentCall().getRemoteAddress().asStringUriOnly().endsWith("@127.0.0.1"));
    }
}
