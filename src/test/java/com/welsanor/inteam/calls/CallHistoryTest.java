/*
 * Robolectric tests drive the call history tab with a signed-in app, a backend stub and an
 * external SIP peer. Each test starts its own backend. The After method first tears down the SIP
 * core and then stops the backend. The first test makes a missed call, checks the badge, calls the
 * caller back and filters the list. It then opens the call detail and deletes the entries in edit
 * mode. The second test checks which empty-list message each filter shows.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.background.Peers;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.AppCallDetailFragment;
import unnamed.CallLogEntry;
import unnamed.LinphoneManager;

/** The history tab lists all and missed calls, calls back, opens the detail and deletes. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        // CallsFlow.shutDown ends any calls and destroys the process-wide SIP core before the
        // backend stops, so the next test builds a new core.
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void historyListsFiltersCallsBackAndDeletes() throws Exception {
        // signInRegistered waits until the SIP account is registered; without that the peer's call
        // could not reach 1001.
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        LinphoneCore core = LinphoneManager.getCore();
        // the peer's caller 2000 rings the app and gives up: a missed call
        Peers.sip("SIP_PEER_RING_MS=1500", "call", "1001");
        // Both conditions are required: a count of 1 alone could still hold while the ringing call
        // exists, and zero calls proves it has ended.
        CallsFlow.await("missed call", () -> core.getMissedCallsCount() == 1 && core.getCallsNb() == 0);
        TextView badge = main.findViewById(R.id.missedCalls);
        // getText returns a CharSequence, so contentEquals compares it as text; the badge must
        // read exactly "1" and be visible.
        CallsFlow.await("the missed-calls badge", () -> "1".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);

        // the history tab clears the missed-calls count
        main.findViewById(R.id.menu_history_layout).performClick();
        // Idling the main looper runs the work the tab click posted before the assertions read the
        // core and the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, core.getMissedCallsCount());
        ListView list = main.findViewById(R.id.historyList);
        // The single entry is the missed call from 2000.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((CallLogEntry) list.getAdapter().getItem(0)).isMissed());

        // a tap calls the caller back; the peer answers, the app hangs up
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // StreamsRunning means the peer has answered the call-back and media is flowing.
        CallsFlow.await("call back", () -> core.getCurrentCall() != null
                && core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        assertEquals("2000", core.getCurrentCall().getRemoteAddress().getUserName());
        core.terminateCall(core.getCurrentCall());
        // Waiting for zero calls lets the call-back finish so it shows up as a second history
        // entry.
        CallsFlow.await("call end", () -> core.getCallsNb() == 0);

        main.findViewById(R.id.menu_history_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up again after reopening the tab rather than reusing the earlier
        // reference.
        list = main.findViewById(R.id.historyList);
        assertEquals(2, list.getAdapter().getCount());
        Spinner types = main.findViewById(R.id.spinHistoryTypes);
        types.setSelection(1);
        // The listener is also called directly with position 1 so that the filter change takes
        // effect now, without relying on the spinner's own selection callback.
        types.getOnItemSelectedListener().onItemSelected(types, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the missed filter, which leaves only the missed call of the two entries.
        assertEquals(1, list.getAdapter().getCount());
        types.setSelection(0);
        types.getOnItemSelectedListener().onItemSelected(types, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 shows all calls again: the missed call and the call-back.
        assertEquals(2, list.getAdapter().getCount());

        // the detail of the newest call, with its duration
        list.getAdapter().getView(0, null, list).findViewById(R.id.detail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(String.valueOf(detail), detail instanceof AppCallDetailFragment);
        TextView duration = detail.getView().findViewById(R.id.time);
        // The call-back lasted under ten seconds, so for example "00:00:03" matches, while
        // "00:00:12" or "00:01:03" would fail.
        assertTrue(duration.getText().toString(), duration.getText().toString().matches("00:00:0\\d"));

        main.findViewById(R.id.menu_history_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.historyList);
        // edit mode: a tap deletes one, "delete all" the rest
        main.findViewById(R.id.edit).performClick();
        // In edit mode the same item tap removes row 0 instead of calling, so the count drops from
        // 2 to 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        main.findViewById(R.id.deleteAll).performClick();
        // The "delete all" tap opens a confirmation, and Robolectric keeps the latest AlertDialog,
        // which is that confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button, the remaining entry is gone from the same list reference.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emptyHistoryShowsOneMessagePerFilter() throws Exception {
        // Plain LoginFlow.signIn is enough here: the test needs no SIP registration because no
        // call is made.
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        main.findViewById(R.id.menu_history_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView noCalls = main.findViewById(R.id.noCallHistory);
        TextView noMissed = main.findViewById(R.id.noMissedCallHistory);
        assertEquals(View.VISIBLE, noCalls.getVisibility());

        // switching to missed calls shows only the missed-calls message
        Spinner types = main.findViewById(R.id.spinHistoryTypes);
        types.setSelection(1);
        types.getOnItemSelectedListener().onItemSelected(types, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, noMissed.getVisibility());
        assertEquals(View.GONE, noCalls.getVisibility());
    }
}
