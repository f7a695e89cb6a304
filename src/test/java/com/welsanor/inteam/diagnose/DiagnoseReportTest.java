/*
 * Tests Diagnose's resend of a kept report. Each test signs 1001 in against a backend started
 * fresh in startBackend, plants a report under the key "Diagnose" in the preferences file named
 * after DiagnoseActivity, opens Diagnose from the settings and accepts the dialog it shows at
 * once. keptReportIsResent then checks that the backend recorded the report, that the success
 * toast showed and that the kept copy was cleared once the activity finished.
 * reportThatCannotBePostedIsKept stops the backend first, then checks for the failure toast and
 * that the report is still stored.
 */
package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.settings.diagnose.DiagnoseActivity;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Diagnose, opened from the settings, offers to resend the report an earlier run could not
 * post; "Yes" posts it (multipart "log") to post/app/diagnosis/ at the stand-in. A post that fails
 * (the server out of reach) keeps the report for the next offer.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseReportTest {
    /**
     * A new backend for each test; its state() holds, per account, what the app posted.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        // Runs after each test, including reportThatCannotBePostedIsKept, which has already
        // stopped the backend itself.
        backend.stop();
    }

    @Test
    public void keptReportIsResent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        // the user trusts the stand-in's certificate (the login's prompt) ...
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(backend.certificate().getSerialNumber().toString(), true).commit();
        // ... and an earlier diagnosis could not be posted: DiagnoseActivity kept its report in
        // its own preferences (Activity.getPreferences: the file is named after the class)
        app.getSharedPreferences(DiagnoseActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("Diagnose", "<html><body>earlier report</body></html>").commit();

        // The click only records the intent for DiagnoseActivity on the main screen, so the next
        // lines take that intent and build the activity by hand.
        LoginFlow.openSettings(main).findPreference("preference_diagnose").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DiagnoseActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume; the report already in its preferences is what
        // this test expects to raise the resend dialog, so that dialog is the latest one.
        DiagnoseActivity diagnose = Robolectric.buildActivity(DiagnoseActivity.class, started).setup().get();
        AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(resend).getTitle().toString());
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's handlers run before the waits below.
        shadowOf(Looper.getMainLooper()).idle();

        // This list is read again after the success toast, so the entry the post adds must be in
        // this same list object.
        List<Map<String, Object>> reports = backend.state().accounts.get("1001").diagnoses;
        // Polls for up to 20 s of wall time, idling the main looper between checks, until the
        // success toast has shown.
        DiagnoseFlow.await(20, () -> ShadowToast.showedToast(app.getString(R.string.diagnosis_successfully_sent)));
        assertEquals("<html><body>earlier report</body></html>", reports.get(0).get("log"));
        // The stored report is expected to be gone only once the activity is finishing; "" is the
        // default when the key has been removed.
        DiagnoseFlow.await(5, diagnose::isFinishing);
        assertEquals("", app.getSharedPreferences(DiagnoseActivity.class.getName(), Context.MODE_PRIVATE).getString("Diagnose", ""));
    }

    @Test
    public void reportThatCannotBePostedIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike the first test, this one marks no certificate as trusted; the post is made to
        // fail by stopping the backend below.
        MainActivity main = LoginFlow.signIn(app, "1001");
        app.getSharedPreferences(DiagnoseActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("Diagnose", "<html><body>earlier report</body></html>").commit();
        // Stopped after sign-in, so the login succeeds but the later diagnosis post cannot reach
        // the server.
        backend.stop(); // the server is out of reach

        LoginFlow.openSettings(main).findPreference("preference_diagnose").performClick();
        Robolectric.buildActivity(DiagnoseActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The positive button of the resend dialog, as in keptReportIsResent, here without
        // checking the dialog's title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DiagnoseFlow.await(20, () -> ShadowToast.showedToast(app.getString(R.string.unable_to_send_diagnosis_this_time)));
        // The report must outlive the failed post, so that the next opening of Diagnose offers it
        // again.
        assertEquals("<html><body>earlier report</body></html>",
                app.getSharedPreferences(DiagnoseActivity.class.getName(), Context.MODE_PRIVATE).getString("Diagnose", ""));
    }
}
