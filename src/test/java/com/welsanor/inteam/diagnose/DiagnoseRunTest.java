/*
 * Runs a full diagnosis from the settings for a user signed in online through
 * DiagnoseFlow.signInOnline, then accepts the "Attach Logs?" dialog. It checks the report the
 * backend recorded in two ways. Its log text must contain an authenticated connection, a
 * successful registration and a StreamsRunning call state. Its attachment must be a zip that holds
 * an entry whose name ends in latest.log.
 */
package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.settings.diagnose.DiagnoseActivity;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.LinphoneManager;

/**
 * Diagnose from the settings entry zips the logs, then logs in to prosody on a connection of
 * its own, refreshes the SIP registration, makes a test call to the SIP peer and posts the report
 * with the logs attached (multipart) to post/app/diagnosis/ at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseRunTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        // The SIP manager is a static instance that signInOnline waits on; it is destroyed here
        // before the backend stops.
        LinphoneManager.destroyInstance();
        backend.stop();
    }

    @Test
    public void diagnoseRunsEveryCheckAndPostsTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits up to 60 s of wall time, with delayed tasks running, for SIP registration and the
        // XMPP account settings.
        MainActivity main = DiagnoseFlow.signInOnline(app, "1001");
        // the user trusts the stand-in's certificate (the login's prompt)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(backend.certificate().getSerialNumber().toString(), true).commit();

        LoginFlow.openSettings(main).findPreference("preference_diagnose").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        DiagnoseActivity diagnose = Robolectric.buildActivity(DiagnoseActivity.class, started).setup().get();
        // The button starts the checks; the dialog is matched by its title rather than taken as
        // whatever dialog is latest.
        diagnose.findViewById(R.id.btnDiagnose).performClick();
        DiagnoseFlow.await(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Attach Logs?".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog attach = ShadowAlertDialog.getLatestAlertDialog();
        attach.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Map<String, Object>> reports = backend.state().accounts.get("1001").diagnoses;
        // The 90 s allow for the XMPP login, the re-registration and the test call, all of which
        // run before the post.
        DiagnoseFlow.await(90, () -> ShadowToast.showedToast(app.getString(R.string.diagnosis_successfully_sent)));
        String log = (String) reports.get(0).get("log");
        // Each step name is searched in the report's log text, and the failure message prints the
        // whole log.
        for (String step : new String[] {"Connection authenticated", "Registration successful", "StreamsRunning"}) {
            assertTrue(step + " missing from " + log, log.contains(step));
        }
        boolean hasLatestLog = false;
        // The attachment is held as raw bytes; every entry name is checked, and a single name
        // ending in latest.log is enough.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) reports.get(0).get("attachment")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                hasLatestLog |= e.getName().endsWith("latest.log");
            }
        }
        assertTrue("the attached zip holds no latest.log", hasLatestLog);
    }
}
