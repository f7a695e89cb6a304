/*
 * Shows a settings menu as a list of string-resource titles and sends taps to other screens
 * through the hosting RootMainActivity. MenuAdapter draws each title as a row. A row may carry a
 * video checkbox or a history-size text field, and changes in either are written straight to the
 * default shared preferences. Each resume starts a ScheduleLoader with this fragment as its
 * callback. It also runs ReloadTask, which fills the shared profile list off the UI thread and
 * flips dataLoaded before and after, each time asking the adapter to redraw. applySettingsChange
 * rebuilds the adapter and then either reports a schedule error or tidies the shared schedule
 * list, and openSelectedSetting dispatches on selectedPosition.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.RootMainActivity;
import org.linphone.SettingsActivityNew;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.setup.RootLoginActivity;

public class SettingsMenuFragment extends BaseFragment2 implements ResultCallback {
    private ListView settingsList;
    /**
     * Cleared in ReloadTask.onPreExecute and set in onLoaded, each time followed by
     * notifyDataSetChanged on the current adapter.
     */
    private boolean dataLoaded = false;
    /**
     * String resource ids, one per row; a row's position is its index here, and the same list
     * backs every MenuAdapter built by refreshAdapter.
     */
    private ArrayList<Integer> menuItems;
    /**
     * A value of -1 means no row is chosen; openSelectedSetting returns early for any negative
     * value.
     */
    private int selectedPosition = -1;

    private static final String TAG = "cjk";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_settings_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        settingsList = (ListView) getView().findViewById(R.id.settingsMenuChoices);
        menuItems = new ArrayList<Integer>();
        // The order of these adds fixes the row positions 0 to 3, and onItemClickListener matches
        // rows 0 and 1 by position alone.
        menuItems.add(R.string.title_my_status);
        menuItems.add(R.string.title_frsip_contact_option);
        menuItems.add(R.string.video_setting_text);
        menuItems.add(R.string.history_list_size);

        settingsList.setOnItemClickListener(onItemClickListener);

        refreshAdapter();
    }

    /**
     * Builds a fresh MenuAdapter over the same menuItems list on every call, so each row re-reads
     * its preference values; does nothing when detached or before onActivityCreated has filled
     * menuItems.
     */
    private void refreshAdapter() {
        if (getActivity() == null || menuItems == null) return;

        MenuAdapter adapter = new MenuAdapter(getActivity(), R.layout.settings_listview_child, menuItems, this);

        settingsList.setAdapter(null);
        settingsList.setAdapter(adapter);
    }


    /**
     * Row 0 opens the status screen and row 1 the contact options screen, both without options.
     * Any row whose id is settings_about then opens About; with the four ids added in
     * onActivityCreated, only rows 0 and 1 react.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

          if(position == 0)
          {
              // The cast requires the host activity to be a RootMainActivity; any other host
              // throws ClassCastException.
              RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
              parentActivity.showFragmentWithOptions(ActivityTarget.MYSTATUS,null,false);
          }
          else if (position == 1) {
            //Contact calling options and status screening
            RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
            parentActivity.showFragmentWithOptions(ActivityTarget.FRSIPCONTACTOPTIONS, null, false);
        }
            if(menuItems.contains(R.string.settings_about)) {
                    // The bounds check keeps get() from throwing when a position lies past the
                    // list.
                    if (position < menuItems.size() && menuItems.get(position).equals(R.string.settings_about)) {
                        showAbout();
                    }
                }}
    };
    /**
     * A settingId of 1 or more (a failed fetch) shows the schedule error. Zero or negative builds
     * today's schedule entries, sorts them by start time and joins adjacent periods of one status.
     */
    protected void applySettingsChange(int settingId){


        // The adapter is rebuilt first in both branches, so the list is refreshed even when the
        // schedule step returns early.
        refreshAdapter();
        if( settingId>=1)
        {
            SettingsActivityNew.showScheduleError(getActivity());
        }else {
            SettingsActivityNew.buildSchedule(getActivity());
            // scheduleEntries is a static list owned by SettingsActivityNew, so the sort and the
            // merge below change it for every reader.
            if (SettingsActivityNew.scheduleEntries == null || getActivity() == null) return;
            // Only entries that end up next to each other after this start-time sort are merged
            // below, so equal statuses separated by another entry stay separate.
            Collections.sort(SettingsActivityNew.scheduleEntries, new Comparator<ContactDetails>() {
                @Override
                public int compare(ContactDetails lhs, ContactDetails rhs) {
                    // String.compareTo orders by UTF-16 code units and is case-sensitive.
                    return lhs.firstName.compareTo(rhs.firstName);
                }
            });
            if (SettingsActivityNew.scheduleEntries == null || getActivity() == null) return;
            // merge adjacent entries with the same status unless either one is an override
            for (int i = 0; i < SettingsActivityNew.scheduleEntries.size(); ) {
                // j walks the run after i whose status ids equal i's, ignoring case, where neither
                // status text contains "Override". Each such entry hands its end time to i and is removed,
                // so j stays put while the list shrinks.
                int j = i + 1;
                while (j < SettingsActivityNew.scheduleEntries.size() && SettingsActivityNew.scheduleEntries.get(i).phone.equalsIgnoreCase(SettingsActivityNew.scheduleEntries.get(j).phone) &&
                        (!SettingsActivityNew.scheduleEntries.get(i).company.contains("Override")) && (!SettingsActivityNew.scheduleEntries.get(j).company.contains("Override"))) {
                    SettingsActivityNew.scheduleEntries.get(i).lastName = SettingsActivityNew.scheduleEntries.get(j).lastName;
                    SettingsActivityNew.scheduleEntries.remove(j);
                }
                // j is now the first entry that did not merge. Example: statuses [A, A, B] with no
                // overrides become [A, B], and the first A holds the second A's end time.
                i = j;
            }
        }
    }

    /**
     * Replaces the visible fragment with the About target and passes no options.
     */
    public void showAbout() {
        RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
        parentActivity.showFragment(ActivityTarget.ABOUT, null);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so each return to this screen selects the settings tab and starts
        // a new schedule load and a new reload task.
        super.onResume();

        ((RootMainActivity) getActivity()).selectSettingsTab();

        scheduleRunner();

        new ReloadTask().runTask();
    }


    public void scheduleRunner()
    {
        Logger2.e("in scheduleRunner");
        // This fragment is passed as the ResultCallback, and its run and onResult below are empty.
        ScheduleLoader runner = ScheduleLoader.create(getActivity(), this);
        runner.start();
        return;
    }

    class ReloadTask extends AsyncTaskBase {
        private ReloadTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... data) {
            // doInBackground and onPostExecute only forward to loadInBackground and onLoaded,
            // which hold the real work.
            return loadInBackground(data);
        }

        @Override
        public void onPostExecute(Void result) {
            onLoaded(result);
        }

        @Override
        public void onPreExecute() {
            // onPreExecute runs on the UI thread; the guard skips the redraw once the fragment is
            // detached.
            if (getActivity() == null) return;

            // The adapter is null until refreshAdapter has run, so no redraw is asked for before
            // then.
            if (settingsList.getAdapter() != null) {
                dataLoaded = false;
                ((MenuAdapter) settingsList.getAdapter()).notifyDataSetChanged();
            }
        }

        protected Void loadInBackground(Void... data) {
            // This runs on a worker thread, and a detached fragment has no activity to get a
            // repository context from.
            if (getActivity() == null) return null;

            // The static profile list is fetched only when it is null or empty, so a non-empty
            // list from an earlier load is reused.
            if (AbstractLoginFragment.profiles == null || AbstractLoginFragment.profiles.size() < 1)
                AbstractLoginFragment.profiles = ContactRepository.Companion.getInstance(getActivity()).getAllProfiles();

            return null;
        }

        /**
         * Called from onPostExecute on the UI thread after the background load finishes.
         */
        public void onLoaded(Void nothing) {
            if (getActivity() == null) return;

            if (settingsList.getAdapter() != null) {
                dataLoaded = true;
                ((MenuAdapter) settingsList.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Both ResultCallback methods are empty, so a call through either one has no effect on this
     * fragment.
     */
    @Override
    public void run() {

    }

    @Override
    public void onResult(Void result) {

    }

    /**
     * Binds each string id to a row, reading current values from the default shared preferences
     * and writing user edits back to them.
     */
    static class MenuAdapter extends ArrayAdapter<Integer> {

        private Context context;
        private int layoutResId;
        private ArrayList<Integer> items;
        private LayoutInflater inflater;
        /**
         * Shared by getView, the video listener, which replaces it, and CallScreeningWatcher.
         */
        private SharedPreferences preferences;

        public MenuAdapter(Context context, int layoutResourceId,
                           ArrayList<Integer> itemsArray, SettingsMenuFragment settingsFragment) {
            super(context, layoutResourceId, itemsArray);
            this.items = itemsArray;
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
         * calls.
         */
        static class ItemViewHolder {
            RelativeLayout row;
            TextView title;
            TextView secondaryTitle;
            CheckBox checkBox;
            EditText editText;

            private ItemViewHolder() {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The id is used both as the row's title text and to choose which widgets the row
            // shows.
            int title = items.get(position);
            View row = convertView;
            ItemViewHolder holder = null;
            if (row == null) {
                holder = new ItemViewHolder();
                LayoutInflater inflater = this.inflater;
                row = inflater.inflate(layoutResId, null);
                holder.row = (RelativeLayout) row.findViewById(R.id.rlBase);
                holder.title = (TextView) row.findViewById(R.id.tvSettingsTitle);
                holder.secondaryTitle = (TextView) row.findViewById(R.id.tvSecondarySettingsTitle);
                holder.checkBox = (CheckBox) row.findViewById(R.id.cbSettings);
                holder.editText = (EditText) row.findViewById(R.id.edtSettings);
                // The text watcher is attached only when a row is inflated for the history-size
                // item; a row reused through convertView keeps whatever watchers it got when it
                // was first inflated.
                if (title == R.string.history_list_size) {
                    holder.editText.addTextChangedListener(new CallScreeningWatcher(holder.editText));
                }
                row.setTag(holder);
            }

            // row is always non-null here, because a null convertView was replaced by a new
            // inflation above.
            if (row != null) {
                holder = (ItemViewHolder) row.getTag();
                holder.title.setText(context.getString(title));
                if (title == R.string.video_setting_text) {
                    if (LinphoneManager.getInstance() != null) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // Checked only when the stored flag, default true, and
                        // RootLoginActivity.h264Enabled are both true; with the flag true and
                        // h264Enabled false, the box shows unchecked and disabled.
                        boolean videoEnabled = preferences.getBoolean(context.getString(R.string.pref_enable_disable_video_ui), true) && RootLoginActivity.h264Enabled;
                        holder.checkBox.setChecked(videoEnabled);
                        holder.checkBox.setOnCheckedChangeListener(videoCheckListener);
                        if (!RootLoginActivity.h264Enabled) {
                            holder.checkBox.setEnabled(false);
                        } else {
                            holder.checkBox.setEnabled(true);
                        }
                        holder.checkBox.setFocusable(true);
                    } else {
                        // The listener is cleared on rows that hide the checkbox, so a recycled
                        // row cannot write the video preference when its checked state changes.
                        holder.checkBox.setOnCheckedChangeListener(null);
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.secondaryTitle.setVisibility(View.GONE);
                        holder.checkBox.setFocusable(true);
                        holder.checkBox.setEnabled(true);
                    }
                } else {
                    // Same reset as the video row's else branch, for rows of any other id.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.secondaryTitle.setVisibility(View.GONE);
                    holder.checkBox.setFocusable(true);
                    holder.checkBox.setEnabled(true);
                }
                if (title == R.string.history_list_size) {
                    // 200 is used when no size has been stored yet.
                    int defaultListSize = preferences.getInt(context.getString(R.string.pref_default_history_list_size), 200);
                    holder.editText.setVisibility(View.VISIBLE);
                    // setText fires any CallScreeningWatcher attached to this field, which parses
                    // the text and stores it again.
                    holder.editText.setText("" + defaultListSize);
                } else {
                    holder.editText.setVisibility(View.INVISIBLE);
                }
            }
            if (holder != null) {
                // Only the settings_profile row blocks focus for its children; other rows let the
                // checkbox or text field take focus.
                holder.row.setDescendantFocusability(title == R.string.settings_profile ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            return row;
        }

        private CompoundButton.OnCheckedChangeListener videoCheckListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinphoneManager manager = LinphoneManager.getInstance();
                LinphoneCore core = LinphoneManager.getCoreIfAvailable();
                // During an active call the change is reverted from inside the listener and a
                // toast is shown, before any preference is written, so the stored value stays as
                // it was.
                if (core != null && core.getCallsNb() > 0) {
                    buttonView.setChecked(!isChecked);
                    Toast.makeText(context, context.getString(R.string.cannot_change_in_call), Toast.LENGTH_LONG).show();
                    return;
                }
                // This re-fetch replaces the adapter's shared preferences field as well.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(context.getString(R.string.pref_enable_disable_video_ui), isChecked);
                // commit() writes synchronously, so the new flag is stored before the codecs are
                // re-enabled below.
                editor.commit();
                if (manager != null && core != null) {
                    // Each video codec the core reports is passed to enablePayload; a
                    // LinphoneCoreException on one codec is dropped and the loop goes on to the
                    // next.
                    for (PayloadType pt : core.getVideoCodecs()) {
                        try {
                            manager.enablePayload(pt);
                        } catch (LinphoneCoreException e) {
                        }
                    }
                }

            }
        };

        /**
         * Stores the checkbox state under pref_always_ring_for_urgent_call with a synchronous
         * commit.
         */
        private CompoundButton.OnCheckedChangeListener alwaysRingListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean(context.getString(R.string.pref_always_ring_for_urgent_call), isChecked);
                editor.commit();
            }
        };

        /**
         * Keeps the history size as a whole number of at most 200, storing each valid edit at once
         * and putting back the stored value on a bad one.
         */
        class CallScreeningWatcher implements TextWatcher {
            EditText editText;

            CallScreeningWatcher(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // Read before parsing, so a rejected entry can be replaced by the value stored
                // before this edit.
                int defaultListSize = preferences.getInt(context.getString(R.string.pref_default_history_list_size), 200);

                // An empty field is treated as "0", so clearing the text stores 0 and shows "0".
                if (sequence == null || sequence.length() < 1) sequence = "0";

                int value = 0;
                boolean success = true;
                try {
                    value = Integer.parseInt(sequence.toString());
                    // For example, "250" parses but is over 200, and "abc" throws
                    // NumberFormatException; both set success to false.
                    if (value > 200) success = false;
                } catch (Throwable error) {
                    success = false;
                }

                if (!success) {
                    Toast.makeText(context, context.getString(R.string.enter_a_valid_number_less_than_200), Toast.LENGTH_LONG).show();
                    // The watcher is removed around setText, because setText would otherwise call
                    // onTextChanged again from inside itself.
                    editText.removeTextChangedListener(this);
                    editText.setText("" + defaultListSize);
                    // Puts the cursor at the end of the rewritten text.
                    editText.setSelection(("" + defaultListSize).length());
                    editText.addTextChangedListener(this);
                } else {
                    SharedPreferences preference = preferences;
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putInt(context.getString(R.string.pref_default_history_list_size), value);
                    editor.commit();
                    editText.removeTextChangedListener(this);
                    // Rewriting the text normalises it: "007" is stored as 7 and shown as "7".
                    editText.setText("" + value);
                    editText.setSelection(("" + value).length());
                    editText.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }

    abstract class AsyncTaskBase extends AsyncTask<Void, Void, Void> {
        private AsyncTaskBase() {
        }

        /**
         * From HONEYCOMB on, the thread-pool executor is chosen so that this task runs alongside
         * other AsyncTasks instead of waiting in the default serial queue.
         */
        public void runTask() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            else execute();
        }
    }

    public void openSelectedSetting() {
        if (getActivity() == null) return;

        // The adapter is rebuilt before the selection is checked, so the list refreshes even when
        // no row is chosen.
        refreshAdapter();

        // No row chosen; indexOf of an absent item would also be -1.
        if (selectedPosition < 0) return;

        // The two branches differ only in the status item they match, title_status here and
        // title_my_status below; the time-slot and override handling is the same in both.
        if(AppUtils.isVersionNewerOrEqual(RootLoginActivity.appVersion, "3.2") ||  AppUtils.isMessagingEnabled(getContext()))
        {
            if(selectedPosition == menuItems.indexOf(R.string.title_status))
            {
                RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                parentActivity.showFragmentWithOptions(ActivityTarget.FRSIPSTATUSMANAGERNEW, null, false);
            }
            else if(selectedPosition == menuItems.indexOf(R.string.manageTimeSlots))
            {
                RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                parentActivity.showFragmentWithOptions(ActivityTarget.TIMESLOTOVERVIEW, null, false);
            }
            else if(selectedPosition == menuItems.indexOf(R.string.addOverride))
            {
                // The override screen opens when currentStatus is null or matches neither override
                // string; when it equals fixed_override or manual_override, nothing happens.
                if( SettingsActivityNew.currentStatus != null && !SettingsActivityNew.currentStatus.equals(getString(R.string.fixed_override)) && !SettingsActivityNew.currentStatus.equals(getString(R.string.manual_override)))
                {
                    RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                    parentActivity.showFragmentWithOptions(ActivityTarget.ADDOVERRIDE, null, false);
                }   else if( SettingsActivityNew.currentStatus == null ){
                    RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                    parentActivity.showFragmentWithOptions(ActivityTarget.ADDOVERRIDE, null, false);
                }
            }
        }
        else // version before 3.2 and messaging disabled
        {
            if(selectedPosition == menuItems.indexOf(R.string.title_my_status))
            {
                RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                parentActivity.showFragmentWithOptions(ActivityTarget.FRSIPSTATUSMANAGERNEW, null, false);
            }
            else
            if(selectedPosition == menuItems.indexOf(R.string.manageTimeSlots))
            {
                RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                parentActivity.showFragmentWithOptions(ActivityTarget.TIMESLOTOVERVIEW, null, false);
            }
            else
            if(selectedPosition == menuItems.indexOf(R.string.addOverride))
            {
                if( SettingsActivityNew.currentStatus != null && !SettingsActivityNew.currentStatus.equals(getString(R.string.fixed_override)) && !SettingsActivityNew.currentStatus.equals(getString(R.string.manual_override)))
                {
                    RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                    parentActivity.showFragmentWithOptions(ActivityTarget.ADDOVERRIDE, null, false);
                }else if( SettingsActivityNew.currentStatus == null ){
                    RootMainActivity parentActivity = (RootMainActivity) SettingsMenuFragment.this.getActivity();
                    parentActivity.showFragmentWithOptions(ActivityTarget.ADDOVERRIDE, null, false);
                }
            }
        }
    }
}
