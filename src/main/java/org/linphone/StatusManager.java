/*
 * Fragment that lists call-routing statuses from SettingsActivity.statusList and lets the user add
 * one, open its steps, activate it or delete it. Choices are passed to the steps screen through
 * public static fields (selectedStatus, selectedStepList, selectedStatusName, isNewStatus,
 * showSteps). These are set before the host activity switches to STEPSACTIVITY, so they must be
 * written before that navigation. A status whose mobileEnabled is "yes" opens its steps. Otherwise
 * a dialog offers activation and, when voicemailEnabled is "yes", deletion. Activation runs
 * StepsActivity.activateStatus in ActivateTask off the main thread, and a 0 result updates the
 * shared current status name and the label.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ActivityTarget;
import unnamed.AppResources3.DrawableRes;
import unnamed.AppResources3.IdRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppResources3.StringRes;
import unnamed.BaseFragment2;
import unnamed.ProfileStore;
import unnamed.StatusRoutingRule;
import unnamed.StatusStep;

public class StatusManager extends BaseFragment2 implements AdapterView.OnItemClickListener {
	EditText statusNameInput;
	private Button backButton, addButton;
	ArrayAdapter<StatusRoutingRule> statusAdapter;
	public ListView statusList;
	View rootView=null;
	private Typeface typeface;
	Context context;
	/**
	 * Set when the name dialog receives a blank name and checked straight after, so no status is
	 * created. It is reset on every add click.
	 */
	boolean invalidName = false;

	/**
	 * False when opening a status just created, true when opening an existing one.
	 */
	public static boolean showSteps = true;

	public static StatusRoutingRule selectedStatus;
	/**
	 * For an existing status this is the same list object as that status's steps, so changes made
	 * through it change the status directly.
	 */
	public static ArrayList<StatusStep> selectedStepList = new ArrayList<>();
	public static String selectedStatusName;
	public static StatusRoutingRule newStatus; // New status. Temporarily saved in Status Manager.
	/**
	 * True only on the add path; every path that opens an existing status sets it false.
	 */
	public static boolean isNewStatus;
	private TextView currentStatusText;
	
	@Override
	public void onResume() {
		super.onResume();
		// Looked up here, after onCreateView has built rootView. updateStatusLabel needs
		// currentStatusText, so it works only once onResume has run.
		currentStatusText = (TextView)rootView.findViewById(IdRes.which_status_now);
		currentStatusText.setTypeface(typeface);
		TextView header = (TextView) rootView.findViewById(IdRes.myStatusHeader);
		header.setTypeface(typeface);
		TextView text = (TextView) rootView.findViewById(IdRes.myStatusTextTip);
		text.setTypeface(typeface);
		updateStatusLabel();
	}
	
	void updateStatusLabel() {
    // The label changes only when a current status name exists; otherwise the layout's text stays.
    // Two format strings are filled, the first with the username and the second with the status
    // name, then joined.
    if (SettingsActivity.currentStatusName.length() > 0) {
      String labelBeginning = String.format(getStringById(StringRes.which_status_text_one),
          ProfileStore.getUsername(getHostActivity()));
      String labelEnd = String.format(getStringById(StringRes.which_status_text_two),
         SettingsActivity.currentStatusName);
      currentStatusText.setText(labelBeginning + labelEnd);
      currentStatusText.setTextColor(Color.rgb(0, 208, 247));
    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState){
    // Any Exception or Error makes onCreateView return null instead of a view.
    try {
      super.onCreate(savedInstanceState);
      
      // The typeface is loaded from the arial.ttf asset each time the view is created.
      typeface = Typeface.createFromAsset(getAppContext().getAssets(), "arial.ttf");
  		rootView = inflater.inflate(LayoutRes.activity_status_manager,container,false);
  
		// The adapter's getView uses this context to get an inflater.
		context = getHostActivity();
		
		backButton = (Button) rootView.findViewById(IdRes.backButton);
		backButton.setTypeface(typeface);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RootMainActivity) getHostActivity()).showFragmentWithOptions(ActivityTarget.SETTINGS, null, false);
			}
		});
		
		addButton = (Button) rootView.findViewById(IdRes.addStatusButton);
		addButton.setTypeface(typeface);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        invalidName = false;
        // A new EditText for each dialog, so earlier text does not carry over.
        statusNameInput = new EditText(getHostActivity(), null);
        statusNameInput.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(getStringById(StringRes.enter_new_status_name));      
        builder.setPositiveButton(getStringById(StringRes.next), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A name that is empty after trimming, such as "  ", shows an error dialog. Its OK
            // button clicks the add button again, reopening the name dialog.
            if (statusNameInput.getText().toString().trim().length() < 1) {
              invalidName = true;
              AlertDialog alertFrag = new AlertDialog.Builder(getHostActivity()).create();
              alertFrag.setCancelable(false);
              alertFrag.setMessage(getStringById(StringRes.enter_a_valid_status_name));
              alertFrag.setButton(getStringById(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.dismiss();
                  ((Button)rootView.findViewById(IdRes.addStatusButton)).performClick();
                }
              });
              alertFrag.show();
            }
            // The positive button has already closed the dialog, so returning here just skips
            // creating the status.
            if (invalidName) return;
            // The new status is appended to the shared list at once. Its steps field and
            // selectedStepList are the same new empty list, so steps added on the next screen land
            // on this status.
            newStatus = new StatusRoutingRule();
            selectedStatus = newStatus;
			      newStatus.name = statusNameInput.getText().toString().trim();
            SettingsActivity.statusList.add(selectedStatus);
            StatusManager.selectedStatusName = statusNameInput.getText().toString().trim();
    			  StatusManager.selectedStepList = new ArrayList<StatusStep>();
    			  newStatus.steps = StatusManager.selectedStepList;
            StatusManager.isNewStatus = true;
            showSteps = false;
            ((RootMainActivity) getHostActivity()).showFragmentWithOptions(ActivityTarget.STEPSACTIVITY, null, false);
          }
        });
        builder.setNegativeButton(getStringById(StringRes.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.setView(statusNameInput);
        builder.show();
			}
		});
		
		statusList = (ListView) rootView.findViewById(IdRes.frSIPStatusList);
		statusList.setOnItemClickListener(this);

		// The adapter wraps SettingsActivity.statusList itself, so the rows reflect that shared
		// list.
		statusAdapter = new ArrayAdapter<StatusRoutingRule>(getHostActivity(), LayoutRes.statuslistitem, android.R.id.text1,
          SettingsActivity.statusList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View view = convertView;
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(LayoutRes.statuslistitem, null);
				}
					
				StatusRoutingRule curStatus = getItem(position);
				if (curStatus != null) {
					TextView name = (TextView) view.findViewById(IdRes.statusName);
					name.setTypeface(typeface);
					ImageView activationStatus = (ImageView) view.findViewById(IdRes.statusIcon);
					
					// show status name label if not null
					if (name != null) {
						// The status's toString output is parsed as HTML before it is shown.
						name.setText(Html.fromHtml(curStatus.toString()));
						name.setTypeface(typeface);
						// The icon is active only when ringEnabled equals "yes", ignoring case.
						if (curStatus.ringEnabled.equalsIgnoreCase("yes")) {     // check currently activated status
							activationStatus.setBackgroundResource(DrawableRes.isactivate);
						}else {
							activationStatus.setBackgroundResource(DrawableRes.isnotactivate);
						}
					}

					// show status detail button if not null
					Button statusDetails = (Button) view.findViewById(IdRes.statusDetailButton);
					if (statusDetails != null) {
						statusDetails.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
						    	// find the row position from the button's parent view
						    	int pos = statusList.getPositionForView((View) v.getParent());
							    selectedStatus = (StatusRoutingRule) statusList.getAdapter().getItem(pos);
							    selectedStatusName = selectedStatus.name;
							    selectedStepList = selectedStatus.steps;
							    
							    // Same rule as the long click: mobileEnabled "yes" opens the steps
							    // screen, anything else opens the dialog.
							    if (selectedStatus.mobileEnabled.equalsIgnoreCase("yes")) {
								    showSteps = true;
								    isNewStatus = false;
                    			((RootMainActivity) getHostActivity()).showFragmentWithOptions(ActivityTarget.STEPSACTIVITY, null, false);
							    } else {
			                  	AlertDialog alertFrag = new AlertDialog.Builder(getHostActivity()).create();
				                alertFrag.setCancelable(false);
				                // With ringEnabled "no" and voicemailEnabled "yes", the message is
				                // status_unviewable followed by
				                // status_unviewable_activate_or_delete. With ringEnabled "yes",
				                // only status_unviewable is shown.
				                alertFrag.setMessage(getStringById(StringRes.status_unviewable)
				                + (selectedStatus.ringEnabled.equalsIgnoreCase("yes") ? "" : getStringById(
				                    selectedStatus.voicemailEnabled.equalsIgnoreCase("yes") ?
				                    StringRes.status_unviewable_activate_or_delete : StringRes.status_unviewable_activate)));
				                // The dismiss button reads OK for an active status and Cancel
				                // otherwise.
				                alertFrag.setButton2(selectedStatus.ringEnabled.equalsIgnoreCase("yes") ?
				                    getStringById(StringRes.confirm_ok) : getStringById(StringRes.cancel), new DialogInterface.OnClickListener() {
				                      @Override
				                      public void onClick(DialogInterface dialog, int whichButton) {
				                        dialog.dismiss();
				                      }
				                    });

				              if (!selectedStatus.ringEnabled.equalsIgnoreCase("yes")) {
					              alertFrag.setButton(getStringById(StringRes.activate), new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int whichButton) {
		                        // Matching is by name; every other status is set to "no".
		                        for (int i = 0; i < SettingsActivity.statusList.size(); i++) {
		                          if (SettingsActivity.statusList.get(i).name.equals(selectedStatus.name)) {
		                            SettingsActivity.statusList.get(i).ringEnabled = "yes";
		                          } else {
		                            SettingsActivity.statusList.get(i).ringEnabled = "no";
		                          }
		                        }
		                        selectedStatus.ringEnabled = "yes";

									          // activate status
									          new ActivateTask(null).execute();
	                                      dialog.dismiss();
	                                    }
	                                  });
	                        }
				                      
				              // Delete is offered only when voicemailEnabled is "yes".
				              if (selectedStatus.voicemailEnabled.equalsIgnoreCase("yes")) {
					              alertFrag.setButton3(getStringById(StringRes.delete), new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog, int whichButton) {
	                                      // delete status
	                                      StepsActivity.deleteStatusRemote(getHostActivity());
	                                      dialog.dismiss();
	                                    }
	                                  });
	                        }
				                alertFrag.show();
			              }




                  }
                });
             }
           }
          ((LinearLayout)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
          return view;
        }
    };
		statusList.setAdapter(statusAdapter);
      
    // Same selection and dialog flow as the details button. Returning true consumes the event so
    // onItemClick does not also fire.
    statusList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
			    selectedStatus = (StatusRoutingRule) statusList.getAdapter().getItem(position);

			    selectedStatusName = selectedStatus.name;
			    selectedStepList = selectedStatus.steps;
			    
			    if (selectedStatus.mobileEnabled.equalsIgnoreCase("yes")) {
				    showSteps = true;
				    isNewStatus = false;
				    ((RootMainActivity) getHostActivity()).showFragmentWithOptions(ActivityTarget.STEPSACTIVITY, null, false);
			    } else {
			    	AlertDialog alertFrag = new AlertDialog.Builder(getHostActivity()).create();
            alertFrag.setCancelable(false);
            alertFrag.setMessage(getStringById(StringRes.status_unviewable) + (selectedStatus.ringEnabled.equalsIgnoreCase("yes")
                ? "" : getStringById(selectedStatus.voicemailEnabled.equalsIgnoreCase("yes") ?
                  StringRes.status_unviewable_activate_or_delete : StringRes.status_unviewable_activate)));
            alertFrag.setButton2(selectedStatus.ringEnabled.equalsIgnoreCase("yes") ?
              getStringById(StringRes.confirm_ok) : getStringById(StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.dismiss();
                }
              });

            if (!selectedStatus.ringEnabled.equalsIgnoreCase("yes")) {
              alertFrag.setButton(getStringById(StringRes.activate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  for (int i = 0; i < SettingsActivity.statusList.size(); i++) {
                    if (SettingsActivity.statusList.get(i).name.equals(selectedStatus.name)) {
                      SettingsActivity.statusList.get(i).ringEnabled = "yes";
                    } else {
                      SettingsActivity.statusList.get(i).ringEnabled = "no";
                    }
                  }
                  selectedStatus.ringEnabled = "yes";

                  // activate status
                  new ActivateTask(null).execute();
                  dialog.dismiss();
                }
              });
            }

				    if (selectedStatus.voicemailEnabled.equalsIgnoreCase("yes")) {
					    alertFrag.setButton3(getStringById(StringRes.delete), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int whichButton) {
                                      // delete status
                                      StepsActivity.deleteStatusRemote(getHostActivity());
                                      dialog.dismiss();
                                    }
                                  });
				    }

            alertFrag.show();
			    }

          return true;
			  }
		});
      return rootView;
    } catch (Exception e) {
      return null;
    } catch (Error e) {
      return null;
    }
	}


  @Override
  // callback when user selects item on status list chosen
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Selects the tapped status. If it is not yet active, it is activated straight away with no
    // dialog.
    selectedStatusName = ((StatusRoutingRule)parent.getItemAtPosition(position)).name;
    selectedStepList = ((StatusRoutingRule)parent.getItemAtPosition(position)).steps;
    selectedStatus = ((StatusRoutingRule)parent.getItemAtPosition(position));
    isNewStatus = false;
    showSteps = true;
    
		if (!selectedStatus.ringEnabled.equalsIgnoreCase("yes")) {
				// On Honeycomb and later the task runs on the parallel thread pool instead of the
				// default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new ActivateTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					new ActivateTask(view).execute();
				}
			}
  }
	
	class ActivateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * 0 means success, as onPostExecute reads it; any other value counts as failure.
		 */
		int activationResult = 0;
		View itemView;
		
		public ActivateTask(View itemView) {
			this.itemView = itemView;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
		  // The fragment may have been detached while the task was queued.
		  if (getHostActivity() == null) return null;
			activationResult = StepsActivity.activateStatus(getHostActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
      // Skips all UI work if the fragment is no longer attached.
      if (getHostActivity() == null) return;
			if (activationResult == 0) {
				SettingsActivity.currentStatusName = selectedStatusName;
				updateStatusLabel();
				showMessage(getStringById(StringRes.message_status_activated_successfully));
				// update the list to show the newly activated status
				selectedStatus.ringEnabled = "yes";
				// Child 0 of each attached row is taken as its icon and reset to inactive.
				// getChildAt returns null past the visible rows, hence the checks.
				// notifyDataSetChanged then rebinds every row from ringEnabled, so the chosen
				// status shows as active.
				for (int i = 0; i < statusList.getCount(); i++) {
					if ((LinearLayout) statusList.getChildAt(i) != null && (ImageView)((LinearLayout) statusList.getChildAt(i)).getChildAt(0) != null) {
						((ImageView)((LinearLayout) statusList.getChildAt(i)).getChildAt(0)).setBackgroundResource(DrawableRes.isnotactivate);
					}
				}
				statusAdapter.notifyDataSetChanged();
				statusList.invalidate();
			} else {
				showMessage(getStringById(StringRes.message_status_activation_unsuccessful));
			}
		}
	}

	public void showMessage(String message) {
		// A dialog that cannot be cancelled and has only an OK button that closes it.
		AlertDialog alertFrag = new AlertDialog.Builder(getHostActivity()).create();
		alertFrag.setCancelable(false);
		alertFrag.setMessage(message);
		alertFrag.setButton(getStringById(StringRes.confirm_ok), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            }
	          });
		alertFrag.show();
	}

	/**
	 * The text of a string resource; the tasks below read their messages through it.
	 */
	String getStringById(int resId) {
		return getString(resId);
	}
}
