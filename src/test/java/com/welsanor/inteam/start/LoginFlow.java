package com.welsanor.inteam.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.pushtotalk.services.PushToTalkService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** What the start and login tests share: a phone's set-up and waiting for the next screen. */
final class LoginFlow {
    private LoginFlow() {
    }

    /**
     * A phone as a user has it: an ANDROID_ID (the device key of the login; Robolectric leaves it
     * unset), overlays allowed (the certificate prompt is an overlay window) and the permissions
     * the login asks for granted; the services bind.
     */
    static void preparePhone(Application app) {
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
    static void bindServicesAsThePhoneDoes(Application app, Class<? extends Service>... services) {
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
     * accepting the untrusted-certificate prompt as a user would; null after 30 s.
     */
    static Intent awaitStarted(Activity from, Class<? extends Activity> target) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()
                    && from.getString(R.string.ssl_certificate_error).contentEquals(shadowOf(dialog).getTitle())) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
}
