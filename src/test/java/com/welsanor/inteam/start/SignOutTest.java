/*
 * Signs in as 1001 against a stub backend before each test, then ends the session in different
 * ways. These are the settings sign-out, the confirm dialog with "all devices" ticked, a rejected
 * token and commands pushed by the server. Each test expects LoginActivity to be started and
 * checks its intent extras, the app's auto-start flag or the backend's token and device state. The
 * static await polls a condition while running the main looper, and SavedProfilesTest uses it too.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.CheckBox;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.AppUtils;
import unnamed.SettingsPreferenceFragment;

/**
 * Sign out from the settings, log out all devices, automatic sign-out (AppLogout, a 401) and
 * the forced update (AppMinimumVersion) each end the session and reopen the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    /**
     * Intent extra keys that the started LoginActivity is checked for.
     */
    private static final String USER_SIGN_OUT = "org.linphone.setup.RootLoginActivity.USER_SIGN_OUT";
    private static final String FORCE_UPDATE = "com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE";
    private Backend backend;
    private Application app;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
        main = LoginFlow.signIn(app, "1001");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * The condition is tested before each round, so a condition already true returns without
     * idling. Otherwise the main looper is idled, the thread sleeps 20 ms, and the test fails once
     * 20 s have passed with the condition still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in 20 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean hasToken() {
        // Holds the lock on the backend's state object while streaming its token map, so the scan
        // runs under the same lock as any other code that synchronizes on that object.
        synchronized (backend.state()) {
            return backend.state().tokens.values().stream().anyMatch(t -> t.username.equals("1001"));
        }
    }

    private SettingsPreferenceFragment openSettings() {
        return (SettingsPreferenceFragment) LoginFlow.openSettings(main);
    }

    /** The sign-out dialog with "all devices" ticked or not, confirmed. */
    private void confirmSignOut(boolean allDevices) {
        // Opens the confirmation, sets the all-devices checkbox on the newest alert dialog and
        // confirms it with the positive button.
        openSettings().showSignOutConfirmation();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cbSignoutFromAllDevices)).setChecked(allDevices);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signOutFromSettingsUnregistersTheDeviceAndOpensLogin() throws Exception {
        PreferenceFragmentCompat settings = openSettings();
        settings.getListView().findViewById(R.id.flSignOut).performClick();

        Intent login = LoginFlow.awaitStarted(main, LoginActivity.class);
        assertNotNull("LoginActivity was not started", login);
        assertTrue(login.getBooleanExtra(USER_SIGN_OUT, false));
        assertFalse(AppUtils.isAutoStart(app));
        // device/unregister drops this phone from the account at the server
        await(() -> backend.state().accounts.get("1001").devices.isEmpty());
    }

    @Test
    public void logOutAllDevicesEndsEverySession() throws Exception {
        confirmSignOut(true);

        assertNotNull("LoginActivity was not started", LoginFlow.awaitStarted(main, LoginActivity.class));
        // The session ends before these are read, so with all devices chosen no token for 1001 may
        // remain and the account must list no device.
        assertFalse(hasToken());
        assertTrue(backend.state().accounts.get("1001").devices.isEmpty());
    }

    @Test
    public void rejectedTokenSignsOutAutomatically() throws Exception {
        // With its tokens expired, the server refuses the sign-out request, and the app must still
        // sign out on its own.
        backend.expireTokens("1001");
        confirmSignOut(true);

        Intent login = LoginFlow.awaitStarted(main, LoginActivity.class);
        assertNotNull("LoginActivity was not started", login);
        // The default true makes this pass only when the extra is present and set to false, not
        // when it is missing.
        assertFalse(login.getBooleanExtra(USER_SIGN_OUT, true));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.token_has_expired)));
        assertFalse(AppUtils.isAutoStart(app));
    }

    @Test
    public void appLogoutCommandSignsOut() throws Exception {
        backend.pushCommand("1001", "AppLogout", "");

        Intent login = LoginFlow.awaitStarted(main, LoginActivity.class);
        assertNotNull("LoginActivity was not started", login);
        // As above, the default true requires the extra to be present and false for a plain logout
        // command.
        assertFalse(login.getBooleanExtra(FORCE_UPDATE, true));
        assertFalse(AppUtils.isAutoStart(app));
    }

    @Test
    public void minimumVersionCommandAsksForTheUpdate() throws Exception {
        backend.pushCommand("1001", "AppMinimumVersion", "");

        Intent toLogin = LoginFlow.awaitStarted(main, LoginActivity.class);
        assertNotNull("LoginActivity was not started", toLogin);
        // Here the default is false, so the extra must be present and true.
        assertTrue(toLogin.getBooleanExtra(FORCE_UPDATE, false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        AlertDialog update = null;
        // Finds the update prompt among all shown dialogs by its message text; if several match,
        // the last one wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof AlertDialog && message != null && message.getText().toString().contains("no longer supported")) {
                update = (AlertDialog) d;
            }
        }
        assertNotNull("no update dialog", update);
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(login).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until a
        // view action, which opens the store link, is found.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("nothing opened the store", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.example.talkly"));
    }
}
