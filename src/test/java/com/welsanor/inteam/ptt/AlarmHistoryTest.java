/*
 * Tests the alarm history screen against a stub backend that each test starts fresh and stops
 * afterwards. Each test adds alarms for account 1001 (the even-numbered ones missed), signs in,
 * opens the alarm list through openAlarmHistory, and then waits on the adapter's count with
 * CallsFlow.await. Paging, the missed filter and pull-to-refresh are triggered by calling the
 * list's scroll listener, the spinner's selection listener and the refresh layout's listener
 * directly, the private ones fetched by reflection. awaitRequestsAnswered reads Volley's in-flight
 * request set, so that a late answer to an earlier alarm request cannot replace the list after a
 * switch.
 */
package com.welsanor.inteam.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Field;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AlarmRecord;
import unnamed.SessionManager;

/** The alarm history tab lists all and missed alarms page by page and opens an alarm's detail. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryTest {
    /**
     * Each test gets its own backend, started before it and stopped after it.
     */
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
    public void alarmHistoryPagesFiltersAndShowsDetail() throws Exception {
        // Twelve alarms; i % 2 == 0 marks 2, 4, … 12 as missed, so six are missed, and with ten to
        // a page they fill one page plus two rows.
        for (int i = 1; i <= 12; i++) {
            backend.addAlarm("1001", "AC" + i, "Zone " + i, "OP" + i, "cfg" + i, "Alarm " + i, i % 2 == 0);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user must be 1001, the account the alarms were added to.
        MainActivity main = LoginFlow.signIn(app, "1001");
        ListView list = openAlarmHistory(main);
        // scroll reports are detached while a page loads: wait until the first page is in and loaded
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        // The listener being set again is the sign that the page finished loading, so the scroll
        // below is not lost.
        CallsFlow.await("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10
                && scrollListener(field, list) != null);
        // The newest alarm comes first, so Alarm 12 heads the list.
        assertEquals("Alarm 12", record(list, 0).getDescription());

        // scrolled to the end of the first page: the next one is appended
        AbsListView.OnScrollListener scroll = scrollListener(field, list);
        // First visible 0, ten visible, ten in total: the last row is on screen, and going idle
        // then asks for the next page.
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 10 rows plus the 2 left over makes 12, with the oldest, Alarm 1, at position 11.
        CallsFlow.await("the second page", () -> list.getAdapter().getCount() == 12);
        assertEquals("Alarm 1", record(list, 11).getDescription());

        Spinner types = main.findViewById(R.id.spinHistoryTypes);
        // Position 1 is the missed alarms type; the listener is also called directly so the reload
        // starts without waiting for the spinner to report it.
        types.setSelection(1);
        types.getOnItemSelectedListener().onItemSelected(types, null, 1, 1);
        // Only 2, 4, … 12 are missed: six rows.
        CallsFlow.await("the missed alarms", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        for (int i = 0; i < 6; i++) {
            assertTrue(record(list, i).isMissed());
        }

        // Newest first, the missed list reads Alarm 12, Alarm 10, …, so position 1 is Alarm 10.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Runs the queued work on the main looper so the detail view is filled in before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alarm 10", ((TextView) main.findViewById(R.id.tvAlarmHistoryDescription)).getText().toString());
        assertEquals("AC10", ((TextView) main.findViewById(R.id.tvAlarmHistoryAlertCode)).getText().toString());
        assertEquals("Zone 10", ((TextView) main.findViewById(R.id.tvAlarmHistoryCategory)).getText().toString());
        // Alarm 10 is even, hence missed, so the missed marker shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvAlarmHistoryIsMissed).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheMissedAlarms() throws Exception {
        // Four alarms, of which 2 and 4 are missed.
        for (int i = 1; i <= 4; i++) {
            backend.addAlarm("1001", "AC" + i, "Zone " + i, "OP" + i, "cfg" + i, "Alarm " + i, i % 2 == 0);
        }
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        ListView list = openAlarmHistory(main);
        CallsFlow.await("all alarms", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // the spinner's first selection asks for all alarms again: its answer must not come after the switch
        awaitRequestsAnswered(app);
        Spinner types = main.findViewById(R.id.spinHistoryTypes);
        types.setSelection(1);
        types.getOnItemSelectedListener().onItemSelected(types, null, 1, 1);
        CallsFlow.await("the missed alarms", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The missed request must be answered before the refresh, so the refresh's answer is the
        // last to arrive.
        awaitRequestsAnswered(app);

        // a new missed alarm comes in; pulled down, the missed list shows it
        backend.addAlarm("1001", "AC5", "Zone 5", "OP5", "cfg5", "Alarm 5", true);
        SwipeRefreshLayout refresh = main.findViewById(R.id.srlAlarmHistory);
        // SwipeRefreshLayout keeps its refresh listener in this private field; calling onRefresh
        // stands for the pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Two missed alarms plus Alarm 5 make three, with the new one first.
        CallsFlow.await("the new missed alarm", () -> list.getAdapter().getCount() == 3);
        assertEquals("Alarm 5", record(list, 0).getDescription());
        for (int i = 0; i < 3; i++) {
            assertTrue(record(list, i).isMissed());
        }
    }

    /** Runs the main looper until every alarm list request the app sent is answered. */
    private static void awaitRequestsAnswered(Application app) throws Exception {
        // The session's Volley queue; mCurrentRequests holds each request from when it is added
        // until it finishes.
        Field queue = SessionManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue.get(SessionManager.getInstance(app)));
        CallsFlow.await("the alarm requests answered", () -> {
            // Locks the set as the queue itself does when it adds and finishes requests, so the
            // stream never sees it change midway.
            synchronized (requests) {
                // Only alarm list URLs count; other requests may still be pending.
                return requests.stream().noneMatch(r -> ((Request<?>) r).getUrl().contains("/bms/alarm/"));
            }
        });
    }

    private static AlarmRecord record(ListView list, int position) {
        // The history adapter's items are AlarmRecord objects.
        return (AlarmRecord) list.getAdapter().getItem(position);
    }

    private static AbsListView.OnScrollListener scrollListener(Field field, ListView list) {
        // Turns the checked reflection exception into an unchecked one, so this can be called
        // inside await's lambda.
        try {
            return (AbsListView.OnScrollListener) field.get(list);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the history tab's alarm tab and returns its list. */
    private static ListView openAlarmHistory(MainActivity main) {
        // The looper is run so the history screen and its tabs exist before tab 1 is selected.
        main.findViewById(R.id.menu_history_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.tlPushToTalkHistory)).getTabAt(1).select();
        return main.findViewById(R.id.alarmHistoryList);
    }
}
