/*
 * An Android screen that edits one step of a status, held in the static StepsActivity.editingStep.
 * A step is in one of two modes: dial mode uses ring time, call screening, deskphone and mobile
 * switches and a list of other numbers, and voicemail mode uses a greeting spinner. Save copies
 * the widgets into the step, puts it back into StatusManager.selectedStepList at position index-1
 * and runs SaveStepTask to send the status. The back key does the same copy without sending.
 * Delete removes the step and renumbers the list. Every edit sets StatusManager.showSteps to false
 * and enables the save and discard buttons.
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
import android.support.v7.widget.SwitchCompat;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProfileStore;
import unnamed.AppResources3.DrawableRes;
import unnamed.AppResources3.IdRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppResources3.StringRes;
import unnamed.SyncSettings;
import unnamed.StatusStep;
import unnamed.VoicemailSettings;

/**
 * The activity is itself the click listener for the other-numbers button; its onClick opens the
 * add-number dialog.
 */
@SuppressLint("NewApi")
public class StepDetailActivity extends Activity implements OnClickListener{

	Typeface narrowFont,narrowBoldFont;
	SwitchCompat deskphoneSwitch,mobileSwitch,callScreeningSwitch;
	EditText ringTimeField,numberInput;
	Spinner voicemailSpinner;
	Button otherNumbersButton;
	/**
	 * suppressSpinnerEvent swallows the spinner selection that fires while the spinner is being
	 * filled; invalidNumber is set by the add-number dialog when the input is empty.
	 */
	boolean suppressSpinnerEvent,invalidNumber;
	ListView otherNumbersList;
	CharSequence[] savedNumbers;
	/**
	 * Rebuilt on every click of the other-numbers button, so each dialog starts with a fresh input
	 * field.
	 */
	android.app.AlertDialog.Builder addNumberDialogBuilder;
	/**
	 * Both start disabled, and the change listeners below enable them; save's final state is
	 * decided at the end of onCreate.
	 */
	TextView saveStepButton,discardChangesButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be true before the spinner gets its adapter and selection, so the selection event
		// this triggers does not count as a user edit.
		suppressSpinnerEvent = true;
		narrowFont = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");
		narrowBoldFont = Typeface.createFromAsset(getAssets(), "arial_narrow_bold.ttf");
		setContentView(LayoutRes.activity_step_detail);
		

		((TextView)findViewById(IdRes.ringTimeLabel)).setTypeface(narrowFont);
		((TextView)findViewById(IdRes.callScreeningLabel)).setTypeface(narrowFont);
		((TextView)findViewById(IdRes.mobileLabel)).setTypeface(narrowFont);
		((TextView)findViewById(IdRes.deskphoneLabel)).setTypeface(narrowFont);
		((TextView)findViewById(IdRes.otherNumberLabel)).setTypeface(narrowFont);
		((TextView)findViewById(IdRes.windowHeading)).setTypeface(narrowBoldFont);
		((Button)findViewById(IdRes.otherNumbers)).setTypeface(narrowBoldFont);
		((TextView)findViewById(IdRes.voicemailHint)).setTypeface(narrowBoldFont);

