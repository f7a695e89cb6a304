/*
 * Base application class that brings up the SIP, push-to-talk and messaging services and tears
 * them down again on sign-out. onCreate registers an activity counter and an idle-mode receiver,
 * refreshes push registration and the badge, and, when autostart is set, opens the server command
 * socket. It then starts the failover monitor and calls onAccountChanged to start services. Server
 * commands reach dispatchCommand through the socket listener and trigger refetches or a forced
 * sign-out. The service connections, bound flags, resumed-activity count and exit flag are shared
 * state that refreshForegroundState and the start/stop methods read.
 */
package org.linphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welsanor.broadcast.receivers.DozeModeReceiver;
import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.pushtotalk.services.PushToTalkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.setup.RootLoginActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Version;

import unnamed.AccountInitializer;
import unnamed.DeviceRegistrar;
import unnamed.ProfileStore;
import unnamed.AppResources3;
import unnamed.BadgeUpdater;
import unnamed.BlocklistFetcher;
import unnamed.BroadcastListFetcher;
import unnamed.BroadcastSender;
import unnamed.CallLogManager;
import unnamed.CallManager;
import unnamed.ConferenceManager;
import unnamed.AbstractLoginFragment;
import unnamed.ContactDatabase;
import unnamed.ContactRepository;
import unnamed.ContactSortOptionsFragment;
import unnamed.AvatarUtils;
import unnamed.ContactsRegistry;
import unnamed.LinphoneManager;
import unnamed.PickupNeighbour;
import unnamed.ExtrasFetcher;
import unnamed.FcmHelper;
import unnamed.AppModule;
import unnamed.ChatMessageStore;
import unnamed.Logger2;
import unnamed.ContactEntry;
import unnamed.MulticastGroup;
import unnamed.MulticastInfo;
import unnamed.NoOpCommandListener;
import unnamed.PermissionsFetcher;
import unnamed.PreferencesHelper;
import unnamed.PasswordCryptor;
import unnamed.Profile;
import com.android.volley.VolleyError;
import unnamed.SessionManager;
import unnamed.RoomLookup;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.SocketConnectionMonitor;
import unnamed.AppUtils;
import unnamed.WebSocketManager;

/**
 * Inherit from this class with your application class to using the root service function
 * and login modules.
 */

public abstract class RootApplication extends MessagingApplication {

    /**
     * Used for both bindService in startRootService and unbindService in stopRootService and
     * onTerminate. It is created in onCreate, so neither path can run before the application is
     * created.
     */
    private RootServiceConnection rootConnection;
    private PushToTalkConnection pushToTalkConnection;
    private RootService rootService;
    /**
     * Holds the result of the last bindService call. stopRootService unbinds only while this is
     * true and then clears it, so one bind leads to at most one unbind through that path.
     */
    private boolean rootServiceBound = false;
    private boolean pushToTalkBound = false;
    private WebSocketManager commandReceiver;
    private SocketConnectionMonitor connectionMonitor;
    private NotificationManager notificationManager;
    /**
     * Holds whatever setTransportSettings last received. Until then it is a fixed INTERNET-type
     * group built here, so getTransportSettings returns non-null unless a caller passes null.
     */
    private MulticastGroup transportSettings = new MulticastGroup("dummy", "dummy", MulticastInfo.GroupInfo.GroupType.INTERNET);

