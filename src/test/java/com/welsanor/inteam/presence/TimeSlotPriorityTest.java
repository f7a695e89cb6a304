/*
 * Opens the time slot list, then its priority screen, moves the second slot to the top through the
 * adapter, saves, and reads the backend's slots from the Switchboard plan. reorder returns that
 * plan, and each test checks the priorities it holds: exact values over REST, only their order
 * over legacy.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.Switchboard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.BaseTimeSlotAdapter;

/**
 * The time slot list's "priority" screen: a slot dragged to the top and saved comes first
 * on the server; over REST the slots are numbered 1..n in the new order.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSlotPriorityTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void reorderOverRest() throws Exception {
        Switchboard plan = reorder(PresenceFlow.REST);
        // REST numbers the slots from 1 in list order, so after the move Any time is 1 and Office
        // hours is 2.
        assertEquals(1, slot(plan, "Any time").priority);
        assertEquals(2, slot(plan, "Office hours").priority);
    }

    @Test
    public void reorderOverLegacy() throws Exception {
        Switchboard plan = reorder(PresenceFlow.LEGACY);
        // Legacy values are compared only for order, not for exact numbers.
        assertTrue(slot(plan, "Any time").priority < slot(plan, "Office hours").priority);
    }

    /**
     * Throws instead of returning null, so a missing slot fails with its name rather than at the
     * .priority read.
     */
    private static Switchboard.Slot slot(Switchboard plan, String name) {
        for (Switchboard.Slot s : plan.slots.values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new AssertionError("no slot " + name);
    }

    private Switchboard reorder(String serverVersion) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        Preference row = settings.findPreference("preference_timeslot");
        assertTrue("the row stays disabled", PresenceFlow.await(row::isEnabled));
        AppCompatActivity slots = PresenceFlow.open(settings.getActivity(), row::performClick);
        AppCompatActivity priorities = PresenceFlow.open(slots,
                () -> shadowOf(slots).clickMenuItem(R.id.action_priority));
        RecyclerView list = priorities.findViewById(R.id.rvTimeslot);
        // Exactly two slots are expected, so the move below swaps them.
        assertTrue(PresenceFlow.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        BaseTimeSlotAdapter adapter = (BaseTimeSlotAdapter) list.getAdapter();
        // Office hours must start first; without this the swap could not be seen.
        assertEquals("Office hours", adapter.getTimeSlots().get(0).getName());

        adapter.onItemMove(1, 0); // what the drag helper reports when the second row is dragged up
        shadowOf(priorities).clickMenuItem(R.id.action_save);
        // The plan is read only after the screen is finishing, which is when the save has gone
        // through.
        assertTrue("the screen stays open", PresenceFlow.await(priorities::isFinishing));
        return PresenceFlow.plan(backend);
    }
}
