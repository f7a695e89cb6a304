/*
 * Builds the time-slot editor screen in code and saves the slot through ServerClient. The fields
 * and the period list work directly on the shared PriorityListAdapter.selectedItem. The watchers
 * write its name and description, the list adapter wraps its entries, and the statics
 * addingPeriod, selectedTimeSlot and selectedPosition tell TimePeriodEditor which period to edit.
 * A save sends toXml's form of the record. On a text reply the slots are reloaded with this
 * fragment as the callback, and onResult then goes back or to the pending target. The saving flag
 * and the pending fields carry state between these asynchronous steps.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.ActivityTarget;
import unnamed.AppResources3;
import unnamed.BaseFragment2;
import unnamed.CaseInsensitiveMatcher;
import unnamed.ExtendedEntry;
import unnamed.IntArrayMatcher;
import unnamed.PrefixCriteria;
import unnamed.PriorityListAdapter;
import unnamed.ProfileStore;
import unnamed.ResultCallback;
import unnamed.SearchRule;
import unnamed.ServerClient;
import unnamed.StatusRecord;
import unnamed.SyncState;

/**
 * Edits one time slot of the legacy numbering-plan settings (ActivityTarget.TIMESLOTEDITOR): the
 * record in PriorityListAdapter.selectedItem, which the main activity copies from
 * SettingsActivityNew.timeSlots (lastItem keeps the unchanged copy) or starts blank for a new slot.
 *
 * The screen shows the slot's name and description and its periods. Tapping a period opens
 * TimePeriodEditor on it, "add" opens it for a new one; that editor changes the record's entries
 * directly. Only a slot the user owns (owner type "2") can be changed.
 *
 * Saving sends the whole slot to the numbering-plan server (action "setTimeSlot"; a new slot goes
 * without an id), then reloads the slots and leaves the screen, or moves to the screen that
 * saveAndNavigate names.
 */
public class TimeSlotEditor extends BaseFragment2 implements ResultCallback {

    /** True while TimePeriodEditor adds a period rather than editing selectedTimeSlot. */
    public static boolean addingPeriod;
    /** The period TimePeriodEditor edits, and its index in the record's entries. */
    public static SearchRule selectedTimeSlot;
    public static int selectedPosition;

    /**
     * isEditable compares the record's timezone field with this value; toXml sends that field as
     * owner_type.
     */
    static final String EDITABLE_OWNER_TYPE = "2";

    private EditText nameField;
    private EditText descriptionField;
    private ArrayAdapter<SearchRule> periodsAdapter;
    private Button saveButton;
    /**
     * True from the start of a save until onResult or onError; save refuses to start another
     * meanwhile.
     */
    private boolean saving;
    /**
     * Where onResult goes after a save; null means go back. pendingDisableAnim is read only when a
     * target is set.
     */
    private ActivityTarget pendingTarget;
    private Bundle pendingArgs;
    private boolean pendingDisableAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        final StatusRecord record = PriorityListAdapter.selectedItem;
        // A null or non-owned record leaves the fields and every button disabled.
        boolean editable = isEditable(record);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView heading = new TextView(context);
        heading.setText(AppResources3.StringRes.edit_time_slot);
        root.addView(heading);

        nameField = new EditText(context);
        nameField.setHint(AppResources3.StringRes.time_slot_name);
        nameField.setEnabled(editable);
        root.addView(nameField);

        descriptionField = new EditText(context);
        descriptionField.setHint(AppResources3.StringRes.time_slot_description);
        descriptionField.setEnabled(editable);
        root.addView(descriptionField);

