/*
 * Drives the QR login against a fresh Backend, with a fixed QR key saved in preferences before
 * each test. scan builds LoginActivity, taps the scan button and builds QrcodeScannerActivity from
 * the recorded intent. It feeds the scanner one QR result and passes the scanner's result back to
 * the login. seal encrypts a JSON profile with AesCipher under a given key and Base64-encodes it.
 * A code sealed with the saved key must fill the form and sign in. A code sealed with another key
 * must show an error toast and send no token request.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welsanor.frsiplibrary.login.QrcodeScannerActivity;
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
import org.robolectric.shadows.ShadowToast;
import unnamed.AesCipher;
import unnamed.ProfileStore;

/**
 * The scan button opens QrcodeScannerActivity; its result, sealed with the configured QR key,
 * fills the login form and signs in as a QR profile.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    /**
     * Saved as the app's QR key and used by seal in the accepted case. The refused case seals with
     * a different key.
     */
    private static final String KEY = "qr-test-key-0001";
    private Backend backend;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        app = RuntimeEnvironment.getApplication();
        LoginFlow.preparePhone(app);
        // Committed synchronously in the @Before method, so the key is saved before scan builds
        // LoginActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.welsanor.frsiplibrary.pref.qrcode.key", KEY).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Taps scan, lets the scanner read {@code text} and hands its result back to the login. */
    private LoginActivity scan(String text) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fabScan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the intent the scan button started for a result. The same intent is used to build
        // the scanner and to route its result back.
        Intent toScanner = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(QrcodeScannerActivity.class.getName(), toScanner.getComponent().getClassName());
        QrcodeScannerActivity scanner = Robolectric.buildActivity(QrcodeScannerActivity.class, toScanner).create().get();
        // Calls handleResult directly with a QR_CODE Result whose raw bytes and result points are
        // null, so no camera is involved.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Delivers the scanner's result code and intent to the login's result handler, as the
        // framework would when the scanner finishes.
        shadowOf(login).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return login;
    }

    private static String seal(String json, String key) throws Exception {
        // NO_WRAP leaves out line breaks, so the scanned text is one unbroken Base64 string.
        return Base64.encodeToString(new AesCipher(key).encrypt(json.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    @Test
    public void scannedCodeFillsTheFormAndSignsIn() throws Exception {
        LoginActivity login = scan(seal("{\"username\":\"1001\",\"password\":\"secret1001\",\"server\":\"127.0.0.1\"}", KEY));

        assertEquals("1001", ((EditText) login.findViewById(R.id.setup_username)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.remember_me)).isChecked());
        assertNotNull("MainActivity was not started", LoginFlow.awaitStarted(login, MainActivity.class));
        assertTrue(ProfileStore.isFromQrCode(app));
        // A QR profile's account id ends in ":QR", unlike the user@server id that
        // PreferenceMigrationTest expects for a saved profile.
        assertTrue(ProfileStore.getAccountId(app).endsWith(":QR"));
    }

    @Test
    public void codeSealedWithAnotherKeyIsRefused() throws Exception {
        LoginActivity login = scan(seal("{\"username\":\"1001\",\"password\":\"secret1001\",\"server\":\"127.0.0.1\"}", "another-key"));

        // The toast text is compared as a literal, not through a string resource, so any change to
        // that wording breaks this check.
        assertEquals("Error processing QR code. Please try again", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling plus 500 ms gives any stray request time to reach the backend before the token
        // map is checked for emptiness.
        Thread.sleep(500);
        assertTrue("a token was asked for", backend.state().tokens.isEmpty());
    }
}
