/*
 * Lets the user pick one of the stored status profiles and apply it as an override, either for a
 * chosen number of hours or until it is switched off manually, then sends that choice to a server.
 * onCreateView wires two tabs, an hour counter whose text drives an estimated end time computed
 * from BaseItem's server date and time, and the Save and Cancel actions. Save starts
 * SaveOverrideTask, which validates on the UI thread with isInputValid, calls sendOverride off it
 * with credentials from ProfileStore, and reports the outcome in a dialog. sendOverride re-reads
 * the same views through rootView, so onCreateView must have run first.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.BaseFragment2;
import unnamed.BaseItem;
import unnamed.AbstractLoginFragment;
import unnamed.ActivityTarget;
import unnamed.HexCodec;
import unnamed.Logger2;
import unnamed.R;
import unnamed.StatusProfile;
import unnamed.ProfileStore;

public class OverrideManager extends BaseFragment2{
	
	/**
	 * Tab panels and their labels, kept as fields because the click listeners below swap their
	 * visibility and colours.
	 */
	LinearLayout durationLayout;
	LinearLayout statusLayout;
	TextView durationLabel;
	TextView statusLabel;
	/**
	 * Kept so isInputValid and sendOverride can look up the same widgets after onCreateView has
	 * returned.
	 */
	private View rootView;
	
	@Override
	public void onResume() {
		super.onResume();
		// Casts to RootMainActivity, so this fragment must be hosted by that activity; each resume
		// marks the settings tab as current.
		RootMainActivity hostActivity = ((RootMainActivity) getHostActivity());
		hostActivity.selectSettingsTab();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_override_manager, container,
				false);

		durationLayout = (LinearLayout) rootView.findViewById(R.id.duration_layout);
		statusLayout = (LinearLayout) rootView.findViewById(R.id.status_layout);

		durationLabel = (TextView) rootView.findViewById(R.id.duration_label);
		statusLabel = (TextView) rootView.findViewById(R.id.status_label);
		
		super.onCreate(savedInstanceState);
		
		RadioButton timeButton = (RadioButton)rootView.findViewById(R.id.time);
		RadioButton manualButton = (RadioButton)rootView.findViewById(R.id.disableManually);
		TextView endTimeTextView = (TextView)rootView.findViewById(R.id.endTimeEstimation);
		final TextView hourLabel = (TextView)rootView.findViewById(R.id.hourLabel);
		TextView statusTitleView = (TextView)rootView.findViewById(R.id.status_lable);
		final EditText hourText = (EditText)rootView.findViewById(R.id.hourText);
		
		final TextView saveButton = (TextView)rootView.findViewById(R.id.Save);
		TextView cancelButton = (TextView)rootView.findViewById(R.id.Cancel);
		final Spinner statusesSpinner = (Spinner)rootView.findViewById(R.id.statusesList);
		
		TextView windowHeadingTextView = (TextView)rootView.findViewById(R.id.windowHeading);
		
		String headingText = windowHeadingTextView.getText().toString();
		// Re-renders the heading's existing text in bold through HTML markup.
		windowHeadingTextView.setText(Html.fromHtml("<b>" + headingText + "</b>"));
		
		// Tab switch: the tapped label becomes selected and fixed blue, the other label reverts to
		// the text_button colour state list, and only the matching panel stays visible.
		durationLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				durationLabel.setSelected(true);
				statusLabel.setSelected(false);
				durationLayout.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.GONE);
				durationLabel.setTextColor(Color.rgb(31, 180, 222));
				statusLabel.setTextColor(getResources().getColorStateList(R.drawable.text_button));	
			}
		});

		statusLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				statusLabel.setSelected(true);
				durationLabel.setSelected(false);
				statusLayout.setVisibility(View.VISIBLE);
				durationLayout.setVisibility(View.GONE);
				statusLabel.setTextColor(Color.rgb(31, 180, 222));
				durationLabel.setTextColor(getResources().getColorStateList(R.drawable.text_button));
			}
		});
		
		
		// Copies SettingsActivityNew.myStatuses, if any, into a fresh list, so the empty entry can
		// be inserted at index 0 without touching the shared list.
		List<StatusProfile> statusProfileList = new ArrayList<StatusProfile>();
		
		if(SettingsActivityNew.myStatuses != null &&  SettingsActivityNew.myStatuses.size() > 0)
			for(int status = 0; status < SettingsActivityNew.myStatuses.size();status ++) {
				statusProfileList.add(SettingsActivityNew.myStatuses.get(status));
			}
		// Empty first entry means "no status selected"
		statusProfileList.add(0, new StatusProfile());
		
		ArrayAdapter<StatusProfile> adapter = 
                new ArrayAdapter<StatusProfile>(this.getHostActivity(), R.layout.simple_spinner_item, statusProfileList) {

		    // Only the closed spinner gets the text_button colours; drop-down rows keep their
		    // layout's styling. The cast assumes the root of simple_spinner_item is a TextView.
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = super.getView(position, convertView, parent);

		        ((TextView) v).setTextColor(getResources().getColorStateList(R.drawable.text_button));

		        return v;
		    }

		    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		        View v = super.getDropDownView(position, convertView, parent);

		        return v;
		    }

		};
		adapter.setDropDownViewResource(R.layout.simple_spinner_drowdown_item);
		statusesSpinner.setAdapter(adapter);
		
		// Starts with no expiry mode chosen and the end time hidden, so isInputValid refuses to
		// save until one radio button is checked. The hours field stays disabled, so its value
		// changes only through the plus and minus buttons.
		endTimeTextView.setVisibility(View.GONE);
		timeButton.setChecked(false);
		hourText.setEnabled(false);
		manualButton.setChecked(false);
		
		Button button = (Button)rootView.findViewById(R.id.addhourText);
		// Plus adds one hour and re-enables minus, which a click at zero disables. Text that is
		// not a whole number, such as "" or "1.5", makes parseInt throw; the exception is
		// swallowed and nothing changes.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					int hourLabelValue = Integer.parseInt((hourText.getText().toString()));
					
					hourText.setText("" + (hourLabelValue+1));
					
					Button button = (Button)rootView.findViewById(R.id.lesshourText);
					button.setEnabled(true);
				}
				catch(Exception exc) {
				}
			}
		});
		
		button = (Button)rootView.findViewById(R.id.addhourText);
		// Long press on plus adds ten; returning true consumes the event so the normal +1 click
		// does not also fire.
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				try {
					int hourLabelValue = Integer.parseInt((hourText.getText().toString()));
					
					hourText.setText("" + (hourLabelValue+10));
				}
				catch(Exception exc) {
				}
				
				return true;
			}
		});
		
		button = (Button)rootView.findViewById(R.id.lesshourText);
		// Long press on minus subtracts ten only when the result stays non-negative: from 7 the
		// result -3 is dropped and the text stays 7, while from 12 it becomes 2.
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				try {
					int hourLabelValue = Integer.parseInt((hourText.getText().toString()));
					
					int result = hourLabelValue - 10;
					
					if(result < 0) {
						return true;
					}
					
					hourText.setText("" + result);
				}
				catch(Exception exc) {
				}
				
				return true;
			}
		});
		
		button = (Button)rootView.findViewById(R.id.lesshourText);
		// Click on minus at 0 disables this button instead of going negative, and plus re-enables
		// it; from 1 the text becomes 0, from 3 it becomes 2.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					int hourLabelValue = Integer.parseInt((hourText.getText().toString()));
					
					if(hourLabelValue-1 < 0) {
						view.setEnabled(false);
						return;
					}
					hourText.setText("" + (hourLabelValue-1));
				}
				catch(Exception exc) {
				}
			}
		});
		
		if(cancelButton != null)
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Leaves this screen; when the host reports the application ready, a second
					// goBack leaves one more screen.
					getNavigator().goBack();
					RootMainActivity hostActivity = ((RootMainActivity)getHostActivity());
					if(hostActivity.isApplicationReady()) {
						getNavigator().goBack();
					}
				}
			});

		if(saveButton != null)
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// From Honeycomb on, the task runs on the shared thread pool so it is not
					// queued behind other AsyncTasks on the default serial executor; older
					// platforms use execute() directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	                    new SaveOverrideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null); 
	                } 
	                else { 
	                    new SaveOverrideTask().execute();
	                }
				}
			});
		
		if(timeButton != null)
			timeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					manualButton.setChecked(false);
					timeButton.setChecked(true);
					
					Button button = (Button)rootView.findViewById(R.id.lesshourText);
					button.setEnabled(true);
					
					button = (Button)rootView.findViewById(R.id.addhourText);
					button.setEnabled(true);
					endTimeTextView.setVisibility(View.VISIBLE);
				}
			});
		
		if(manualButton != null)
			manualButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					timeButton.setChecked(false);
					manualButton.setChecked(true);
					
					Button button = (Button)rootView.findViewById(R.id.lesshourText);
					button.setEnabled(false);
					
					button = (Button)rootView.findViewById(R.id.addhourText);
					button.setEnabled(false);
					
					endTimeTextView.setVisibility(View.GONE);
				}
			});
		
		
		hourText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
	            try {
	                float hoursAdd = 0f;
	                
	                if(hourText.getText().length() < 1) {
	                	hoursAdd = 0f;
	                }
	                else {
	                	hoursAdd = Float.parseFloat(hourText.getText().toString());
	                }
	               
	                String validDateDayStr= (String) BaseItem.serverDate;
	                String validTimeStr =  (String) BaseItem.serverTime;
	                
	                String[] datesDecrypt = validDateDayStr.split("-");
	                String[] timeDecrypt = validTimeStr.split(":");
	                
	                Calendar cal = Calendar.getInstance();
	                
	                Date trueDate = new Date(Integer.parseInt(datesDecrypt[0])-1900,Integer.parseInt(datesDecrypt[1])-1,Integer.parseInt(datesDecrypt[2]),Integer.parseInt(timeDecrypt[0]),Integer.parseInt(timeDecrypt[1]),0);
	                cal.setTime(trueDate);
	                // The hour count is truncated to int before adding, so "2.7" adds 2 hours.
	                // Only a NumberFormatException is caught, and in that case the previous
	                // estimate stays shown.
	                cal.add(Calendar.HOUR, (int) hoursAdd);
	                Date newDate = cal.getTime();
	                
	                DateFormat dfmt = DateFormat.getDateTimeInstance(DateFormat.FULL,  
	                        DateFormat.MEDIUM);
	                
	                // Formats with the device locale's full date style and medium time style,
	                // appended to the title_end_time text.
	                String dateStr = (String) dfmt.format(newDate);
	                        
	                endTimeTextView.setText(getString(R.string.title_end_time) + dateStr);
	            } catch (NumberFormatException nfe) {
	                
	            }
			}
		});
		
		return rootView;
	}
	
	/**
	 * Runs on the UI thread because it builds dialogs. It checks in order that a real status is
	 * chosen (position 0 is the empty entry), that an expiry mode is chosen, and that timed mode
	 * has a non-zero hour count. The first failed check shows a non-cancelable OK dialog and
	 * returns false, so at most one message appears per call.
	 */
	boolean isInputValid() {
		final RadioButton timeButton = (RadioButton)rootView.findViewById(R.id.time);
		final RadioButton manualButton = (RadioButton)rootView.findViewById(R.id.disableManually);
		final TextView endTimeTextView = (TextView)rootView.findViewById(R.id.endTimeEstimation);
		final EditText hourText = (EditText)rootView.findViewById(R.id.hourText);
		
		Spinner statusesSpinner = (Spinner)rootView.findViewById(R.id.statusesList);
		
		if(statusesSpinner.getSelectedItemPosition() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this.getHostActivity()).create();
			alertDialog.setCancelable(false);
			
			String finalMessage = this.getString(R.string.message_override_select_status_first);
			
			alertDialog.setMessage(finalMessage);
			alertDialog.setButton(this.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		        }
		    }); 
		    
			alertDialog.show();
			
			return false;
		}
		
		if(timeButton.isChecked() == false & manualButton.isChecked() == false) {
			AlertDialog alertDialog = new AlertDialog.Builder(this.getHostActivity()).create();
			alertDialog.setCancelable(false);
			
			String finalMessage = this.getString(R.string.message_override_select_deactivation_method);
			
			alertDialog.setMessage(finalMessage);
			alertDialog.setButton(this.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		        }
		    }); 
		    
			alertDialog.show();
			
			return false;
		}
		
		// Empty or unparsable text leaves hoursAdd at 0, so timed mode with "" or "0" fails the
		// check below; manual mode ignores the value.
		float hoursAdd = 0f;
		try {
			hoursAdd = Float.parseFloat(hourText.getText().toString());
		}
		catch (NumberFormatException exc) {}
		
		if(timeButton.isChecked() & (hoursAdd == 0)) {
			
			AlertDialog alertDialog = new AlertDialog.Builder(this.getHostActivity()).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(this.getString(R.string.message_override_valid_hours));
			alertDialog.setButton(this.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		        }
		    }); 
		    
			alertDialog.show();
			
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when the server's reply contains <result>ok</result>; any exception, such
	 * as a timeout, a closed connection or a malformed reply, yields false. Blocks on network I/O,
	 * so it is called from doInBackground.
	 */
	boolean sendOverride(String username,String password,String server) {
		
		final RadioButton timeButton = (RadioButton)rootView.findViewById(R.id.time);
		final RadioButton manualButton = (RadioButton)rootView.findViewById(R.id.disableManually);
		final TextView endTimeTextView = (TextView)rootView.findViewById(R.id.endTimeEstimation);
		final EditText hourText = (EditText)rootView.findViewById(R.id.hourText);
		
		Socket socket = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;

		try {
			Spinner statusesSpinner = (Spinner)rootView.findViewById(R.id.statusesList);
			
			String status_name = "";
				
			Date validTo = new Date();
			
			String validDateDayStr=BaseItem.serverDate;
			if(validDateDayStr.length() > 0) {
                
                String[] datesDecrypt = validDateDayStr.split("-");
                
				validTo = new Date(Integer.parseInt(datesDecrypt[0]),Integer.parseInt(datesDecrypt[1]),Integer.parseInt(datesDecrypt[2]));
			}
			
			Time now = new Time();
			
			// The StatusProfile currently shown in the spinner; isInputValid has already rejected
			// the empty entry at position 0.
			StatusProfile selectedProfile = (StatusProfile)statusesSpinner.getSelectedItem();
			String id = selectedProfile.id;
			status_name = selectedProfile.name;				

			// The request carries the credentials and a setOverride schedule in which valid_to and
			// valid_from are empty, expire_option is 1 in manual mode and 0 otherwise, and
			// duration holds the hours text only in timed mode.
			String requestEncryptedXml = "<request>"
					+"<auth>"
						+"<user>" + username + "</user>"
						+"<password>" + password + "</password>"
					+"</auth>"
				+"<action>"
					+"<name>setOverride</name>"
					+"<data>"
					+"<schedule>"
						+"<id>" + AbstractLoginFragment.decryptValue(id) + "</id>"
						+"<status_name>" + AbstractLoginFragment.decryptValue(status_name) + "</status_name>"
						
						+"<valid_to></valid_to>"
						+"<valid_from></valid_from>"
						+"<expire_option>" + AbstractLoginFragment.decryptIntValue(manualButton.isChecked()?1:0) + "</expire_option>"
						+"<duration>" + AbstractLoginFragment.decryptCharSequence(timeButton.isChecked()?hourText.getText():"") + "</duration>"
					+"</schedule>"
					+"</data>"
				+"</action>"
			+"</request>";
			
			// The credentials part of the request is left out of the log
			Logger2.log("what I'm sending " + requestEncryptedXml.substring(requestEncryptedXml.lastIndexOf("<action>")));
				
	        byte[] encryptionKey = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
	        
	        byte[] rawKey = new byte[16];
	        byte[] rawData = null; 
	        SecretKeySpec secretKeySpec;
	        Cipher cipher;
	        
	        // The key bytes are copied into a 16-byte array: a longer key is cut to 16 bytes and a
	        // shorter one is padded with zero bytes, giving a 128-bit AES key.
	        System.arraycopy(encryptionKey, 0, rawKey, 0, Math.min(encryptionKey.length, rawKey.length));

	        rawData = requestEncryptedXml.getBytes("UTF-8");
	        
	        secretKeySpec = new SecretKeySpec(rawKey, "AES");
	        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        // The reply is decrypted below with this same key and IV, so both ends must share
	        // them.
	        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
	        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
	        byte[] encryptedSend = cipher.doFinal(rawData);
	        	
	        // The ciphertext is hex-encoded and wrapped in <request><encrypt> tags to form the
	        // text actually written to the socket.
	        String encryptedSendStr = HexCodec.encode(encryptedSend);
	        	
	        encryptedSendStr = "<request><encrypt>" + encryptedSendStr + "</encrypt></request>";
	        	
			socket = new Socket();  

			// Connects to the trimmed server address on a fixed port, with a 15-second connect
			// timeout.
			socket.connect((new InetSocketAddress(server.trim(), Integer.parseInt("13134".trim()))), 15000);
				
			dataOutputStream = new DataOutputStream(socket.getOutputStream());

			dataInputStream = new DataInputStream(socket.getInputStream());
				
			// writeBytes keeps only the low byte of each char, which is enough for the hex digits
			// and ASCII tags. No line terminator is appended.
			dataOutputStream.writeBytes("" + encryptedSendStr);
				
			// Falls back to the request text when the reply is not encrypted
			String  responseEncryptedXml=requestEncryptedXml;
				
			String returnXmlEncryptedTemp = null;
			
			// readLine blocks until the server sends a full line or closes the connection; a null
			// result makes the next substring throw, and the method then returns false.
			returnXmlEncryptedTemp =  dataInputStream.readLine();
			
			// Drops a fixed 10-character prefix and 11-character suffix from the reply line, so a
			// line shorter than 21 characters throws.
			returnXmlEncryptedTemp = returnXmlEncryptedTemp.substring(10);
			returnXmlEncryptedTemp = returnXmlEncryptedTemp.substring(0, returnXmlEncryptedTemp.length() - 11);
			
			// An <encrypt> payload has 9 characters trimmed from its start and 10 from its end, is
			// hex-decoded and is decrypted with the request's key and IV. The plaintext is decoded
			// with the platform default charset.
			if(returnXmlEncryptedTemp.contains("<encrypt>")) {
				
				returnXmlEncryptedTemp = returnXmlEncryptedTemp.substring(9);
				
				returnXmlEncryptedTemp = returnXmlEncryptedTemp.substring(0, returnXmlEncryptedTemp.length() - 10);
		        	
				byte[] encryptedReceived = HexCodec.decode(returnXmlEncryptedTemp);
		        	
				IvParameterSpec ivReceivedSpec = new IvParameterSpec(new byte[16]);
				SecretKeySpec skeySpecReceived = new SecretKeySpec(rawKey, "AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpecReceived, ivReceivedSpec);
				byte[] decryptedReceived = cipher.doFinal(encryptedReceived);
				
				responseEncryptedXml = new String(decryptedReceived);
		    }
			
			String deffinedString = "";
			// Skips the first 21 characters of the reply text before the result check; a shorter
			// text throws and yields false.
			deffinedString = responseEncryptedXml.substring(21);
			
			SharedPreferences syncPreferences = PreferenceManager.getDefaultSharedPreferences(this.getHostActivity());
			getResources();
			SharedPreferences.Editor syncEditor = syncPreferences.edit();
				
			Logger2.log("what I'm getting " + deffinedString);
			
			// Success means the literal substring <result>ok</result>; any other content,
			// including whitespace inside the tag, counts as failure.
			boolean allRight = deffinedString.contains("<result>ok</result>");
			
			// Closed here and again in finally. The second close, or a null socket or stream when
			// setup failed early, throws inside a try that swallows it.
			try {
				socket.close();
				dataInputStream.close();
				dataOutputStream.close();
			} catch (Throwable exc) {
			}
		
			return allRight;
		} catch (Throwable exc) {	
		} finally {
			try {
				socket.close();
				dataInputStream.close();
				dataOutputStream.close();
			} catch (Throwable exc) {
			}
		}
		return false;
	}
	
	/**
	 * onPreExecute validates on the UI thread and records the verdict in allowed. doInBackground
	 * sends only when allowed is true and stores the outcome in saved, then onPostExecute reports
	 * it. Each step returns early once the host activity is gone.
	 */
	class SaveOverrideTask extends AsyncTask<Void,Void,Void> {
	     
	    /**
	     * saved stays false unless sendOverride succeeded. allowed stays false when the host was
	     * gone in onPreExecute or the input was invalid, and that suppresses both the network call
	     * and any result dialog.
	     */
	    boolean saved = false;
	    boolean allowed = false;
	     
	    @Override 
	    public void onPreExecute() { 
	    	if (getHostActivity() == null) {
				return;
			}
	    	allowed = isInputValid();
	    } 
	
	    @Override 
	    protected Void doInBackground(Void... params) { 
	        return this.runOverride(params);
	    } 
	
	    @Override 
	    public void onPostExecute(Void result) { 
	        this.showResult(result);
	    } 
	    
	    protected Void runOverride(Void... params) {
			if (getHostActivity() == null) {
				return null;
			}
			if(!allowed) return null;
			
			// The credentials and server address are read from ProfileStore for the current host
			// activity.
			saved = sendOverride(ProfileStore.getUsername(getHostActivity()), ProfileStore.getPassword(getHostActivity()), ProfileStore.getAddress(getHostActivity()));
			
			return null;
		}
	    
	    public void showResult(Void result) {

			if (getHostActivity() == null) {
				return;
			}
			if(!allowed) return;
			
		    // Dismissing the success dialog moves to the MYSTATUS screen, first showing SETTINGS
		    // when the host reports the application ready. The failure dialog only dismisses,
		    // which leaves the form open for another attempt.
		    if(saved) {
		    	
		    	AlertDialog alertDialog = new AlertDialog.Builder(
		    			getHostActivity()).create();
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getString(R.string.message_override_save_success));
				alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						RootMainActivity hostActivity = ((RootMainActivity)getHostActivity());
						if(hostActivity.isApplicationReady()) {
							
							hostActivity.showFragment(ActivityTarget.SETTINGS,null);
							
						}
						hostActivity.showFragment(ActivityTarget.MYSTATUS,null);
						
					}
				});
		    	alertDialog.show();
		    }
		    else {
		    	AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).create();
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getString(R.string.message_override_save_not_success));
				alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
		    }
	    }
	} 
}
