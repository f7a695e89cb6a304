/*
 * Shows one status, made of ordered ring or voicemail steps, and lets the user rename it, add,
 * open, reorder and remove steps, then save, rename or delete it on a server. The status being
 * edited lives in static fields of StatusManager, StatusManagerNew and SettingsActivity, and this
 * class's own static fields pass the chosen step to StepDetailActivity. Saving runs Save button →
 * saveStatus → SaveStatusTask: steps are validated on the UI thread, then sendStatus and
 * fetchStatusFromServer run on a worker thread, and a dialog reports the outcome. Each network
 * method builds an XML request, encrypts it with AES/CBC, sends it over TCP, parses a single reply
 * line, and returns 0 when the reply holds "<result>ok</result>" and 1 otherwise.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.ui.DragNDropListView;

import unnamed.AppResources;
import unnamed.ListItemCallback;
import unnamed.PriorityMoveListener;
import unnamed.ActivityTarget;
import unnamed.StatusStep;
import unnamed.AbstractLoginFragment;
import unnamed.BaseFragment2;

import static org.linphone.SettingsActivity.fetchStatusFromServer;
import unnamed.ProfileStore;
import unnamed.HexUtils;

/**
 * Screen hosted by RootMainActivity, since getHostActivity is cast to it throughout; list clicks
 * come back through onItemClick.
 */
public class StepsActivity extends BaseFragment2 implements AdapterView.OnItemClickListener {
    /**
     * When true, the next onTextChanged call only clears this flag instead of marking the status
     * unsaved, so the programmatic setText in onCreateView does not count as a user edit.
     */
    public boolean ignoreTextChange;
    /**
     * Tracks whether the shown status matches the server; it is set from StatusManager.showSteps
     * on resume, cleared by any local edit and set after a successful save.
     */
    public boolean statusSaved;
    /**
     * Host activity, used to inflate list rows and to build the no-steps dialog in validateSteps.
     */
    public Context context;
    /**
     * Adapter over StatusManager.selectedStepList; edits to that list show up only after
     * notifyDataSetChanged.
     */
    ArrayAdapter<StatusStep> stepsAdapter;
    private TextView headingView;
    private TextView saveButton;
    /**
     * Overwritten by every getView call, so it holds the delete icon of the row built most
     * recently, and it stays null until a row is drawn.
     */
    private ImageView deleteStepButton;
    private TextView editNameButton;
    private EditText statusNameInput;
    private Typeface typeface;
    /**
     * Static so that it outlives this screen; set just before StepDetailActivity is started for an
     * existing step.
     */
    public static StatusStep selectedStep;
    /**
     * Cleared before each save or rename starts and set by the network methods: true only when the
     * server replied with an ok result.
     */
    public static boolean saveSucceeded;
    /**
     * Name of the status as it stood when the screen resumed; sendStatus compares it with the
     * current name to decide whether to send an oldName element, then empties it.
     */
    public static String savedStatusName = "";
    /**
     * Marks that editingStep is a fresh step that was just added to the list, not one picked from
     * it.
     */
    public static boolean newStepAdded;
    /**
     * Step handed to StepDetailActivity, either a new StatusStep or one taken from the list.
     */
    public static StatusStep editingStep;

    View rootView;
    EditText renameInput;

