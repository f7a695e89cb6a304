/*
 * Opens the status list from the settings row against a stubbed backend on either transport. It
 * gathers every text shown in the list's rows and checks that the three expected statuses appear.
 * The backend started by listsStatuses is stopped after each test.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings' status row lists the statuses with their steps. Both transports. */
@RunWith(RobolectricTestRunner.class)
public class StatusListTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void listsStatusesOverRest() throws Exception {
        listsStatuses(PresenceFlow.REST);
    }

    @Test
    public void listsStatusesOverLegacy() throws Exception {
        listsStatuses(PresenceFlow.LEGACY);
    }

    private void listsStatuses(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_status");
        // The row must be enabled before the click can open the list.
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        Activity screen = PresenceFlow.open(settings.getActivity(), row::performClick);
        RecyclerView list = screen.findViewById(R.id.rvStatus);
        // Both checks are needed: an adapter may be set before any row is laid out, and the rows
        // are read only once at least one child exists.
        assertTrue(PresenceFlow.await(() -> list.getAdapter() != null && list.getChildCount() > 0));
        // Texts from all visible rows are pooled into one list, so the check ignores which row
        // holds which text and in what order.
        List<String> shown = new ArrayList<>();
        for (View item : PresenceFlow.rows(list)) {
            shown.addAll(PresenceFlow.rowTexts(item));
        }
        // The gathered list is the failure message, so a missing name shows what was there
        // instead.
        assertTrue(shown.toString(), shown.contains("Available") && shown.contains("Away") && shown.contains("Voice mail"));
    }
}
