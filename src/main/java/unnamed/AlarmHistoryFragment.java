/*
 * Lists alarm history for the current user, switching between all alarms and missed alarms, and
 * pages through results fetched with BmsAlarmApi. Each reply is parsed into AlarmRecord objects
 * and stored in MissedCallCounter under a key of username plus the missed flag. The same key also
 * holds the number of pages loaded so far (first count) and the total page count (second count).
 * Swipe-to-refresh, a spinner change and a local broadcast each re-request every loaded page from
 * offset 0, while scrolling to the end requests ten more records. After each reply,
 * setRefreshingUi rebinds or notifies the list from the stored records.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm history list with a Spinner to switch between all alarms and missed alarms.
 */
public class AlarmHistoryFragment extends HistoryListFragment {
    /**
     * Receiver for alarm broadcasts; created in onActivityCreated, registered in onStart and
     * unregistered in onStop.
     */
    private AlarmReceiver receiver;
    private Spinner spinner;
    /**
     * Set when the spinner changes the list type, so the next UI update builds a new adapter over
     * the other key's list instead of notifying the old one. It is cleared once that adapter is
     * built.
     */
    private boolean needsReload = false;
    /**
     * Chooses which stored list and which request every refresh, scroll load and row click uses.
     */
    private boolean missedOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Define BroadcastReceiver that will react to sent broadcast
        receiver = new AlarmReceiver();

