/*
 * Checks that the About entry in the settings shows AboutFragment in the main container. The
 * fragment must show the installed version through the about_version string and an account text
 * containing 1001.
 */
package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AboutFragment;

/** The settings' About entry opens the About tab with the app's version and the account. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Server for the current test, stopped after it.
     */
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
    public void aboutShowsVersionAndAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        LoginFlow.openSettings(main).findPreference("preference_about").performClick();
        // Runs the main looper so the fragment transaction started by the click is committed
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(about instanceof AboutFragment);
        // The expected version is read from the package manager and formatted with the same string
        // resource the screen uses.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.about_version, version),
                ((TextView) about.getView().findViewById(R.id.tvAboutVersion)).getText().toString());
        // The account text only has to contain 1001; other wording around it is free.
        assertTrue(((TextView) about.getView().findViewById(R.id.tvAboutAccount)).getText().toString().contains("1001"));
    }
}
