package com.welsanor.inteam.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.pushtotalk.services.PushToTalkService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** What the start and login tests share: a phone's set-up, waiting for the next screen and the settings tab. */
public final class LoginFlow {
    private LoginFlow() {
    }

    /**
     * A phone as a user has it: an ANDROID_ID (the device key of the login; Robolectric leaves it
     * unset), overlays allowed (the certificate prompt is an overlay window) and the permissions
     * the login asks for granted; the services bind.
     */
    public static void preparePhone(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2b9d3f4e61");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a signed-in app binds its SIP and push-to-talk services
        bindServicesAsThePhoneDoes(app, InteamService.class, PushToTalkService.class);
    }

    /**
     * Robolectric does not create a service that the app binds to (the phone does): each service
     * is created here and its own binder handed to the app's bindService calls.
     */
    @SafeVarargs
    public static void bindServicesAsThePhoneDoes(Application app, Class<? extends Service>... services) {
        for (Class<? extends Service> cls : services) {
            Service service = Robolectric.buildService(cls).create().get();
            // the app binds with a plain intent or one with ACTION_MAIN (RootApplication)
            for (Intent intent : new Intent[] {new Intent(app, cls), new Intent(Intent.ACTION_MAIN).setClass(app, cls)}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, cls), service.onBind(intent));
            }
        }
    }

    /**
     * Runs the main looper (Volley answers arrive there) until {@code from} starts {@code target},
     * accepting each untrusted-certificate prompt as a user would; null after 30 s.
     */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> target) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // the app's other channels (push-to-talk) may ask at the same time as the login
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && from.getString(R.string.ssl_certificate_error).contentEquals(shadowOf(dialog).getTitle())) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && target.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Signs {@code user} in (password secret&lt;user&gt;, the stand-in at 127.0.0.1) from the saved
     * login preferences, as a returning user does, and returns the main screen the login opens.
     */
    public static MainActivity signIn(Application app, String user) throws InterruptedException {
        preparePhone(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_toshow_saved_profile_key), user)
                .putString(app.getString(R.string.pref_passwd_toshow_key), "secret" + user)
                .putString(app.getString(R.string.pref_domain_toshow_key), "127.0.0.1")
                .commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = awaitStarted(login, MainActivity.class);
        if (intent == null) {
            throw new AssertionError("MainActivity was not started");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the Settings tab and returns its preference screen. */
    public static PreferenceFragmentCompat openSettings(MainActivity main) {
        main.findViewById(R.id.menu_settings_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