        // The row position and the current flag are enough for the detail screen to find the same
        // record, because it rebuilds the same key.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).showAlarmHistoryDetails(position, missedOnly);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory(missedOnly);
            }
        });

        spinner = (Spinner) getView().findViewById(R.id.spinHistoryTypes);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(getActivity(), R.layout.spinner_title,
                getResources().getStringArray(R.array.history_types));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                needsReload = true;

                // Position 0 shows all alarms and position 1 only missed ones. Any other position
                // keeps the previous flag but still triggers a refresh.
                switch (position) {
                    case 0:
                        missedOnly = false;
                        emptyView.setText(getString(R.string.no_alarm_history));
                        break;
                    case 1:
                        missedOnly = true;
                        emptyView.setText(R.string.no_missed_alarm_history);
                        break;
                    default:
                        break;
                }
                refreshHistory(missedOnly);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        refreshHistory(needsReload);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listen for broadcast to update the list real time
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("X-frSIP-BMS-Alarm");
        // This registration is paired with the unregistration in onStop, so broadcasts update the
        // list only while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Runs after each request reply. The isActive guard skips the update when a reply arrives
     * after the fragment is no longer active, and an empty stored list shows the empty state
     * instead of the list.
     */
    private void setRefreshingUi(boolean isMissedCall) {
        if (!isActive()) {
            return;
        }

        String mapKey = ProfileStore.getUsername(getActivity()) + isMissedCall;
        ArrayList<AlarmRecord> alarmHistoryList = MissedCallCounter.getInstance()
                .getList(mapKey);

        if (alarmHistoryList.size() > 0) {
            // The existing adapter is only notified when it is still bound to this key's list
            // object. A type switch sets needsReload, which forces a new adapter over the other
            // list.
            if (!needsReload && listView.getAdapter() != null) {
                ((AlarmHistoryAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                needsReload = false;
                listView.setAdapter(new AlarmHistoryAdapter(getActivity(),
                        R.layout.alarm_history_listview_child_layout,
                        alarmHistoryList));
            }

            showListState();
        } else {
            showEmptyState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Reloads every page loaded so far in one request and clears the stored list first so records
     * are not duplicated. For example, with three pages stored it asks for page 3, offset 0, size
     * 30.
     */
    private void refreshHistory(boolean isMissedCall) {
        String mapKey = ProfileStore.getUsername(getActivity()) + isMissedCall;
        int currentPage = MissedCallCounter.getInstance().getFirstCount(mapKey);
        // Just in case currentPage is not set yet
        currentPage = currentPage == 0 ? currentPage + 1 : currentPage;
        int size = currentPage * 10;

        requestHistoryPage(isMissedCall, currentPage, 0, size, true);
    }

    /**
     * Appends the next ten records after those already stored. For example, with 20 records and
     * two pages stored it asks for page 3 at offset 20.
     */
    private void loadNextPage(boolean isMissedCall) {
        String mapKey = ProfileStore.getUsername(getActivity()) + isMissedCall;
        int newPage = MissedCallCounter.getInstance().getFirstCount(mapKey) + 1;
        int offset = MissedCallCounter.getInstance().getList(mapKey).size();

        requestHistoryPage(isMissedCall, newPage, offset, 10, false);
    }

    /**
     * If clearExisting is true, the cached list is cleared before the result is added
     */
    private void requestHistoryPage(final boolean isMissedCall, final int newPage, int offset, int size,
                                    final boolean clearExisting) {
        // Loading is turned on before the request and turned off on every reply path: success,
        // parse failure or error.
        setLoading(true);
        final String mapKey = ProfileStore.getUsername(getActivity()) + isMissedCall;
        BmsAlarmApi.fetchBmsAlarms(getContext(),
                ProfileStore.getUsername(getActivity()),
                isMissedCall,
                newPage,
                offset,
                size,
                new BmsAlarmApi.BmsAlarmCallback() {

                    @Override
                    public void onSuccess(JSONObject bmsJsonObject) {
                        // Clearing happens only when a successful reply arrives, so an error reply
                        // leaves the earlier records in place.
                        if (clearExisting) {
                            // Clear the list
                            MissedCallCounter.getInstance().clearMissedCount(mapKey);
                        }

                        try {
                            JSONArray objectList = bmsJsonObject.getJSONArray("list");
                            // The list is fetched after any clearing, so new records are added
                            // either to an empty list or after the existing pages.
                            ArrayList<AlarmRecord> retrievedList =
                                    MissedCallCounter.getInstance().getList(mapKey);

                            for (int i = 0; i < objectList.length(); i++) {
                                JSONObject object = objectList.getJSONObject(i);
                                String alarmId = object.getString("id");
                                String time = object.getString("time");
                                String alertCode = object.getString("alertCode");
                                String category = object.getString("category");
                                String operationCode = object.getString("operationCode");
                                String alarmConfigId = object.getString("alarmConfigID");
                                String description = object.getString("alarmDescription");
                                // Only the exact string 1 marks a record as missed; any other
                                // value gives false.
                                boolean isMissed = object.getString("missed").equals("1");

                                retrievedList.add(new AlarmRecord(alarmId, time, alertCode,
                                        category, operationCode, alarmConfigId, description, isMissed));
                            }

                            MissedCallCounter.getInstance().putList(mapKey, retrievedList);

                            // One page only displays 10 records
                            int secondCount = (int) Math.ceil(bmsJsonObject.getInt("count") / 10.0);
                            MissedCallCounter.getInstance().setSecondCount(mapKey, secondCount);
                            // The stored page count becomes the page just requested, which
                            // refreshHistory and loadNextPage read next.
                            MissedCallCounter.getInstance().setFirstCount(mapKey, newPage);

                            setRefreshingUi(isMissedCall);
                            setLoading(false);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            setRefreshingUi(isMissedCall);
                            setLoading(false);
                        }
                    }

                    @Override
                    public void onError() {
                        setRefreshingUi(isMissedCall);
                        setLoading(false);
                    }
                });
    }

    @Override
    protected void onScrollChanged(int scrollState, int lastItem, int visibleItemCount, int previousLastItem) {
        // Loads more only when all of these hold: scrollState is 0, the last item equals the
        // visible item count, fewer pages are loaded than the total, and the last item changed
        // since the previous check. That last condition keeps one position from requesting the
        // same page twice.
        if (scrollState == 0) {
            String mapKey = ProfileStore.getUsername(getActivity()) + missedOnly;
            if (lastItem == visibleItemCount && MissedCallCounter.getInstance().getFirstCount(mapKey)
                    < MissedCallCounter.getInstance().getSecondCount(mapKey)) {
                if (previousLastItem != lastItem) {
                    loadNextPage(missedOnly);
                }
            }
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.alarmHistoryList;
    }

    @Override
    protected int getAccentColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getRefreshViewId() {
        return R.id.srlAlarmHistory;
    }

    @Override
    protected int getEmptyViewId() {
        return R.id.noAlarmHistory;
    }

    /**
     * Any matching broadcast triggers a full refresh of the current list type.
     */
    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHistory(missedOnly);
        }
    }
}
