package com.welsanor.inteam.start;

import android.content.Context;
import android.preference.PreferenceManager;
import com.welsanor.inteam.application.InteamApplication;
import java.util.Collections;
import org.robolectric.util.ReflectionHelpers;
import unnamed.ContactRepository;
import unnamed.Profile;
import unnamed.ProfileStore;

/**
 * The app as it starts after an update on a phone that ran an older version: the old keys (per
 * user only, a plain password) and the saved profile are in place when onCreate runs.
 */
public class UpgradedPhoneApplication extends InteamApplication {
    @Override
    public void onCreate() {
        // a fresh process: ProfileStore opens its stores again and checks for plain passwords
        ReflectionHelpers.setStaticField(ProfileStore.class, "preferences", null);
        ReflectionHelpers.setStaticField(ProfileStore.class, "secureStore", null);
        ProfileStore.migrationNeeded = true;
        getSharedPreferences("com.welsanor.frsiplibrary.pref.profile", Context.MODE_PRIVATE).edit()
                .putString("com.welsanor.frsiplibrary.pref.profile.username", "1001")
                .putString("com.welsanor.frsiplibrary.pref.profile.address", "127.0.0.1")
                .putString("com.welsanor.frsiplibrary.pref.profile.password", "secret1001")
                .commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("com.welsanor.messaging.messaging.pref.token:1001", "old-token")
                .putInt("1001com.welsanor.key.voicemail.count", 3)
                .commit();
        ContactRepository.Companion.getInstance(this).insertOrUpdateProfiles(
                Collections.singletonList(new Profile("127.0.0.1", "1001", "secret1001")));
        super.onCreate();
    }
}