    @Override
    public void onResume(){
        super.onResume();
        // Resets the host's unsaved-changes confirmation each time this screen returns to the
        // front.
        RootMainActivity activity = (RootMainActivity) getHostActivity();
        activity.unsavedChangesConfirmed = false;
        ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setTypeface(typeface);
        ((TextView) rootView.findViewById(AppResources.IdRes.editStatusNameButton)).setTypeface(typeface);
        ((TextView) rootView.findViewById(AppResources.IdRes.delStatus)).setTypeface(typeface);
        ((Button) rootView.findViewById(AppResources.IdRes.addStepButton)).setTypeface(typeface);
        // This label is looked up with a null check because the inflated layout may not contain
        // it, unlike the four views above.
        TextView addNewStepLabel = (TextView) rootView.findViewById(AppResources.IdRes.addNewStepLabel);
        if (addNewStepLabel != null) {
            addNewStepLabel.setTypeface(typeface);
        }

        // A status that was saved before (showSteps true) counts as saved on return; otherwise the
        // Save button stays enabled so pending edits can still be sent.
        statusSaved = StatusManager.showSteps;
        // Snapshot of the name before any rename in this visit, so a later save can tell the
        // server the old name.
        savedStatusName = StatusManager.selectedStatus.name;

        if (StatusManager.showSteps == false) {
            ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(true);
        } else {
            ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(false);
        }

        // Steps may have been added or changed in StepDetailActivity while this screen was hidden,
        // so the list is redrawn from the shared list.
        ListView stepsView = (ListView) rootView.findViewById(AppResources.IdRes.frSIPStepsList);
        ((ArrayAdapter<StatusStep>) stepsView.getAdapter()).notifyDataSetChanged();
        ((RootMainActivity) getHostActivity()).selectSettingsTab();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Starts a save with no follow-up target; on success the message dialog leads to openAbout.
     */
    public void saveStatus() {
        saveSucceeded = false;
        // From API 11 a plain execute runs tasks one after another on a single background thread,
        // so the thread pool is asked for explicitly to let this task run alongside others.
        if (Build.VERSION.SDK_INT >= 11) {
            new SaveStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new SaveStatusTask().execute();
        }
    }

    /**
     * Same as saveStatus, but after a successful save the message dialog opens fragmentId with
     * extras instead of openAbout.
     */
    public void saveStatusThen(final ActivityTarget fragmentId, final Bundle extras, boolean animation) {
        saveSucceeded = false;
        if (Build.VERSION.SDK_INT >= 11) {
            new SaveStatusTask(fragmentId, extras, animation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new SaveStatusTask(fragmentId, extras, animation).execute();
        }
    }

    /**
     * Saves the whole status: validation and button disabling on the UI thread, the network call
     * on a worker thread, then the result dialog back on the UI thread.
     */
    public class SaveStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 for success, 1 for any failure, as returned by sendStatus; it keeps its default of 0
         * when nothing was sent.
         */
        int resultCode;
        /**
         * Result of validateSteps; when false nothing is sent and onPostExecute ends at once.
         */
        boolean hasSteps;
        /**
         * Follow-up target, its arguments and flag, used only when the task was built through
         * saveStatusThen; the no-argument constructor leaves the target null.
         */
        ActivityTarget pendingStatus;
        Bundle pendingArgs;
        boolean pendingFlag;

        public SaveStatusTask() {
            super();
        }

        public SaveStatusTask(ActivityTarget fragmentId, Bundle extras, boolean animation) {
            super();
            this.pendingStatus = fragmentId;
            this.pendingArgs = extras;
            this.pendingFlag = animation;
        }

        /**
         * validateSteps may show an AlertDialog, so it has to run here on the UI thread and not in
         * doInBackground.
         */
        protected void onPreExecute() {
            disableButtons();
            hasSteps = validateSteps();
        }

        /**
         * Sends only when at least one step exists, so an empty status never reaches the server.
         */
        protected Void doInBackground(Void... unused) {
            if (hasSteps) {
                resultCode = sendStatus(getHostActivity());
            }
            // The local copy is refreshed only after the server accepted the change, so a failed
            // save leaves the cached statuses as they were.
            if (hasSteps && resultCode == 0) {
                fetchStatusFromServer(getHostActivity());
            }
            return null;
        }

        /**
         * Buttons stay disabled after the task ends; the dialogs below lead away from this screen
         * in every branch.
         */
        protected void onPostExecute(Void unused) {
            disableButtonsAfterTask();
            // A missing step was already reported by the validateSteps dialog, so no second
            // message is shown.
            if (!hasSteps) {
                return;
            }
            // On success both status managers switch from new to existing, so a later save from
            // this screen sends setMyStatus instead of addMyStatus.
            if (resultCode == 0) {
                statusSaved = true;
                StatusManager.isNewStatus = false;
                StatusManager.showSteps = true;
                StatusManagerNew.isNewStatus = false;
                StatusManagerNew.isEditingExisting = true;
		// A follow-up target from saveStatusThen is opened after the user confirms the message;
		// otherwise showMessage leads to openAbout.
		if(pendingStatus != null){
			showMessageThen(getString(AppResources.StringRes.message_status_saved_successfully),
                        pendingStatus, pendingArgs, pendingFlag);
		}else{
			showMessage(getString(AppResources.StringRes.message_status_saved_successfully));
		} 
            } else {
                // Covers both a rejected request and any network or parsing exception, because
                // sendStatus returns 1 for all of them.
                showMessage(getString(AppResources.StringRes.message_add_status_not_success));
            }
        }
    }

    /**
     * AsyncTask for refreshing settings in app.
     */
    class RefreshSettingsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reloads the statuses from the server on a worker thread; nothing is shown when it ends.
         */
        protected Void doInBackground(Void... unused) {
            fetchStatusFromServer(getHostActivity());
            return null;
        }

        protected void onPostExecute(Void unused) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing status already has a saved name, so the first text change, caused by setText
        // below, must not enable Save; a new status may be saved at once.
        if (StatusManager.isNewStatus == false) {
            ignoreTextChange = true;
        } else {
            ignoreTextChange = false;
        }
        // Loads the font from the app's assets on every onCreateView call and applies it to each
        // text view of the screen.
        typeface = Typeface.createFromAsset(getHostContext().getAssets(), "arial.ttf");

        rootView = aInflater.inflate(AppResources.LayoutRes.activity_steps, aContainer, false);
        headingView = (TextView) rootView.findViewById(AppResources.IdRes.windowHeading);
        // The heading picks one of three modes: adding a new status, editing an editable one, or
        // viewing a read-only one.
        if (StatusManager.isNewStatus) {
            headingView.setText(getString(AppResources.StringRes.message_add_status_screen_header));
        } else if (StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) {
            headingView.setText(getString(AppResources.StringRes.status_edit_status));
        } else {
            headingView.setText(getString(AppResources.StringRes.message_view_status_screen_header));
        }
        // The context is cached before the adapter is built, because its getView uses it to get
        // the layout inflater.
        context = getHostActivity();
        RootMainActivity activity = (RootMainActivity) getHostActivity();
        activity.unsavedChangesConfirmed = false;

        statusNameInput = (EditText) rootView.findViewById(AppResources.IdRes.statusName);
        statusNameInput.setTypeface(typeface);

        // A read-only status keeps its name field disabled; the delete-step icons are also hidden
        // for such a status in getView.
        if (!StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) {
            statusNameInput.setEnabled(false);
        }

        // Only onTextChanged does any work; the other two callbacks are left empty.
        statusNameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every change is written to both selectedStatus.name and selectedStatusName, so
            // sendStatus, which sends selectedStatusName, always sees the text as typed.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StatusManager.selectedStatus.name = s.toString();
                StatusManager.selectedStatusName = StatusManager.selectedStatus.name;
                // The first change after the screen is built is swallowed when ignoreTextChange is
                // set, and the flag is cleared so later user edits enable Save.
                if (ignoreTextChange == false) {
                    statusSaved = false;
                    ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(true);
                } else {
                    ignoreTextChange = false;
                }
            }
        });

        ((TextView) rootView.findViewById(AppResources.IdRes.statusNameLabel)).setTypeface(typeface);
        ((TextView) rootView.findViewById(AppResources.IdRes.windowHeading)).setTypeface(typeface);
        // Html.fromHtml turns markup and entities in the stored name into plain text; the
        // resulting onTextChanged writes that plain text back into the status name.
        statusNameInput.setText(Html.fromHtml(StatusManager.selectedStatusName));
        ListView stepsView = (ListView) rootView.findViewById(AppResources.IdRes.frSIPStepsList);
        // Tapping a row outside its description and delete icon opens the step through
        // onItemClick.
        stepsView.setOnItemClickListener(this);

        // Rows are drawn from StatusManager.selectedStepList, the same list the add and drag
        // handlers change, so notifying the adapter is enough to show their edits.
        stepsAdapter = new ArrayAdapter<StatusStep>(getHostActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, StatusManager.selectedStepList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Recycled row views are reused; a new row is inflated from steps_list_item only
                // when none is offered.
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(AppResources.LayoutRes.steps_list_item, null);
                }
                // A null item leaves the row view unchanged.
                StatusStep step = getItem(position);
                if (step != null) {
                    TextView stepHeading = (TextView) view.findViewById(AppResources.IdRes.statusname);
                    if (stepHeading != null) {
                        // The step's toString text fills the step_num_heading format string, and
                        // the result is wrapped in bold markup before it is turned into styled
                        // text.
                        stepHeading.setText(Html.fromHtml("<b>" +
                                String.format(getString(AppResources.StringRes.step_num_heading), step.toString())  + "</b>"));
                        stepHeading.setTypeface(typeface);
                    }

                    TextView desc = (TextView) view.findViewById(AppResources.IdRes.description);

                    desc.setTypeface(typeface);
                    // Tapping the description opens the step for editing; the click reads the item
                    // at this row's position when the click happens, not when the row was drawn.
                    desc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            StepsActivity.selectedStep = getItem(position);
                            // StepDetailActivity gets a copy built with the StatusStep copy
                            // constructor, while selectedStep keeps the object that is in the
                            // list.
                            StepsActivity.editingStep = new StatusStep(StepsActivity.selectedStep);
                            // Copies the new-status flag from StatusManagerNew into StatusManager
                            // before the detail screen opens.
                            StatusManager.isNewStatus = StatusManagerNew.isNewStatus;
                            startActivity(new Intent(getHostActivity(), StepDetailActivity.class));
                        }
                    });
                    // Each drawn row overwrites the field, which is why disableButtons reaches
                    // only the latest row's icon.
                    deleteStepButton = (ImageView) view.findViewById(AppResources.IdRes.deleteStep);
                    // Only an editable status shows a working delete icon; otherwise the listener
                    // and image are cleared, so a recycled row cannot keep a stale handler.
                    if (StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) {
                        deleteStepButton.setImageResource(AppResources.DrawableRes.cancel_override);
                        deleteStepButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Removes by the position captured when the row was drawn, then
                                // marks the status unsaved and enables Save.
                                StatusManager.selectedStatus.steps.remove(position);
                                statusSaved = false;
                                ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(true);
                                stepsAdapter.notifyDataSetChanged();
                                // Invalidating after notifying makes the list rebuild every row,
                                // so the positions held by the other rows' click handlers match
                                // the shortened list.
                                stepsAdapter.notifyDataSetInvalidated();
                            }
                        });
                    } else {
                        deleteStepButton.setOnClickListener(null);
                        deleteStepButton.setImageDrawable(null);

                    }

                    if (desc != null) {
                        // Voicemail step example: greeting "standard" gives "Go to Voicemail with
                        // Standard greeting."; a greeting of "No" or of one character or less
                        // gives "with" plus "out greeting", that is "Go to Voicemail without
                        // greeting.".
                        if (step.voicemailSettings.enabled.equalsIgnoreCase("yes")) {
                            desc.setText("Go to Voicemail with" + (step.voicemailSettings.greeting.length() > 1 && !step.voicemailSettings.greeting.equalsIgnoreCase("No") ? (" " + (("" + step.voicemailSettings.greeting.charAt(0)).toUpperCase() + step.voicemailSettings.greeting.substring(1, step.voicemailSettings.greeting.length())) + " greeting") :  "out greeting") + ".");
                        } else {
                            // A ring step's text starts as "Ring"; while its length is still 4 no
                            // target has been added, which is what the comma checks below test.
                            String text = new String("Ring");
                            if (step.ringSettings.deskphone.equalsIgnoreCase("yes")) {
                                text = text + " Deskphone";
                            }
                            if (step.ringSettings.mobile.equalsIgnoreCase("yes")) {
                                // A comma is added only when a target came before, so mobile alone
                                // gives "Ring Mobile Number" and desk plus mobile gives "Ring
                                // Deskphone, Mobile Number".
                                text = text + ((text.length() > 4) ? "," : "") + " Mobile Number";
                            }
                            // Other numbers follow "Other number(s): ", and the loop below joins
                            // them in plain English.
                            if (step.ringSettings.otherNumbers.size() > 0) {
                                text = text + ((text.length() > 4) ? "," : "") + " Other number(s): ";
                                int otherNumbersSize = step.ringSettings.otherNumbers.size();
                                // With one number it is added alone, with two as "A and B"; with
                                // three or more, commas separate all but the last pair, for
                                // example A, B, C gives "A, B and C".
                                for (int i = 0; i < otherNumbersSize; i++) {
                                    if (otherNumbersSize == 1) {
                                        text = text + step.ringSettings.otherNumbers.get(0);
                                        break;
                                    } else if (otherNumbersSize == 2) {
                                        text = text + step.ringSettings.otherNumbers.get(0) + " and " + step.ringSettings.otherNumbers.get(1);
                                        break;
                                    } else {
                                        if (i != otherNumbersSize - 1) {
                                            text = text + step.ringSettings.otherNumbers.get(i) + ((i != otherNumbersSize - 2) ? ", " : "");
                                        } else {
                                            text = text + " and " + step.ringSettings.otherNumbers.get(i);
                                        }
                                    }
                                }
                            }
                            if (step.ringSettings.callScreening.equalsIgnoreCase("yes")) {
                                text = text + " with call screening";
                            }
                            // Example: ring time "20" ends the text with " for 20 seconds."; an
                            // empty ring time adds no time and no full stop.
                            if (step.ringSettings.ringTime.length() > 0) {
                                text = text + " for " + step.ringSettings.ringTime + " seconds.";
                            }
                            desc.setText(text);
                        }
                    }

                }
                return view;
            }
        };
        stepsView.setAdapter(stepsAdapter);

        // A new status with no steps yet prompts once, when the view is built, to add a first
        // step.
        if (StatusManager.isNewStatus) {
            if (StatusManager.newStatus.steps.size() < 1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getHostActivity());
                alertDialogBuilder.setTitle(getString(AppResources.StringRes.question_add_step));
                alertDialogBuilder.setPositiveButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The step is added to newStatus.steps before StepDetailActivity opens, so
                        // the detail screen edits an entry that is already in the list.
                        StepsActivity.editingStep = new StatusStep();
                        if (StatusManager.newStatus.steps.size() > 0) {
                            try {
                                StatusStep lastStep = StatusManager.newStatus.steps.get(StatusManager.newStatus.steps.size() - 1);
                                // The new index is the last step's index plus one, so a last index
                                // of "3" gives "4"; an index that is not a number leaves the index
                                // as the StatusStep constructor set it.
                                StepsActivity.editingStep.index = "" + (Integer.parseInt(lastStep.index) + 1);
                            } catch (NumberFormatException nfe) {
                            }
                        } else {
                            // An empty list starts numbering at "1".
                            StepsActivity.editingStep.index = "1";
                        }
                        StatusManager.newStatus.steps.add(StepsActivity.editingStep);
                        newStepAdded = true;
                        startActivity(new Intent(getHostActivity(), StepDetailActivity.class));
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).show();
            }
        }
        // Save is wired only when the layout provides the view; disableButtons later relies on it
        // being present.
        saveButton = (TextView) rootView.findViewById(AppResources.IdRes.saveStatus);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveStatus();
                }
            });
        }
        // Adds an empty step at the end of the shared list and opens it in StepDetailActivity.
        Button addStepButton = (Button) rootView.findViewById(AppResources.IdRes.addStepButton);
        addStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Logs at error level with the message as the tag and "ok" as the text.
                Log.println(Log.ERROR, "I'm in add step block", "ok");
                StepsActivity.editingStep = new StatusStep();
                StepsActivity.newStepAdded = true;
                // The index is one past the current size, taken before the add: with two steps the
                // new one gets "3".
                StepsActivity.editingStep.index = "" + (StatusManager.selectedStepList.size() + 1);
                StatusManager.selectedStepList.add(StepsActivity.editingStep);

                // Marks the status unsaved without enabling Save here; onResume enables Save when
                // showSteps is false.
                statusSaved = false;


                startActivity(new Intent(getHostActivity(), StepDetailActivity.class));
            }
        });
        // statusSaved is still false at this point in a fresh view, since only onResume and
        // SaveStatusTask set it true, so Save is normally left in its layout state here.
        if (statusSaved == true) {
            ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(false);
        }


        // Deleting the whole status is offered only when voicemailEnabled contains "yes" in any
        // letter case; otherwise a dialog says it cannot be deleted.
        rootView.findViewById(AppResources.IdRes.delStatus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.println(Log.VERBOSE, "It is", StatusManager.selectedStatus.voicemailEnabled);
                // This listener runs only if the button is enabled, and the button is disabled
                // below for a status whose voicemailEnabled is not "yes".
                if (StatusManager.selectedStatus.voicemailEnabled.toLowerCase().contains("yes")) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getString(AppResources.StringRes.message_delete_status));
                    String yesLabel = getString(AppResources.StringRes.yes);

                    alertDialog.setButton(yesLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A new status was never sent, so it is only dropped from
                            // SettingsActivity.statusList and StatusManager is opened; no server
                            // call is made.
                            if (StatusManager.isNewStatus) {
                                SettingsActivity.statusList.remove(StatusManager.selectedStatus);
                                StatusManager.selectedStatus = null;
                                // The selection is cleared before leaving, so this screen must not
                                // be rebuilt until StatusManager picks a status again.
                                startActivity(new Intent(getHostActivity(), StatusManager.class));
                                return;
                            } else {
                                // An existing status is deleted on the server by DeleteStatusTask,
                                // which shows its own result dialog.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    new DeleteStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new DeleteStatusTask().execute();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    // The negative button uses a fixed "No" label instead of a string resource.
                    alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Non-cancellable notice with only an OK button; nothing is changed.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getString(AppResources.StringRes.message_cannot_delete_status));
                    String okLabel = getString(AppResources.StringRes.confirm_ok);

                    alertDialog.setButton(okLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Uses an exact case-insensitive match, while the click handler above uses a contains
        // check on the lowercased value.
        if (!StatusManager.selectedStatus.voicemailEnabled.equalsIgnoreCase("yes")) {
            rootView.findViewById(AppResources.IdRes.delStatus).setEnabled(false);
        }

        // Renaming opens a dialog; for an existing status the settings are also reloaded in the
        // background at the same time.
        editNameButton = (TextView) rootView.findViewById(AppResources.IdRes.editStatusNameButton);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSucceeded = false;
                // The dialog is shown first and the refresh starts right after, so the fetch may
                // finish while the dialog is still open.
                showRenameDialog();
                if (StatusManager.isNewStatus == false) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new RefreshSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new RefreshSettingsTask().execute();
                    }
                }
            }
        });

        // Dragging to reorder exists only when the layout supplies a DragNDropListView; a plain
        // ListView keeps the fixed order.
        if (stepsView instanceof DragNDropListView) {
            ((DragNDropListView) stepsView).setDropListener(new PriorityMoveListener() {
                // Called when a drag ends; fromIndex and toIndex are positions in
                // StatusManager.selectedStepList.
                public void moveItem(int fromIndex, int toIndex) {
                    // update step indices and move element from source to destination in list

                    if (fromIndex == toIndex) {
                        // A drop in the same place changes nothing but still redraws the rows the
                        // drag listener changed.
                        stepsAdapter.notifyDataSetChanged();
                        return;
                    }

                    ((TextView) rootView.findViewById(AppResources.IdRes.saveStatus)).setEnabled(true);
                    // Remove then insert moves one step: [a, b, c] with from 0 and to 2 becomes
                    // [b, c] and then [b, c, a].
                    StatusStep item = StatusManager.selectedStepList.get(fromIndex);

                    StatusManager.selectedStepList.remove(fromIndex);
                    StatusManager.selectedStepList.add(toIndex, item);

                    // Indices are rebuilt from 1 in list order after every move, so [b, c, a] gets
                    // "1", "2", "3" and the server receives the new order.
                    int count = 0;
                    for (StatusStep s: StatusManager.selectedStepList) {
                        s.index = ""+ ++count;
                    }

                    stepsAdapter.notifyDataSetChanged();
                    stepsAdapter.notifyDataSetInvalidated();
                    // The move counts as an unsaved change, matching the Save button enabled
                    // above.
                    statusSaved = false;
                }
            });

            // set the drag listener
            final ListItemCallback moveListListener = new ListItemCallback() {
                // Background color read from the row when a drag starts, restored by
                // onItemLongClick.
                int savedBackground;
                // ARGB color painted on the row while it is being dragged.
                final int highlightColor = 0xE0C8C8C8;

                @Override
                public void onItemClick(View view) {
                    // Hides the row and its ImageView01 while the list draws the dragged copy.
                    view.setVisibility(View.INVISIBLE);
                    savedBackground = view.getDrawingCacheBackgroundColor();
                    view.setBackgroundColor(highlightColor);

                    ImageView img = (ImageView) view.findViewById(AppResources.IdRes.ImageView01);

                    if (null != img) {img.setVisibility(View.INVISIBLE);}
                }

                // Shows the row again with its saved background; it does nothing when the list
                // passes a null view.
                @Override
                public void onItemLongClick(View view) {
                    if (null == view) {return;}

                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(savedBackground);

                    ImageView img = (ImageView) view.findViewById(AppResources.IdRes.ImageView01);

                    if (null != img) {img.setVisibility(View.VISIBLE);}
                }

                @Override
                public void onScroll(int firstVisibleItem, int visibleItemCount, ListView listView) {

                }
            };

            ((DragNDropListView) stepsView).setDragListener(moveListListener);
        }

        return rootView;
    }

    /**
     * Returns false and shows a non-cancellable notice when selectedStatus has no steps; any other
     * count passes.
     */
    public boolean validateSteps() {
        boolean isValid = true;

        // Only the step count is checked; the steps' contents are sent as they are.
        if (StatusManager.selectedStatus.steps.size() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(AppResources.StringRes.message_no_step));
            String okLabel = getString(AppResources.StringRes.confirm_ok);
            alertDialog.setButton(okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            isValid = false;
            // Clears the shared success flag so an earlier success cannot be read for this failed
            // attempt.
            saveSucceeded = false;
        }
        return isValid;
    }

    /**
     * Sends the whole selected status to the server and returns 0 on an ok reply, 1 otherwise; it
     * blocks on the network and must run off the UI thread.
     */
    public static int sendStatus(Context context) {
        // A status that is neither new nor editable returns 1 without any network traffic.
        if (StatusManager.isNewStatus || StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) {
            Socket clientSocket = null;
            DataOutputStream outToServer = null;
            DataInputStream inFromServer = null;
            Cipher cipher = null;
            SecretKeySpec encKey = null;
            try {
                String status = "";

                // A new status uses the addMyStatus action; an existing one uses setMyStatus and
                // may name its old name.
                if (StatusManager.isNewStatus) {
                    status = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>" +
                            "addMyStatus" + "</name><data><myStatus><name>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatusName) +
                            "</name><active>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.ringEnabled) + "</active>";
                } else {
                    String oldName = "";
                    // oldName is added only when the name changed since the screen resumed, for
                    // example "Work" renamed to "Office" sends "<oldName>Work</oldName>".
                    if (!StatusManager.selectedStatus.name.equals(savedStatusName)) {
                        oldName = "<oldName>" + savedStatusName + "</oldName>";
                    }
                    status = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>" +
                            "setMyStatus" + "</name><data><myStatus><name>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatusName) + "</name>" + AbstractLoginFragment.decryptValue(oldName) + "<active>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.ringEnabled) + "</active>";
                }
                // The snapshot is emptied once used, whatever the server's reply.
                savedStatusName = "";
                int stepsSize = StatusManager.selectedStatus.steps.size();
                // Each step becomes one step element with its index and either a dial block, when
                // voicemail is "no", or a vm block with the greeting.
                for (int i = 0; i < stepsSize; i++) {
                    status = status + "<step><index>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).index) + "</index><details>";
                    StatusStep step = StatusManager.selectedStatus.steps.get(i);
                    // Only the exact value "no" in any letter case gives a dial block; any other
                    // voicemail setting, including an empty one, sends a vm block.
                    if (step.voicemailSettings.enabled.equalsIgnoreCase("no")) {
                        status = status + "<dial><ringTime>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).ringSettings.ringTime) + "</ringTime><deskAndSoft>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).ringSettings.deskphone) + "</deskAndSoft><mobile>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).ringSettings.mobile) + "</mobile>";
                        int otherNumbersSize = StatusManager.selectedStatus.steps.get(i).ringSettings.otherNumbers.size();
                        for (int x = 0; x < otherNumbersSize; x++) {
                            status = status + "<otherNum>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).ringSettings.otherNumbers.get(x)) + "</otherNum>";
                        }
                        status = status + "<callScreening>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).ringSettings.callScreening) + "</callScreening></dial>";


                    } else {
                        // Every value in the request passes through
                        // AbstractLoginFragment.decryptValue before it is inserted, the greeting
                        // included.
                        status = status + "<vm>" + "<greeting>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.steps.get(i).voicemailSettings.greeting) + "</greeting></vm>";
                    }
                    status = status + "</details></step>";
                }
                status += "</myStatus></data></action></request>";
                // Key bytes come from a fixed UTF-8 string and are fitted to 16 bytes, the length
                // AES-128 takes.
                byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");

                byte[] encryptKey = new byte[16];

                // A longer key string is cut to its first 16 bytes; a shorter one, say 10 bytes,
                // fills the first 10 and leaves the other 6 as zero.
                System.arraycopy(key, 0, encryptKey, 0, Math.min(key.length, 16));

                byte[] cleartextBytes = status.getBytes("UTF-8");
                encKey = new SecretKeySpec(encryptKey, "AES");
                // PKCS5 padding pads the UTF-8 request to a whole number of 16-byte blocks, so a
                // 40-byte request becomes 48 bytes of cipher text.
                cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                // A freshly allocated 16-byte array is the IV, and replies are decrypted with an
                // IV built the same way, so the server must use the same one.
                byte[] initBytes = new byte[16]; //IV length: must be 16 bytes long

                cipher.init(Cipher.ENCRYPT_MODE, encKey,
                        new javax.crypto.spec.IvParameterSpec(initBytes));
                // The cipher text is turned into a string by HexUtils.convert and wrapped in the
                // request and encrypt elements as the only payload.
                byte[] encryptedCleartextBytes = cipher.doFinal(cleartextBytes);
                String cipherText = HexUtils.convert(encryptedCleartextBytes);
                String encryptedText = "<request><encrypt>" + cipherText + "</encrypt></request>";
                // Get server address
                String addr = ProfileStore.getAddress(context);
                // The address comes from ProfileStore and is trimmed; the port is parsed from a
                // constant string, and this constructor passes no connect timeout.
                clientSocket = new Socket(addr.trim(), Integer.parseInt("13134".trim()/*port*/));
                outToServer = new DataOutputStream(clientSocket.getOutputStream());
                inFromServer = new DataInputStream(clientSocket.getInputStream());
                // writeBytes sends the low byte of each character and adds no line terminator.
                outToServer.writeBytes(encryptedText);
                String serverResponse;
                // The whole reply is expected on one line; a null from a closed stream makes the
                // next substring throw, and the catch returns 1.
                serverResponse = inFromServer.readLine();
                
                // Cuts 10 characters from the front and 11 from the end; a line shorter than 21
                // characters throws here and ends as a failure.
                serverResponse = serverResponse.substring(10);
                serverResponse = serverResponse.substring(0, serverResponse.length() - 11);
                // An encrypted reply drops the 9-character "<encrypt>" opening tag and the
                // 10-character closing tag, and the rest is converted back to bytes and decrypted
                // with the same key.
                if (serverResponse.contains("<encrypt>")) {
                    serverResponse = serverResponse.substring(9);
                    serverResponse = serverResponse.substring(0, serverResponse.length() - 10);
                    byte[] initBytes2 = new byte[16];
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "AES"),
                            new IvParameterSpec(initBytes2));

                    byte[] decryptedCiphertextBytes = cipher.doFinal(HexUtils.convert(serverResponse));
                    // The decrypted bytes are decoded with the platform's default charset.
                    String result = new String(decryptedCiphertextBytes);
                    serverResponse = result;
                }

                // The check skips the first 21 characters of the payload and then looks for the ok
                // result anywhere after them; a shorter payload throws and counts as failure.
                if (serverResponse.substring(21).contains("<result>ok</result>")) {
                    // Success also marks the status as saved and no longer new in StatusManager,
                    // ahead of the same changes in SaveStatusTask.onPostExecute.
                    StatusManager.showSteps = true;
                    StatusManager.isNewStatus = false;
                    saveSucceeded = true;
                    return 0;
                } else {
                    saveSucceeded = false;
                    return 1;
                }
            } catch (UnknownHostException e) {
                saveSucceeded = false;
                try {
                    // Closing stops at the first failure; a socket or stream that was never opened
                    // gives a NullPointerException, which is swallowed.
                    clientSocket.close();
                    inFromServer.close();
                    outToServer.close();
                    return 1;
                } catch (Throwable throwable) {
                }
                return 1;
            } catch (Exception e) {
                saveSucceeded = false;
                try {
                    clientSocket.close();
                    inFromServer.close();
                    outToServer.close();
                    return 1;
                } catch (Throwable throwable) {
                }
                return 1;
            } finally {
                try {
                    clientSocket.close();
                    inFromServer.close();
                    outToServer.close();
                } catch (Throwable t) {
                }
            }
        } else {
            // Read-only status: reported as a failure so the caller shows the not-saved message.
            return 1;
        }
    }

    /**
     * Deletes the selected status on the server in the background, then reloads the status list
     * whatever the result.
     */
    public class DeleteStatusTask extends AsyncTask<Void, Void, Void> {
        int resultCode;

        protected void onPreExecute() {
            disableButtons();
        }

        protected Void doInBackground(Void... unused) {
            resultCode = deleteStatusRemote(getHostActivity());
            // The list is fetched even after a failed delete, so the local copy matches the server
            // again.
            fetchStatusFromServer(getHostActivity());
            return null;
        }

        /**
         * Buttons stay disabled, and the dialog's OK leads to openAbout in both outcomes.
         */
        protected void onPostExecute(Void unused) {
            disableButtonsAfterTask();
            if (resultCode == 0) {
                showMessage(getString(AppResources.StringRes.message_delete_status_success));
            } else {
                showMessage(getString(AppResources.StringRes.message_delete_status_not_success));
            }
        }
    }

    ;

    /**
     * Sends removeMyStatus for the selected status, reusing the encryption, transport and reply
     * checks of sendStatus; 0 means the server answered ok.
     */
    public static int deleteStatusRemote(Context context) {
        // The editable check here is case-sensitive, unlike sendStatus; a status that passes is
        // removed from SettingsActivity.statusList before the server answers.
        if (StatusManager.isNewStatus || StatusManager.selectedStatus.editable.equals("yes")) {
            SettingsActivity.statusList.remove(StatusManager.selectedStatus);
        } else {
            return 1;
        }
        Socket clientSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream inFromServer = null;
        Cipher cipher = null;
        SecretKeySpec encKey = null;
        try {
            // Only the name identifies the status to remove; it passes through decryptValue like
            // the other request values.
            String status = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>" +
                    "removeMyStatus" + "</name><data><myStatus><name>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.name) +
                    "</name></myStatus></data></action></request>";
            byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            byte[] encryptKey = new byte[16];

            System.arraycopy(key, 0, encryptKey, 0, Math.min(key.length, 16));

            byte[] cleartextBytes = status.getBytes("UTF-8");
            encKey = new SecretKeySpec(encryptKey, "AES");
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initBytes = new byte[16]; //The length of the IV needs to be 16 bytes

            cipher.init(Cipher.ENCRYPT_MODE, encKey,
                    new javax.crypto.spec.IvParameterSpec(initBytes));
            byte[] encryptedCleartextBytes = cipher.doFinal(cleartextBytes);
            String cipherText = HexUtils.convert(encryptedCleartextBytes);
            String encryptedText = "<request><encrypt>" + cipherText + "</encrypt></request>";

            // Get server address
            String addr = ProfileStore.getAddress(context);
            clientSocket = new Socket();
            // Unlike the other senders, the connection waits at most 15000 ms before it fails into
            // the catch and returns 1.
            clientSocket.connect(new InetSocketAddress(addr.trim(), Integer.parseInt("13134".trim()/*port*/)), 15000);
            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            outToServer.writeBytes(encryptedText);
            String serverResponse = inFromServer.readLine();

            serverResponse = serverResponse.substring(10);
            serverResponse = serverResponse.substring(0, serverResponse.length() - 11);
            if (serverResponse.contains("<encrypt>")) {
                serverResponse = serverResponse.substring(9);
                serverResponse = serverResponse.substring(0, serverResponse.length() - 10);
                byte[] initBytes2 = new byte[16];
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "AES"),
                        new IvParameterSpec(initBytes2));

                byte[] decryptedCiphertextBytes = cipher.doFinal(HexUtils.convert(serverResponse));
                String result = new String(decryptedCiphertextBytes);
                serverResponse = result;
            }

            // Same reply test as sendStatus: skip 21 characters, then look for the ok result.
            if (serverResponse.substring(21).contains("<result>ok</result>")) {
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            saveSucceeded = false;
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } finally {
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {
            }
        }
    }

    ;

    /**
     * Marks the selected status as the only active one in SettingsActivity.statusList, then asks
     * the server with useMyStatus to use it.
     */
    public static int activateStatus(Context context) {
        // The local ringEnabled flags are changed before any network call, so they stay changed
        // even when the request fails.
        for (int i = 0; i < SettingsActivity.statusList.size(); i++) {
            if (SettingsActivity.statusList.get(i).equals(StatusManager.selectedStatus)) {
                SettingsActivity.statusList.get(i).ringEnabled = "yes";
            } else {
                SettingsActivity.statusList.get(i).ringEnabled = "no";
            }
        }
        Socket clientSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream inFromServer = null;
        Cipher cipher = null;
        SecretKeySpec encKey = null;
        try {
            // The request names the status to activate; its steps are not sent.
            String status = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>" +
                    "useMyStatus" + "</name><data><myStatus><name>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatus.name) +
                    "</name></myStatus></data></action></request>";
            byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            byte[] encryptKey = new byte[16];

            System.arraycopy(key, 0, encryptKey, 0, Math.min(key.length, 16));

            byte[] cleartextBytes = status.getBytes("UTF-8");
            encKey = new SecretKeySpec(encryptKey, "AES");
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initBytes = new byte[16]; //IV length: must be 16 bytes long

            cipher.init(Cipher.ENCRYPT_MODE, encKey,
                    new javax.crypto.spec.IvParameterSpec(initBytes));
            byte[] encryptedCleartextBytes = cipher.doFinal(cleartextBytes);
            String cipherText = HexUtils.convert(encryptedCleartextBytes);
            String encryptedText = "<request><encrypt>" + cipherText + "</encrypt></request>";
            // Get server address
            String addr = ProfileStore.getAddress(context);
            clientSocket = new Socket(addr.trim(), Integer.parseInt("13134".trim()/*port*/));
            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            outToServer.writeBytes(encryptedText);
            String serverResponse;
            serverResponse = inFromServer.readLine();

            serverResponse = serverResponse.substring(10);
            serverResponse = serverResponse.substring(0, serverResponse.length() - 11);
            if (serverResponse.contains("<encrypt>")) {
                serverResponse = serverResponse.substring(9);
                serverResponse = serverResponse.substring(0, serverResponse.length() - 10);
                byte[] initBytes2 = new byte[16];
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "AES"),
                        new IvParameterSpec(initBytes2));

                byte[] decryptedCiphertextBytes = cipher.doFinal(HexUtils.convert(serverResponse));
                String result = new String(decryptedCiphertextBytes);
                serverResponse = result;
            }

            if (serverResponse.substring(21).contains("<result>ok</result>")) {
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            saveSucceeded = false;
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } finally {
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Builds a dialog with a text field holding the current name; OK applies the new name locally
     * and, for a saved existing status, renames it on the server at once.
     */
    void showRenameDialog() {
        renameInput = new EditText(getHostActivity(), null);
        renameInput.setText(StatusManager.selectedStatusName);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getHostActivity());
        // set title
        alertDialogBuilder.setTitle(getString(AppResources.StringRes.enter_new_status_name));
        alertDialogBuilder.setPositiveButton(getString(AppResources.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // The new name goes into both name fields, and setting the name field's text fires
                // onTextChanged, which marks the status unsaved.
                StatusManager.selectedStatusName = renameInput.getText().toString();
                StatusManager.selectedStatus.name = StatusManager.selectedStatusName;
                ((TextView) rootView.findViewById(AppResources.IdRes.statusName)).setText(StatusManager.selectedStatus.name);
                // An unsaved or new status keeps the new name locally, and it is sent with the
                // next save instead.
                if (StatusManager.isNewStatus == false && StatusManager.showSteps) {
                    // Started with plain execute, unlike the other tasks here, so it runs on the
                    // default serial executor.
                    new RenameStatusTask().execute();
                }
                arg0.dismiss();
                // showSteps is set false right after starting the task;
                // RenameStatusTask.onPostExecute, which runs later on the UI thread, sets it back
                // to true on success.
                StatusManager.showSteps = false;

            }
        });

        alertDialogBuilder.setNegativeButton(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        alertDialogBuilder.setView(renameInput);
        //create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        //show it
        alertDialog.show();
    }

    /**
     * AsyncTask for renaming the status on server
     */
    public class RenameStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * Renames the status on the server, then reloads the status list whatever the result; the
         * outcome is shown in a dialog.
         */
        int resultCode;

        protected void onPreExecute() {
            disableButtons();
        }

        /**
         * resultCode comes from sendRenameStatus: 0 for an ok reply, 1 for anything else.
         */
        protected Void doInBackground(Void... unused) {
            resultCode = sendRenameStatus();
            fetchStatusFromServer(getHostActivity());
            return null;
        }

        protected void onPostExecute(Void unused) {
            disableButtonsAfterTask();
            if (resultCode == 0) {
                showMessage(getString(AppResources.StringRes.message_status_renamed_successfully));
                StatusManager.showSteps = true;
            } else {
                showMessage(getString(AppResources.StringRes.message_status_renaming_unsuccessful));
            }
        }
    }

    ;

    /**
     * Sends setMyStatus with the new name, oldName taken from savedStatusName and all steps;
     * unlike sendStatus, only the new name passes through decryptValue and the other values go in
     * as stored.
     */
    int sendRenameStatus() {
        Socket clientSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream inFromServer = null;
        Cipher cipher = null;
        SecretKeySpec encKey = null;
        try {
            String status = "";
            // oldName is always included here, even when savedStatusName is empty because an
            // earlier sendStatus already emptied it.
            status = "<request><auth><user>" + ProfileStore.getUsername(getHostActivity()) + "</user><password>" + ProfileStore.getPassword(getHostActivity()) + "</password></auth><action><name>" +
                    "setMyStatus" + "</name><data><myStatus><name>" + AbstractLoginFragment.decryptValue(StatusManager.selectedStatusName) + "</name><oldName>" + savedStatusName + "</oldName><active>" + StatusManager.selectedStatus.ringEnabled + "</active>";
            for (int i = 0; i < StatusManager.selectedStatus.steps.size(); i++) {
                status = status + "<step><index>" + StatusManager.selectedStatus.steps.get(i).index + "</index><details>";
                // Here only an exact, case-sensitive "yes" sends a vm block; sendStatus instead
                // sends a dial block only for "no".
                if (!StatusManager.selectedStatus.steps.get(i).voicemailSettings.enabled.equals("yes")) {
                    status = status + "<dial><ringTime>" + StatusManager.selectedStatus.steps.get(i).ringSettings.ringTime + "</ringTime><deskAndSoft>" + StatusManager.selectedStatus.steps.get(i).ringSettings.deskphone + "</deskAndSoft><mobile>" + StatusManager.selectedStatus.steps.get(i).ringSettings.mobile + "</mobile>";
                    for (int x = 0; x < StatusManager.selectedStatus.steps.get(i).ringSettings.otherNumbers.size(); x++) {
                        status = status + "<otherNum>" + StatusManager.selectedStatus.steps.get(i).ringSettings.otherNumbers.get(x) + "</otherNum>";
                    }
                    status = status + "<callScreening>" + StatusManager.selectedStatus.steps.get(i).ringSettings.callScreening + "</callScreening></dial>";

                } else {
                    status = status + "<vm>" + "<greeting>" + StatusManager.selectedStatus.steps.get(i).voicemailSettings.greeting + "</greeting></vm>";
                }


                status = status + "</details></step>";
            }
            status += "</myStatus></data></action></request>";
            byte[] key = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");

            byte[] encryptKey = new byte[16];

            System.arraycopy(key, 0, encryptKey, 0, Math.min(key.length, 16));

            byte[] cleartextBytes = status.getBytes("UTF-8");
            encKey = new SecretKeySpec(encryptKey, "AES");
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initBytes = new byte[16]; //The length of the IV needs to be 16 bytes

            cipher.init(Cipher.ENCRYPT_MODE, encKey,
                    new javax.crypto.spec.IvParameterSpec(initBytes));
            byte[] encryptedCleartextBytes = cipher.doFinal(cleartextBytes);
            String cipherText = HexUtils.convert(encryptedCleartextBytes);
            String encryptedText = "<request><encrypt>" + cipherText + "</encrypt></request>";
            // Get server address
            String addr = ProfileStore.getAddress(getHostActivity());
            clientSocket = new Socket(addr.trim(), Integer.parseInt("13134".trim()/*port*/));
            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new DataInputStream(clientSocket.getInputStream());
            outToServer.writeBytes(encryptedText);
            String serverResponse = "";
            serverResponse = inFromServer.readLine();
            // Same reply handling as sendStatus: trim 10 and 11 characters, optionally decrypt,
            // then test for the ok result after the first 21 characters.
            serverResponse = serverResponse.substring(10);
            serverResponse = serverResponse.substring(0, serverResponse.length() - 11);
            if (serverResponse.contains("<encrypt>")) {
                serverResponse = serverResponse.substring(9);
                serverResponse = serverResponse.substring(0, serverResponse.length() - 10);
                byte[] initBytes2 = new byte[16];
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "AES"),
                        new IvParameterSpec(initBytes2));

                byte[] decryptedCiphertextBytes = cipher.doFinal(HexUtils.convert(serverResponse));
                String result = new String(decryptedCiphertextBytes);
                serverResponse = result;
            }
            if (serverResponse.substring(21).contains("<result>ok</result>")) {
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            saveSucceeded = false;

            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;

            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
                return 1;
            } catch (Throwable throwable) {
            }
            return 1;
        } finally {
            try {
                clientSocket.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Non-cancellable message whose OK button clears the host's currentFragment and opens About,
     * so each result message leaves this screen.
     */
    public void showMessage(String text) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(text);
        String okLabel = getString(AppResources.StringRes.confirm_ok);

        alertDialog.setButton(okLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // currentFragment is cleared before navigating, so the host does not treat this
                // screen as still shown.
                RootMainActivity activity = (RootMainActivity) getHostActivity();
                activity.currentFragment = null;
                getNavigator().openAbout();
            }
        });
        alertDialog.show();
    }

    /**
     * Like showMessage, but OK opens fragmentId with extras when one is given; the animation
     * argument is not read.
     */
    public void showMessageThen(String text, final ActivityTarget fragmentId, final Bundle extras, final boolean animation) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(text);
        String okLabel = getString(AppResources.StringRes.confirm_ok);

        alertDialog.setButton(okLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null target falls back to the same path as showMessage.
                if (fragmentId != null){
                    RootMainActivity activity = (RootMainActivity) getHostActivity();
                    activity.showFragment(fragmentId, extras);
                } else {
                    RootMainActivity activity = (RootMainActivity) getHostActivity();
                    activity.currentFragment = null;
                    getNavigator().openAbout();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Opens the tapped step in StepDetailActivity; a null item opens nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        // Unlike the description click, editingStep here is the list's own object, not a copy, so
        // the detail screen's changes land in the list directly.
        StepsActivity.editingStep = (StatusStep) parent.getItemAtPosition(position);
        StepsActivity.selectedStep = (StatusStep) parent.getItemAtPosition(position);
        if (StepsActivity.editingStep != null) {
            startActivity(new Intent(getHostActivity(), StepDetailActivity.class));
        }
    }

    /**
     * Called before a network task starts, so the user cannot save, rename or delete a step while
     * a request is running.
     */
    public void disableButtons(){
        saveButton.setEnabled(false);
        // no step row has been drawn yet when the list is empty
        if (deleteStepButton != null) {
            deleteStepButton.setEnabled(false);
        }
        editNameButton.setEnabled(false);
    }

    /**
     * Turns off the same three controls as disableButtons; each result dialog then navigates away
     * from this screen.
     */
    public void disableButtonsAfterTask(){
        saveButton.setEnabled(false);
        if (deleteStepButton != null) {
            deleteStepButton.setEnabled(false);
        }
        editNameButton.setEnabled(false);
    }
}
