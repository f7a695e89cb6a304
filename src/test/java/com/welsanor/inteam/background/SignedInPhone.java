package com.welsanor.inteam.background;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.pushtotalk.services.PushToTalkService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * LoginFlow's sign-in of a returning user (the phone's set-up, the saved login and SIP account,
 * the main screen), keeping hold of the
 * SIP service (InteamService) that the phone creates for the app, so that a test can hand it the
 * start intents the app sends it.
 */
final class SignedInPhone {
    final MainActivity main;
    final ServiceController<InteamService> sipService;

    private SignedInPhone(MainActivity main, ServiceController<InteamService> sipService) {
        this.main = main;
        this.sipService = sipService;
    }

    static SignedInPhone signIn(Application app, String user) throws InterruptedException {
        return signIn(app, user, true);
    }

    /** As {@link #signIn(Application, String)}; without a saved SIP account the SIP core starts with none. */
    static SignedInPhone signIn(Application app, String user, boolean savedSipAccount) throws InterruptedException {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2b9d3f4e61");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (savedSipAccount) {
            // a returning user: the SIP account the last login saved is there when the SIP service starts
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_username_key), user)
                    .putString(app.getString(R.string.pref_passwd_key), "secret" + user)
                    .putString(app.getString(R.string.pref_domain_key), "127.0.0.1")
                    .commit();
        }
        ServiceController<InteamService> sip = Robolectric.buildService(InteamService.class).create();
        bind(app, InteamService.class, sip.get());
        LoginFlow.bindServicesAsThePhoneDoes(app, PushToTalkService.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_toshow_saved_profile_key), user)
                .putString(app.getString(R.string.pref_passwd_toshow_key), "secret" + user)
                .putString(app.getString(R.string.pref_domain_toshow_key), "127.0.0.1")
                .commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = LoginFlow.awaitStarted(login, MainActivity.class);
        if (intent == null) {
            throw new AssertionError("MainActivity was not started");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return new SignedInPhone(main, sip);
    }

    private static void bind(Application app, Class<?> cls, android.app.Service service) {
        for (Intent intent : new Intent[] {new Intent(app, cls), new Intent(Intent.ACTION_MAIN).setClass(app, cls)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The services started since the last call, by class name. */
    static java.util.List<Intent> startedServices(Application app) {
        java.util.List<Intent> started = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }
}
