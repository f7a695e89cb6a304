/*
 * Runs the setup and login screen and then hands off to the main or share screen. onCreate sets
 * the orientation and layout, attaches a headless permission fragment, and picks either the scan
 * screen or the generic login fragment, whose RegistrationPresenterImpl reports back through the
 * LoginStateListener callbacks. startNextActivity ends the flow: files carried in by a share
 * intent go to the share-to activity, anything else goes to the main activity, and the login
 * activity finishes. Static fields hold codec flags and feature switches that other code reads,
 * and getInstance exposes the live instance between onCreate and onDestroy.
 */
package org.linphone.setup;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.ChangeBounds;
import android.support.transition.ChangeImageTransform;
import android.support.transition.ChangeTransform;
import android.support.transition.TransitionSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsiplibrary.login.QrcodeScannerActivity;

import java.util.ArrayList;

import org.linphone.RootMainActivity;

import unnamed.AbstractLoginFragment;
import unnamed.AppModule;
import unnamed.AppUtils;
import unnamed.R;
import unnamed.RegistrationPresenterImpl;
import unnamed.ScanFragment;
import unnamed.SetupStep;
import unnamed.SpecialPermissionFragment;
import unnamed.StatusListener;
import unnamed.WelcomeFragment;
import android.transition.TransitionInflater;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public abstract class RootLoginActivity extends FrsipBaseActivity implements RegistrationPresenterImpl.LoginStateListener {
    public static String appVersion = "2.9.3";

    public static boolean sSetupComplete = false;
    public static boolean sLoginInProgress = false;
    /**
     * Set as the last step of onCreate and cleared in onDestroy, so getInstance returns null
     * before the first create and after a destroy.
     */
    private static RootLoginActivity current;
    protected FloatingActionButton scanButton;
    protected RegistrationPresenterImpl loginPresenter;
    /**
     * Starts true for each new instance. showWelcome and startGenericLogin both clear it, so the
     * choice in onCreate is made once per instance.
     */
    private boolean needsSetup = true;
    private SharedPreferences preferences;
    /**
     * Filled by handleShareIntent from the "filesToBeShared" extra. A non-empty list sends
     * startNextActivity to the share-to activity instead of the main one.
     */
    private ArrayList<String> sharedFiles;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a rotation keeps the step without
     * re-adding the first fragment.
     */
    private SetupStep currentFragment;
    private SpecialPermissionFragment permissionFragment;

    public static boolean ilbcEnabled;
    public static boolean pcmuEnabled;    // PCMU
    public static boolean pcmaEnabled;    // PCMA
    public static boolean g722Enabled;    // G722
    public static boolean h264Enabled;    // H264

    /** Server version checks, set from appVersion when the SIP core starts. */
    public static boolean serverAtLeast30;
    public static boolean serverAtLeast32;

    /** The settings tab shows the preference screen (true) or the legacy settings menu (false). */
    public static boolean useNewSettings = true;
    /** The settings screen offers the dial pad options. */
    public static boolean dialerPadEnabled = true;
    /** After a login the numbering-plan server (port 13134) is saved with the account. */
    public static boolean saveSettingsOnLogin = true;
    /** Set once the user is signed in and the main screen opens; schedule loads wait for it. */
    public static boolean isReady;

    @Override
    public void onDestroy() {
        super.onDestroy();
        current = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up button, closes this screen; returning true marks
        // the event as handled.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any requestPermission call, since every request in this class goes
        // through permissionFragment.
        initPermissionFragment();
        // Resets the static codec flags to their defaults on every create, replacing values an
        // earlier loadCodecPreferences may have set.
        setDefaultCodecs();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The isTablet resource is read per device configuration: tablets are locked to landscape
        // and phones to portrait, each still following the sensor.
        if (getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.setup);

        // Check what fragment is currently displayed, in case of screen rotation
        scanButton = (FloatingActionButton) findViewById(R.id.fabScan);
        scanButton.setVisibility(View.GONE);

        if (findViewById(R.id.fragmentContainer) != null) {
            // With no saved state the welcome fragment is added fresh; after recreation the
            // fragment manager restores its own fragments, and only the step marker needs reading
            // back.
            if (savedInstanceState == null) {
                WelcomeFragment firstFragment = new WelcomeFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, firstFragment).commit();
                currentFragment = SetupStep.WELCOME;
            } else {
                currentFragment = (SetupStep) savedInstanceState.getSerializable("CurrentFragment");
            }
        }

        handleShareIntent(getIntent());
        setupViews();
        current = this;

        int resource = getThemeResId();
        if (resource != 0) {
            AppUtils.setStatusBarColor(this, resource);
        }

        // True only when the intent carries the USER_SIGN_OUT extra and the activity was not
        // relaunched from the recent-apps history, so a history relaunch does not count as a fresh
        // sign-out.
        boolean userSabBack = getIntent() != null && getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", false) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;

        // The scan screen is shown only when setup is still pending, the subclass allows
        // auto-login, and no sign-out is in effect; every other case goes to the generic login
        // form.
        if (needsSetup && shouldAutoLogin() && !userSabBack) {
            showWelcome();
            needsSetup = false;
        } else {
            startGenericLogin();
        }

        showAutostartDialog();

        Intent intent = getIntent();

        // The extra is set when the user was signed out because the app version must be updated.
        // The dialog is informational: "Continue" only dismisses it and login goes on.
        boolean signOutForceUpdate = intent.getBooleanExtra("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", false);
        if (signOutForceUpdate) {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setTitle("Warning!");
            alertDialog.setMessage("Your Talkly version is no longer supported. Please update Talkly in Google Play.");
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setPositiveButton("Go to Google Play", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.talkly")));
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        // The posted runnable runs on the main thread after onCreate returns, behind the commit
        // that attached the permission fragment. The feature flag decides which single permission
        // code is requested with a failure toast; code 6 is always requested afterward, with no
        // callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (AppModule.isFeatureOne()) {
                    permissionFragment.requestPermission(3, new StatusListener.StatusCallback() {
                        @Override
                        public void onDone() {
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(RootLoginActivity.this, "The app needs the audio permission to work properly. Please enable the permission in the settings", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    permissionFragment.requestPermission(7, new StatusListener.StatusCallback() {
                        @Override
                        public void onDone() {
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(RootLoginActivity.this, "The app needs the storage permission to work properly. Please enable the permission in the settings", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                permissionFragment.requestPermission(6, (StatusListener.StatusCallback) null);
            }
        });
    }

    @Override
    public void onStopped() {
        shouldAutoLogin();
    }

    @Override
    public void onStarted() {
        shouldAutoLogin();
    }

    /**
     * Looks the headless fragment up by tag first, so a recreated activity reuses the restored
     * instance instead of attaching a second one.
     */
    private void initPermissionFragment() {
        permissionFragment = (SpecialPermissionFragment) getSupportFragmentManager().findFragmentByTag(SpecialPermissionFragment.getTagName());
        if (permissionFragment == null) {
            permissionFragment = SpecialPermissionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(permissionFragment, SpecialPermissionFragment.getTagName()).commit();
        }
    }

    public void showAutostartDialog() {
        // Shown only on one manufacturer's devices and only until AppUtils records that the
        // question was asked. Both buttons set that record, so the dialog appears at most once per
        // install.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !AppUtils.isAutoStartWasAsked(this)) {
            // Hides the soft keyboard so it does not cover the dialog.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.enable_autostart))
                    .setPositiveButton(getString(R.string.enable_in_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppUtils.setAutoStartWasAsked(RootLoginActivity.this);
                            Intent intent = new Intent();
                            // Opens the manufacturer's autostart settings screen by explicit
                            // component. FLAG_ACTIVITY_NEW_TASK launches it in its own task.
                            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppUtils.setAutoStartWasAsked(RootLoginActivity.this);
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // A subclass that returns 0 gets black button text. Otherwise its color
                    // resource is resolved for both buttons, which exist only once the dialog is
                    // shown.
                    int buttonColor = getButtonColor() == 0 ? android.R.color.black : getButtonColor();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(RootLoginActivity.this, buttonColor));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(RootLoginActivity.this, buttonColor));
                }
            });
            // Non-cancelable, so the user must pick one of the two buttons; this is what
            // guarantees the "asked" flag gets stored.
            dialog.setCancelable(false);
            // Shows the dialog 500 ms later, after the login screen has had time to appear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, 500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the current fragment on screen, in case of screen rotation
        outState.putSerializable("CurrentFragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

    public abstract int getThemeResId();

    public abstract int getButtonColor();

    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    public abstract AbstractLoginFragment createLoginFragment();

    public abstract Class<? extends RootShareToActivity> getShareToActivity();

    public abstract Class<? extends FrsipProfileActivity> getProfileActivityClass();

    public static RootLoginActivity getInstance() {
        return current;
    }

    /**
     * Swaps the content of fragmentContainer without adding to the back stack, so Back leaves the
     * activity instead of returning to the previous step.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fragmentContainer, fragment);
        // Unlike commit, this does not throw when called after the state has been saved; the
        // trade-off is that the swap can be lost if the activity is later restored.
        t.commitAllowingStateLoss();
    }

    /**
     * The credentials are not used here; reaching this callback just means login succeeded, and
     * control moves straight to startNextActivity.
     */
    public void onCredentialsEntered(String username, String password, String domain) {
        startNextActivity();
    }

    protected void startNextActivity() {
        Intent newintent;

        // A non-empty shared-file list wins over a normal sign-in. If messaging is disabled, the
        // user sees a toast and the activity closes without starting anything.
        if (sharedFiles != null && sharedFiles.size() > 0) {
            // Handle the case where the user is sharing file with the app.

            if (!AppUtils.isMessagingEnabled(this)) {
                Toast.makeText(this, getString(R.string.not_supported), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            newintent = new Intent(this, getShareToActivity());
            newintent.putExtra("filesToBeShared", sharedFiles);

        } else {
            // Forwards the data Uri of the launching intent to the main screen. onNewIntent does
            // not replace getIntent, so this is always the first intent's Uri.
            Uri intent = getIntent().getData();
            newintent = new Intent(this, getMainActivityClass());
            newintent.setData(intent);

            // Marks the launch as a fresh sign-in, as the counterpart to the USER_SIGN_OUT extra
            // read in onCreate.
            newintent.putExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN", true);
            isReady = true;
        }

        startActivity(newintent);
        // Suppresses the window animation, and finish removes the login screen, so Back from the
        // next screen does not return here.
        overridePendingTransition(0, 0);
        finish();
        return;
    }

    public static void setDefaultCodecs() {
        ilbcEnabled = false;
        pcmuEnabled = true;
        pcmaEnabled = true;
        g722Enabled = true;
        h264Enabled = true;
    }

    /**
     * Writes the five static codec flags under fixed keys. commit writes synchronously, so the
     * values are on disk when this returns.
     */
    public static void saveCodecPreferences(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isILBCEnabled", ilbcEnabled);
        editor.putBoolean("isPCMUEnabled", pcmuEnabled);
        editor.putBoolean("isPCMAEnabled", pcmaEnabled);
        editor.putBoolean("isG722Enabled", g722Enabled);
        editor.putBoolean("isH264Enabled", h264Enabled);
        editor.commit();

    }

    /**
     * The defaults match setDefaultCodecs exactly (iLBC off, the other four on), so a fresh
     * install loads the same state the reset produces.
     */
    public static void loadCodecPreferences(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ilbcEnabled = prefs.getBoolean("isILBCEnabled", false);
        pcmuEnabled = prefs.getBoolean("isPCMUEnabled", true);
        pcmaEnabled = prefs.getBoolean("isPCMAEnabled", true);
        g722Enabled = prefs.getBoolean("isG722Enabled", true);
        h264Enabled = prefs.getBoolean("isH264Enabled", true);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the share extras are taken from a re-delivered intent; the screen shown is not
        // changed here.
        handleShareIntent(intent);
    }

    private void handleShareIntent(Intent intent) {
        // The list extra must be present; removing it keeps a later read of the same Intent from
        // handing the same files over again.
        if (intent.getExtras() != null && intent.getStringArrayListExtra("filesToBeShared") != null) {

            sharedFiles = intent.getStringArrayListExtra("filesToBeShared");
            intent.removeExtra("filesToBeShared");

            if (sharedFiles != null && sharedFiles.size() > 0) {

                String chunks = "";
                for (String s : sharedFiles)
                    chunks += s + ", ";
            }
        }
    }

    private void setupViews() {
    }

    public abstract boolean shouldAutoLogin();

    /**
     * Clears needsSetup so this instance does not fall back to the scan screen. It then builds the
     * subclass's login fragment, wires a new presenter to it and to this listener, and shows it.
     */
    public void startGenericLogin() {
        needsSetup = false;
        // Same test as userSabBack in onCreate, passed to the presenter so it knows the user
        // arrived here by signing out.
        boolean signedOut = getIntent() != null && getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", false) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        AbstractLoginFragment loginFragment = createLoginFragment();
        loginPresenter = new RegistrationPresenterImpl(this, loginFragment, AppModule.isFeatureTwo(), AppModule.isFeatureOne(), signedOut, this);
        showFragment(loginFragment);
        currentFragment = SetupStep.GENERIC_LOGIN;
    }

    public void showWelcome() {
        // Despite its name, this method shows the scan fragment; the welcome fragment added in
        // onCreate is replaced.
        showFragment(new ScanFragment());
        needsSetup = false;
    }

    public void startScanTransition(ImageView image, ScanFragment scanFragment) {
        // Shared-element fragment transitions need API 21 or later; older devices skip the
        // animation and go through startGenericLogin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionInflater.from(this).inflateTransition(R.transition.change_image_transform);
            TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
            AbstractLoginFragment loginFragment = createLoginFragment();
            // Enter and return use separate ChangeTransitionSet instances, so the image animates
            // both into the login form and back out of it.
            loginFragment.setSharedElementEnterTransition(new ChangeTransitionSet());
            loginFragment.setSharedElementReturnTransition(new ChangeTransitionSet());

            // The sign-out flag is always false on this path, unlike startGenericLogin, which
            // derives it from the intent.
            loginPresenter = new RegistrationPresenterImpl(this, loginFragment, AppModule.isFeatureTwo(), AppModule.isFeatureOne(), false, this);
            // Added to the back stack, so Back returns to the scan fragment. The image is matched
            // to the login layout's view by the shared name "scan".
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, loginFragment).addToBackStack((String) null).addSharedElement(image, "scan").commit();
        } else {
            startGenericLogin();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from startActivityForResult on the activity, such as the QR scanner's, are
        // passed to every attached fragment so the one that needs it can react.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getLayoutResId() {
        // Returns 0 because this activity sets its own layout with setContentView in onCreate.
        return 0;
    }

    /**
     * Requests permission code 9. On success it launches the QR scanner, whose result comes back
     * through onActivityResult; either outcome is then passed to the optional callback.
     */
    public void requestCameraPermission(final StatusListener.StatusCallback callback) {
        permissionFragment.requestPermission(9, new StatusListener.StatusCallback() {
            @Override
            public void onDone() {
                startActivityForResult(new Intent(RootLoginActivity.this, QrcodeScannerActivity.class), QrcodeScannerActivity.getRequestCode());
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(RootLoginActivity.this, R.string.need_scan_camera_permission, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
    }

    /**
     * Same request and scanner launch as requestCameraPermission, but without a caller callback.
     */
    public void onScanClicked(View v) {
        permissionFragment.requestPermission(9, new StatusListener.StatusCallback() {
            @Override
            public void onDone() {
                startActivityForResult(new Intent(RootLoginActivity.this, QrcodeScannerActivity.class), QrcodeScannerActivity.getRequestCode());
            }

            @Override
            public void onFail() {
                Toast.makeText(RootLoginActivity.this, R.string.need_scan_camera_permission, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * An inner class so that each instance belongs to the activity. Ordering 0 is
     * TransitionSet.ORDERING_TOGETHER, so transform, image-matrix and bounds changes run at the
     * same time over the shared image.
     */
    public class ChangeTransitionSet extends TransitionSet {
        public ChangeTransitionSet() {
            setOrdering(0);
            addTransition(new ChangeTransform())
                    .addTransition(new ChangeImageTransform())
                    .addTransition(new ChangeBounds());
        }

    }

}
