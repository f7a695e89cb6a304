/*
 * Abstract application base that handles shared startup, failover between a primary and a backup
 * HTTPS host, push registration and sign-out for the apps built on it. Subclasses supply the
 * feature flags, the app name, module setup, login state and the reaction to an expired session.
 * Startup initializes the app module, migrates folders and preferences and plants loggers. For a
 * complete, logged-in profile it also starts a socket monitor whose callbacks swap the saved
 * profile address. Expired tokens arrive either through the ApiRequest callback or through a local
 * broadcast, and both paths end in onSessionExpired.
 */
package com.welsanor.frsiplibrary.applications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.facebook.stetho.Stetho;

import java.util.HashMap;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.AppModule;
import unnamed.AppUtils;
import unnamed.DeviceRegistrar;
import unnamed.DeviceUnregistrar;
import unnamed.FcmHelper;
import unnamed.FileLoggingTree;
import unnamed.ItemActionListener;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger2;
import android.support.multidex.MultiDex;
import unnamed.Profile;
import unnamed.ContactRepository;
import unnamed.ProfileStore;
import unnamed.R;
import unnamed.SessionManager;
import unnamed.SocketConnectionMonitor;

public abstract class FrsipApplication extends MultiDexApplication implements ItemActionListener,
        ApiRequest.ErrorListener.TokenExpiredCallback {
    private static final String TAG = "FrsipApplication";
    /**
     * Read from a resource boolean in onCreate, so it reflects the resource qualifiers in effect
     * at startup.
     */
    private boolean tablet = false;
    private AutoSignOutReceiver signOutReceiver;
    /**
     * Null until startServiceMonitor runs with a backup host set, hence the null checks before
     * stop.
     */
    private SocketConnectionMonitor serviceMonitor;

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the subclass flag and name methods are called before any
        // of this class's own setup and must not depend on it.
        AppModule.INSTANCE.initialize(this, isMessagingEnabled(), isConferenceEnabled(), isVideoEnabled(),
                isPresenceEnabled(), isFileTransferEnabled(), isCallRecordingEnabled(), isContactsSyncEnabled(),
                getAppName());
        super.onCreate();
        AppUtils.migrateFrsipMobileFolder(this);
        AppUtils.migrateFrsipAcuteFolder(this);
        initLibraries();
        Stetho.initializeWithDefaults(this);
        tablet = getResources().getBoolean(R.bool.isTablet);
        signOutReceiver = new AutoSignOutReceiver();
        // Local broadcasts with this action trigger the same expiry handling as onSignOut;
        // onTerminate unregisters the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(signOutReceiver,
                        new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
        // The failover monitor is only needed once a complete profile is signed in; otherwise the
        // field stays null.
        if (!ProfileStore.isProfileIncomplete(this) && isLoggedIn()) {
            startServiceMonitor();
        }
        migrateSharedPreferences();
    }

    // One-time rewrite of per-user preference keys so that they use the qualified profile address
    private void migrateSharedPreferences() {
        String TAG = "SHAREDPREFS_KEY";
        String MIGRATED_TO_UNIQUE_PROFILE = "FrsipApplication.MIGRATED_TO_UNIQUE_PROFILE";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written in the same edit as the new keys, so the rewrite runs once; old keys
        // are not removed, and only new qualified ones are added.
        if (!sharedPreferences.getBoolean(MIGRATED_TO_UNIQUE_PROFILE, false)) {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                String key = entry.getKey();
                String user;
                String strippedKey;

                // A key like "1001@localhost_groupMsg" gives user "1001" (the text before the
                // first underscore, minus "@localhost") and suffix "_groupMsg", so with server
                // "host" it becomes "1001@host_groupMsg".
                if ((key.contains("_groupMsg") || key.contains("_normalMsg")) && key.contains("localhost")) {
                    user = key.substring(0, key.indexOf("_"));
                    user = user.replace("@localhost", "");
                    strippedKey = key.substring(key.lastIndexOf("_"));
                    Log.d(TAG, "user = " + user + ", suffix = " + strippedKey);
                    String address = qualifyAddress(user);
                    // Keys whose user matches no stored profile are skipped and stay as they are.
                    if (address.isEmpty()) continue;
                    map.put(address + strippedKey, entry.getValue().toString());
                } else if (key.contains("com.welsanor.messaging.messaging.pref.token:") && !key.contains("@")) {
                    user = key.substring(key.indexOf(":") + 1);
                    strippedKey = key.substring(0, key.indexOf(":") + 1);
                    Log.d(TAG, "user = " + user + ", prefix = " + strippedKey);
                    String address = qualifyAddress(user);
                    if (address.isEmpty()) continue;
                    map.put(strippedKey + address, entry.getValue().toString());
                } else if (key.contains("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS") && !key.contains("@")) {
                    user = key.substring(key.indexOf(":") + 1);
                    strippedKey = key.substring(0, key.indexOf(":") + 1);
                    Log.d(TAG, "user = " + user + ", prefix = " + strippedKey);
                    String address = qualifyAddress(user);
                    if (address.isEmpty()) continue;
                    map.put(strippedKey + address, entry.getValue().toString());
                } else if (key.contains("com.welsanor.key.voicemail.count")) {
                    // The user is everything before the first "com", so
                    // "1001com.welsanor.key.voicemail.count" gives user "1001".
                    user = key.substring(0, key.indexOf("com"));
                    strippedKey = key.substring(key.indexOf("com"));
                    Log.d(TAG, "user = " + user + ", prefix = " + strippedKey);
                    String address = qualifyAddress(user);
                    if (address.isEmpty()) continue;
                    map.put(address + strippedKey, entry.getValue().toString());
                }
            }

            // Entries are collected first and then written in one editor batch.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (Map.Entry<String, String> msg : map.entrySet()) {
                // Voicemail counts were turned into text through toString, so they are parsed back
                // to int; every other value is written as a string.
                if (msg.getKey().contains("com.welsanor.key.voicemail.count"))
                    editor.putInt(msg.getKey(), Integer.parseInt(msg.getValue()));
                else editor.putString(msg.getKey(), msg.getValue());
            }

            editor.putBoolean(MIGRATED_TO_UNIQUE_PROFILE, true);
            // apply saves in the background, and the flag and the new keys go in together.
            editor.apply();
        }
    }

    // Returns an empty string when no stored profile matches the user
    private String qualifyAddress(String user) {
        String key = "";
        // Profiles come newest id first, so the highest-id match wins. For extension "1001" on
        // server "host" the result is "1001@host", the account id the keys are read under.
        for (Profile profile : ContactRepository.Companion.getInstance(this).getAllProfilesByIdDesc()) {
            if (profile.getExtension().equals(user)) {
                key = user + "@" + profile.getServerName();
                break;
            }
        }
        return key;
    }

    public void startServiceMonitor() {
        // Without a backup host there is nothing to fail over to, so no monitor is created.
        if (ProfileStore.getBackupHost(this).isEmpty()) return;
        // Probes port 443 on the primary address; on connect the profile address returns to the
        // primary, and when the service is unavailable it moves to the backup host.
        serviceMonitor = new SocketConnectionMonitor(this, ProfileStore.getAddress(this), 443,
                new SocketConnectionMonitor.ConnectionListener2() {
                    @Override
                    public void onConnected() {
                        switchHttpsAddress(ProfileStore.getAddress(FrsipApplication.this));
                    }

                    @Override
                    public void onServiceUnavailable() {
                        switchHttpsAddress(ProfileStore.getBackupHost(FrsipApplication.this));
                    }
                });
        serviceMonitor.start();
    }

    private void switchHttpsAddress(String newAddress) {
        Log.d("ServiceMonitor", "HTTPS trying to switch to " + newAddress);
        Log.d("ServiceMonitor", "current HTTPS address = " + SessionManager.getProfileAddress(this));
        // Skipping an unchanged address avoids rewriting the saved value on every callback.
        if (SessionManager.getProfileAddress(this).equals(newAddress)) return;
        SessionManager.saveProfileAddress(this, newAddress);
        Log.d("ServiceMonitor", "HTTPS switched to " + newAddress + " successfully");
    }

    private void initLibraries() {
        // Subclass modules are set up before the loggers are planted; log output goes both to the
        // default tree and to a file.
        initModules();
        Logger2.plant(new Logger2.DefaultTree());
        Logger2.plant(new FileLoggingTree(this));
    }

    public abstract boolean isMessagingEnabled();

    public abstract boolean isConferenceEnabled();

    public abstract boolean isVideoEnabled();

    public abstract boolean isPresenceEnabled();

    public abstract boolean isFileTransferEnabled();

    public abstract boolean isCallRecordingEnabled();

    public abstract boolean isContactsSyncEnabled();

    public abstract String getAppName();

    public abstract void initModules();

    public abstract boolean isLoggedIn();

    public abstract void onSessionExpired();

    /**
     * Acts only for a complete, logged-in profile whose registration status is not 1. With no FCM
     * token it enables FCM, and with a token it registers the device under the stored username.
     */
    public void refreshPushRegistration() {
        if (!ProfileStore.isProfileIncomplete(this) && isLoggedIn()) {
            if (FcmHelper.getToken(this).isEmpty() &&
                    DeviceRegistrar.getRegistrationStatus(this) != 1) {
                FcmHelper.enableFcm();
            } else if (!FcmHelper.getToken(this).isEmpty() &&
                    DeviceRegistrar.getRegistrationStatus(this) != 1) {
                DeviceRegistrar.registerDevice(this, ProfileStore.getUsername(this),
                        FcmHelper.getToken(this), true, null);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so that the base context is attached when the extra dex files are
        // installed.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the receiver and the monitor that onCreate and startServiceMonitor set up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        if (serviceMonitor != null) serviceMonitor.stop();
    }

    public abstract void onAccountChanged();

    public boolean isTablet() {
        return tablet;
    }

    /**
     * Stops the monitor and saves the primary address again, so the next session starts on the
     * primary host even if failover had moved it to the backup. The unregister request starts
     * before retries are cancelled and FCM is disabled.
     */
    public void signOut(boolean unregister) {
        SessionManager.getInstance(this).cancelAll();
        if (unregister) {
            unregisterDevice();
        }
        DeviceRegistrar.cancelRetry(this);
        FcmHelper.disableFcm(this);

        if (serviceMonitor != null) serviceMonitor.stop();
        SessionManager.saveProfileAddress(this, ProfileStore.getAddress(this));
    }

    private void unregisterDevice() {
        // Success and error both send the same broadcast, so listeners are notified in either case
        // and cannot tell the outcome from it.
        DeviceUnregistrar.unregisterDevice(this, ProfileStore.getUsername(this), this,
                new DeviceUnregistrar.UnregistrationCallback() {
                    @Override
                    public void onSuccess() {
                        AppUtils.sendBroadcast(FrsipApplication.this,
                                "com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST", null);
                    }

                    @Override
                    public void onError(String cause) {
                        AppUtils.sendBroadcast(FrsipApplication.this,
                                "com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST", null);
                    }
                });
    }

    @Override
    public void onSignOut() {
        Toast.makeText(this, R.string.token_has_expired, Toast.LENGTH_LONG).show();
        onSessionExpired();
    }

    class AutoSignOutReceiver extends BroadcastReceiver {
        private AutoSignOutReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same handling as onSignOut, but the toast uses the receiver's context.
            if (intent.getAction().equals("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST")) {
                Toast.makeText(context, R.string.token_has_expired, Toast.LENGTH_LONG).show();
                onSessionExpired();
            }
        }
    }
}
