package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import unnamed.ProfileStore;

/**
 * On the first start after an update the app moves its per-user keys to the account id
 * (user@server of the saved profile) and the plain profile password into the secure store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradedPhoneApplication.class)
public class PreferenceMigrationTest {

    @Test
    public void oldKeysMoveToTheAccountId() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        assertEquals("1001@127.0.0.1", ProfileStore.getAccountId(app));
        assertEquals("old-token", prefs.getString("com.welsanor.messaging.messaging.pref.token:1001@127.0.0.1", ""));
        assertEquals(3, prefs.getInt("1001@127.0.0.1com.welsanor.key.voicemail.count", 0));
        assertEquals("secret1001", ProfileStore.getPassword(app));
        assertNotEquals("secret1001", app.getSharedPreferences("com.welsanor.frsiplibrary.pref.profile", Context.MODE_PRIVATE)
                .getString("com.welsanor.frsiplibrary.pref.profile.password", ""));
    }
}