        ListView periodsList = new ListView(context);
        root.addView(periodsList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button addButton = new Button(context);
        addButton.setText(AppResources3.StringRes.add_timeperiod);
        addButton.setEnabled(editable);
        root.addView(addButton);

        saveButton = new Button(context);
        saveButton.setText(AppResources3.StringRes.save);
        saveButton.setEnabled(editable);
        root.addView(saveButton);

        // Without a record the fields stay empty and the list gets no adapter, which onResume
        // allows for.
        if (record != null) {
            nameField.setText(record.name);
            descriptionField.setText(record.description);
            // The adapter wraps record.entries itself, so periods that TimePeriodEditor adds or
            // changes appear after notifyDataSetChanged; each row shows the entry's toString.
            periodsAdapter = new ArrayAdapter<SearchRule>(context, android.R.layout.simple_list_item_1, record.entries);
            periodsList.setAdapter(periodsAdapter);
        }
        // Attached after the initial setText, so filling the fields does not write them back.
        nameField.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (PriorityListAdapter.selectedItem != null) {
                    PriorityListAdapter.selectedItem.name = s.toString();
                }
            }
        });
        descriptionField.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (PriorityListAdapter.selectedItem != null) {
                    PriorityListAdapter.selectedItem.description = s.toString();
                }
            }
        });
        periodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PriorityListAdapter.selectedItem == null) {
                    return;
                }
                // The list position is also the index in entries, because the adapter wraps that
                // same list.
                selectedPosition = position;
                selectedTimeSlot = PriorityListAdapter.selectedItem.entries.get(position);
                addingPeriod = false;
                startActivity(new Intent(getActivity(), TimePeriodEditor.class));
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new period: no entry and position -1.
                selectedTimeSlot = null;
                selectedPosition = -1;
                addingPeriod = true;
                startActivity(new Intent(getActivity(), TimePeriodEditor.class));
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSave();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // TimePeriodEditor changes the record's entries while this screen is hidden.
        addingPeriod = false;
        if (periodsAdapter != null) {
            periodsAdapter.notifyDataSetChanged();
        }
    }

    /** Saves the slot, then leaves the screen. */
    public void startSave() {
        // A plain save clears any earlier target, so onResult goes back.
        pendingTarget = null;
        pendingArgs = null;
        save();
    }

    /** Saves the slot, then shows target (with args) instead of going back. */
    public void saveAndNavigate(ActivityTarget target, Bundle args, boolean disableAnim) {
        pendingTarget = target;
        pendingArgs = args;
        pendingDisableAnim = disableAnim;
        save();
    }

    private void save() {
        final StatusRecord record = PriorityListAdapter.selectedItem;
        if (record == null || saving || getActivity() == null) {
            return;
        }
        // A blank name stops the save with a message, and the screen stays open.
        if (record.name.trim().length() == 0) {
            showMessage(getString(AppResources3.StringRes.enter_a_valid_timeperiod_name), false);
            return;
        }
        saving = true;
        saveButton.setEnabled(false);
        Context context = getActivity();
        // A new client is built for each save from the stored server address and account, with
        // ServerClient.DEFAULT_PORT passed as a string.
        ServerClient client = new ServerClient(context, ProfileStore.getAddress(context),
                String.valueOf(ServerClient.DEFAULT_PORT), ProfileStore.getUsername(context),
                ProfileStore.getPassword(context));
        // Any text reply is taken as success; its content is not read.
        client.requestText("setTimeSlot", toXml(record), new ServerClient.TextCallback() {
            @Override
            public void onTextResult(String text) {
                // The saved slot becomes the unchanged copy, so leaving no longer asks to save.
                PriorityListAdapter.lastItem = new StatusRecord(record);
                // Cleared before the reload, which calls onResult on this fragment when it is
                // done; if the activity is gone, no reload starts.
                TimeSlotManager.operationActive = false;
                if (getActivity() != null) {
                    TimeSlotManager.loadTimeSlots(getActivity(), TimeSlotEditor.this);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A failed save frees the flag and drops any navigation request, so the user stays
                // here; the button and the message are updated only while attached.
                saving = false;
                pendingTarget = null;
                if (isAdded()) {
                    saveButton.setEnabled(isEditable(PriorityListAdapter.selectedItem));
                    showMessage(getString(AppResources3.StringRes.message_time_slot_not_saved), false);
                }
            }
        });
    }

    /** The slots were reloaded after a save: leave the screen. */
    @Override
    public void onResult(Void v) {
        // Cleared before the isAdded check, so the flag is always reset once the reload reports
        // back.
        saving = false;
        if (!isAdded()) {
            return;
        }
        RootMainActivity activity = (RootMainActivity) getActivity();
        if (pendingTarget != null) {
            // Copied to a local and cleared before navigating, so the request is used once.
            ActivityTarget target = pendingTarget;
            pendingTarget = null;
            activity.showFragmentWithOptions(target, pendingArgs, pendingDisableAnim);
        } else {
            // Set before goBack so the activity treats the changes as confirmed when this screen
            // closes.
            activity.unsavedChangesConfirmed = true;
            getNavigator().goBack();
        }
    }

    @Override
    public void run() {
    }

    /**
     * Only OK closes the dialog, and with leave true it then goes back; both calls here pass
     * false, so the screen stays.
     */
    private void showMessage(String message, final boolean leave) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (leave) {
                            getNavigator().goBack();
                        }
                    }
                }).show();
    }

    static boolean isEditable(StatusRecord record) {
        // A null record, or any owner type other than "2", is read-only.
        return record != null && EDITABLE_OWNER_TYPE.equals(record.timezone);
    }

    /**
     * The slot as the "setTimeSlot" action takes it: its name, id (empty for a new slot), owner
     * type and description, then one detail per period in the form of its type.
     */
    static String toXml(StatusRecord record) {
        StringBuilder xml = new StringBuilder();
        // The id is escaped like the rest, so a new slot with a null id sends an empty <id>.
        xml.append("<timeSlot><name>").append(escape(record.name)).append("</name><id>")
                .append(escape(record.id)).append("</id><owner_type>").append(escape(record.timezone))
                .append("</owner_type><description>").append(escape(record.description)).append("</description>");
        // Each period becomes a <detail> with its name, its description and the form that
        // appendPeriod writes.
        for (SearchRule entry : record.entries) {
            xml.append("<detail><name>").append(escape(entry.name)).append("</name><desc>")
                    .append(escape(entry.description)).append("</desc>");
            appendPeriod(xml, entry.period);
            xml.append("</detail>");
        }
        xml.append("</timeSlot>");
        return xml.toString();
    }

    private static void appendPeriod(StringBuilder xml, PrefixCriteria period) {
        // An entry without a period gets a detail with only its name and description.
        if (period == null) {
            return;
        }
        // The shared "start-end" time element is used by every form except once, which carries its
        // own dates and times.
        String time = "<time>" + period.startTime + "-" + period.endTime + "</time>";
        // Types are tested in this order and the first match wins; any other type is written as
        // daily.
        if (period instanceof SyncState) {
            SyncState once = (SyncState) period;
            // once_start and once_end each join a date and a time with a space.
            xml.append("<once><once_start>").append(once.startDate).append(" ").append(once.startTime)
                    .append("</once_start><once_end>").append(once.endDate).append(" ").append(once.endTime)
                    .append("</once_end></once>");
        } else if (period instanceof CaseInsensitiveMatcher) {
            // startDate and endDate are "month-day".
            CaseInsensitiveMatcher yearly = (CaseInsensitiveMatcher) period;
            // startDate "m1-d1" and endDate "m2-d2" give <month>m1-m2</month><day>d1-d2</day>; a
            // part missing after the dash is written empty.
            String[] from = yearly.startDate.split("-");
            String[] to = yearly.endDate.split("-");
            xml.append("<yearly><month>").append(from[0]).append("-").append(to[0]).append("</month><day>")
                    .append(from.length > 1 ? from[1] : "").append("-").append(to.length > 1 ? to[1] : "")
                    .append("</day>").append(time).append("</yearly>");
        } else if (period instanceof ExtendedEntry) {
            // Mode 1: days holds the first and last day of the month. Mode 2: the week days,
            // then the appearance.
            ExtendedEntry monthly = (ExtendedEntry) period;
            // The mode is the priority field. Mode 1 writes a day range and mode 2 writes week
            // days by appearance; any other mode, or too few days, writes only the mode and the
            // time.
            xml.append("<monthly><mode>").append(monthly.priority).append("</mode>");
            if (monthly.priority == 1 && monthly.days.length >= 2) {
                xml.append("<day>").append(monthly.days[0]).append("-").append(monthly.days[1]).append("</day>");
            } else if (monthly.priority == 2 && monthly.days.length >= 1) {
                xml.append("<daysbyappearence>");
                // All days except the last are joined with commas, then ":" and the last: days {1,
                // 3, 2} give "1,3:2", and a single day {4} gives ":4".
                for (int i = 0; i < monthly.days.length - 1; i++) {
                    xml.append(i == 0 ? "" : ",").append(monthly.days[i]);
                }
                xml.append(":").append(monthly.days[monthly.days.length - 1]).append("</daysbyappearence>");
            }
            xml.append(time).append("</monthly>");
        } else if (period instanceof IntArrayMatcher) {
            IntArrayMatcher weekly = (IntArrayMatcher) period;
            xml.append("<weekly><day>");
            // Days are joined with commas in order: {1, 3, 5} gives "1,3,5"; an empty array gives
            // an empty <day>.
            for (int i = 0; i < weekly.days.length; i++) {
                xml.append(i == 0 ? "" : ",").append(weekly.days[i]);
            }
            xml.append("</day>").append(time).append("</weekly>");
        } else {
            // Any period not of the four types above is daily and carries only the time.
            xml.append("<daily>").append(time).append("</daily>");
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // Same escaping as in StatusEditorNew: & goes first so the entities added for < and > stay
        // intact.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Lets the two field listeners implement only afterTextChanged.
     */
    private abstract static class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
