/*
 * Prepares the phone and saves user 1001's username, password and domain under the three toshow
 * keys. It then creates LoginActivity without touching any view. The test passes when MainActivity
 * is started within awaitStarted's wait, a token is held and the username has been copied to the
 * plain username key.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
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
import unnamed.SessionManager;

/** With the three saved "toshow" preferences set, the login screen signs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A new Backend for each test, stopped in stopBackend.
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void savedPreferencesLogInWithoutATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.preparePhone(app);
        // commit writes synchronously, so the three values are in place before LoginActivity reads
        // them during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_toshow_saved_profile_key), "1001")
                .putString(app.getString(R.string.pref_passwd_toshow_key), "secret1001")
                .putString(app.getString(R.string.pref_domain_toshow_key), "127.0.0.1")
                .commit();

        // setup takes the activity through create, start and resume. There is no click after this,
        // so the sign-in has to start on its own.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent main = LoginFlow.awaitStarted(login, MainActivity.class);
        assertNotNull("MainActivity was not started", main);
        assertFalse(SessionManager.getInstance(app).getToken().isEmpty());
        // The plain username key is a separate entry from the toshow key written above. The ""
        // default makes a missing copy fail.
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_username_key), ""));
    }
}