		discardChangesButton = (TextView)findViewById(IdRes.discardChangesButton);
		// Discard stays disabled until a real change happens, so it is only usable when there is
		// something to throw away.
		discardChangesButton.setEnabled(false);
		discardChangesButton.setTypeface(narrowFont);
		// newStepAdded is a one-shot flag: a freshly added step has nothing to discard, and the
		// flag is cleared here so the next opened step sees false.
		if(StepsActivity.newStepAdded){
			discardChangesButton.setVisibility(View.GONE);
			StepsActivity.newStepAdded = false;
		}else{
			discardChangesButton.setVisibility(View.VISIBLE);
			// For existing steps the main layout is pinned to the top centre; the mode buttons do
			// the same once a mode is chosen.
			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).getLayoutParams();
			lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).setLayoutParams(lParams);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The heading is the step_num_heading format string filled with the step's toString().
		if(StepsActivity.editingStep!=null){
			((TextView)findViewById(IdRes.windowHeading)).setText(String.format(getString(StringRes.step_num_heading),StepsActivity.editingStep.toString()));
		}

		ringTimeField = (EditText)findViewById(IdRes.ringTime);
		ringTimeField.setTypeface(narrowFont);
		// Only tapping the field enables save; discard is enabled by the text watcher once the
		// text really changes.
		ringTimeField.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				StatusManager.showSteps = false;
				saveStepButton.setEnabled(true);
			}
		});

		TextView delStepButton = (TextView)findViewById(IdRes.delStepButton);
		delStepButton.setTypeface(narrowFont);
		delStepButton.setTypeface(narrowFont);
		// A status whose editable value is anything other than "yes" (case ignored) is read-only,
		// so the delete button is hidden.
		if(StatusManager.selectedStatus!=null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
			delStepButton.setVisibility(View.GONE);
		}
		if(StatusManager.selectedStatus!=null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
			discardChangesButton.setVisibility(View.GONE);
		}
		discardChangesButton.setTypeface(narrowFont);
		// Snapshot of the other-numbers list taken on entry, because the add, edit and delete
		// dialogs change the step's list directly. Switch and ring-time changes only reach the
		// step on save or back, so finishing drops them without help.
		final List<String> originalNumbers = StepsActivity.editingStep!=null ? new ArrayList<String>(StepsActivity.editingStep.ringSettings.otherNumbers) : null;
		discardChangesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores only the numbers list; it is null only when no step was being edited.
				if(originalNumbers!=null){
					StepsActivity.editingStep.ringSettings.otherNumbers.clear();
					StepsActivity.editingStep.ringSettings.otherNumbers.addAll(originalNumbers);
				}
				finish();

			}
		});
		
		delStepButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// For a status that is not yet saved, the step is removed by object identity and
				// the rest are renumbered. For example, steps "1","2","3" with "2" deleted become
				// "1","2".
				if(StatusManager.isNewStatus){

					StatusManager.selectedStepList.remove(StepsActivity.editingStep);

					// renumber the remaining steps
					int i=0;
					while(i<StatusManager.selectedStepList.size()){
						// The pre-increment gives element i the string of i+1, keeping indexes
						// 1-based and matching list positions.
						StatusManager.selectedStepList.get(i).index = ""+(++i);
					}
					finish();
					return;
				}
				else if(StatusManager.selectedStatus!=null && StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
					try{
						// For an editable existing status, the step is removed by position
						// index-1. Any failure, such as an index that does not parse, is ignored
						// and the renumbering below still runs.
						StatusStep editingStep = (StatusStep) StatusManager.selectedStepList.remove(Integer.parseInt(StepsActivity.editingStep.index)-1);
						if(editingStep!=null){StatusManagerNew.isEditingExisting = false;};
					}
					catch(Throwable r){

					}
					
					int i=0;
					while(i<StatusManager.selectedStepList.size()){
						StatusManager.selectedStepList.get(i).index = ""+(++i);
					}
					finish();
					// No request is sent here; showSteps false marks the step list as changed
					// since the last successful save.
					StatusManager.showSteps = false;
				}
			}
		});

		
		
		  saveStepButton = (TextView)findViewById(IdRes.saveStepButton);
		saveStepButton.setTypeface(narrowFont);
		
		if(StatusManager.selectedStatus!=null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
			saveStepButton.setVisibility(View.GONE);
		}
		saveStepButton.setEnabled(false);
		saveStepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout dialLayout = ((LinearLayout)findViewById(IdRes.DialSettingsView));
				LinearLayout voicemailLayout = ((LinearLayout)findViewById(IdRes.VoicemailSettingsView));
				// Neither mode panel is visible when the step has no mode yet, so the user is
				// asked to pick dial or voicemail first.
				if(dialLayout.getVisibility() == android.view.View.GONE && voicemailLayout.getVisibility()==View.GONE){
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(StringRes.step_dial_or_voicemail));
					alertDialog.setButton(getString(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				
					return;
				}
				if(dialLayout.getVisibility() == android.view.View.VISIBLE){
				// isValidStep must pass before anything is written to the step, so a rejected save
				// leaves the step unchanged.
				if(!isValidStep()){
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(StringRes.dial_step_no_number));
					alertDialog.setButton(getString(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				
					return;
				}
				// A fresh VoicemailSettings replaces the old one, so a dial step keeps no
				// greeting; the boolean switches are stored as "yes"/"no" strings.
				StepsActivity.editingStep.voicemailSettings = new VoicemailSettings();
				StepsActivity.editingStep.ringSettings.ringTime = ringTimeField.getText().toString();
				StepsActivity.editingStep.ringSettings.callScreening = callScreeningSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.ringSettings.deskphone = deskphoneSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.ringSettings.mobile = mobileSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.voicemailSettings.enabled = "no";
				}
				else if(voicemailLayout.getVisibility() == android.view.View.VISIBLE){

					// Voicemail mode replaces the ring settings with a fresh SyncSettings, which
					// drops ring time, switches and other numbers.
					StepsActivity.editingStep.ringSettings = new SyncSettings();
					StepsActivity.editingStep.voicemailSettings.enabled = "yes";
					// Spinner item ids follow the list built in onCreate (no greeting, busy,
					// unavailable). Id 0 stores "", id 1 stores "busy" and any other id stores
					// "unavailable".
					StepsActivity.editingStep.voicemailSettings.greeting = (voicemailSpinner.getSelectedItemId()==0?"":(voicemailSpinner.getSelectedItemId()==1?"busy":"unavailable"));

				}
				
				if(StatusManager.selectedStepList!=null){
					// Replacing at index-1 assumes the step's 1-based index matches its list
					// position. An index that does not parse throws NumberFormatException here,
					// before the task starts.
					StatusManager.selectedStepList.remove(Integer.parseInt(StepsActivity.editingStep.index)-1);
					StatusManager.selectedStepList.add(Integer.parseInt(StepsActivity.editingStep.index)-1,StepsActivity.editingStep);
				}

				// From Honeycomb on, the task runs on the thread pool rather than the default
				// serial executor, so it is not queued behind other AsyncTasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{ 
					new SaveStepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null); 
				} 
				else 
				{ 
					new SaveStepTask().execute(); 
				} 

			
			
				
			}
		});

		callScreeningSwitch = (SwitchCompat)findViewById(IdRes.isCallScreeningActiveSwitch);
		// Switches are set from the stored "yes" values before their listeners are attached, so
		// filling them in does not count as an edit.
		if(StepsActivity.editingStep!=null){
			if(StepsActivity.editingStep.ringSettings.callScreening.equals("yes")){
				callScreeningSwitch.setChecked(true);
			}
		}
		callScreeningSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Every switch listener does the same three things: marks the steps as changed and
				// enables save and discard.
				StatusManager.showSteps = false;
				saveStepButton.setEnabled(true);
				discardChangesButton.setEnabled(true);
			}
		});


		deskphoneSwitch = (SwitchCompat)findViewById(IdRes.isDeskphoneActiveSwitch);
		if(StepsActivity.editingStep!=null){
			if(StepsActivity.editingStep.ringSettings.deskphone.equals("yes")){
				deskphoneSwitch.setChecked(true);
			}
		}
		deskphoneSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				StatusManager.showSteps = false;
				saveStepButton.setEnabled(true);
				discardChangesButton.setEnabled(true);
			}
		});
		mobileSwitch = (SwitchCompat)findViewById(IdRes.isMobileActiveSwitch);
		if(StepsActivity.editingStep!=null){
			if(StepsActivity.editingStep.ringSettings.mobile.equals("yes")){
				mobileSwitch.setChecked(true);
			}
		}
		mobileSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				StatusManager.showSteps = false;
				saveStepButton.setEnabled(true);
				discardChangesButton.setEnabled(true);
			}
		});

		voicemailSpinner = (Spinner)findViewById(IdRes.voicemail);
		voicemailSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String greeting = (StepsActivity.editingStep!=null?StepsActivity.editingStep.voicemailSettings.greeting:"");
				if(greeting.length()<1){
					greeting = "No Greeting";
				}
				((String)parent.getItemAtPosition(position)).equalsIgnoreCase(greeting);
				// The selected view can be null, so the grey text colour is applied only when a
				// view exists.
				if(view!=null){
					((TextView)view).setTextColor(Color.rgb(84, 84, 84));
				}
				

				// the first selection event comes from filling the spinner, not from the user
				if(suppressSpinnerEvent){
					// Without this, opening the screen would enable save and discard even though
					// nothing changed.
					suppressSpinnerEvent = false;
					return;
				}
				saveStepButton.setEnabled(true);
				discardChangesButton.setEnabled(true);
				StatusManager.showSteps = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		otherNumbersButton = (Button)findViewById(IdRes.otherNumbers);
		otherNumbersButton.setOnClickListener(this);

		List<String> voicemailSpinnerData = new ArrayList<String>();
		voicemailSpinnerData.add(getString(StringRes.no_greeting));
		voicemailSpinnerData.add(getString(StringRes.busy_greeting));
		voicemailSpinnerData.add(getString(StringRes.unavailable));
		// Subclassed only to apply the narrow font to the text12 view of each closed-spinner row.
		ArrayAdapter<String> voicemailSpinnerAdapter = new ArrayAdapter<String>(this, LayoutRes.simple_spinner_item3,voicemailSpinnerData){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vw = super.getView(position, convertView, parent);
				((TextView)vw.findViewById(IdRes.text12)).setTypeface(narrowFont);
				return vw;
			}};
			// The dropdown rows use the platform layout, so the custom font is not applied to
			// them.
			voicemailSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			voicemailSpinner.setAdapter(voicemailSpinnerAdapter);
			if(StepsActivity.editingStep!=null){
				// The stored ring time is filled in before the TextWatcher is added, so this
				// setText does not enable the buttons.
				ringTimeField.setText(StepsActivity.editingStep.ringSettings.ringTime);
			}
			ringTimeField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					StatusManager.showSteps = false;
					saveStepButton.setEnabled(true);
					discardChangesButton.setEnabled(true);
				}
			});

			// The inverse of the mapping used on save: "busy" goes to 1, "unavailable" to 2, and
			// anything else, including "", goes to 0.
			if(StepsActivity.editingStep!=null){
				if(StepsActivity.editingStep.voicemailSettings.greeting.equalsIgnoreCase("busy")){
					voicemailSpinner.setSelection(1);
				}else if(StepsActivity.editingStep.voicemailSettings.greeting.equalsIgnoreCase("unavailable")){
					voicemailSpinner.setSelection(2);
				}else{
					voicemailSpinner.setSelection(0);
				}
			}

			Button dialButton = (Button)findViewById(IdRes.DialEnable);
			dialButton.setTypeface(narrowFont);
			Button voiceButton = (Button)findViewById(IdRes.VoicemailEnable);
			voiceButton.setTypeface(narrowFont);
			final LinearLayout dialSettings = (LinearLayout)findViewById(IdRes.DialSettingsView);
			final LinearLayout voiceSettings = (LinearLayout)findViewById(IdRes.VoicemailSettingsView);
			final LinearLayout masterLayout = (LinearLayout)findViewById(IdRes.masterStepDetailLayout);
			if(StepsActivity.editingStep != null){
			// The starting mode comes from voicemailSettings.enabled: "yes" shows voicemail and
			// "no" shows dial. Any other value hides both panels, which forces a choice before
			// saving. Dark text (51,51,51) with the selected background marks the active mode
			// button, and grey (158) marks the inactive one.
			if(StepsActivity.editingStep.voicemailSettings.enabled.equalsIgnoreCase("yes")){
				((LinearLayout)findViewById(IdRes.DialSettingsView)).setVisibility(View.GONE);
				((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).setVisibility(View.VISIBLE);

				((Button)findViewById(IdRes.DialEnable)).setTextColor(Color.rgb(158, 158, 158));
				((Button)findViewById(IdRes.DialEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_default);

				((Button)findViewById(IdRes.VoicemailEnable)).setTextColor(Color.rgb(51, 51, 51));
				((Button)findViewById(IdRes.VoicemailEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_selected);

			}
			else
				
				if(StepsActivity.editingStep!=null && StepsActivity.editingStep.voicemailSettings.enabled.equalsIgnoreCase("no")){

					((Button)findViewById(IdRes.DialEnable)).setTextColor(Color.rgb(51, 51, 51));
					((Button)findViewById(IdRes.DialEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_selected);

					((Button)findViewById(IdRes.VoicemailEnable)).setTextColor(Color.rgb(158, 158, 158));
					((Button)findViewById(IdRes.VoicemailEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_default);
					((LinearLayout)findViewById(IdRes.DialSettingsView)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).setVisibility(View.GONE);
				}else{

					((LinearLayout)findViewById(IdRes.DialSettingsView)).setVisibility(View.GONE);
					((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).setVisibility(View.GONE);
				}
			}
			((Button)findViewById(IdRes.DialEnable)).setOnClickListener(new OnClickListener() {
				// Switching mode only changes panel visibility; the step is rewritten to match the
				// visible panel when save or back is pressed.
				@Override
				public void onClick(View v) {
					((Button)findViewById(IdRes.DialEnable)).setTextColor(Color.rgb(51, 51, 51));  
					((Button)findViewById(IdRes.DialEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_selected);

					((Button)findViewById(IdRes.VoicemailEnable)).setTextColor(Color.rgb(158, 158, 158));
					((Button)findViewById(IdRes.VoicemailEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_default);

					((LinearLayout)findViewById(IdRes.DialSettingsView)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).setVisibility(View.GONE);
					
					FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).getLayoutParams();
					lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).setLayoutParams(lParams);
					StatusManager.showSteps = false;
					saveStepButton.setEnabled(true);
					discardChangesButton.setEnabled(true);

				}
			});
			((Button)findViewById(IdRes.VoicemailEnable)).setOnClickListener(new OnClickListener() {
				// Choosing voicemail discards the ring settings on save, because the voicemail
				// branch replaces them with a new SyncSettings.
				@Override
				public void onClick(View v) {

					((Button)findViewById(IdRes.DialEnable)).setTextColor(Color.rgb(158, 158, 158));
					((Button)findViewById(IdRes.DialEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_default);

					((Button)findViewById(IdRes.VoicemailEnable)).setTextColor(Color.rgb(51, 51, 51));
					((Button)findViewById(IdRes.VoicemailEnable)).setBackgroundResource(DrawableRes.step_detail_rect_back_selected);

					((LinearLayout)findViewById(IdRes.DialSettingsView)).setVisibility(View.GONE);
					((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).setVisibility(View.VISIBLE);
					
					FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).getLayoutParams();
					lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					((LinearLayout)findViewById(IdRes.masterStepDetailLayout)).setLayoutParams(lParams);
					StatusManager.showSteps = false;
					saveStepButton.setEnabled(true);
					discardChangesButton.setEnabled(true);
				}
			});
			// For a read-only status every input is disabled as well, along with the hidden
			// buttons above.
			if(StatusManager.selectedStatus!=null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
				callScreeningSwitch.setEnabled(false);
				deskphoneSwitch.setEnabled(false);
				mobileSwitch.setEnabled(false);
				ringTimeField.setEnabled(false);
				voicemailSpinner.setEnabled(false);
				otherNumbersButton.setEnabled(false);;
				((Button)findViewById(IdRes.DialEnable)).setEnabled(false);;
				((Button)findViewById(IdRes.VoicemailEnable)).setEnabled(false);
			}
			
			
			
			otherNumbersList = (ListView)findViewById(IdRes.otherNums);
			// The adapter is backed directly by the step's otherNumbers list, so the dialogs
			// change that list and then call notifyDataSetChanged to redraw.
			ArrayAdapter<String> listAdapter =new ArrayAdapter<String>(this, LayoutRes.othernumber_control_row, IdRes.number, StepsActivity.editingStep.ringSettings.otherNumbers){

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// A row layout is inflated only when there is no recycled view to reuse.
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(LayoutRes.othernumber_control_row, null);
					}
					((TextView)convertView.findViewById(IdRes.number)).setText(getItem(position));
					
					((TextView)convertView.findViewById(IdRes.number)).setTypeface(narrowFont);
					// Read-only statuses get rows without edit or delete icons. Otherwise both
					// icons are shown again, because a recycled row may have had them hidden.
					if(StatusManager.selectedStatus!=null && !StatusManager.selectedStatus.editable.equalsIgnoreCase("yes")){
						((ImageView)convertView.findViewById(IdRes.edit)).setVisibility(View.GONE);
						((ImageView)convertView.findViewById(IdRes.delete)).setVisibility(View.GONE);
					}else{
						((ImageView)convertView.findViewById(IdRes.edit)).setVisibility(View.VISIBLE);
						((ImageView)convertView.findViewById(IdRes.delete)).setVisibility(View.VISIBLE);

						((ImageView)convertView.findViewById(IdRes.edit)).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(final View v) {
								// The edit dialog reuses the numberInput field shared with the add
								// dialog, prefilled with the current number.
								numberInput = new EditText(StepDetailActivity.this, null);
								numberInput.setText(getItem(position).toString());
								numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
								AlertDialog.Builder builder = new AlertDialog.Builder(StepDetailActivity.this);
								builder.setTitle(getString(StringRes.edit_number));
								// The confirming action sits on the negative button, which is
								// labelled save.
								builder.setNegativeButton(getString(StringRes.save), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										String number = numberInput.getText().toString();
										// Inserting at position and then removing position+1
										// replaces the entry in place. For example, [a,b] edited
										// at 0 to c becomes [c,a,b] and then [c,b]. No emptiness
										// check is made here.
										StepsActivity.editingStep.ringSettings.otherNumbers.add(position,number);
										StepsActivity.editingStep.ringSettings.otherNumbers.remove(position+1);
										notifyDataSetChanged();		
										StatusManager.showSteps = false;
										saveStepButton.setEnabled(true);
										discardChangesButton.setEnabled(true);
									}
								});
								builder.setPositiveButton(getString(StringRes.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								});
								builder.setView(numberInput);
								builder.show();
							}
						});

						((ImageView)convertView.findViewById(IdRes.delete)).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(final View v) {
								// Removes by the position captured when this row was bound, then
								// redraws the list.
								StepsActivity.editingStep.ringSettings.otherNumbers.remove(position);
								notifyDataSetChanged();
								StatusManager.showSteps = false;
								saveStepButton.setEnabled(true);
								discardChangesButton.setEnabled(true);


							}
						});
					}
					return convertView;
				}
			};
			otherNumbersList.setAdapter(listAdapter);
			
			// showSteps is true only after a successful save (set in SaveStepTask) and before any
			// edit, so save is disabled exactly when nothing has changed since then.
			if(StatusManager.showSteps){
				saveStepButton.setEnabled(false);
			}else{
				saveStepButton.setEnabled(true);
			}
			// Disabled again because filling the widgets above can fire change listeners that
			// enable it.
			discardChangesButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// Builds the add-number dialog for the other-numbers button, with a single-line phone-type
		// input.
		numberInput = new EditText(this, null);
		numberInput.setSingleLine(true);
		numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
		addNumberDialogBuilder = new android.app.AlertDialog.Builder(this);
		addNumberDialogBuilder.setTitle(getString(StringRes.add_number));
		addNumberDialogBuilder.setNegativeButton(getString(StringRes.add), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try{
				invalidNumber=false;
				// Spaces are stripped only for the emptiness check; the stored number at the end
				// keeps the text exactly as typed.
				String numberWithoutSpaces = numberInput.getText().toString().replace(" ", "");
				if(numberWithoutSpaces.length()<1){
					invalidNumber = true;
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(StringRes.enter_a_valid_number));
					alertDialog.setButton(getString(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				// Dialog buttons dismiss the dialog after the click, so it is shown again to let
				// the user correct an empty entry without retyping.
				if(invalidNumber){
					((Dialog)dialog).show();
					return;
				}
				dialog.dismiss();
				
				StatusManager.showSteps = false;
				saveStepButton.setEnabled(true);
				discardChangesButton.setEnabled(true);
				// New numbers are appended to the step's live list; discard can restore the
				// snapshot taken on entry.
				StepsActivity.editingStep.ringSettings.otherNumbers.add(numberInput.getText().toString());
				((ArrayAdapter)otherNumbersList.getAdapter()).notifyDataSetChanged();
				}
				catch(Exception ex){

				}
			}
		});
		addNumberDialogBuilder.setPositiveButton(getString(StringRes.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();

			}
		});
		addNumberDialogBuilder.setView(numberInput);
		addNumberDialogBuilder.show();
	}
	
	/**
	 * A dial step is valid when ring time parses as an integer greater than zero and at least one
	 * target is set: the deskphone switch, the mobile switch, or one or more other numbers. For
	 * example, "20" with mobile on passes; "0", "abc", or "15" with both switches off and an empty
	 * list fail.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	boolean isValidStep(){
		int ringTime;
		try{
			ringTime = Integer.parseInt(ringTimeField.getText().toString());
		}catch(Exception ex){
			return false;
		}
		
		if(ringTime<=0){
			return false;
		}
		if(!deskphoneSwitch.isChecked() && !mobileSwitch.isChecked()){
			if(otherNumbersList.getAdapter()==null || otherNumbersList.getAdapter().getCount()<1){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A step that never got a mode is dropped on back: it is removed, editingStep is
			// cleared and the remaining steps are renumbered, as on delete.
			if(((LinearLayout)findViewById(IdRes.DialSettingsView)).getVisibility() == android.view.View.GONE && ((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).getVisibility() == android.view.View.GONE){
				
				StatusManager.selectedStepList.remove(StepsActivity.editingStep);
				StepsActivity.editingStep=null;
				int i=0;
				while(i<StatusManager.selectedStepList.size()){
					StatusManager.selectedStepList.get(i).index = ""+(++i);
					}
				finish();
			}
			if(((LinearLayout)findViewById(IdRes.DialSettingsView)).getVisibility() == android.view.View.VISIBLE){
				// An invalid dial step blocks leaving: returning true consumes the back key and
				// keeps the screen open.
				if(!isValidStep()){
					AlertDialog alertDialog = new AlertDialog.Builder(StepDetailActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(StringRes.dial_step_no_number));
					alertDialog.setButton(getString(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				
					return true;
				}
				// The same copy into the step as the save button, but no request is sent to the
				// server.
				StepsActivity.editingStep.voicemailSettings = new VoicemailSettings();
				StepsActivity.editingStep.ringSettings.ringTime = ringTimeField.getText().toString();
				StepsActivity.editingStep.ringSettings.callScreening = callScreeningSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.ringSettings.deskphone = deskphoneSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.ringSettings.mobile = mobileSwitch.isChecked()? "yes":"no";
				StepsActivity.editingStep.voicemailSettings.enabled = "no";
				// When savedNumbers holds values, they replace the step's other numbers; it is
				// then reset to null either way.
				if(savedNumbers!=null){
					
					StepsActivity.editingStep.ringSettings.otherNumbers
							.clear();

					for(int i=0; i< savedNumbers.length; i++){
						StepsActivity.editingStep.ringSettings.otherNumbers.add(savedNumbers[i].toString());
					}
				}
						savedNumbers=null;
			}
			else if(((LinearLayout)findViewById(IdRes.VoicemailSettingsView)).getVisibility() == android.view.View.VISIBLE){
				// The voicemail branch mirrors the save button: it drops the ring settings and
				// stores the greeting by spinner id.
				StepsActivity.editingStep.ringSettings = new SyncSettings();
				StepsActivity.editingStep.voicemailSettings.enabled = "yes";
				StepsActivity.editingStep.voicemailSettings.greeting = (voicemailSpinner.getSelectedItemId()==0?"":(voicemailSpinner.getSelectedItemId()==1?"busy":"unavailable"));
			}
			// Puts the edited step back at its 1-based position. Failures are swallowed, including
			// the case where the step was dropped above and editingStep is now null.
			try{
				int editingIndex = Integer.parseInt(StepsActivity.editingStep.index)-1;
				StatusManager.selectedStepList.remove(editingIndex);
				StatusManager.selectedStepList.add(editingIndex, StepsActivity.editingStep);
			}
			catch(Exception ex){

			}
			finish();
			// isEditingExisting is left true only when the steps are still unchanged since the
			// last successful save.
			StatusManagerNew.isEditingExisting = StatusManager.showSteps;
		}
		// The back event also goes to the default handling, except for the invalid dial case
		// above, which returned early.
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Sends the status in the background and reports the outcome in a dialog whose OK button
	 * closes the screen. Save is disabled while the task runs and enabled again afterwards.
	 */
	public class SaveStepTask extends AsyncTask<Void, Void, Void>{

		boolean ready;
		int resultCode;
		
		@Override
		protected void onPreExecute() {
			ready = isReady();
			// Disabled before the request starts so repeated taps cannot start a second task.
			saveStepButton.setEnabled(false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no current status, StepsActivity.sendStatus is used; otherwise
			// StatusEditorNew.requestSaveStatus is called with the stored username, password and
			// address. A result code of 0 means success.
			resultCode = (StatusManagerNew.currentStatus==null ?
					(StepsActivity.sendStatus(StepDetailActivity.this)) : (StatusEditorNew.requestSaveStatus( ProfileStore.getUsername(StepDetailActivity.this),  ProfileStore.getPassword(StepDetailActivity.this),  ProfileStore.getAddress(StepDetailActivity.this))));
			// The status is fetched from the server again after the save attempt, whatever the
			// result.
			SettingsActivity.fetchStatusFromServer(StepDetailActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so the widgets and dialogs can be touched here.
			showSaveResult(result);
		}

		protected void showSaveResult(Void result){
			saveStepButton.setEnabled(true);
			// On success all flags mark the status as saved and existing: showSteps true keeps
			// save disabled until the next edit.
			if(resultCode == 0){
				showMessageDialog(getString(StringRes.message_add_status_success));
				StatusManager.isNewStatus = false;
				StatusManager.showSteps = true;
				StatusManagerNew.isNewStatus = false;
				StatusManagerNew.isEditingExisting = true;
			}else{
				showMessageDialog(getString(StringRes.message_add_status_not_success));
			}
		}

	}
	
	private boolean isReady(){
		return true;
	} 
	
	private void showMessageDialog(String Message){
		// Showing a dialog on an activity that is already finishing can fail, so the message is
		// skipped in that case.
		if (isFinishing()) return;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setMessage(Message);
		alertDialog.setButton(getString(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				// Dismissing the dialog also finishes the activity, so both the success and the
				// failure message end the screen.
				finish();
			}
		});
		alertDialog.show();
	}

}
