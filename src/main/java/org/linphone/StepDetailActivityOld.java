/*
 * Edits one step of a status, either a dial step or a voicemail step. The step lives in
 * StepsActivity.editingStep, inside the shared list StatusManager.selectedStepList, and the screen
 * uses a layout for older devices. onCreate fills the widgets from that step and wires listeners
 * that enable Save and Discard and clear StatusManager.showSteps on changes. It hides or disables
 * editing when the status is read-only. Save and Back both copy the visible view's values into the
 * step and put it back at slot index-1 of the list. Save then runs SaveStepTask, which sends the
 * status off the UI thread and shows the result in a dialog whose OK closes the screen.
 * editingStep must be set before onCreate, because several lines use it without a null check.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.VoicemailSettings;
import unnamed.ProfileStore;
import unnamed.StatusStep;
import unnamed.SyncSettings;

@SuppressLint("NewApi")
public class StepDetailActivityOld extends Activity implements
		OnClickListener {

	/**
	 * Save and Discard start disabled and are turned on by the change listeners.
	 */
	Button saveButton, discardButton;
	Spinner voicemailSpinner;
	Button otherNumbersButton;
	ListView otherNumbersList;
	CheckBox callScreeningCheckBox, deskphoneCheckBox, mobileCheckBox;
	EditText ringTimeEdit;
	EditText numberEditText;
	AlertDialog.Builder addNumberDialogBuilder;
	/**
	 * ignoreSpinnerEvent swallows the spinner's first selection callback, and invalidNumberEntered
	 * is set by the add-number dialog when the input is blank.
	 */
	boolean ignoreSpinnerEvent, invalidNumberEntered;
	/**
	 * When non-null at Back, these values replace the step's other numbers before it is stored;
	 * Back then resets it to null.
	 */
	CharSequence[] removedNumbers;
	/**
	 * Loaded once from the assets in onCreate and applied to the labels, buttons and ring time
	 * field.
	 */
	Typeface typeface;

	/**
	 * A dial step is valid only when the ring time parses as an integer above zero. It also needs
	 * the desk phone or mobile checked, or at least one number in the step's other numbers.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	boolean  validateDialSettings(){

		int ringTime;

		try {
			// Empty or non-numeric text such as "" or "20s" throws and makes the step invalid;
			// "20" parses to 20.
			ringTime = Integer.parseInt(ringTimeEdit.getText().toString());
		} catch (NumberFormatException e) {
			return false;
		}

		// Zero and negative values are rejected, so "0" or "-5" fail even though they parse.
		if (ringTime <= 0)
			return false;

		if (ringTimeEdit.getText().toString().length() < 1)
			return false;

		// Valid when a device is selected or at least one other number is listed
		return deskphoneCheckBox.isChecked() || mobileCheckBox.isChecked()
				|| !StepsActivity.editingStep.ringSettings.otherNumbers.isEmpty();
	}

	/**
	 * Widget values are set before their listeners are attached, so filling the form from the step
	 * does not count as a user change.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the spinner gets its adapter and selection, because the first onItemSelected
		// comes from that setup and must not enable Save.
		ignoreSpinnerEvent = true;

		typeface = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");

		try {
			// If the layout cannot be inflated, the activity closes at once and none of the code
			// below runs.
			StepDetailActivityOld.super.setContentView(AppResources3.LayoutRes.activity_step_detail_older_devices);
		} catch (Throwable e) {
			finish();
			return;
		}


		((TextView)findViewById(AppResources3.IdRes.ringTimeLabel)).setTypeface(typeface);
		((TextView)findViewById(AppResources3.IdRes.callScreeningLabel)).setTypeface(typeface);
		((TextView)findViewById(AppResources3.IdRes.mobileLabel)).setTypeface(typeface);
		((TextView)findViewById(AppResources3.IdRes.otherNumberLabel)).setTypeface(typeface);
		((Button)findViewById(AppResources3.IdRes.otherNumbers)).setTypeface(typeface);
		((TextView)findViewById(AppResources3.IdRes.voicemailHint)).setTypeface(typeface);

		AppUtils.setStatusBarColor(this, AppResources3.ColorRes.status_bar_bg);


		discardButton = (Button)findViewById(AppResources3.IdRes.discardChangesButton);
		// Discard stays disabled until some input changes.
		discardButton.setEnabled(false);
		discardButton.setTypeface(typeface);

		// A newly added step has nothing to discard, so the button is hidden. The flag is reset so
		// that the next opening of an existing step shows the button again.
		if(StepsActivity.newStepAdded){
			discardButton.setVisibility(View.GONE);
			StepsActivity.newStepAdded = false;
		}else{
			discardButton.setVisibility(View.VISIBLE);
			// For an existing step, the content is pinned to the top centre of its frame.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).setLayoutParams(params);
		}

		// Keeps the soft keyboard closed when the screen opens, even though the ring time field
		// can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if(StepsActivity.editingStep != null)
			((TextView)findViewById(AppResources3.IdRes.StepName)).setText(String.format(getString(AppResources3.StringRes.step_num_heading), StepsActivity.editingStep.toString()));


		ringTimeEdit = (EditText) findViewById(AppResources3.IdRes.ringTime);
		ringTimeEdit.setTypeface(typeface);
		// Tapping the ring time field enables Save, but not Discard, before any text changes.
		ringTimeEdit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				StatusManager.showSteps = false;
				StepDetailActivityOld.this.saveButton.setEnabled(true);
			}
		});

		Button delStepButton = (Button)findViewById(AppResources3.IdRes.delStepButton);
		delStepButton.setTypeface(typeface);
		delStepButton.setTypeface(typeface);

		// The status is read-only if the selected status is not editable "yes", or if the current
		// status was not created by "user". Either source alone is enough to hide Delete.
		if((StatusManager.selectedStatus != null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) || (StatusManagerNew.currentStatus != null && !StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user"))){
			delStepButton.setVisibility(View.GONE);
		};

		if((StatusManager.selectedStatus != null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) || (StatusManagerNew.currentStatus != null && !StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user"))){
			discardButton.setVisibility(View.GONE);
		}

		discardButton.setTypeface(typeface);
		// Row edits change the step's live list, so a copy is taken now for Discard to restore. It
		// is null when no step is being edited.
		final List<String> originalNumbers = StepsActivity.editingStep!=null ? new ArrayList<String>(StepsActivity.editingStep.ringSettings.otherNumbers) : null;
		discardButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					// Discard restores only the other numbers. The other fields are written to the
					// step only by Save or Back, so closing here drops their unsaved changes.
					if(originalNumbers!=null){
						StepsActivity.editingStep.ringSettings.otherNumbers.clear();
						StepsActivity.editingStep.ringSettings.otherNumbers.addAll(originalNumbers);
					}
					finish();
			}

		});

		delStepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				// For a new status, the step is removed by identity and the remaining steps are
				// renumbered as 1-based strings. For example, deleting step "2" of three turns the
				// old "3" into "2".
				if(StatusManager.isNewStatus){
					StatusManager.selectedStepList.remove(StepsActivity.editingStep);

					for(int index = 0; index < StatusManager.selectedStepList.size(); index++)
						StatusManager.selectedStepList.get(index).index = "" + (index + 1);

					finish();
					return;
				}

				// For an editable existing status, the step is removed by position index-1. A
				// non-numeric or out-of-range index throws inside the try and is ignored, but
				// renumbering and finish still run. A read-only status makes this click do
				// nothing.
				if((StatusManager.selectedStatus != null && StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) || (StatusManagerNew.currentStatus != null && StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user")))
				{

					try{
						StatusStep deletedStep = StatusManager.selectedStepList.remove(Integer.parseInt(StepsActivity.editingStep.index) - 1);
						// A successful removal clears StatusManagerNew.isEditingExisting.
						if(deletedStep != null)
							StatusManagerNew.isEditingExisting = false;
					}catch(Throwable e){}

					for(int index = 0; index < StatusManager.selectedStepList.size(); index++)
						StatusManager.selectedStepList.get(index).index = "" + (index + 1);

					finish();
					StatusManager.showSteps = false;

				}

			}
		});

		saveButton = (Button)findViewById(AppResources3.IdRes.saveStepButton);
		saveButton.setTypeface(typeface);

		// Unlike the Delete and Discard checks, the current status is consulted here only when
		// there is no selected status.
		if(StatusManager.selectedStatus != null){
			if(!StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
				saveButton.setVisibility(View.GONE);
			}
		}else
			if(StatusManagerNew.currentStatus != null && !StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user")){
				saveButton.setVisibility(View.GONE);
			}

		// This is a provisional state; the final state of Save is chosen from
		// StatusManager.showSteps at the end of onCreate.
		saveButton.setEnabled(false);

		saveButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// When both views are hidden, no step type has been chosen, so the user is asked
				// to pick one and nothing is stored or sent.
				if(((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).getVisibility() == View.GONE && ((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).getVisibility() == View.GONE){
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivityOld.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(AppResources3.StringRes.step_dial_or_voicemail));
					alertDialog.setButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alertDialog.show();
					return;
				}

				// The dial view wins when visible. After validation, a fresh VoicemailSettings
				// replaces the old one and the check boxes are stored as "yes" or "no" strings,
				// with voicemail marked "no".
				if(((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).getVisibility() == View.VISIBLE){

					boolean valid = validateDialSettings();

					if(!valid){
						AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivityOld.this).create();
						alertDialog.setCancelable(false);
						alertDialog.setMessage(getString(AppResources3.StringRes.dial_step_no_number));
						alertDialog.setButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						alertDialog.show();

						return;
					}

					StepsActivity.editingStep.voicemailSettings = new VoicemailSettings();
					StepsActivity.editingStep.ringSettings.ringTime = ringTimeEdit.getText().toString();
					StepsActivity.editingStep.ringSettings.callScreening = (StepDetailActivityOld.this.callScreeningCheckBox.isChecked()? "yes" : "no");
					StepsActivity.editingStep.ringSettings.deskphone = (StepDetailActivityOld.this.deskphoneCheckBox.isChecked()? "yes" : "no");
					StepsActivity.editingStep.ringSettings.mobile = (StepDetailActivityOld.this.mobileCheckBox.isChecked()? "yes" : "no");
					StepsActivity.editingStep.voicemailSettings.enabled = "no";

				}else if(((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).getVisibility() == View.VISIBLE){

					// A voicemail step drops its ring settings by replacing them with a fresh
					// SyncSettings.
					StepsActivity.editingStep.ringSettings = new SyncSettings();

					StepsActivity.editingStep.voicemailSettings.enabled = "yes";

					// ArrayAdapter ids equal positions, so position 0 stores "", 1 stores "busy"
					// and any other stores "unavailable". The mapping depends on the entry order
					// built further down.
					StepsActivity.editingStep.voicemailSettings.greeting = (voicemailSpinner.getSelectedItemId() == 0? "" : (voicemailSpinner.getSelectedItemId() == 1? "busy" : "unavailable"));

				}


				// index must be a numeric 1-based position inside the list. For example, index "3"
				// replaces element 2 with the edited step.
				if(StatusManager.selectedStepList != null){
					StatusManager.selectedStepList.remove(Integer.parseInt(StepsActivity.editingStep.index) - 1);
					StatusManager.selectedStepList.add(Integer.parseInt(StepsActivity.editingStep.index) - 1, StepsActivity.editingStep);
				}

				// From Honeycomb on, the task runs on the shared thread pool instead of the
				// default serial executor; older releases use plain execute.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new SaveStepTask().
	                	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	            else
	                new SaveStepTask().execute(new Void[0]);

			}

		});


		callScreeningCheckBox = (CheckBox) findViewById(AppResources3.IdRes.isCallScreeningActiveSwitch);

		// A check box starts checked only for the exact string "yes"; any other value leaves it
		// unchecked.
		if(StepsActivity.editingStep != null)
			if(StepsActivity.editingStep.ringSettings.callScreening.equals("yes"))
				callScreeningCheckBox.setChecked(true);

		// Each check box change enables Save and Discard and clears showSteps, which marks the
		// step as changed since the last successful send.
		callScreeningCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	StatusManager.showSteps = false;
		    	StepDetailActivityOld.this.saveButton.setEnabled(true);
		    	StepDetailActivityOld.this.discardButton.setEnabled(true);
		    }
		});


		deskphoneCheckBox = (CheckBox) findViewById(AppResources3.IdRes.isDeskphoneActiveSwitch);

		if(StepsActivity.editingStep != null)
			if(StepsActivity.editingStep.ringSettings.deskphone.equals("yes"))
				deskphoneCheckBox.setChecked(true);

		deskphoneCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	StatusManager.showSteps = false;
		    	StepDetailActivityOld.this.saveButton.setEnabled(true);
		    	StepDetailActivityOld.this.discardButton.setEnabled(true);
		    }
		});

		mobileCheckBox = (CheckBox) findViewById(AppResources3.IdRes.isMobileActiveSwitch);

		if(StepsActivity.editingStep != null)
			if(StepsActivity.editingStep.ringSettings.mobile.equals("yes"))
				mobileCheckBox.setChecked(true);

		mobileCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	StatusManager.showSteps = false;
		    	StepDetailActivityOld.this.saveButton.setEnabled(true);
		    	StepDetailActivityOld.this.discardButton.setEnabled(true);
		    }
		});

		voicemailSpinner = (Spinner) findViewById(AppResources3.IdRes.voicemail);

		voicemailSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Reads the stored greeting, with a blank greeting treated as "No Greeting", and
				// compares it with the chosen item; the match has no effect.
				String greeting="";

				if(StepsActivity.editingStep != null)
					greeting = StepsActivity.editingStep.voicemailSettings.greeting;

				if(greeting.length() < 1)
					greeting = "No Greeting";

                String item=((String)parentView.getItemAtPosition(position));

                if(item.equalsIgnoreCase(greeting)) {


                }


				// The shown selection is drawn in dark grey; the view can be null, so it is
				// checked first.
				if(selectedItemView != null) {
                    ((TextView) selectedItemView)
                            .setTextColor(Color.rgb(84, 84, 84));
                }

				// The first selection comes from initialisation, not from the user
				if(ignoreSpinnerEvent){
					ignoreSpinnerEvent = false;
					return;
				}

				// Only selections made after the first one count as user changes.
				StepDetailActivityOld.this.saveButton.setEnabled(true);
				StepDetailActivityOld.this.discardButton.setEnabled(true);
				StatusManager.showSteps = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		otherNumbersButton = (Button) findViewById(AppResources3.IdRes.otherNumbers);
		otherNumbersButton.setOnClickListener(this);

		// The entry order must stay "no greeting", "busy", "unavailable" to match the position
		// mapping used by Save, Back and the initial selection.
		List<String> list = new ArrayList<String>();

		list.add(getString(AppResources3.StringRes.no_greeting));

		list.add(getString(AppResources3.StringRes.busy));

		list.add(getString(AppResources3.StringRes.unavailable));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		voicemailSpinner.setAdapter(dataAdapter);

		// The text is set before the watcher is added, so filling the field does not enable Save.
		if(StepsActivity.editingStep != null)
			ringTimeEdit.setText(StepsActivity.editingStep.ringSettings.ringTime);
		ringTimeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				StatusManager.showSteps = false;
				StepDetailActivityOld.this.saveButton.setEnabled(true);
				StepDetailActivityOld.this.discardButton.setEnabled(true);
			}
		});

		if(StepsActivity.editingStep != null){

			// The greeting is matched without regard to case; any other value, including "",
			// selects position 0.
			if(StepsActivity.editingStep.voicemailSettings.greeting.equalsIgnoreCase("busy"))
				voicemailSpinner.setSelection(1);
			else if(StepsActivity.editingStep.voicemailSettings.greeting.equalsIgnoreCase("unavailable"))
				voicemailSpinner.setSelection(2);
			else
			    voicemailSpinner.setSelection(0);
		}

        ((Button)findViewById(AppResources3.IdRes.DialEnable)).setTypeface(typeface);
		((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setTypeface(typeface);

		LinearLayout dialSettingsView = (LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView);
		LinearLayout voicemailSettingsView = (LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView);
		LinearLayout masterStepDetailLayout = (LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout);


		if(StepsActivity.editingStep != null)
		{

			// enabled "yes" opens the voicemail view and "no" opens the dial view. Any other
			// value hides both, and Save then asks the user to choose one.
			if(StepsActivity.editingStep.voicemailSettings.enabled.equalsIgnoreCase("yes"))
			{

				((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).setVisibility(View.GONE);
				((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).setVisibility(View.VISIBLE);
				((Button)findViewById(AppResources3.IdRes.DialEnable)).setTextColor(Color.rgb(158, 158, 158));
				((Button)findViewById(AppResources3.IdRes.DialEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_default);
				((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setTextColor(Color.rgb(51, 51, 51));
				((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_selected);

			}
			else if(StepsActivity.editingStep != null)
			{
				if(StepsActivity.editingStep.voicemailSettings.enabled.equalsIgnoreCase("no"))
				{
					((Button)findViewById(AppResources3.IdRes.DialEnable)).setTextColor(Color.rgb(51, 51, 51));
					((Button)findViewById(AppResources3.IdRes.DialEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_selected);
					((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setTextColor(Color.rgb(158, 158, 158));
					((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_default);
					((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).setVisibility(View.GONE);
				}
				else {
					((LinearLayout) findViewById(AppResources3.IdRes.DialSettingsView)).setVisibility(View.GONE);
					((LinearLayout) findViewById(AppResources3.IdRes.VoicemailSettingsView)).setVisibility(View.GONE);
				}
			}
		}

		((Button)findViewById(AppResources3.IdRes.DialEnable)).setOnClickListener(new View.OnClickListener() {
			// Switching to dial only swaps the visible view and button styles. The step itself
			// changes only when Save or Back reads which view is visible.
			@Override
			public void onClick(View v) {
				((Button) findViewById(AppResources3.IdRes.DialEnable)).setTextColor(Color.rgb(51, 51, 51));
				((Button) findViewById(AppResources3.IdRes.DialEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_selected);
				((Button) findViewById(AppResources3.IdRes.VoicemailEnable)).setTextColor(Color.rgb(158, 158, 158));
				((Button) findViewById(AppResources3.IdRes.VoicemailEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_default);


				((LinearLayout) findViewById(AppResources3.IdRes.DialSettingsView)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(AppResources3.IdRes.VoicemailSettingsView)).setVisibility(View.GONE);


				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).getLayoutParams();
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).setLayoutParams(params);
				StatusManager.showSteps = false;
				StepDetailActivityOld.this.saveButton.setEnabled(true);
				StepDetailActivityOld.this.discardButton.setEnabled(true);
			}
		});

		((Button)findViewById(AppResources3.IdRes.VoicemailEnable)).setOnClickListener(new View.OnClickListener() {
			// This is the mirror of the dial switch: it shows the voicemail view and marks the
			// form as changed.
			@Override
			public void onClick(View v) {
				((Button) findViewById(AppResources3.IdRes.DialEnable)).setTextColor(Color.rgb(158, 158, 158));
				((Button) findViewById(AppResources3.IdRes.DialEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_default);
				((Button) findViewById(AppResources3.IdRes.VoicemailEnable)).setTextColor(Color.rgb(51, 51, 51));
				((Button) findViewById(AppResources3.IdRes.VoicemailEnable)).setBackgroundResource(AppResources3.DrawableRes.step_detail_rect_back_selected);
				((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).setVisibility(View.GONE);
				((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).setVisibility(View.VISIBLE);


				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).getLayoutParams();
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				((LinearLayout)findViewById(AppResources3.IdRes.masterStepDetailLayout)).setLayoutParams(params);

				StatusManager.showSteps = false;
				StepDetailActivityOld.this.saveButton.setEnabled(true);
				StepDetailActivityOld.this.discardButton.setEnabled(true);
			}
		});


		// For a read-only status, every input and both type buttons are disabled, so the fields
		// only show the stored values.
		if((StatusManager.selectedStatus != null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) || (StatusManagerNew.currentStatus != null && !StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user"))){
			callScreeningCheckBox.setEnabled(false);
			deskphoneCheckBox.setEnabled(false);
			mobileCheckBox.setEnabled(false);
			ringTimeEdit.setEnabled(false);
			voicemailSpinner.setEnabled(false);
			otherNumbersButton.setEnabled(false);
			((Button) findViewById(AppResources3.IdRes.DialEnable)).setEnabled(false);
			((Button) findViewById(AppResources3.IdRes.VoicemailEnable)).setEnabled(false);
		}

		otherNumbersList = (ListView) findViewById(AppResources3.IdRes.otherNums);
		// The adapter wraps the step's own otherNumbers list, so edits and deletes in the rows
		// change the step directly and notifyDataSetChanged redraws from it.
		ArrayAdapter<String> otherNumbersAdapter = new ArrayAdapter<String>(this,
				AppResources3.LayoutRes.othernumber_control_row, AppResources3.IdRes.number,
				StepsActivity.editingStep.ringSettings.otherNumbers) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = convertView;

				// Recycled rows are reused, and only missing rows are inflated.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(AppResources3.LayoutRes.othernumber_control_row, null);
				}

				((TextView) view.findViewById(AppResources3.IdRes.number)).setText(getItem(position));

				// The edit and delete icons are shown only when the status is editable. Their
				// listeners are rebound on every getView, so they capture the row's current
				// position.
				if((StatusManager.selectedStatus != null && StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")) || (StatusManagerNew.currentStatus != null && StatusManagerNew.currentStatus.createdBy.equalsIgnoreCase("user"))){
					((ImageView) view.findViewById(AppResources3.IdRes.edit)).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(AppResources3.IdRes.delete)).setVisibility(View.VISIBLE);

					((ImageView) view.findViewById(AppResources3.IdRes.edit)).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							StepDetailActivityOld.this.numberEditText = new EditText(
									StepDetailActivityOld.this, null);
							StepDetailActivityOld.this.numberEditText.setText(getItem(position).toString());
							StepDetailActivityOld.this.numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
							AlertDialog.Builder builder = new AlertDialog.Builder(StepDetailActivityOld.this);

							builder.setTitle(getString(AppResources3.StringRes.edit_number));

							builder.setNegativeButton(getString(AppResources3.StringRes.save), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {

							    	String updatedDialNumber = StepDetailActivityOld.this.numberEditText.getText().toString();

									// The entry is replaced by inserting and then removing the
									// next slot. Editing position 1 of [a,b,c] to x gives
									// [a,x,b,c] and then [a,x,c]. Blank input is accepted here.
									StepsActivity.editingStep.ringSettings.otherNumbers.add(position, updatedDialNumber);
									StepsActivity.editingStep.ringSettings.otherNumbers.remove(position + 1);

									notifyDataSetChanged();

									StatusManager.showSteps = false;
									StepDetailActivityOld.this.saveButton.setEnabled(true);
									StepDetailActivityOld.this.discardButton.setEnabled(true);

							    }
							});

							builder.setPositiveButton(getString(AppResources3.StringRes.cancel), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {
							    	dialog.dismiss();
							    }
							});

							builder.setView(StepDetailActivityOld.this.numberEditText);
							builder.show();
						}

					});

					((ImageView) view.findViewById(AppResources3.IdRes.delete)).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// Deleting enables Save but leaves Discard as it was.
							StepsActivity.editingStep.ringSettings.otherNumbers.remove(position);
							notifyDataSetChanged();
							StatusManager.showSteps = false;
							StepDetailActivityOld.this.saveButton.setEnabled(true);
						}

					});
				}else {
					((ImageView) view.findViewById(AppResources3.IdRes.edit)).setVisibility(View.GONE);
					((ImageView) view.findViewById(AppResources3.IdRes.delete)).setVisibility(View.GONE);
				}

				return view;
			}
		};
		otherNumbersList.setAdapter(otherNumbersAdapter);


		// showSteps is cleared by every change handler and set true only after a successful send,
		// so Save stays disabled until something changes after that.
		if(StatusManager.showSteps)
			saveButton.setEnabled(false);
		else
			saveButton.setEnabled(true);

		// Discard always starts disabled, whatever state the setup left it in.
		discardButton.setEnabled(false);
	}

	/**
	 * Runs only for the other-numbers button and opens a single-line phone-number dialog that
	 * appends to the step's list.
	 */
	@Override
	public void onClick(View v) {

		StepDetailActivityOld.this.numberEditText = new EditText(
				StepDetailActivityOld.this, null);
		StepDetailActivityOld.this.numberEditText.setSingleLine(true);
		numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		addNumberDialogBuilder = new AlertDialog.Builder(StepDetailActivityOld.this);

		addNumberDialogBuilder.setTitle(getString(AppResources3.StringRes.add_number));

		addNumberDialogBuilder.setNegativeButton(getString(AppResources3.StringRes.add), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {

		    	try{
					invalidNumberEntered = false;

					// Spaces are removed only for this check, so "  " counts as blank, while "0
					// 12" passes and is stored with its space.
					if(StepDetailActivityOld.this.numberEditText.getText().toString().replace(" ", "").length() < 1){
						invalidNumberEntered = true;
						AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivityOld.this).create();
						alertDialog.setCancelable(false);
						alertDialog.setMessage(getString(AppResources3.StringRes.enter_a_valid_number));
						alertDialog.setButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});

						alertDialog.show();
					}

					// For blank input the add dialog is shown again so the entry can be retried,
					// on top of the error message.
					if(invalidNumberEntered){
						((Dialog)dialog).show();
						return;
					}

					dialog.dismiss();
					StatusManager.showSteps = false;
					StepDetailActivityOld.this.saveButton.setEnabled(true);
			    	StepDetailActivityOld.this.discardButton.setEnabled(true);
					// The number is appended at the end of the step's list and the list view is
					// refreshed. Any exception in this handler is swallowed.
					StepsActivity.editingStep.ringSettings.otherNumbers.add(StepDetailActivityOld.this.numberEditText.getText().toString());
					((ArrayAdapter<?>)StepDetailActivityOld.this.otherNumbersList.getAdapter()).notifyDataSetChanged();
		    	}catch(Exception ex){}

		    }
		});

		addNumberDialogBuilder.setPositiveButton(getString(AppResources3.StringRes.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.dismiss();
		    }
		});

		addNumberDialogBuilder.setView(numberEditText);
		addNumberDialogBuilder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stores the step in the local list the same way Save does, but never sends it to the
		// server.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Save changes, if any
			if(((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).getVisibility() == View.GONE && ((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).getVisibility() == View.GONE){
				StatusManager.selectedStepList.remove(StepsActivity.editingStep);
				StepsActivity.editingStep = null;

				for(int index = 0; index < StatusManager.selectedStepList.size(); index++)
					StatusManager.selectedStepList.get(index).index = "" + (index + 1);

				finish();
			}

			if(((LinearLayout)findViewById(AppResources3.IdRes.DialSettingsView)).getVisibility() == View.VISIBLE){

				boolean valid = validateDialSettings();

				// For invalid dial input, the key is consumed and the screen stays open with the
				// message.
				if(!valid){
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivityOld.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(AppResources3.StringRes.dial_step_no_number));
					alertDialog.setButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alertDialog.show();

					return true;
				}

				StepsActivity.editingStep.voicemailSettings = new VoicemailSettings();
				StepsActivity.editingStep.ringSettings.ringTime = ringTimeEdit.getText().toString();
				StepsActivity.editingStep.ringSettings.callScreening = (StepDetailActivityOld.this.callScreeningCheckBox.isChecked()? "yes" : "no");
				StepsActivity.editingStep.ringSettings.deskphone = (StepDetailActivityOld.this.deskphoneCheckBox.isChecked()? "yes" : "no");
				StepsActivity.editingStep.ringSettings.mobile = (StepDetailActivityOld.this.mobileCheckBox.isChecked()? "yes" : "no");
				StepsActivity.editingStep.voicemailSettings.enabled = "no";

				// removedNumbers, when set, replaces the whole list rather than merging with it.
				if(removedNumbers != null)
				{
					StepsActivity.editingStep.ringSettings.otherNumbers.clear();

					for(int index=0; index < removedNumbers.length; index++)
						StepsActivity.editingStep.ringSettings.otherNumbers.add(removedNumbers[index].toString());
				}

				removedNumbers = null;

			}else if(((LinearLayout)findViewById(AppResources3.IdRes.VoicemailSettingsView)).getVisibility() == View.VISIBLE){

				StepsActivity.editingStep.ringSettings = new SyncSettings();

				StepsActivity.editingStep.voicemailSettings.enabled = "yes";

				StepsActivity.editingStep.voicemailSettings.greeting = (voicemailSpinner.getSelectedItemId() == 0? "" : (voicemailSpinner.getSelectedItemId() == 1? "busy" : "unavailable"));

			}



			// The step goes back into slot index-1; a bad index or a null step is ignored.
			try{
				int index = Integer.parseInt(StepsActivity.editingStep.index) - 1;
				StatusManager.selectedStepList.remove(index);
				StatusManager.selectedStepList.add(index, StepsActivity.editingStep);
			}catch(Exception e){}



			finish();

			// Records whether the last change was already sent successfully, since showSteps is
			// true only then.
			StatusManagerNew.isEditingExisting = StatusManager.showSteps;

		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMessage(String message)
	{
		// No dialog is shown once the activity is finishing.
		if (isFinishing()) return;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing the result message also closes the screen, so both save outcomes end
				// here.
				dialog.dismiss();
				finish();
			}
		});

		alertDialog.show();
		return;
	}

	/**
	 * Always returns true.
	 */
	private boolean isSaveAllowed(){
		return true;

	}

	/**
	 * onPreExecute runs on the UI thread, save runs on a worker thread, and showSaveResult runs
	 * back on the UI thread using the resultCode that save stored.
	 */
	public class SaveStepTask extends AsyncTask<Void, Void, Void> {

		boolean saveAllowed;
		int resultCode;

		@Override
		protected void onPreExecute()
		{

			saveAllowed = isSaveAllowed();
            // Save is disabled while the request runs, so repeated taps cannot start a second
            // send.
            StepDetailActivityOld.this.saveButton.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... args)
		{
			return save(args);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showSaveResult(result);
		}

		protected Void save(Void... args)
		{

	        // With no current status, the status is sent through StepsActivity. Otherwise it is
	        // saved with the stored username, password and address.
	        if(StatusManagerNew.currentStatus == null){
				resultCode = StepsActivity.sendStatus(StepDetailActivityOld.this);
			}else{
				resultCode = StatusEditorNew.requestSaveStatus(
		                ProfileStore.getUsername(StepDetailActivityOld.this), ProfileStore.getPassword(StepDetailActivityOld.this),
		                ProfileStore.getAddress(StepDetailActivityOld.this));
			}
			// The status is fetched again from the server whatever the save result was.
			SettingsActivity.fetchStatusFromServer(StepDetailActivityOld.this);

	        return null;
		}

		protected void showSaveResult(Void result)
        {

			StepDetailActivityOld.this.saveButton.setEnabled(true);

			// A result of 0 means success. It clears isNewStatus and sets showSteps, which keeps
			// Save disabled until the next change.
			if(resultCode == 0){

				StepDetailActivityOld.this.showMessage(getString(AppResources3.StringRes.message_add_status_success));
				StatusManagerNew.isNewStatus = false;
				StatusManager.showSteps = true;

			}else{
				StepDetailActivityOld.this.showMessage(getString(AppResources3.StringRes.message_add_status_not_success));
			}

        }
	}
}