    /* app state booleans */
    private boolean forceUpdate = false;
    /**
     * Id of the last badge notification. updateBadgeCount cancels it before incrementing, so only
     * the newest badge notification stays posted.
     */
    private int notificationId = 0;
    /**
     * Registered in onCreate for the two idle-mode actions and unregistered in onTerminate.
     */
    private BroadcastReceiver dozeReceiver;
    private PushToTalkService pushToTalkService;
    /** Set by the main screen's exit until the main screen resumes again. */
    private boolean exiting = false;
    /** How many of the app's activities are resumed, counted by VisibleActivityCounter. */
    private int resumedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // isLoggedIn here means the autostart flag, so Bluetooth handling starts only for an
        // account that stayed signed in.
        if(isLoggedIn()) {
            BluetoothManager.getInstance(this).start();
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerActivityLifecycleCallbacks(new VisibleActivityCounter());

        // The app's folder on external storage, named after the app label, is handed to the media
        // scanner with no MIME types and no callback. getApiBaseUrl returns the same path.
        String[] allFiles = new String[1];
        String AttachPath = Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppLabel(this);
        allFiles[0] = AttachPath;
        MediaScannerConnection.scanFile(getApplicationContext(), allFiles, null, null);

        // The return value is discarded; the call only makes the core factory singleton exist
        // before any service uses it.
        LinphoneCoreFactory.instance();

        // Both connections must exist before startRootService or startPushToTalkService bind with
        // them.
        rootConnection = new RootServiceConnection();
        pushToTalkConnection = new PushToTalkConnection();

        refreshPushRegistration();
        refreshBadge();

        // The receiver is given the four service classes that the subclass supplies, so it can act
        // on those same services when idle mode changes.
        dozeReceiver = new DozeModeReceiver(getRootMessagingServiceClass(), getRootMessagingJobServiceClass(),
                getRootServiceClass(), getRootJobServiceClass());
        IntentFilter dozeModeIntentFilter = new IntentFilter();
        // Both the full and the light idle-mode change broadcasts are listened for.
        dozeModeIntentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        dozeModeIntentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
        registerReceiver(dozeReceiver, dozeModeIntentFilter);

        if(AppUtils.isAutoStart(this)) {
            /* start frsip service if user autostart is enabled */
            startCommandReceiver();
        }
        /* reset call log manager database */
        CallLogManager.Companion.resetCallLogs(this);

        /* migrate values under the seperate root application class that is specified for
        *  each customer for applications */
        migratePreferences();

        /* clear legacy extension data */
        PickupNeighbour.clearLegacyPrefs(this);

        /* start monitoring for socket disconnects and swap domain to backup */
        startConnectionMonitor();

        // Ends start-up by starting the services when autostart is still set from an earlier
        // session.
        onAccountChanged();
    }

    @Override
    public void onAccountChanged() {
        /* start frsip service if autostart is enabled */
        if(AppUtils.isAutoStart(this)) {
            // The static helper is given the job-service class as well as the service class. The
            // messaging service is started only when messaging is also enabled.
            RootService.startRootService(this, getRootServiceClass(), getRootJobServiceClass());

            if(AppUtils.isMessagingEnabled(this)) {
                RootMessagingService.startService(this, getRootMessagingServiceClass(), getRootMessagingJobServiceClass());
            }
        }
    }

    /**
     * migrate preference values stored under the old keys to the new keys
     */
    private void migratePreferences() {
        // The migration runs only under isFeatureFour. A missing appVersion reads as
        // Integer.MIN_VALUE, which can never equal the one stored version that is matched below,
        // so fresh installs skip it.
        if(!AppModule.isFeatureFour()) return;
        SharedPreferences prefs = PreferencesHelper.getPreferences(this);
        int version = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // Both conditions must hold: the stored version is exactly that one value, and it is lower
        // than the installed version code. After copying, requireRelogin signs the user out.
        if(version < AppUtils.getVersionCode(this) && version == 1080126) {
            Toast.makeText(this, "Need to login again for changes to take effect.", Toast.LENGTH_SHORT).show();

            SharedPreferences.Editor editor = prefs.edit();

            /* ==== Account hidden prefs ==== */
            boolean pref_enable_disable_video_ui_value = prefs.getBoolean("Enable Video Phone Calls", true);
            // Each step reads the old key with its old default and writes the value under the key
            // held in a string resource. The old keys are left in place.
            editor.putBoolean(getString(AppResources3.StringRes.pref_enable_disable_video_ui), pref_enable_disable_video_ui_value);

            /* ==== Data usage prefs ==== */
            boolean pref_mobile_data_for_call_value = prefs.getBoolean("Voice and Video Chat v6.4 and above", true);
            editor.putBoolean(getString(AppResources3.StringRes.pref_mobile_data_for_call), pref_mobile_data_for_call_value);

            boolean pref_roaming_data_for_call_value = prefs.getBoolean("Voice and Video Chat-roaming", false);
            editor.putBoolean(getString(AppResources3.StringRes.pref_roaming_data_for_call), pref_roaming_data_for_call_value);

            boolean pref_mobile_data_for_attachments_value = prefs.getBoolean("Send and Receive Attachments v6.4 and above", true);
            editor.putBoolean(getString(AppResources3.StringRes.pref_mobile_data_for_attachments), pref_mobile_data_for_attachments_value);

            boolean pref_roaming_data_for_attachments_value = prefs.getBoolean("Send and Receive Attachments-roaming", false);
            editor.putBoolean(getString(AppResources3.StringRes.pref_roaming_data_for_attachments), pref_roaming_data_for_attachments_value);

            /* ==== Notification prefs ==== */
            boolean pref_sounds_value = prefs.getBoolean("Sounds", true);
            editor.putBoolean(getString(AppResources3.StringRes.pref_sounds), pref_sounds_value);

            boolean pref_vibrate_value = prefs.getBoolean("Vibrate", true);
            editor.putBoolean(getString(AppResources3.StringRes.pref_vibrate), pref_vibrate_value);

            String pref_popup_information_value = prefs.getString("Notification Tone", "content://settings/system/ringtone");
            editor.putString(getString(AppResources3.StringRes.pref_notification_tone), pref_popup_information_value);

            String pref_ringing_tone_value = prefs.getString("Ringing Tone", "content://settings/system/ringtone");
            editor.putString(getString(AppResources3.StringRes.pref_ringing_tone), pref_ringing_tone_value);

            // The edits are applied before requireRelogin, so the new keys are queued before
            // signOut edits preferences of its own.
            editor.apply();
            requireRelogin();
        }
    }

