/*
 * Shows the saved login profiles as a list, lets the user delete them, and groups rows visually by
 * server. onCreate locks the orientation, colours the menu bar and status bar from colours the
 * subclass supplies, and wires the cancel button, the delete toggle and the list. The list's
 * adapter reads the shared profile list held by AbstractLoginFragment. The delete toggle flips
 * deleteMode, which both the show/hide helpers and the adapter read, so rows built later match the
 * toggle. Leaving by cancel or by the back key returns RESULT_OK with a flag asking the caller to
 * recheck login info.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import unnamed.AbstractLoginFragment;
import unnamed.AppResources3;
import unnamed.AppResources3.AnimRes;
import unnamed.AppResources3.IdRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppResources3.StringRes;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.Profile;
import unnamed.ContactRepository;
import unnamed.ProfileStore;

@Deprecated
public abstract class RootProfilesActivity extends Activity implements AdapterView.OnItemClickListener{
	ListView profilesList;
	TextView cancelButton;
	/**
	 * True while rows should show their delete control. ProfileAdapter.getView reads it, so rows
	 * bound later or recycled follow the toggle too.
	 */
	private boolean deleteMode;
	private TextView deleteToggle;
	private RelativeLayout menuLayout;
	
	/**
	 * Reads a boolean resource, so the answer follows whichever resource configuration the device
	 * matches.
	 */
	boolean isTablet() {
		return getResources().getBoolean(AppResources3.BoolRes.isTablet);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Android requires this before setContentView, which is why it comes before the layout is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteMode = false;
        if (isTablet()) {
        // for tablets, force landscape view
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
	        //force all phones in portrait view for this activity
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
		setContentView(AppResources3.LayoutRes.profile_picker);

		menuLayout = (RelativeLayout) findViewById(IdRes.rlMenu);
		// A subclass returning 0 means no colour was chosen, so black is used. The value is a
		// colour resource id, resolved to a colour through ContextCompat.
		int menuColor = getMenuColor() == 0 ? android.R.color.black : getMenuColor();
		menuLayout.setBackgroundColor(ContextCompat.getColor(this,menuColor));
		// Same 0-means-black fallback for the status bar, but the resource id is handed to
		// AppUtils unresolved.
		AppUtils.setStatusBarColor(this, getStatusBarColor() != 0 ? getStatusBarColor() : android.R.color.black);

		cancelButton = (TextView) findViewById(IdRes.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// This extra asks the caller to recheck login info; the back key sends the same
				// result.
				intent.putExtra(getString(StringRes.need_to_check_login_info_intent_key), true);
				setResult(RESULT_OK, intent);
				RootProfilesActivity.this.finish();
                // Runs after finish so the screen slides down on exit, with no enter animation for
                // the activity underneath.
                overridePendingTransition(0, AnimRes.slide_out_down);
			}
		});

		deleteToggle = (TextView) findViewById(IdRes.deleteStart);
		deleteToggle.setSelected(false);
		deleteToggle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The toggle's selected state is its only memory of on or off, kept in step with
				// deleteMode.
				if(view.isSelected()){
					deleteMode =  false;
					hideDeleteButtons();
					((TextView) view).setText(getString(StringRes.delete));
					view.setSelected(false);
				}
				else {
					deleteMode =  true;
					showDeleteButtons();
					((TextView) view).setText(getString(StringRes.done));
					view.setSelected(true);
				}
			}
		});

		profilesList = (ListView) findViewById(IdRes.profilesList);
		profilesList.setAdapter(new ProfileAdapter(this, AbstractLoginFragment.profiles));
		profilesList.setOnItemClickListener(this);
	}

	/**
	 * Only reaches rows currently attached to the list, because getChildCount counts visible
	 * children. Off-screen rows get the right state from deleteMode when they are bound. Inside a
	 * row the delete control uses the cancel id.
	 */
	void showDeleteButtons(){
		for(int i=0; i< profilesList.getChildCount(); i++){
			View view = profilesList.getChildAt(i);
			view.findViewById(IdRes.cancel).setVisibility(View.VISIBLE);
		}
	}

	void hideDeleteButtons(){
		for(int i=0; i< profilesList.getChildCount(); i++){
			View view = profilesList.getChildAt(i);
			view.findViewById(IdRes.cancel).setVisibility(View.GONE);
		}
	}

	/**
	 * Made for each bound row, holding the profile that row showed when it was bound.
	 */
	class DeleteListener implements  View.OnClickListener{

		Profile profile;

		DeleteListener(Profile profile){
			this.profile = profile;
		}

		@Override
		public void onClick(View view) {
			if(profile  == null) {
				return;
			}

			// Only a successful repository delete removes the profile from the shared list, calls
			// ProfileStore.clearProfile and wipes the stored credentials.
			if (ContactRepository.Companion.getInstance(RootProfilesActivity.this).deleteProfile(profile)) {
				Toast.makeText(RootProfilesActivity.this, getString(StringRes.profile_deleted), Toast.LENGTH_LONG).show();
				AbstractLoginFragment.removeProfile(profile);
				ProfileStore.clearProfile(RootProfilesActivity.this);
				clearSavedCredentials();
			}
			// Runs whether or not the delete worked, so the list always matches the shared profile
			// list. deleteMode is unchanged, so the new rows keep their delete controls.
			profilesList.setAdapter(new ProfileAdapter(RootProfilesActivity.this,
					AbstractLoginFragment.profiles));
		}

		/**
		 * Overwrites six keys with empty strings rather than removing them: username, password and
		 * domain in both the saved-profile and the to-show sets. apply writes asynchronously.
		 */
		private void clearSavedCredentials() {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
					RootProfilesActivity.this).edit();
			edit.putString(getString(StringRes.pref_username_toshow_saved_profile_key), "");
			edit.putString(getString(StringRes.pref_passwd_toshow_saved_profile_key), "");
			edit.putString(getString(StringRes.pref_domain_toshow_saved_profile_key), "");
			edit.putString(getString(StringRes.pref_username_toshow_key), "");
			edit.putString(getString(StringRes.pref_passwd_toshow_key), "");
			edit.putString(getString(StringRes.pref_domain_toshow_key), "");
			edit.apply();
		}
	}


	class ProfileAdapter extends ArrayAdapter<Profile>{
		LayoutInflater inflater;
		public ProfileAdapter(Context context, List<Profile> profiles) {
			// Resource and text view id are 0 because getView inflates and fills its own layout.
			super(context, 0, 0, profiles);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(convertView == null){
				convertView = inflater.inflate(LayoutRes.profiles_list_item, null);
			}

			Profile profile = getItem(position);
			// Index of the row above, clamped at 0. For position 3 it compares with row 2; for
			// position 0 it compares with itself, but the position == 0 test shows the header
			// anyway.
			int top = position - 1 < 0 ? 0 : position - 1;

			Profile profileTop = getItem(top);

			TextView server = (TextView) convertView.findViewById(IdRes.server);
			// The server header shows only on the first row or where the server name differs from
			// the row above. For servers A, A, B the headers appear on rows 0 and 2.
			if(position == 0 || !profileTop.getServerName().equals(profile.getServerName())) {
				server.setVisibility(View.VISIBLE);
			} else {
				server.setVisibility(View.GONE);
			}

			TextView extension = (TextView) convertView.findViewById(IdRes.extension);
			TextView hasPassword = (TextView) convertView.findViewById(IdRes.hasPassword);

			// A null or empty PIN counts as having no password.
			hasPassword.setText(getContext().getString(profile.getPin() == null ||
					profile.getPin().length() <= 0 ? StringRes.without_password : StringRes.with_password));
			View cancel = convertView.findViewById(IdRes.cancel);
			// Attached again on every bind because a recycled view may still hold a listener for
			// another profile.
			cancel.setOnClickListener(new DeleteListener(profile));



			// Set on both branches because a recycled view keeps whatever visibility it had
			// before.
			if(deleteMode) {
				cancel.setVisibility(View.VISIBLE);
			}
			else{
				cancel.setVisibility(View.GONE);
			}


			server.setText(profile.getServerName());
			extension.setText(profile.getExtension());
			return convertView;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the cancel button's result and animation. super.onKeyDown still runs and its
		// return value is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra(getString(StringRes.need_to_check_login_info_intent_key), true);
			setResult(RESULT_OK, intent);
			finish();
            overridePendingTransition(0, AnimRes.slide_out_down);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Colour resource id for the status bar; 0 falls back to black.
	 */
	protected abstract int getStatusBarColor();

	/**
	 * Colour resource id for the menu bar; 0 falls back to black.
	 */
	protected abstract int getMenuColor();

}
