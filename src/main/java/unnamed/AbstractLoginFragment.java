/*
 * Login form fragment that fills its username, password and domain fields from saved preferences,
 * stored profiles or a scanned QR code, and passes them to a registration presenter. Profiles are
 * loaded off the UI thread into the shared static profiles list. Edits to the fields trigger a
 * delayed match against that list, which picks currentProfile and sets the remember-me and
 * remember-password toggles. When the presenter reports success through showRegistered, the
 * profile is saved, updated or deleted in the contact repository according to the static remember
 * flags, sometimes after a confirmation dialog. saveAndLogin then stores the credentials and
 * starts the application's services; the presenter must be bound before onCreateView and onResume
 * run, since both call it.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsiplibrary.login.QrcodeScannerActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.linphone.RootApplication;
import org.linphone.setup.RootLoginActivity;

/**
 * Subclasses supply the profile picker activity and the dialog button color. A layout resource of
 * 0 from getLayoutRes falls back to the generic login layout. The host activity is cast to
 * RootLoginActivity and its application to RootApplication, so other hosts fail with a
 * ClassCastException at login.
 */
public abstract class AbstractLoginFragment extends BaseCountFragment
        implements TextWatcher, View.OnClickListener, RegistrationContract.RegistrationView {
    /**
     * Stored profile the form currently matches, or null when the fields match none; it is static,
     * so it outlives a single fragment instance and is written by many callbacks below.
     */
    public static Profile currentProfile;
    /**
     * Replaced as a whole by LoadProfilesTask.onLoadFinished; index lookups match entries by
     * server name and extension only.
     */
    public static ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Read by showRegistered to decide what is kept after a login. Set by the check listeners,
     * fillFormFromProfile and resetFormState, and reset to false in each onCreateView.
     */
    public static boolean rememberMeEnabled;
    public static boolean rememberPasswordEnabled;

    protected EditText usernameField, passwordField, domainField;
    protected CompoundButton rememberMeCheck, rememberPasswordCheck;
    protected View selectProfileView;
    /**
     * Desired toggle states that resetFormState restores. LoadProfilesTask sets them when a stored
     * profile with a saved password matches the form.
     */
    boolean rememberMeChecked = false, rememberPasswordChecked = false;
    /**
     * Request code for the profile picker; onActivityResult compares against it to tell the picker
     * result from the QR scanner result.
     */
    public final int profileRequestCode = 6904;
    protected Button applyButton;
    private RegistrationContract.RegistrationPresenter presenter;
    private Context context;
    /**
     * True from a QR scan result until the next onResume, so that onResume does not refill the
     * form from currentProfile and onTextChanged does not schedule auto-selection.
     */
    private boolean qrScanned = false;
    /**
     * Set when a QR login starts and used by showRegistered as the enabled flag of a new profile
     * when there is no currentProfile; cleared once a result or error arrives.
     */
    private boolean qrLoginPending = false;
    /**
     * Kept apart from the fragment's own watcher so password edits do not schedule auto-selection,
     * and so handleQrData can detach it while writing the password.
     */
    private PasswordWatcher passwordWatcher = new PasswordWatcher();
    protected TextView loadingText;
    AnimationDrawable spinnerDrawable;
    ImageView spinnerView;
    protected View loadingView;

    @Override
    public Activity getHostActivity() {
        return (super.getHostActivity());
    }

    @Override
    public void bind(Object presenter) {
        setPresenter((RegistrationContract.RegistrationPresenter) presenter);
    }

    /**
     * Builds a profile from the three fields. A valid repository profile with the same server name
     * and extension wins, with its pin decrypted in place and the QR flag taken from its enabled
     * state. Otherwise the form profile is returned when valid, and null when not.
     */
    public Profile getProfileFromForm() {
        Profile profile = new Profile(domainField.getText().toString(),
                usernameField.getText().toString(),
                passwordField.getText().toString());
        ContactRepository contactsRepository = ContactRepository.Companion.getInstance(getContext());
        // The lookup ignores the typed password, so a stored profile is found even while the
        // password field differs from its pin.
        Profile actualProfile = contactsRepository.findProfile(profile.getServerName(), profile.getExtension());
        if (actualProfile != null && actualProfile.isValid()) {
            actualProfile.decryptPin(PasswordCryptor.Companion.getInstance(getContext()));
            ProfileStore.setFromQrCode(getAppContext(), actualProfile.isEnabled());
            return actualProfile;
        } else {
            if (profile.isValid()) {
                // Both outcomes of this loop return the form profile; a match in the list only
                // adds the QR flag update from currentProfile.
                for (Profile p : profiles) {
                    if (p != null && p.equals(profile)) {
                        ProfileStore.setFromQrCode(getAppContext(), (currentProfile != null && currentProfile.isEnabled()));
                        return profile;
                    }
                }
                return profile;
            }
        }
        // Callers such as LoadProfilesTask and fillFormFromProfile treat null as no match.
        return null;
    }

    /**
     * Converts the number to its decimal text before decrypting, e.g. 42 becomes "42".
     */
    public static String decryptIntValue(int data) {
        return decryptValue(data + "");
    }

    public static String decryptValue(String data) {
        // A null input gives null without reaching Decryptor.
        return data != null ? Decryptor.decrypt(data) : null;
    }

    public static String decryptCharSequence(CharSequence data) {

        return data != null ? decryptValue(data.toString()) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for showRegistered's repository lookup.
        this.context = context;
    }

    public void setPresenter(RegistrationContract.RegistrationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showProgress(boolean show, String task) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setText(task);
            spinnerView.setImageDrawable(spinnerDrawable);
            spinnerDrawable.start();
        } else {
            loadingView.setVisibility(View.GONE);
            spinnerDrawable.stop();
            spinnerView.setImageDrawable(null);
        }
    }

    @Override
    public void showRegistered(final String extension, final String username, final String password, final String domain) {
        String serverName = ProfileStore.getAddress(getHostActivity());
        String pin = ProfileStore.getPassword(getHostActivity());
        Profile profileToCheckFor;
        // With no current profile, a new one is enabled only if the login came from a QR code;
        // qrLoginPending is cleared in both branches so a later manual login is not marked.
        if (currentProfile != null) {
            profileToCheckFor = new Profile(serverName, extension, pin, currentProfile.getPriority());
            profileToCheckFor.setEnabled(currentProfile.isEnabled());
            qrLoginPending = false;
        } else {
            profileToCheckFor = new Profile(serverName, extension, pin);
            profileToCheckFor.setEnabled(qrLoginPending);
            qrLoginPending = false;
        }
        ContactRepository contactsRepo = ContactRepository.Companion.getInstance(context);
        if (rememberMeEnabled) {
            // remember the profile in the preferences
            savePreference(getString(R.string.pref_username_toshow_saved_profile_key), extension);
            savePreference(getString(R.string.pref_domain_toshow_saved_profile_key), serverName);
            if (rememberPasswordEnabled) {
                savePreference(getString(R.string.pref_passwd_toshow_saved_profile_key), pin);
                // Same stored profile with a non-empty pin that differs from the new password: ask
                // before overwriting. The dialog's callback performs saveAndLogin, and the return
                // keeps it from running twice.
                if (currentProfile != null && currentProfile.equals(profileToCheckFor) && currentProfile.getPin() != null && currentProfile.getPin().length() > 0 && !currentProfile.getPin().equals(profileToCheckFor.getPin())) {
                    confirmUpdatePassword(profileToCheckFor, contactsRepo, new String[]{username, password, domain},
                            new RetryCallback() {

                                @Override
                                public void onRetry() {
                                    saveAndLogin(username, password, domain);
                                }
                            });
                    return;
                } else {
                    if (currentProfile != null && currentProfile.equals(profileToCheckFor)) {
                        currentProfile.setPin(pin);
                    }
                    // The second argument is true in this remember-password branch and false in
                    // the branch below; the boolean result is ignored here.
                    contactsRepo.removeProfile(profileToCheckFor, true);
                }
            } else {
                savePreference(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
                // The stored profile had a pin but the password is no longer remembered, so the
                // user confirms dropping it before the login continues from the dialog.
                if (currentProfile != null && currentProfile.equals(profileToCheckFor) && currentProfile.getPin() != null && currentProfile.getPin().length() > 0) {
                    confirmRemovePassword(currentProfile, contactsRepo, new String[]{username, password, domain},
                            new RetryCallback() {

                                @Override
                                public void onRetry() {
                                    saveAndLogin(username, password, domain);
                                }
                            });
                    return;
                }
                if (currentProfile != null && currentProfile.equals(profileToCheckFor)) {
                    currentProfile.setPin("");
                }
                // currentProfile is replaced only when the repository call reports true.
                if (contactsRepo.removeProfile(profileToCheckFor, false)) {
                    currentProfile = profileToCheckFor;
                }
            }

        } else {
            // Nothing is remembered: the saved password is cleared and the stored profile is
            // deleted, unless its pin is the literal "-1". The static list loses it only after a
            // successful delete.
            savePreference(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
            if (!profileToCheckFor.getPin().equals("-1")) {
                boolean deleteProfileResult = contactsRepo.deleteProfile(profileToCheckFor);
                if (deleteProfileResult) {
                    removeProfile(profileToCheckFor);
                }
            }
        }
        // Reached by every branch that did not hand the login to a dialog.
        saveAndLogin(username, password, domain);
    }

    /**
     * Lets both confirmation dialogs continue the login whichever button is pressed.
     */
    interface RetryCallback {
        public void onRetry();
    }

    /**
     * Finishes a login: hides the keyboard, writes the credentials under the login preference
     * keys, which differ from the saved-profile keys, starts the application's services,
     * optionally saves settings, notifies the host activity and re-enables the form fields that
     * startLogin disabled.
     */
    private void saveAndLogin(final String username, final String password, final String domain) {
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The focused view can be null, and the keyboard is then left alone.
        if (imm != null && getHostActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getHostActivity().getCurrentFocus()
                    .getWindowToken(), 0);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getHostActivity()).edit();
        editor.putString(getString(R.string.pref_username_key), username);
        editor.putString(getString(R.string.pref_passwd_key), password);
        editor.putString(getString(R.string.pref_domain_key), domain);
        // apply writes in the background, unlike savePreference, which commits synchronously.
        editor.apply();
        // start the services once registered
        ((RootApplication) getHostActivity()
                .getApplication()).startRootService();
        ((RootApplication) getHostActivity()
                .getApplication()).startMessagingService();
        ((RootApplication) getHostActivity()
                .getApplication()).startPushToTalkService();

        // Depends on a static flag of RootLoginActivity; the fixed value shown is passed with
        // ProfileStore's address, username and password.
        if (RootLoginActivity.saveSettingsOnLogin) {
            SettingsApi.saveSettings(getHostActivity(), ProfileStore.getAddress(getHostActivity()),
                    "13134", ProfileStore.getUsername(getHostActivity()),
                    ProfileStore.getPassword(getHostActivity()));
        }

        ((RootLoginActivity) getHostActivity())
                .onCredentialsEntered(username, password, domain);
        applyButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
        ((RootApplication) getHostActivity().getApplication()).startConnectionMonitor();
        ((RootApplication) getHostActivity().getApplication()).refreshPushRegistration();
    }

    @Override
    public void showError(final String message) {
        // The message argument is not displayed; a generic login-failed string is shown instead.
        // Profiles are reloaded so the form and toggles match the repository again.
        qrLoginPending = false;
        showErrorDialog(getString(R.string.login_failed));
        new LoadProfilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        applyButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
    }

    /**
     * Uses commit, so the value is written before the call returns.
     */
    void savePreference(String prefKey, String username2) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getHostActivity()).edit();
        editor.putString(prefKey, username2);
        editor.commit();

    }

    /**
     * Non-cancelable dialog asking whether to replace the stored password. Yes stores the profile
     * through the repository and makes it current when that returns true; No leaves the repository
     * alone. Both dismiss the dialog and continue through the callback.
     */
    public void confirmUpdatePassword(final Profile profile, final ContactRepository contactsRepo,
                                      final String[] profileInfo, final RetryCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getHostActivity());
        alert.setTitle(getString(R.string.update_password_heading));
        alert.setMessage(getString(R.string.update_password_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (contactsRepo.removeProfile(profile, true)) {
                            currentProfile = profile;
                        }
                        if (callback != null) {
                            callback.onRetry();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onRetry();
                        }
                    }
                });
        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // A theme color of 0 means none, and black is used. Colors are applied in onShow
                // because the dialog's buttons exist only once it is shown.
                int colorID = getThemeColor() == 0 ? android.R.color.black : getThemeColor();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), colorID));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), colorID));
            }
        });
        dialog.show();
    }

    /**
     * Same dialog flow as confirmUpdatePassword, for dropping a stored password. Only Yes clears
     * ProfileStore's password and disables the profile before the repository call.
     */
    public void confirmRemovePassword(final Profile profile, final ContactRepository contactsRepo,
                                      final String[] profileInfo, final RetryCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getHostActivity());
        alert.setTitle(getString(R.string.remove_password_heading));
        alert.setMessage(getString(R.string.remove_password_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Yes clears the password held in ProfileStore and disables the profile
                        // before storing it without a pin.
                        ProfileStore.setPassword(getHostActivity(), "");
                        profile.setEnabled(false);
                        if (contactsRepo.removeProfile(profile, false)) {
                            currentProfile = profile;
                        }
                        if (callback != null) {
                            callback.onRetry();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onRetry();
                        }
                    }
                });
        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                int colorID = getThemeColor() == 0 ? android.R.color.black : getThemeColor();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), colorID));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), colorID));
            }
        });
        dialog.show();
    }

    /**
     * Returns -1 for null; otherwise the index of the first entry with the same server name and
     * extension.
     */
    public static int indexOfProfile(Profile profile) {
        if (profile == null) {
            return -1;
        }
        return findProfileIndex(profile.getServerName(), profile.getExtension());
    }

    /**
     * Removes only the first matching entry and does nothing when none matches.
     */
    public static void removeProfile(Profile profile) {
        int index = indexOfProfile(profile);
        if (index >= 0) {
            profiles.remove(index);
        }
    }

    /**
     * Returns -1 for a null or empty domain or username and for an empty list. Example: with
     * entries (srv1, 100) and (srv1, 200), the query ("srv1", "200") returns 1.
     */
    public static int findProfileIndex(String domain, String username) {
        if (domain == null || domain.length() < 1
                || username == null || username.length() < 1) {
            return -1;
        }

        if (profiles == null || profiles.size() < 1) {
            return -1;
        }

        for (int i = 0; i < profiles.size(); i++) {
            Profile p = profiles.get(i);
            if (p != null && p.getServerName().equals(domain)
                    && p.getExtension().equals(username)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract Class<? extends FrsipProfileActivity> getProfileActivityClass();

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int loginResId = getLayoutRes();
        // A layout resource of 0 falls back to the generic login layout.
        View v = inflater.inflate(loginResId == 0 ? R.layout.fragment_generic_login : loginResId,
                container, false);
        // Toggle states and the static remember flags start false for every new view, so values
        // from an earlier instance do not carry over.
        rememberMeChecked = rememberPasswordChecked = false;
        loadingText = (TextView) v.findViewById(R.id.loading_text);
        // Loaded once here and attached to the spinner view only by showProgress.
        spinnerDrawable = (AnimationDrawable) getResources().getDrawable(
                R.drawable.black_spining_progress_indicator);
        spinnerView = (ImageView) v.findViewById(R.id.spinner);
        loadingView = v.findViewById(R.id.loading_view);
        rememberPasswordEnabled = rememberMeEnabled = false;

        SharedPreferences prefManager = PreferenceManager
                .getDefaultSharedPreferences(getHostActivity());
        usernameField = (EditText) v.findViewById(R.id.setup_username);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(),
                "arial.ttf");
        Typeface.createFromAsset(getResources().getAssets(),
                "myriad_pro_regular.otf");
        usernameField.setTypeface(font);

        passwordField = (EditText) v.findViewById(R.id.setup_password);
        passwordField.setTypeface(font);
        domainField = (EditText) v.findViewById(R.id.setup_domain);
        domainField.setTypeface(font);
        // check the shared preferences first before falling back to ProfileStore
        String username = prefManager.getString(getString(R.string.pref_username_toshow_saved_profile_key), "");
        String password = prefManager.getString(getString(R.string.pref_passwd_toshow_key), "");
        String domain = prefManager.getString(getString(R.string.pref_domain_toshow_key), "");
        String passwordShow = prefManager.getString(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
        String domainShow = prefManager.getString(getString(R.string.pref_domain_toshow_saved_profile_key), "");
        // Saved-profile values are written into ProfileStore first, so they become the fallback
        // values read just below.
        if (passwordShow.length() > 0) {
            ProfileStore.setPassword(getHostActivity(), passwordShow);
        }
        if (domainShow.length() > 0) {
            ProfileStore.setAddress(getHostActivity(), domainShow);
        }
        // Each empty preference value falls back to ProfileStore; e.g. an empty saved username
        // shows ProfileStore.getUsername instead.
        String shownUsername = username.length() > 0 ? username : ProfileStore.getUsername(getHostActivity());
        String shownPassword = password.length() > 0 ? password : ProfileStore.getPassword(getHostActivity());
        String shownDomain = domain.length() > 0 ? domain : ProfileStore.getAddress(getHostActivity());
        usernameField.setText(shownUsername);
        passwordField.setText(shownPassword);
        domainField.setText(shownDomain);
        applyButton = (Button) v.findViewById(R.id.setup_apply);
        applyButton.setOnClickListener(this);
        rememberMeCheck = (CompoundButton) v.findViewById(R.id.remember_me);
        rememberPasswordCheck = (CompoundButton) v.findViewById(R.id.remember_my_password);
        // ToggleButtons get empty on and off labels, so no text shows in either state.
        if (rememberMeCheck instanceof ToggleButton) {
            ((ToggleButton) rememberMeCheck).setTextOn("");
            ((ToggleButton) rememberMeCheck).setTextOff("");
        }
        if (rememberPasswordCheck instanceof ToggleButton) {
            ((ToggleButton) rememberPasswordCheck).setTextOn("");
            ((ToggleButton) rememberPasswordCheck).setTextOff("");
        }
        selectProfileView = v.findViewById(R.id.select_from_profile);
        selectProfileView.setOnClickListener(new ProfileSelectListener());
        // Used by onTextChanged to delay and coalesce auto-selection.
        handler = new Handler();
        attachCheckListeners();
        // Logs in at once only when the saved-profile username and both shown password and domain
        // values are non-empty, and hides the profile picker; otherwise the stored profiles are
        // loaded in the background.
        if (username.length() > 0 && password.length() > 0 && domain.length() > 0) {
            presenter.login(username, password, domain);
            selectProfileView.setVisibility(View.GONE);
        } else {
            new LoadProfilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        getHostActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The apply button is enabled only when all three fields are non-empty.
        if (areFieldsFilled()) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
        // Watchers are added last, so the setText calls above neither reset the QR flag nor
        // schedule auto-selection.
        domainField.addTextChangedListener(this);
        usernameField.addTextChangedListener(this);
        passwordField.addTextChangedListener(passwordWatcher);
        return v;
    }

    /**
     * For QR-sourced logins, editing the password enables currentProfile only while the text
     * equals its pin; with pin "1234", typing "123" disables it and "1234" enables it again.
     */
    class PasswordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (ProfileStore.isFromQrCode(getAppContext())) {
                if (currentProfile != null) {
                    currentProfile.setEnabled(s.toString().equals(currentProfile.getPin()));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same apply-button rule as the fragment's own afterTextChanged.
            if (areFieldsFilled()) {
                applyButton.setEnabled(true);
            } else {
                applyButton.setEnabled(false);
            }
        }
    }

    private boolean areFieldsFilled() {
        return (domainField.getText().toString().length() > 0
                && usernameField.getText().toString().length() > 0
                && passwordField.getText().toString().length() > 0);
    }

    /**
     * onPreExecute reads the form on the UI thread, doInBackground loads every stored profile and
     * looks for the first one matching the form, and onPostExecute publishes the list and the
     * match on the UI thread.
     */
    class LoadProfilesTask extends AsyncTask<Void, Void, Void> {

        Profile profileToMatch = null;
        ArrayList<Profile> loadedProfiles = null;
        Profile matchedProfile = null;

        @Override
        public void onPreExecute() {
            // Runs on the UI thread because it reads the EditText fields.
            profileToMatch = getProfileFromForm();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return (loadProfiles(unused));
        }

        protected Void loadProfiles(Void... unused) {

            ContactRepository contactsRepo = ContactRepository.Companion
                    .getInstance(getHostActivity());
            // Reads a fresh list from the repository. It replaces the shared static list on the UI thread.
            loadedProfiles = contactsRepo.getAllProfiles();

            ArrayList<Profile> toUpdate = new ArrayList<>();

            // Stops at the first profile that isSameProfile reports; it becomes the match only
            // when it has both a pin and a saved password, and it is queued for saving if it is
            // dirty.
            for (Profile p : loadedProfiles) {
                if (p.isSameProfile(profileToMatch)) {
                    if (p.hasPin() && p.hasSavedPassword()) {
                        p.decryptPin(PasswordCryptor.Companion.getInstance(getHostActivity()));
                        matchedProfile = p;
                        if (p.isDirty()) {
                            toUpdate.add(p);
                        }
                    }
                    break;
                }
            }
            // Called even when nothing is queued.
            contactsRepo.saveProfiles(toUpdate);
            return (null);
        }

        public void onPostExecute(Void unused) {
            onLoadFinished(unused);
        }

        public void onLoadFinished(Void unused) {
            // The static list is swapped only here, on the UI thread, never from the background
            // method.
            profiles = loadedProfiles;
            if (matchedProfile != null) {
                currentProfile = matchedProfile;
                ProfileStore.setFromQrCode(getAppContext(), matchedProfile.isEnabled());
                // A match restores the toggles: remember me on, and remember password on only if
                // the profile has a pin.
                rememberMeChecked = true;
                rememberPasswordChecked = matchedProfile.hasPin();
            }
            onProfilesLoaded();
            // Cleared so the task holds no form profile after finishing.
            profileToMatch = null;
        }
    }

    /**
     * Callers detach before checking the toggles from code, because the listeners would otherwise
     * clear the remember-password state.
     */
    void attachCheckListeners() {
        rememberMeCheck.setOnCheckedChangeListener(rememberMeListener);
        rememberPasswordCheck.setOnCheckedChangeListener(rememberPasswordListener);
    }

    void detachCheckListeners() {
        rememberMeCheck.setOnCheckedChangeListener(null);
        rememberPasswordCheck.setOnCheckedChangeListener(null);
    }

    /**
     * Any change to remember me, even re-checking, unchecks remember password, and that toggle is
     * enabled only while remember me is checked. Example: the user checks remember me, and
     * remember password becomes enabled but unchecked.
     */
    CompoundButton.OnCheckedChangeListener rememberMeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            rememberMeEnabled = isChecked;
            rememberMeChecked = isChecked;

            rememberPasswordCheck.setEnabled(isChecked);

            // The assignment inside the argument clears the remembered state; setChecked(false)
            // may also run rememberPasswordListener, which sets the same false values.
            rememberPasswordCheck.setChecked(rememberPasswordChecked = false);
            rememberPasswordEnabled = false;
        }
    };

    CompoundButton.OnCheckedChangeListener rememberPasswordListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            rememberPasswordChecked = isChecked;
            rememberPasswordEnabled = isChecked;
        }
    };

    protected abstract int getThemeColor();

    Handler handler;

    /**
     * Handles two results: a QR scan, which is parsed and may start a login, and a profile picked
     * from the subclass's picker, which fills the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == QrcodeScannerActivity.getRequestCode() && resultCode == Activity.RESULT_OK) {
            // Set before parsing so the text changes made by handleQrData keep the QR flag and
            // schedule no auto-selection.
            qrScanned = true;
            String qrcodeData = data.getStringExtra(QrcodeScannerActivity.getDataExtraKey());
            handleQrData(qrcodeData);
        } else if (requestCode == profileRequestCode && resultCode == Activity.RESULT_OK) {
            Profile profile = data.getParcelableExtra("profile_key");
            // currentProfile is replaced even when the result carries no profile.
            currentProfile = profile;
            if (profile != null) {
                ProfileStore.setFromQrCode(getHostActivity(), currentProfile.isEnabled());
                // With qrScanned false here, these setText calls fire the text watchers, and
                // autoSelectRunnable runs 100 ms later against the filled form.
                usernameField.setText(profile.getExtension());
                passwordField.setText(profile.getPin());
                domainField.setText(profile.getServerName());
            }
        }
    }

    /**
     * Decrypts the scanned text, parses it as JSON and requires the "username", "password" and
     * "server" keys. It fills the form, checks both toggles, marks the login as QR-sourced and
     * starts the login. Any exception or missing key shows a toast.
     */
    private void handleQrData(String qrcodeData){
        boolean error = false;
        try {
            // Only the length of the scanned data is logged.
            Logger.log("data from qrcode received, length: " + (qrcodeData != null ? qrcodeData.length() : 0));
            qrcodeData = LoginHelper.decrypt(qrcodeData);
            JSONObject jsonObject = new JSONObject(qrcodeData);

            if (jsonObject.has("username") && jsonObject.has("password") && jsonObject.has("server")) {
                String username = jsonObject.getString("username");
                String domain = jsonObject.getString("server");
                domainField.setText(domain);
                usernameField.setText(username);
                // Detached so writing the password does not compare it with currentProfile's pin
                // and change its enabled state.
                passwordField.removeTextChangedListener(passwordWatcher);
                passwordField.setText(jsonObject.getString("password"));
                passwordField.addTextChangedListener(passwordWatcher);
                // Remember me is checked first because its listener unchecks remember password;
                // the second call checks it again.
                rememberMeCheck.setChecked(true);
                rememberPasswordCheck.setChecked(true);
                qrLoginPending = true;
                ProfileStore.setFromQrCode(getHostActivity(), true);
                //check if account is same with last logged in account
                if (currentProfile == null || !currentProfile.getExtension().equals(username) || !currentProfile.getServerName().equals(domain)) {
                    //first qr login or login with another frsip account
                    currentProfile = null;
                } else {
                    currentProfile.setEnabled(true);
                }
                startLogin();
            } else {
                qrLoginPending = false;
                error = true;
            }
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
            Logger.log("Error in parsing data from qrcode. " + e.getMessage());
            qrLoginPending = false;
        }
        if (error) {
            Toast.makeText(getHostActivity(), "Error processing QR code. Please try again", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * With no currentProfile, the form profile is adopted only when the list contains it;
     * otherwise, and when currentProfile is missing from a non-null list, the toggles are reset
     * instead. A matched profile is then written into the form, with the password only when
     * fillPass is true.
     */
    public void fillFormFromProfile(boolean fillPass) {
        Profile profileFromForm = getProfileFromForm();
        if (currentProfile == null) {
            if (profileFromForm == null || profiles == null || !profiles.contains(profileFromForm)) {
                resetFormState();
                return;
            } else if (profileFromForm != null && profiles != null && profiles.contains(profileFromForm)) {
                currentProfile = profileFromForm;
            }
        } else if (profiles != null && !profiles.contains(currentProfile)) {
            resetFormState();
            return;
        }
        String currentDomain = domainField.getText().toString();

        String currentUsername = usernameField.getText().toString();
        // Fields are written only when they differ, so identical text does not fire the watchers
        // again.
        if (!currentDomain.equals(currentProfile.getServerName())) {
            domainField.setText(currentProfile.getServerName());
        }

        if (!currentUsername.equals(currentProfile.getExtension())) {
            usernameField.setText(currentProfile.getExtension());
        }

        if (fillPass) {
            passwordField.setText(currentProfile.getPin());
        }
        // Detached so checking remember me does not run rememberMeListener, which would clear the
        // remember-password toggle.
        detachCheckListeners();
        rememberMeEnabled = true;
        rememberMeCheck.setChecked(true);
        // Remember me stays checked and disabled while a stored profile is shown.
        rememberMeCheck.setEnabled(false);

        // An empty pin leaves remember password unchecked but still enabled.
        if (currentProfile.getPin().length() > 0) {
            rememberPasswordCheck.setChecked(true);
            rememberPasswordCheck.setEnabled(true);
            rememberPasswordEnabled = true;
        } else {
            rememberPasswordCheck.setChecked(false);
            rememberPasswordCheck.setEnabled(true);
            rememberPasswordEnabled = false;
        }
        attachCheckListeners();
    }


    /**
     * Restores the toggles from the remembered states, treating remember me as checked whenever
     * currentProfile exists. Example: rememberMeChecked false with a current profile gives
     * remember me checked, and remember password enabled with its saved state. With the listeners
     * attached, a change at setChecked runs rememberMeListener, which clears
     * rememberPasswordChecked before it is read below.
     */
    public void resetFormState() {
        //Don't uncheck if already true - it may have been set in code
        rememberMeChecked = rememberMeChecked || currentProfile != null;
        rememberMeCheck.setEnabled(true);
        rememberPasswordCheck.setEnabled(false);
        rememberMeEnabled = rememberMeChecked;
        rememberMeCheck.setChecked(rememberMeChecked);
        rememberPasswordCheck.setEnabled(rememberMeChecked);
        rememberPasswordEnabled = rememberMeChecked && rememberPasswordChecked;
        rememberPasswordCheck.setChecked(rememberPasswordChecked);
    }

    @Override
    public void onResume() {
        super.onResume();
        // register here is paired with unregister in onPause.
        presenter.register();
        presenter.start();
        // Right after a QR scan the form already holds the scanned values, so it is not refilled
        // from currentProfile.
        if (!qrScanned) {
            fillFormFromProfile(true);
        }
        qrScanned = false;
        if (profiles == null || profiles.size() < 1) {
            selectProfileView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unregister();
    }

    protected void startLogin() {
        // The form is locked while the login runs; the other fields are unlocked by saveAndLogin
        // or showError.
        applyButton.setEnabled(false);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        domainField.setEnabled(false);
        ContactSyncThread.setSyncComplete(getHostActivity(), true);
        // On a missing field text the form is unlocked again and nothing is sent.
        if (usernameField.getText() == null || passwordField.getText() == null || domainField.getText() == null) {
            showErrorDialog(getString(R.string.first_launch_no_login_password));
            applyButton.setEnabled(true);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            domainField.setEnabled(true);
            return;
        }
        // The QR flag follows the selected profile's enabled state before the login is logged and
        // sent.
        if (currentProfile != null) {
            ProfileStore.setFromQrCode(getAppContext(),currentProfile.isEnabled());
        }
        String fromQrMessage = ProfileStore.isFromQrCode(getAppContext())?"Logging in qrcode account":"normal login";
        Logger.log(fromQrMessage);
        presenter.login(usernameField.getText().toString(), passwordField.getText().toString(),
                domainField.getText().toString());
        // Only the apply button is re-enabled as soon as the login request has been sent.
        applyButton.setEnabled(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setup_apply) {
            startLogin();
        }
    }

    /**
     * Shows an alert dialog with the given message on the UI thread.
     */
    public void showErrorDialog(final String message) {
        // Without an application context nothing is shown.
        if (getAppContext() == null) {
            return;
        }
        getHostActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(getAppContext()).create();
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.setButton(getHostActivity().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface d) {
                        // Same color fallback as the confirmation dialogs.
                        int colorID = getThemeColor() == 0 ? android.R.color.black : getThemeColor();
                        dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE).setTextColor(
                                ContextCompat.getColor(getHostActivity(), colorID));
                        dialog.getButton(
                                AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                ContextCompat.getColor(getHostActivity(), colorID));
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Runs after each profile load. It asks the presenter for its registration state, matches the
     * form against a non-empty list and shows or hides the picker. When no profile is current, the
     * toggles are reset.
     */
    protected void onProfilesLoaded() {
        if (presenter != null) {
            presenter.isRegistered();
        }

        if (profiles != null && profiles.size() > 0) {
            selectMatchingProfile();
            selectProfileView.setVisibility(View.VISIBLE);
        } else {//profile not found
            selectProfileView.setVisibility(View.GONE);
        }
        if (currentProfile == null) {
            resetFormState();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        if (areFieldsFilled()) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Opens the subclass's profile picker with profileRequestCode, or shows a toast when no
     * profiles are loaded.
     */
    class ProfileSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Activity activity = getHostActivity();
            if (activity == null) return;
            if (profiles != null && profiles.size() >= 1) {
                Intent intent = new Intent(getHostActivity(),
                        getProfileActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Started on the activity rather than the fragment, so the result is delivered to
                // the host activity.
                activity.startActivityForResult(intent, profileRequestCode);
                activity.overridePendingTransition(R.anim.slide_in_up, 0);
            } else {
                Toast.makeText(getHostActivity(),
                        getString(R.string.no_profile), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //set the state again
        ProfileStore.setFromQrCode(getAppContext(), qrScanned);
        handler.removeCallbacksAndMessages(null);
        if (!qrScanned) {
            handler.postDelayed(autoSelectRunnable, 100);
        }
    }

    /**
     * Compares the form with currentProfile and returns when they are equal. Otherwise it adopts
     * the first equal stored profile, filling the form without touching the typed password. With
     * no equal profile, currentProfile is cleared and the toggles are reset.
     */
    Runnable autoSelectRunnable = new Runnable() {
        @Override
        public void run() {
            if (profiles == null || profiles.size() < 1) {
                return;
            }
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String domain = domainField.getText().toString();
            Profile profileToCheck = new Profile(domain, username, password);

            if (profileToCheck.equals(currentProfile)) {
                return;
            }
            for (Profile profile : profiles) {
                if (profileToCheck.equals(profile)) {
                    currentProfile = profile;
                    ProfileStore.setFromQrCode(getAppContext(), currentProfile.isEnabled());
                    detachCheckListeners();
                    // fillPass is false so the password the user is typing is not overwritten.
                    fillFormFromProfile(false);
                    attachCheckListeners();
                    return;
                }
            }
            //No match: reset the remember options
            currentProfile = null;
            detachCheckListeners();
            resetFormState();
            attachCheckListeners();
        }
    };

    /**
     * Like autoSelectRunnable, but it fills the password from the match, does not skip when the
     * form equals currentProfile, and keeps currentProfile when nothing matches.
     */
    public void selectMatchingProfile() {
        if (profiles == null || profiles.size() < 1) {
            return;
        }
        String domain = domainField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        Profile profileToCheck = new Profile(domain, username, password);

        for (Profile profile : profiles) {
            if (profile != null && profile.equals(profileToCheck)) {
                currentProfile = profile;
                ProfileStore.setFromQrCode(getAppContext(), currentProfile.isEnabled());
                detachCheckListeners();
                fillFormFromProfile(true);
                attachCheckListeners();
                return;
            }
        }
        //No match: reset the remember options
        detachCheckListeners();
        resetFormState();
        attachCheckListeners();
    }
}
