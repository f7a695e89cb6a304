/*
 * Signs user 1001 in against a fresh Backend, then reads logs/latest.log under the app's files
 * directory as UTF-8. The log must exist, must contain the app-token response entry, and must
 * contain at least one DEBUG marker.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's log goes through logback to files/logs/latest.log; the login shows in it. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggingTest {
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
    public void loginIsWrittenToTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.signIn(app, "1001");

        // The path is relative to getFilesDir, so the logging set-up must write into the app's own
        // files directory.
        File log = new File(app.getFilesDir(), "logs/latest.log");
        assertTrue("no " + log, log.isFile());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Both checks are plain substring searches, so any single line with DEBUG satisfies the
        // second one.
        assertTrue(text.contains("Response(App Token Request)"));
        assertTrue(text.contains("DEBUG"));
    }
}
