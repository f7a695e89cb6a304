package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welsanor.inteam.application.InteamApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppModule;

/** The manifest's application is InteamApplication and its onCreate chain ran. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void inteamApplicationStartsWithItsFeatureFlags() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof InteamApplication);
        // FrsipApplication.onCreate hands the inTeam flags to AppModule: messaging and video on,
        // conference off, and the file provider's package.
        assertTrue(AppModule.isFeatureOne());
        assertFalse(AppModule.isFeatureTwo());
        assertTrue(AppModule.isVideoSupported());
        assertEquals("com.welsanor.inteam.provider", AppModule.getFileProviderPackage());
    }
}
