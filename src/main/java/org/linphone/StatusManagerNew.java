/*
 * Lists the status profiles in SettingsActivityNew.myStatuses and opens the FRSIPSTATUSEDITOR
 * fragment for a tapped or newly added one, passing the choice through public static fields. A row
 * click stores a profile built from that row, plus its position; the add button appends an empty
 * profile to the shared list and stores that new entry and its index. Both paths set isNewStatus
 * and isEditingExisting to opposite values before the editor is shown. onResume rebuilds the
 * label, fonts and adapter each time, and onPause clears currentStatus.
 */
package org.linphone;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.ActivityTarget;
import unnamed.AppResources3;
import unnamed.BaseFragment2;
import unnamed.ProfileStore;
import unnamed.StatusProfile;

public class StatusManagerNew extends BaseFragment2 implements AdapterView.OnItemClickListener {

    public View rootView;
    TextView backButton;
    TextView addStatusButton;
    private TextView whichStatusNowLabel;
    private Typeface typeface;
    ArrayAdapter<StatusProfile> statusAdapter;
    /**
     * Holds the list entry itself for an added profile, but a new StatusProfile(data) object for a
     * tapped row.
     */
    public static StatusProfile currentStatus;
    /**
     * Index into myStatuses; for an added profile it is the size before the append, so with 3
     * entries it becomes 3, the new last position.
     */
    public static int selectedIndex;
    public static boolean isNewStatus;
    public static boolean isEditingExisting;

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, so code reading it after this fragment leaves sees null.
        currentStatus = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(AppResources3.LayoutRes.activity_status_manager_new, container, false);

        backButton = (TextView)rootView.findViewById(AppResources3.IdRes.back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                    // A second entry is popped when the activity reports it is ready
                    if (((RootMainActivity)getHostActivity()).isApplicationReady()) {
                        getFragmentManager().popBackStack();
                    }
                }
            });
        }

        addStatusButton = (TextView)rootView.findViewById(AppResources3.IdRes.addStatus);
        if (addStatusButton != null) {
            addStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SettingsActivityNew.myStatuses != null) {
                        currentStatus = new StatusProfile();
                        // Read before add() so the index points at the element about to be
                        // appended.
                        selectedIndex = SettingsActivityNew.myStatuses.size();
                        SettingsActivityNew.myStatuses.add(currentStatus);
                        // Null when onResume returned early because the list was empty; the new
                        // entry then shows only once a later onResume builds an adapter.
                        if (statusAdapter != null) {
                            statusAdapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        // With no list nothing is added, the flags keep their old values and the
                        // editor is not opened.
                        return;
                    }
                    isNewStatus = true;
                    isEditingExisting = false;
                    ((RootMainActivity)getHostActivity()).showFragmentWithOptions(ActivityTarget.FRSIPSTATUSEDITOR, null, false);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is backed by myStatuses, so this returns the shared list's element at
        // position.
        StatusProfile data = (StatusProfile)(parent.getItemAtPosition(position));

        currentStatus = new StatusProfile(data);
        selectedIndex = position;
        isNewStatus = false;
        isEditingExisting = true;
        ((RootMainActivity)getHostActivity()).showFragmentWithOptions(ActivityTarget.FRSIPSTATUSEDITOR, null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        whichStatusNowLabel = (TextView)rootView.findViewById(AppResources3.IdRes.which_status_now);
        // With an empty description the label keeps its layout text and color.
        if (SettingsActivityNew.currentDescription.length() > 0) {
            String output = String.format(getString(AppResources3.StringRes.which_status_text_one), ProfileStore.getUsername(getHostActivity()))
                    + String.format(getString(AppResources3.StringRes.which_status_text_two), SettingsActivityNew.currentDescription);
            whichStatusNowLabel.setText(output);
            whichStatusNowLabel.setTextColor(Color.rgb(0, 208, 247));
        }

        // Loaded on every resume; getView below applies the same instance to each list row.
        typeface = Typeface.createFromAsset(getHostContext().getAssets(), "arial.ttf");
        whichStatusNowLabel.setTypeface(typeface);
        backButton.setTypeface(typeface);
        addStatusButton.setTypeface(typeface);

        TextView helpText = (TextView)rootView.findViewById(AppResources3.IdRes.helpLabel);
        helpText.setTypeface(typeface);


        ListView statusListView = (ListView)rootView.findViewById(AppResources3.IdRes.statusListNew);

        // Returning here skips the adapter and the click listener, so an empty list gets no row
        // handling and statusAdapter keeps any earlier value.
        if (SettingsActivityNew.myStatuses == null || SettingsActivityNew.myStatuses.size() < 1) {
            return;
        }

        // Wraps the shared list directly, so appends followed by notifyDataSetChanged appear
        // without rebuilding.
        statusAdapter = new ArrayAdapter<StatusProfile>(
                getHostActivity(),
                AppResources3.LayoutRes.simple_list_item,
                AppResources3.IdRes.text1,
                SettingsActivityNew.myStatuses) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // The font is set on every call because super.getView may return a recycled
                // convertView.
                View view =super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(AppResources3.IdRes.text1);
                textView.setTypeface(typeface);
                return view;
            }
        };
        statusListView.setOnItemClickListener(this);

        if (statusListView != null && statusAdapter != null) {
            statusListView.setAdapter(statusAdapter);
        }

        if (SettingsActivityNew.myStatuses != null) {
            ((RootMainActivity)getHostActivity()).selectSettingsTab();
        }

    }
}
