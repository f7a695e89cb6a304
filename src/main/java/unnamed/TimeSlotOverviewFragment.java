/*
 * Shows the ordered pairs in SettingsActivityNew.matchings in a drag-and-drop list that the user
 * can reorder, discard or save. Each pair links a time slot id (name) to a status id (value).
 * loadPriorities fills priorityItems from matchings and PriorityAdapter renders that list.
 * dropListener reorders and renumbers it, and the save button publishes a copy back to matchings
 * before starting PriorityUploadTask. Row clicks and the header buttons open editor screens by
 * first setting static fields in PriorityListAdapter, StatusManagerNew and TimeSlotManager, then
 * calling showFragment.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.RootMainActivity;
import org.linphone.SettingsActivityNew;
import org.linphone.StatusManagerNew;
import org.linphone.TimeSlotManager;
import org.linphone.ui.DragNDropListView;

/**
 * onResult and run from ResultCallback are empty here. The list is rebuilt through refresh(int).
 */
public class TimeSlotOverviewFragment extends BaseFragment2 implements ResultCallback {
    public View rootView;
    Button saveButton;
    Button discardButton;
    TextView statusText;
    TextView statusNameText;
    TextView managerButton;
    TextView addButton;
    /**
     * Backs priorityAdapter. loadPriorities clears and refills this same list instead of replacing
     * it, so an existing adapter keeps seeing current data.
     */
    ArrayList<Option> priorityItems;
    ArrayAdapter<Option> priorityAdapter;
    DragNDropListView priorityList;

    /**
     * Each row shows the time slot name and the status name resolved from the pair's ids.
     */
    class PriorityAdapter extends ArrayAdapter<Option> {
        public PriorityAdapter(Context ctx, int tvResId, int viewId,
                               List<Option> objects) {
            super(ctx, tvResId, viewId, objects);
        }

        @Override
        public View getView(final int position, View view, ViewGroup group) {
            // Rows are recycled, so inflation happens only without a view to reuse. Listeners are
            // reattached on every call so a recycled row acts on its new position.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(
                        AppResources3.LayoutRes.priority_matchings_list_item, null);
            }
            final TextView t1 = (TextView) view.findViewById(AppResources3.IdRes.text1);
            TextView t2 = (TextView) view.findViewById(AppResources3.IdRes.text2);

