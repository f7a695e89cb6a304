/*
 * Prepares the phone, types user 1001's details into LoginActivity's three fields and taps apply.
 * It then waits for MainActivity through awaitStarted, which also accepts certificate prompts.
 * Afterwards it checks the session token and the username, password and domain under their plain
 * preference keys. It also checks that messaging and auto start are on.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppUtils;
import unnamed.SessionManager;

/**
 * Manual login against the backend stand-in: user, password and server typed in (the
 * untrusted-certificate prompt, when it shows, accepted as a user would), then MainActivity opens
 * with the app token and the SIP and IM settings saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualLoginTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void loginOpensMainWithTokenAndAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.preparePhone(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.setup_username)).setText("1001");
        ((EditText) login.findViewById(R.id.setup_password)).setText("secret1001");
        ((EditText) login.findViewById(R.id.setup_domain)).setText("127.0.0.1");
        // The tap sends the login. Its answers are handled on the main looper, which awaitStarted
        // pumps.
        login.findViewById(R.id.setup_apply).performClick();

        assertNotNull("MainActivity was not started", LoginFlow.awaitStarted(login, MainActivity.class));
        assertFalse(SessionManager.getInstance(app).getToken().isEmpty());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The "" defaults make a key the login never wrote fail the equality checks.
        assertEquals("1001", prefs.getString(app.getString(R.string.pref_username_key), ""));
        assertEquals("secret1001", prefs.getString(app.getString(R.string.pref_passwd_key), ""));
        assertEquals("127.0.0.1", prefs.getString(app.getString(R.string.pref_domain_key), ""));
        assertTrue(AppUtils.isMessagingEnabled(app));
        // Auto start has to be switched on by a successful login. AppTokenTest expects a rejected
        // token to switch it off again.
        assertTrue(AppUtils.isAutoStart(app));
    }
}
