/*
 * Covers the first login request meeting a certificate the app does not yet trust. typeLogin
 * starts a Backend, records its certificate serial, prepares the phone, types user 1001's details
 * into LoginActivity and taps apply. prompt then waits for a showing alert titled with the
 * certificate-error string. Accepting must open MainActivity and store true under the serial.
 * Declining must start no MainActivity, leave the backend with no tokens and store no true value
 * under the serial.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stand-in's self-signed certificate makes the login's first request ask the user
 * (CertificateTrustManager); OK is remembered by serial number and the login goes on, Cancel
 * stops it before any request gets through.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatePromptTest {
    private Backend backend;
    private Application app;
    private LoginActivity login;
    /**
     * The certificate serial as a string, used as the preference key that records the user's
     * choice.
     */
    private String serial;

    @Before
    public void typeLogin() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
        serial = backend.certificate().getSerialNumber().toString();
        LoginFlow.preparePhone(app);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.setup_username)).setText("1001");
        ((EditText) login.findViewById(R.id.setup_password)).setText("secret1001");
        ((EditText) login.findViewById(R.id.setup_domain)).setText("127.0.0.1");
        // The tap happens in the @Before method, so both tests begin with the first request
        // already sent.
        login.findViewById(R.id.setup_apply).performClick();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The certificate prompt, once it shows. */
    private AlertDialog prompt() throws InterruptedException {
        String title = app.getString(R.string.ssl_certificate_error);
        // Polls until the latest alert is showing with the certificate-error title. contentEquals
        // is used because getTitle returns a CharSequence.
        SignOutTest.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        // Fetches the latest dialog again, because the lambda's local variable is not visible
        // here.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptedCertificateIsRememberedAndTheLoginGoesOn() throws Exception {
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertNotNull("MainActivity was not started", LoginFlow.awaitStarted(login, MainActivity.class));
        // With a default of false, this passes only if accepting stored true under the serial.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(serial, false));
    }

    @Test
    public void declinedCertificateStopsTheLogin() throws Exception {
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Declining opens no screen to wait for, so the looper is pumped for about 3 s (300 rounds
        // of idle plus 10 ms) to let any late request run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent started;
        // Pops every activity the login started. Any MainActivity among them fails the test.
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertFalse("signed in over a declined certificate",
                    MainActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        // An empty token map means no token request reached the backend.
        assertTrue("a request got through", backend.state().tokens.isEmpty());
        // With a default of true, this passes only when declining stored false under the serial. A
        // missing key would return true and fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(serial, true));
    }
}