            // Searches timeSlots for the id in this row's name and stops at the first match. It
            // stores that slot's index and clears operationActive to mark editing an existing
            // slot, then opens the editor. Nothing happens when no slot matches.
            t1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean kill = false;
                    for (int a = 0; a < SettingsActivityNew.timeSlots.size()
                            && !kill; a++)
                        if (SettingsActivityNew.timeSlots.get(a).id
                                .equals(priorityItems.get(position).name)) {
                            PriorityListAdapter.selectedPosition = a;
                            TimeSlotManager.operationActive = false;
                            ((RootMainActivity) getActivity()).showFragment(
                                    ActivityTarget.TIMESLOTEDITOR, null);
                            kill = true;
                        }
                }
            });
            t2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finds the first status whose id equals this row's value. It marks it in
                    // StatusManagerNew as an existing status being edited before opening the
                    // status editor.
                    for (int a = 0; a < SettingsActivityNew.myStatuses
                            .size(); a++)
                        if (SettingsActivityNew.myStatuses.get(a).id
                                .equals(priorityItems
                                        .get(position).value)) {
                            StatusManagerNew.selectedIndex = a;
                            StatusManagerNew.currentStatus = SettingsActivityNew.myStatuses
                                    .get(a);
                            StatusManagerNew.isNewStatus = false;
                            StatusManagerNew.isEditingExisting = true;
                            ((RootMainActivity) getActivity()).showFragment(
                                    ActivityTarget.FRSIPSTATUSEDITOR,
                                    null);
                            break;
                        }
                }
            });
            // When a lookup fails, the label falls back to the raw id. For example, a slot removed
            // from timeSlots shows its id instead of a name.
            Option item = getItem(position);
            StatusRecord t = findTimeSlot(item.name);
            StatusProfile b = findStatus(item.value);
            t1.setText((t == null) ? item.name : t.name);
            t2.setText((b == null) ? item.value : b.name);
            return view;
        }
    }

    public void loadPriorities() {
        // With null matchings the list is left as it was, which may still be null on the first
        // call.
        if (SettingsActivityNew.matchings == null) return;
        if (priorityItems == null)
            priorityItems = new ArrayList<Option>();
        else priorityItems.clear();
        for (int a = 0; a < SettingsActivityNew.matchings.size(); a++) {
            priorityItems.add(new Option(SettingsActivityNew.matchings.get(a)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes this fragment as the callback for the time slot load.
        TimeSlotManager.loadTimeSlots(getActivity(), this);
        // Statuses of length 0 or 1 do not update the header, so it keeps its previous text.
        if (SettingsActivityNew.currentStatus != null && SettingsActivityNew.currentStatus.length() > 1)
            statusNameText
                    .setText(Html.fromHtml(ProfileStore.getUsername(getActivity()) + " - <b>("
                            + SettingsActivityNew.currentStatus + ")</b>"));

        // The time range is shown only when both ends are non-empty; otherwise the text view is
        // hidden.
        if (SettingsActivityNew.currentStartTime != null
                && SettingsActivityNew.currentEndTime != null
                && SettingsActivityNew.currentStartTime.length() > 0 && SettingsActivityNew.currentEndTime.length() > 0) {
            statusText.setText(Html.fromHtml("<b>" + SettingsActivityNew.currentStartTime
                    + " - " + SettingsActivityNew.currentEndTime + "</b>"));
            statusText.setVisibility(View.VISIBLE);
        } else statusText.setVisibility(View.GONE);

        // Skipped when no adapter was built or it has no rows.
        if (priorityAdapter != null && priorityAdapter.getCount() > 0)
            priorityAdapter.notifyDataSetChanged();

        ((RootMainActivity) getActivity()).selectSettingsTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the adapter is built below so the adapter starts with a filled list.
        loadPriorities();

        rootView = inflater.inflate(
                AppResources3.LayoutRes.activity_timeslot_overview,
                container, false);

        statusText = (TextView) rootView
                .findViewById(AppResources3.IdRes.settingsStatusText);
        statusNameText = (TextView) rootView
                .findViewById(AppResources3.IdRes.settingsStatusNameText);
        managerButton = (TextView) rootView.findViewById(AppResources3.IdRes.timeslotManagerButton);
        saveButton = (Button) rootView.findViewById(AppResources3.IdRes.saveOrder);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Publishes the current order by assigning a copy of this list, so reloading
                // priorityItems later does not empty matchings.
                SettingsActivityNew.matchings = new ArrayList<Option>(priorityItems);
                // executeOnExecutor exists only from API 11. There, the thread pool lets this
                // upload run alongside other tasks instead of queuing behind them on the serial
                // default.
                if (Build.VERSION.SDK_INT >= 11) {
                    TimeSlotManager.PriorityUploadTask updateTask = new TimeSlotManager.PriorityUploadTask(TimeSlotOverviewFragment.this, v);
                    updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    TimeSlotManager.PriorityUploadTask updateTask = new TimeSlotManager.PriorityUploadTask(TimeSlotOverviewFragment.this, v);
                    updateTask.execute();
                }

            }

        });


        // Opens the manager first. Then, if the app is ready and time slots are loaded, it selects
        // the first slot and opens the editor on top.
        managerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RootMainActivity) getActivity())
                        .showFragmentWithOptions(
                                ActivityTarget.TIMESLOTMANAGER, null, false);
                if (((RootMainActivity) getActivity()).isApplicationReady() && SettingsActivityNew.timeSlots != null) {
                    PriorityListAdapter.selectedPosition = 0;
                    ((RootMainActivity) getActivity()).showFragmentWithOptions(ActivityTarget.TIMESLOTEDITOR, null, false);
                }
            }
        });
        addButton = (TextView) rootView.findViewById(AppResources3.IdRes.timeslotAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // operationActive set to true, together with position -1 and a new StatusRecord
                // owned by the current user, tells the editor to create a slot rather than edit
                // one.
                TimeSlotManager.operationActive = true;
                PriorityListAdapter.lastItem = null;
                PriorityListAdapter.selectedPosition = -1;
                PriorityListAdapter.selectedItem = new StatusRecord();
                PriorityListAdapter.selectedItem.owner = ProfileStore.getUsername(getActivity());
                PriorityListAdapter.selectedItem.timezone = "2";
                ((RootMainActivity) getActivity()).showFragmentWithOptions(ActivityTarget.TIMESLOTEDITOR, null, false);
            }
        });

        priorityList = (DragNDropListView) rootView.findViewById(AppResources3.IdRes.prioritylist);

        // With no matchings, the method returns here. That leaves priorityAdapter null and
        // attaches no discard, drag or drop listeners.
        if (SettingsActivityNew.matchings != null
                && SettingsActivityNew.matchings.size() >= 1)
            priorityAdapter = new PriorityAdapter(getActivity(), 0, 0, priorityItems);
        else return rootView;

        priorityList.setAdapter(priorityAdapter);

        discardButton = (Button) rootView.findViewById(AppResources3.IdRes.discardChanges);
        // Discard reloads from matchings, dropping reorders that were not saved, because only save
        // writes back to matchings.
        if (discardButton != null)
            discardButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadPriorities();
                    priorityAdapter.notifyDataSetChanged();
                    priorityAdapter.notifyDataSetInvalidated();
                    // Setting the adapter again makes the list rebuild every row.
                    priorityList.setAdapter(priorityAdapter);
                }
            });


        priorityList.setDropListener(dropListener);
        priorityList.setDragListener(dragListener);

        return rootView;
    }

    /**
     * Moves the row at start to end, where end is an index taken after the removal. Example: A,B,C
     * with indices 1,2,3 and a move from 0 to 2 gives B,C,A. B and C now sit at positions 1 and 2,
     * their index changes, and enabled becomes false for them.
     */
    private final PriorityMoveListener dropListener =
            new PriorityMoveListener() {

                @Override
                public void moveItem(int start, int end) {
                    Option newValue = new Option(priorityItems.get(start));
                    priorityItems.remove(start);
                    priorityItems.add(end, newValue);

                    for (int a = 0; a < priorityItems.size(); a++) {
                        // index is 1-based. Only rows whose position changed lose enabled; rows
                        // left in place keep it.
                        if (priorityItems.get(a).index != a + 1)
                            priorityItems.get(a).enabled = false;
                        priorityItems.get(a).index = a + 1;
                    }

                    priorityAdapter.notifyDataSetChanged();
                    priorityAdapter.notifyDataSetInvalidated();
                    priorityList.setAdapter(priorityAdapter);
                }
            };

    /**
     * The first callback hides the row and its image and remembers the row's cache background
     * color. The second restores visibility and sets that color. savedColor is shared between
     * them, so the restore relies on the earlier call, and the row's root must be a LinearLayout.
     */
    private final ListItemCallback dragListener =
            new ListItemCallback() {
                int savedColor;

                @Override
                public void onItemClick(View listItem) {
                    listItem.setVisibility(View.INVISIBLE);
                    savedColor = listItem.getDrawingCacheBackgroundColor();
                    ImageView i = (ImageView) listItem
                            .findViewById(AppResources3.IdRes.ImageView01);

                    if (i != null) i.setVisibility(View.INVISIBLE);
                }


                @Override
                public void onItemLongClick(View listItem) {
                    listItem.setVisibility(View.VISIBLE);
                    ((LinearLayout) listItem).setBackgroundColor(savedColor);
                    ImageView i = (ImageView) listItem
                            .findViewById(AppResources3.IdRes.ImageView01);

                    if (i != null) i.setVisibility(View.VISIBLE);

                }

                @Override
                public void onScroll(int firstVisibleItem,
                                     int visibleItemCount, ListView listView) {
                }

            };

    /**
     * Linear search returning the first slot whose id equals id exactly, or null if none does.
     * Both id and timeSlots must be non-null.
     */
    public StatusRecord findTimeSlot(String id) {
        for (int a = 0; a < SettingsActivityNew.timeSlots.size(); a++)
            if (id.compareTo(SettingsActivityNew.timeSlots.get(a).id) == 0)
                return SettingsActivityNew.timeSlots.get(a);
        return null;
    }

    /**
     * Same search over myStatuses. It needs a non-null id and list.
     */
    public StatusProfile findStatus(String id) {
        for (int a = 0; a < SettingsActivityNew.myStatuses.size(); a++)
            if (id.compareTo(SettingsActivityNew.myStatuses.get(a).id) == 0)
                return SettingsActivityNew.myStatuses.get(a);
        return null;
    }

    @Override
    public void onResult(Void result) {
    }

    /**
     * Does nothing once the fragment is detached. A result of 1 or more shows the schedule error
     * and leaves the list unchanged. A result of 0 or less reloads from matchings and attaches a
     * new adapter.
     */
    public void refresh(int result) {
        if (getActivity() == null) return;
        if (result >= 1)
            SettingsActivityNew.showScheduleError(getActivity());
        else {
            loadPriorities();
            priorityAdapter = new PriorityAdapter(getActivity(), 0, 0, priorityItems);
            if (priorityAdapter != null) {
                priorityList.setAdapter(priorityAdapter);
                priorityAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void run() {
    }


}