    public void startCommandReceiver() {
        // Connects to the stored server address and authorises with the current session token,
        // subscribing only to the "Meetme" channel.
        WebSocketManager serviceReceiver = new WebSocketManager(ProfileStore.getAddress(this), this);
        List<String> channels = new ArrayList<>();
        channels.add("Meetme");
        serviceReceiver.updateAuth(SessionManager.getInstance(this).getToken(), channels);

        NoOpCommandListener listener =  new NoOpCommandListener() {
            @Override
            public void onCommands(WebSocketManager serviceReceiver,
                                   List<? extends Map<String, String>> commands) {
                Logger2.debug("onCommandReceived: " + commands.toString());
                // The listener receives List<? extends Map>, so the commands are copied into a new
                // ArrayList to match dispatchCommand's parameter type.
                dispatchCommand(new ArrayList<>(commands));
            }
        };
        serviceReceiver.addListener(listener);
        // set as default instance for conference manager
        ConferenceManager.Companion.getInstance(this).setEventDispatcherManager(serviceReceiver);
        // The field is assigned last. The monitor callbacks, signOut and onTerminate read it and
        // skip their work while it is still null.
        commandReceiver = serviceReceiver;
    }

    /**
     * Parse received events from the server.
     *
     * @param commands from server
     */
    protected void dispatchCommand(List<Map<String, String>> commands) {
        // Only the first key of each map is read as the command, and its value is the extra. For
        // example, {"Avatar": "u1"} calls fetchAvatar with "u1". Unknown commands are ignored.
        for (Map<String, String> entry : commands) {
            String command = (String) entry.keySet().toArray()[0];
            String extra = entry.get(command);
            Logger2.debug("EventDispatcher received " + command + " command.");
            if (command.equals("Avatar")) {
                AvatarUtils.fetchAvatar(this, extra, null);
            } else if (command.equals("Phonebook")
                    || command.equals("updatePhonebook")) {
                // Both phonebook commands reload contacts, passing true and the isFeatureFour
                // flag.
                ContactsRegistry.getInstance(this).reload(this, true, AppModule.isFeatureFour());
            } else if (command.equals("AppLogout")) {
                onSessionExpired();
            } else if (command.equals("AppMinimumVersion")) {
                // The flag must be set before onSessionExpired, because that method puts it into
                // the broadcast and then clears it.
                forceUpdate = true;
                onSessionExpired();
            } else if (command.equals("updateBlocklist")){
                BlocklistFetcher.launcher.launch(this, null);
            }else if(command.equals("updateBroadcastList")){
                BroadcastListFetcher.launcher.launch(this, null);
            }else if (command.equals(("updatePermission"))){
                PermissionsFetcher.launcher.launch(this,ProfileStore.getUsername(this), null);
            }else if(command.equals("updateIMGroup")){
                // Re-runs account initialisation with the stored credentials and, on success,
                // syncs the "groupchat" array into Messaging. Errors are ignored, and a
                // JSONException is only printed.
                AccountInitializer.initialize(this, ProfileStore.getUsername(this), ProfileStore.getPassword(this), ProfileStore.getAddress(this), new AccountInitializer.InitCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONArray arr = jsonObject.getJSONArray("groupchat");
                            if (arr != null) Messaging.getInstance().syncGroupChats(RootApplication.this, arr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(VolleyError error) {

                    }
                });
                // This runs right away with the command's extra, without waiting for the
                // initialisation callback above.
                RoomLookup.Companion.lookupRoom(this, extra, null);
            }else if(command.equals("updateExtraSettings")){
                ExtrasFetcher.launcher.launch(this, null);
            }
        }
    }

