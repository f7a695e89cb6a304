package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import unnamed.MainPresenter;

/**
 * "send logs" in the settings zips files/logs and posts it as the part "debugging" to the
 * upload address of the settings (here the stand-in, whose certificate this phone trusts).
 */
@RunWith(LegacyHttpTestRunner.class)
public class DebugLogUploadTest {
    private Backend backend;
    private String trustStore;

    @Before
    public void startBackend() throws Exception {
        // the phone trusts the upload host's certificate (a public one for the real host): the
        // platform trust store holds the stand-in's own key store, set before the stand-in starts
        // (its TLS context fixes the platform's default trust when it is made)
        BackendConfig config = BackendConfig.withDefaultSeed();
        File keystore = config.keystore != null ? new File(config.keystore)
                : new File(System.getenv().getOrDefault("INTEAM_SERVERS_DIR", "/tmp/inteam-servers"), "backend.p12");
        trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        backend = Backend.start(config);
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (trustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void sendLogsPostsTheZippedLogFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainPresenter.PREF_LOG_UPLOAD_URL,
                "https://127.0.0.1:" + backend.httpsPort() + "/mobileDebuggingLogUpload.php").commit();

        LoginFlow.openSettings(main).findPreference("preference_send_logs").performClick();

        List<Map<String, Object>> uploads = backend.state().debugLogs;
        DiagnoseFlow.await(20, () -> ShadowToast.showedToast(app.getString(R.string.logs_successfully_sent_toast)));
        boolean hasLatestLog = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) uploads.get(0).get("data")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                hasLatestLog |= e.getName().endsWith("latest.log");
            }
        }
        assertTrue("logs.zip holds no latest.log", hasLatestLog);
    }
}
