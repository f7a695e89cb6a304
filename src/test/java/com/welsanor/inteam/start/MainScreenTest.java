/*
 * Repeats LoginFlow.signIn's steps inline: the phone set-up, the saved toshow preferences and an
 * untouched LoginActivity. The difference is that the MainActivity intent is checked with an
 * assertion instead of throwing. The test then builds MainActivity from that intent and takes the
 * fragment in fragmentContainer as the default tab. Finally it taps the history tab and expects a
 * different fragment in the same container.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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

/** After the login, MainActivity opens on its default tab and the tab row switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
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
    public void mainScreenShowsTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.preparePhone(app);
        // Committed before LoginActivity is built, so the automatic login finds the saved values
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_toshow_saved_profile_key), "1001")
                .putString(app.getString(R.string.pref_passwd_toshow_key), "secret1001")
                .putString(app.getString(R.string.pref_domain_toshow_key), "127.0.0.1")
                .commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = LoginFlow.awaitStarted(login, MainActivity.class);
        assertNotNull("MainActivity was not started", intent);

        // Robolectric only records the started intent, so MainActivity is built from it here.
        // Idling the looper lets the first tab's fragment settle in fragmentContainer before the
        // lookup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialer = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull("no tab fragment", dialer);

        main.findViewById(R.id.menu_history_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The comparison is by reference, so the tap must have put a different fragment object
        // into the container.
        assertTrue(history != null && history != dialer);
    }
}