    /** initialize monitoring for the server connection */
    public void startConnectionMonitor() {
        // With no backup host there is nothing to fail over to, so no monitor is created and
        // connectionMonitor stays null.
        if(ProfileStore.getBackupHost(this).isEmpty()) {
            // don't monitor if backup is blank
            return;
        }
        // Watches the stored primary address on port 12122 and moves the command socket between
        // the primary host and the backup host.
        connectionMonitor = new SocketConnectionMonitor(this, ProfileStore.getAddress(this), 12122,
                new SocketConnectionMonitor.ConnectionListener2() {

            @Override
            public void onConnected() {
                if(commandReceiver != null) {
                    // When the primary is reachable again, the socket goes back to it. When the
                    // primary is unavailable, onServiceUnavailable moves it to the backup host.
                    // Both callbacks do nothing if startCommandReceiver never ran.
                    commandReceiver.switchConference(ProfileStore.getAddress(RootApplication.this));
                }
            }

            @Override
            public void onServiceUnavailable() {
                if(commandReceiver != null) {
                    commandReceiver.switchConference(ProfileStore.getBackupHost(RootApplication.this));
                }
            }
        });
        connectionMonitor.start();
    }

    private void refreshBadge() {
        // Both branches end in updateBadgeCount(0), because resetBadge below only calls that
        // method. A subclass that overrides resetBadge changes only the second branch.
        if(AppUtils.isXiaomi()) {
            updateBadgeCount(0);
        } else {
            resetBadge();
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Being signed in is the autostart flag. signOut clears it, so after a sign-out this
        // returns false.
        return AppUtils.isAutoStart(this);
    }

    /**
     * Keyed by display name. When two contacts share a name, the later one replaces the earlier
     * one.
     */
    public Map<String, ContactEntry> getContactMap() {
        ContactDatabase contactLookup = new ContactDatabase(this);
        List<ContactEntry> members = contactLookup.searchIms("");
        Map<String, ContactEntry> memberMap = new HashMap<>();
        for(ContactEntry memberInfo : members) {
            memberMap.put(memberInfo.getDisplayName(), memberInfo);
        }
        return memberMap;
    }

    /**
     * Maps an IM address to a contact's name. An unknown address comes back unchanged, and a
     * non-empty full name wins. Otherwise the sort order decides: with first name Ann and last
     * name Lee, order 0 gives "Ann Lee" and any other order gives "Lee Ann".
     */
    @Override
    public String switchHttpsAddress(String address) {
        ContactDatabase contactLookup = new ContactDatabase(this);
        ContactDatabase lookup = contactLookup.findByImUser(address);
        if(lookup == null) return address;
        if(lookup.getFullName().isEmpty()) {
            if(ContactSortOptionsFragment.loadSortOrder(this) == 0) {
                return lookup.getFirstName() + " " + lookup.getLastName();
            } else {
                return lookup.getLastName() + " " + lookup.getFirstName();
            }
        } else {
            return lookup.getFullName();
        }
    }

    /** The name the settings screen shows for the signed-in user: the contact's name, see switchHttpsAddress. */
    public String getAccountName(String user) {
        return switchHttpsAddress(user);
    }

    /**
     * Returns the matched contact's first name, or the address itself when no contact matches.
     */
    @Override
    public String resolveAvatarUrl(String address) {
        ContactDatabase contactLookup = new ContactDatabase(this);
        ContactDatabase lookup = contactLookup.findByImUser(address);
        return lookup != null? lookup.getFirstName(): address;
    }

    @Override
    public String getApiBaseUrl() {
        return Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppLabel(this);
    }

    /**
     * The superclass sign-out runs first, then this class's teardown. The order of the steps below
     * is calls, then services, then sockets, then audio.
     */
    @Override
    public void signOut(boolean keepSingedIn) {
        super.signOut(keepSingedIn);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved profile is looked up before the credential keys are overwritten, because the
        // lookup uses the address, username and password stored now.
        Profile tempProfile = findProfile(ProfileStore.getAddress(this),
                ProfileStore.getUsername(this), ProfileStore.getPassword(this));
        SharedPreferences.Editor editor = prefs.edit();
        // The displayed credentials are cleared whether or not a saved profile exists.
        editor.putString(getString(AppResources3.StringRes.pref_username_toshow_key), "");
        editor.putString(getString(AppResources3.StringRes.pref_passwd_toshow_key), "");
        editor.putString(getString(AppResources3.StringRes.pref_domain_toshow_key), "");
        editor.apply();

        // With no matching saved profile, the stored credentials are wiped and both remember flags
        // are turned off. Otherwise the credentials are restored from the profile, whose pin
        // findSavedProfile has already decrypted, so the login screen can fill them in.
        if (tempProfile == null) {
            ProfileStore.setUsername(this, "");
            ProfileStore.setPassword(this, "");
            ProfileStore.setAddress(this,"");

            AbstractLoginFragment.rememberMeEnabled = false;
            AbstractLoginFragment.rememberPasswordEnabled = false;
        } else {
            AbstractLoginFragment.currentProfile = tempProfile;
            ProfileStore.setUsername(this, tempProfile.getExtension());
            ProfileStore.setPassword(this, tempProfile.getPin());
            ProfileStore.setAddress(this, tempProfile.getServerName());
            AbstractLoginFragment.rememberMeEnabled = true;
            // Remember-password is on only when the saved pin is non-null and non-empty.
            AbstractLoginFragment.rememberPasswordEnabled = (tempProfile.getPin()!=null && tempProfile.getPin().length()>0);

            editor.putString(getString(AppResources3.StringRes.pref_username_toshow_saved_profile_key), ProfileStore.getUsername(this));
            editor.putString(getString(AppResources3.StringRes.pref_passwd_toshow_saved_profile_key), ProfileStore.getPassword(this));
            editor.putString(getString(AppResources3.StringRes.pref_domain_toshow_saved_profile_key), ProfileStore.getAddress(this));
            // commit writes the saved-profile display keys synchronously, after the earlier apply
            // on the same editor.
            editor.commit();

        }

        /* reset healthcare settings */
        AppUtils.setHealthcareHomeUrl(this, "");
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = defaultPrefs.edit();
        // Once autostart is false, startRootService, startPushToTalkService and
        // startMessagingService all return without starting anything.
        prefsEditor.putBoolean(getString(AppResources3.StringRes.pref_autostart_key), false);
        prefsEditor.apply();
        // Stays false until onMainActivityResumed sets it from isLoggedIn again.
        RootLoginActivity.isReady = false;

        /* terminate live calls */
        LinphoneCore core = LinphoneManager.getCore();
        // Live calls end before the SIP services stop. Without a core there is nothing to end.
        if (core != null) {
            core.terminateAllCalls();
        }
        /* stop and finish all sip services */
        stopRootService();
        // Does nothing unless isFeatureOne holds, matching the guard on starting that service.
        stopPushToTalkService();

        /* close frsip command receiver */
        if(commandReceiver != null) {
            // Closes the socket that startCommandReceiver opened. The field itself is not cleared.
            commandReceiver.close();
        }

        // Conference and schedule state for the old account are cleared.
        ConferenceManager.Companion.getInstance(this).clear();
        ScheduleManager.getInstance(this, ScheduleManager2.CREATOR.create(this, true, 0)).clear();

        if(AppUtils.isMessagingEnabled(this)) {
            // The messaging service is stopped only when messaging is enabled, the same condition
            // under which it was started.
            stopService(new Intent(this, getRootMessagingServiceClass()));
        }

        if(connectionMonitor != null) {
            connectionMonitor.stop();
        }

        // Returns audio to normal mode with the speaker on after calls were terminated.
        configureAudio();
    }

    /**
     * Sets normal mode and the speakerphone, then requests lasting focus on the music stream with
     * no listener. A refused request is only logged.
     */
    public void configureAudio() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        int focusRequest = am.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_FAILED == focusRequest) {
            Logger2.error("requestAudioFocus = AUDIOFOCUS_REQUEST_FAILED");
        }
    }

    @Override
    public void refreshPushRegistration() {
        // Push registration is refreshed only when isServerFourPointZero holds, Play services are
        // available and isFeatureOne is off. In every other case nothing happens.
        if(!AppUtils.isServerFourPointZero(this)) {
            return;
        }
        if(FcmHelper.isPlayServicesAvailable(this)) {
            if(!AppModule.isFeatureOne()) {
                super.refreshPushRegistration();
            }
        }
    }

    @Override
    public void onSessionExpired() {
        // Signs out first, then tells listeners through a broadcast whether an app update is
        // required. The flag is reset so that a later expiry sends false.
        signOut(false);

        Intent intent = new Intent("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_ACTIVITY_BROADCAST");
        intent.putExtra("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", forceUpdate);
        forceUpdate = false;
        BroadcastSender.getInstance(this).send(intent);
    }

    /**
     * Wraps the three values in a Profile only so it can be matched against the saved ones.
     */
    public Profile findProfile(String serverName, String extension, String pin) {
        Profile tempProfile = new Profile(serverName, extension, pin);
        return findSavedProfile(tempProfile);
    }

    public Profile findSavedProfile(Profile tempProfile) {
        // Reloads the static profile list shared with the login fragment on every call, even when
        // the result is null.
        AbstractLoginFragment.profiles = ContactRepository.Companion.getInstance(this).getAllProfiles();
        // A null argument or an empty or null list returns null. Otherwise the first saved profile
        // that isSameProfile accepts is returned.
        if ((tempProfile != null) && (AbstractLoginFragment.profiles != null) && (AbstractLoginFragment.profiles.size() > 0)) {
            for (Profile profile : AbstractLoginFragment.profiles) {
                // A match returns the stored entry with its saved pin decrypted, not the object
                // that was passed in.
                if (profile.isSameProfile(tempProfile)) {
                    profile.decryptPin(PasswordCryptor.Companion.getInstance(this));
                    return profile;
                }
            }
        }
        return null;
    }

    @Override
    public void onTerminate() {
        // The badge is refreshed before teardown. The socket and monitor are closed only while
        // autostart is still set, because signOut already closed them otherwise.
        refreshBadge();
        super.onTerminate();
        unbindService(rootConnection);
        unbindService(pushToTalkConnection);
        unregisterReceiver(dozeReceiver);
        if(AppUtils.isAutoStart(this)) {
            if(commandReceiver != null) {
                commandReceiver.close();
            }
            if (connectionMonitor != null) {
                connectionMonitor.stop();
            }
        }
    }

    @Override
    public void resetBadge() {
        updateBadgeCount(0);
    }

    @Override
    public void updateBadgeCount(int badgeCount) {
        // Total = missed calls + unread messages + badgeCount. For example, 2 + 3 + 0 = 5 shows 5.
        // A total of 0 or less, or a signed-out state, removes the badge.
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        int missedCalls = core != null? core.getMissedCallsCount(): 0;
        int unreadMessages = ChatMessageStore.getInstance(this).getUnreadMessageCount();

        int count = missedCalls + unreadMessages + badgeCount;
        if(count <= 0 || !AppUtils.isAutoStart(this)) {
            BadgeUpdater.removeBadge(this);
        } else {
            if (AppUtils.isXiaomi()) {
                // The previous badge notification is cancelled before the id advances, so at most
                // one is posted at a time.
                notificationManager.cancel(notificationId);
                notificationId++;

                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(AppResources3.DrawableRes.ic_stat_notification_icon_good);

                // From Android O a notification needs a channel, so the channel is created before
                // its id is set on the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createBadgeChannel();
                    builder.setChannelId("me.leolin.shortcutbadger.example");
                }

                Notification notification = builder.build();
                // In this branch the count is attached to the notification itself, and posting it
                // shows the badge. The other branch sets the count directly.
                BadgeUpdater.applyBadge(getApplicationContext(), notification, count);
                notificationManager.notify(notificationId, notification);
            } else {
                BadgeUpdater.applyBadge(this, count);
            }
        }
    }

    /* create a notification channel on android o */
    @TargetApi(Build.VERSION_CODES.O)
    private void createBadgeChannel() {
        // The channel id must match the one passed to setChannelId in updateBadgeCount.
        NotificationChannel channel = new NotificationChannel("me.leolin.shortcutbadger.example",
            "ShortcutBadger Sample", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    public abstract String getAppName();

    /**
     * Subclasses name the concrete service classes. The start/stop methods and the idle-mode
     * receiver use them.
     */
    public abstract Class<? extends RootService> getRootServiceClass();

    public abstract Class<? extends RootJobService> getRootJobServiceClass();

    public abstract Class<? extends RootMessagingService> getRootMessagingServiceClass();

    public abstract Class<? extends RootMessagingJobService> getRootMessagingJobServiceClass();

    public void startRootService() {
        // Nothing starts while signed out, that is, while autostart is off.
        if(!AppUtils.isAutoStart(this)) {
            // don't start service
            return;
        }

        /* decide between a foreground and a normal service start */
        boolean isPreO = AppUtils.isServerFourPointZero(this) && FcmHelper.isFcmEnabled(this)
                && !AppModule.isFeatureOne();
        // Foreground start happens only on Android O and later when isPreO is false, that is,
        // unless all of isServerFourPointZero, FCM enabled and isFeatureOne off hold. For example,
        // on Android O with FCM enabled, a 4.0 server and feature one off, the service starts with
        // plain startService.
        boolean isAfterO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
        serviceIntent.setClass(this, getRootServiceClass());

        if(!isPreO && isAfterO) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The service is bound after it is started. The bound flag records whether bindService
        // succeeded, for stopRootService.
        rootServiceBound = bindService(serviceIntent, rootConnection, Context.BIND_AUTO_CREATE);
    }

    public void startPushToTalkService() {
        /* start the push to talk service if push to talk is enabled and
        * autostart is checked || user is logged in */
        if (!AppUtils.isAutoStart(this) || !AppModule.isFeatureOne()) return;
        /* create an intent and pass relevant extras to the push to talk service */
        Intent serviceIntent = new Intent(this, PushToTalkService.class);
        /* if there is a call is ongoing, push to talk should be disabled */
        if(CallManager.hasActiveCall(this)) {
            // With a call in progress, this action tells the service to start with push-to-talk
            // held off.
            serviceIntent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL");
        }
        startService(serviceIntent);
        // Same start-then-bind order as startRootService, and stopPushToTalkService relies on
        // pushToTalkBound in the same way.
        pushToTalkBound = bindService(serviceIntent, pushToTalkConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Built like the start intent so that stopService targets the same class. It unbinds only if
     * bound, then stops the service either way.
     */
    public void stopRootService() {
        Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
        serviceIntent.setClass(this, getRootServiceClass());
        if(rootServiceBound) {
            unbindService(rootConnection);
            rootServiceBound = false;
        }
        stopService(serviceIntent);
    }

    public void stopPushToTalkService() {
        // Same isFeatureOne guard as startPushToTalkService, so the service is never stopped here
        // when it could not have been started.
        if(!AppModule.isFeatureOne()) return;
        Intent serviceIntent = new Intent(this, PushToTalkService.class);
        if(pushToTalkBound) {
            unbindService(pushToTalkConnection);
            pushToTalkBound = false;
        }
        stopService(serviceIntent);
    }

    public void startMessagingService() {
        Logger2.debug("start messaging service? " + (AppUtils.isMessagingEnabled(this)
                && ProfileStore.isProfileIncomplete(this)));
        // Requires messaging enabled and autostart on, and sends the stored credentials as extras
        // with the login action.
        if(AppUtils.isMessagingEnabled(this) && AppUtils.isAutoStart(this)) {
            Intent serviceIntent = new Intent(this, getRootMessagingServiceClass());
            serviceIntent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.username", ProfileStore.getUsername(this));
            serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.password", ProfileStore.getPassword(this));
            serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.address", ProfileStore.getAddress(this));
            startService(serviceIntent);
        }
    }

    /**
     * Keeps the bound RootService in rootService, which getRootService and refreshForegroundState
     * read, and sets it to null when the connection drops.
     */
    class RootServiceConnection implements ServiceConnection {

        private RootServiceConnection() {}

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder comes from RootService's LocalBinder.
            rootService = ((RootService.LocalBinder) iBinder).getService();
            Logger2.info("* * * service connected * * *");
            Logger2.info("* * * service binded    * * *");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            rootService = null;
            Logger2.info("* * * service disconnected * * *");
            Logger2.info("* * * service unbinded    * * *");
        }
    }

    /**
     * Same role as RootServiceConnection for the push-to-talk service behind getPushToTalkService.
     */
    class PushToTalkConnection implements ServiceConnection {

        private PushToTalkConnection() {}

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            pushToTalkService = ((PushToTalkService.LocalBinder) iBinder).getService();
            Logger2.info("* * *  service connected * * *");
            Logger2.info("* * * player service binded    * * *");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            pushToTalkService = null;
            Logger2.info("* * * player service disconnected * * *");
            Logger2.info("* * * player service unbinded    * * *");
        }
    }

    /**
     * Checks whether the first CPU ABI reported by Version starts with "x86", which matches both
     * "x86" and "x86_64". Any Throwable, such as an empty list, yields false.
     */
    public static boolean isX86() {
        try {
            String abi = (String) Version.getCpuAbis().get(0);
            if(abi.startsWith("x86")) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Null until the bind completes and again after a disconnect.
     */
    public RootService getRootService() {
        return rootService;
    }

    /**
     * The SIP user agent name and version of this app, which RootService hands to the core.
     */
    public abstract String initLibraries();

    /**
     * After preferences moved to new keys, the session ends so the user signs in again and the
     * account is set up under the new keys.
     */
    private void requireRelogin() {
        // signOut clears the credentials and autostart, which is what forces the new sign-in.
        signOut(false);
    }

    /** The user tapped the red banner: the device registration with the server is tried again. */
    public void reregisterDevice() {
        // The stored registration status is set to 2 before the refresh runs, which is still
        // subject to refreshPushRegistration's own conditions.
        DeviceRegistrar.setRegistrationStatus(this, 2);
        refreshPushRegistration();
    }

    /**
     * The SIP service saw the network come up (again): the push registration with the server,
     * which may have failed while offline, is brought up to date.
     */
    public void onNetworkConnected() {
        refreshPushRegistration();
    }

    /** The main screen came to the front: the exit is over, and the badge is brought up to date. */
    public void onMainActivityResumed() {
        exiting = false;
        // The main screen also comes back without the login screen (a restored task), so the
        // signed-in flag is taken from the account state here too.
        RootLoginActivity.isReady = isLoggedIn();
        refreshBadge();
    }

    /** The main screen is closing the app; see isExiting. */
    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    public boolean isExiting() {
        return exiting;
    }

    /** True while one of the app's activities is resumed. */
    public boolean isInForeground() {
        // Counts above zero mean at least one activity sits between onResume and onPause.
        return resumedActivities > 0;
    }

    /**
     * Shows or hides the floating call window of RootService to match the app: hidden while one
     * of the app's screens is in front, shown again over other apps while a call goes on.
     */
    public void refreshForegroundState() {
        // Does nothing until the service is bound.
        if (rootService == null) {
            return;
        }
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        // The call view is shown only when no screen of the app is in front, no exit is under way,
        // and the core has at least one call. Every other case hides it.
        if (isInForeground() || exiting || core == null || core.getCallsNb() == 0) {
            rootService.hideCallView();
        } else {
            rootService.redisplayCall();
        }
    }

    /** Stores the voicemail count of the signed-in account, which the dialer shows. */
    public void updateVoicemailCount(int count) {
        // The count is stored under the current account id, so each account keeps its own count.
        AppUtils.setVoicemailCount(this, ProfileStore.getAccountId(this), count);
    }

    /** Counts the resumed activities for isInForeground. */
    private class VisibleActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivities++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clamped at zero, so a pause without a matching resume cannot make the count
            // negative.
            resumedActivities = Math.max(0, resumedActivities - 1);
        }

        /**
         * The remaining callbacks do not affect the count.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public PushToTalkService getPushToTalkService() {
        return pushToTalkService;
    }

    public void setTransportSettings(MulticastGroup transportSettings) {
        this.transportSettings = transportSettings;
    }

    public MulticastGroup getTransportSettings() {
        return transportSettings;
    }
}
