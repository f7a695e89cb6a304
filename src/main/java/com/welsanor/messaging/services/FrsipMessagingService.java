/*
 * Keeps an XMPP messaging session running as an Android service and raises the incoming-message
 * notification. onCreate registers the receivers, gives XmppConnectionManager a looper from a
 * dedicated HandlerThread, and starts a SocketConnectionMonitor that moves the IM host between the
 * profile address and a backup host. A start intent with the login action runs AccountInitializer.
 * A successful response is saved under getInitInfoKey() and applied. When
 * onConnectAndLoginFinished is called, presence is sent, saved init info is reapplied if needed,
 * group invites go out for stored rooms, and messages are fetched. Local broadcasts carrying a
 * message id lead to showMessageNotification. startService falls back to a JobScheduler job when
 * Android O+ refuses a direct start.
 */
package com.welsanor.messaging.services;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.NetworkConnectivityReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInitializer;
import unnamed.Logger2;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.AvatarUtils;
import unnamed.BitmapUtils;
import unnamed.Message2;
import unnamed.ChatMessageStore;
import unnamed.ChatRefreshRunnable;
import unnamed.ChatRoom;
import unnamed.CrosssiteContactManager;
import unnamed.DomainManager;
import unnamed.Emptiness;
import com.android.volley.NetworkResponse;
import unnamed.GroupExtension;
import unnamed.ImApiRequest;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MucExtension;
import android.support.v4.app.NotificationCompat;
import unnamed.Participant;
import unnamed.ProfileStore;
import com.android.volley.VolleyError;
import unnamed.SocketConnectionMonitor;
import unnamed.TextFormat;
import unnamed.XmppConnectionManager;

/**
 * Abstract so that concrete subclasses supply the small icon, the hook run before presence is
 * sent, and the hook run after each notification broadcast. onCreate registers the running
 * instance with MessagingApplication, and onDestroy clears it.
 */
public abstract class FrsipMessagingService extends Service {
    private static final String TAG = "FrsipMessagingService";
    /**
     * The channel id is built from the class name. The same id is passed to
     * NotificationCompat.Builder and to the NotificationChannel created on O+, so the two must
     * stay identical.
     */
    private static final String imNotifChannelId =
            FrsipMessagingService.class.getName() + ":IM_NOTIF_CHANNEL_ID";

    /**
     * Assigned only in onCreate. stopMessaging sets it to null, and after that
     * showMessageNotification and dismissNotification do nothing because both check for null.
     */
    private NotificationManager notificationManager;

    /**
     * Rebuilt from scratch for every message in showMessageNotification; dismissNotification
     * resets it to null.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once in onCreate with the "Notification" extra, request code 0 and
     * FLAG_UPDATE_CURRENT.
     */
    private PendingIntent contentIntent;
    private String serviceTitle;

    /**
     * Both bitmaps are decoded once, sampled to 200x200. They serve as large-icon fallbacks when
     * no cached avatar file exists: the group icon for rooms, the person icon for direct chats.
     */
    private Bitmap groupIcon;
    private Bitmap personIcon;

    /**
     * Stays null when no backup host is configured, because initXmpp returns before creating it;
     * onDestroy checks for that.
     */
    private SocketConnectionMonitor xmppConnection;

    /**
     * Added to XMPPConnectionRegistry in onCreate and removed in onDestroy. It holds a reference
     * to this service.
     */
    private Messaging.ConnectionSetupListener connectionListener = new Messaging.ConnectionSetupListener(this);
    private Messaging.LeaveGroupReceiver leaveGroupReceiver = new Messaging.LeaveGroupReceiver();
    private ShowNotificationReceiver notificationReceiver;
    /**
     * Created in onCreate. It broadcasts the job-finished action with no extras, and it is posted
     * only on jobHandler, so removeCallbacks must use that same handler.
     */
    private Runnable jobFinishedRunnable;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the service. Pre-Jelly Bean group invites are posted here.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Keyed by ChatRoom.roomId. getRooms hands out this same map, so callers see and change the
     * service's own copy.
     */
    private HashMap<String, ChatRoom> rooms = new HashMap<>();

    /**
     * Set while a login is running; reset when the login fails and when the service is destroyed.
     */
    private boolean loginInProgress = false;

    /**
     * Set to true by the monitor's unavailable callback and to false by its connected callback.
     */
    private boolean connectionLost = false;

    /**
     * A separate Handler on the same looper as mainHandler. Keeping it separate lets
     * removeCallbacks target only the job-finished runnable.
     */
    private Handler jobHandler = new Handler();

    /**
     * Registered for CONNECTIVITY_ACTION through the context in onCreate, and unregistered in
     * onDestroy.
     */
    private NetworkConnectivityReceiver networkReceiver = new NetworkConnectivityReceiver();

    /**
     * Use in {@link #onStartCommand(Intent, int, int)} for Android O+.
     */
    private JobParameters jobParameters = null;

    /**
     * Android instantiates services through a public no-argument constructor, so all setup happens
     * in onCreate instead.
     */
    public FrsipMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((MessagingApplication)getApplication()).setMessagingService(this);
        serviceTitle = "Messaging Service";

        // The activity class comes from the application's migrateSharedPreferences(). The
        // "Notification" extra marks launches that come through this intent.
        Intent contentIntent = new Intent(this, ((MessagingApplication) FrsipMessagingService.this.getApplication()).migrateSharedPreferences());
        contentIntent.putExtra("Notification", true);

        // Request code 0 is also used by the per-message PendingIntent for the same activity.
        // Extras are ignored when PendingIntents are matched, so FLAG_UPDATE_CURRENT makes the
        // most recent extras apply to both.
        this.contentIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The thread must be started before getLooper(), which waits until the looper exists.
        // onDestroy ends it through quitLooper().
        HandlerThread thread = new HandlerThread("MessagingService[ServiceHandlerThread]"); //$NON-NLS-1$
        thread.start();
        XmppConnectionManager.getInstance(this).setLooper(thread.getLooper());
        groupIcon = BitmapUtils.decodeSampledResource(getResources(), AppResources.DrawableRes.messaging_icon_04, 200, 200);
        personIcon = BitmapUtils.decodeSampledResource(getResources(), AppResources.DrawableRes.messaging_icon_05, 200, 200);
        // Receives the same leave-room broadcast that showLeaveGroupDialog sends after a
        // successful leave.
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveGroupReceiver, new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));

        // Registered before initXmpp runs, so connections created from here on reach
        // connectionListener.
        XMPPConnectionRegistry.addConnectionCreationListener(connectionListener);
        notificationReceiver = new ShowNotificationReceiver();
        // Only the show-notification action is registered. The message id travels in an extra and
        // is resolved by ShowNotificationReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.welsanor.messages.show.message.notification"));
        jobFinishedRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("doze", "broadcasting finished");
                AppUtils.sendBroadcast(FrsipMessagingService.this, "com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED", null);
            }
        };

        // Returns early when ProfileStore has no backup host, leaving xmppConnection null.
        initXmpp();
        // Registered through the context, not LocalBroadcastManager, because connectivity changes
        // arrive as system broadcasts.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The monitor watches the profile address on port 5222. On a connected callback it switches
     * back to that address; on an unavailable callback it switches to the backup host. Each
     * callback re-reads ProfileStore, so a changed address is picked up on the next callback.
     */
    private void initXmpp() {
        if (ProfileStore.getBackupHost(this).isEmpty()) {
            return;
        }
        xmppConnection = new SocketConnectionMonitor(this, ProfileStore.getAddress(this), 5222, new SocketConnectionMonitor.ConnectionListener2() {
            @Override
            public void onConnected() {
                connectionLost = false;
                switchXmppAddress(ProfileStore.getAddress(FrsipMessagingService.this));
            }

            @Override
            public void onServiceUnavailable() {
                connectionLost = true;
                switchXmppAddress(ProfileStore.getBackupHost(FrsipMessagingService.this));
            }
        });
        xmppConnection.start();
    }

    /**
     * Returns early when the manager's current host already equals the target. For example,
     * repeated unavailable callbacks with backup host "b" reconnect only on the first one.
     * Otherwise the new host is stored first and reconnect() runs on a fresh thread, so the
     * monitor callback returns without waiting.
     */
    private void switchXmppAddress(final String address) {
        Log.d("ServiceMonitor", "IM trying to switch to " + address);
        Log.d("ServiceMonitor", "current xmpp address = " + XmppConnectionManager.getHost(this));
        if (XmppConnectionManager.getHost(this).equals(address)) {
            return;
        }
        XmppConnectionManager.setHost(address, FrsipMessagingService.this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                XmppConnectionManager.getInstance(FrsipMessagingService.this).reconnect();
                Log.d("ServiceMonitor", "IM switched to " + address + " successfully");
            }
        });
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including the null-intent restarts that START_STICKY
        // produces, before any other check.
        Messaging.refreshXmppConnection(this);
        // A sticky restart or the profile-less intent from onTaskRemoved has no action, so only
        // the connection refresh above happens.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The job extra is read only on O+. When it is present, a pending finish broadcast
            // from an earlier run is cancelled, so this run's timer starts from its own login
            // completion.
            jobParameters = intent.getParcelableExtra("com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE");
            if (jobParameters != null) {
                jobHandler.removeCallbacks(jobFinishedRunnable);
            }
        }
        String action = intent.getAction();
        // Login intents are ignored while a login is running. A successful login leaves the flag
        // set, so later login intents are also dropped until a failure or onDestroy.
        if (action.equals("com.welsanor.messaging.services.MessagingService.initialize.login") && !loginInProgress) {
            loginInProgress = true;
            loginAndFetchInitInfo(intent.getStringExtra("com.welsanor.messaging.services.MessagingService.username"),
                    intent.getStringExtra("com.welsanor.messaging.services.MessagingService.password"),
                    intent.getStringExtra("com.welsanor.messaging.services.MessagingService.address"));
        }
        return START_STICKY;
    }

    public HashMap<String, ChatRoom> getRooms() {
        return rooms;
    }

    /**
     * A room with an existing roomId replaces the stored entry.
     */
    public void putRoom(ChatRoom chatRoom) {
        rooms.put(chatRoom.roomId, chatRoom);
    }

    /** Forgets a deleted room (no room, nothing to forget). */
    public void removeRoom(ChatRoom chatRoom) {
        if (chatRoom != null) {
            rooms.remove(chatRoom.roomId);
        }
    }

    /**
     * Called when the conversation list shows: the message notification is cleared, and the IM
     * connection is started again when it is down.
     */
    public void refresh() {
        dismissNotification();
        XmppConnectionManager manager = XmppConnectionManager.getInstance(this);
        if (!manager.isConnected()) {
            manager.startConnection();
        }
    }

    /**
     * Steps run in this order: auto-start check, subclass hook, presence, init info, group
     * invites, fetching messages, and the job-finish timer. If auto start is off or the connection
     * is null, it returns before the timer, so jobParameters stays set and no finish broadcast is
     * posted.
     */
    public void onConnectAndLoginFinished() {
        Log.d("doze", "onConnectAndLoginFinished");
        if (!AppUtils.isAutoStart(this)) {
            return;
        }
        onPrepareConnection();
        XMPPConnection connection = Messaging.getConnection(this);
        if (connection == null) {
            Logger2.error("fake onConnectAndLoginFinished with null connection");
            return;
        }
        try {
            // A NotConnectedException is only printed; init info, invites and the fetch still run.
            connection.sendPacket(new Presence(Presence.Type.available));
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Saved init info is applied only when the data store is null. The key is recomputed from
        // the current ProfileStore username and address, so it matches the one saved at login only
        // if both are unchanged.
        if (Messaging.getInstance().getDataStore() == null) {
            String key = getInitInfoKey();
            Logger2.debug("will use key \"" + key + "\" to fetch init info from shared preference");
            String initInfoResponse = PreferenceManager
                    .getDefaultSharedPreferences(FrsipMessagingService.this)
                    .getString(key, null);
            JSONObject json;
            if (initInfoResponse != null) {
                try {
                    json = new JSONObject(initInfoResponse);
                    // The address applied here comes from ProfileStore, whereas
                    // loginAndFetchInitInfo applies the address from the start intent.
                    Messaging.getInstance().applyLoginResponse(
                            FrsipMessagingService.this, json, ProfileStore.getAddress(FrsipMessagingService.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Missing init info is only logged; invites and the message fetch still follow.
                Logger2.error("WARNING: null init info JSON. May lead to MultiUserChat join error");
            }
        }
        ArrayList<ChatRoom> allChatRooms = ChatMessageStore.getInstance(this).getRoomsWithParticipants();
        // Because of && short-circuiting, size() is only read after Emptiness.isNotEmpty has
        // passed for the list.
        for (int i = 0; Emptiness.isNotEmpty(allChatRooms) && i < allChatRooms.size(); i++) {
            final ChatRoom room = allChatRooms.get(i);
            // From Jelly Bean on, invites are sent on the calling thread. Below that they are
            // posted to mainHandler, which is why room is captured as final.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Messaging.getInstance().sendGroupInvite(FrsipMessagingService.this, room);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Messaging.getInstance().sendGroupInvite(FrsipMessagingService.this, room);
                    }
                });

            }
        }
        Messaging.getInstance().fetchMessages(FrsipMessagingService.this);
        Log.d("doze", "onConnectAndLoginFinished finished");

        // let the job service know it can finish once things have settled
        if (jobParameters != null) {
            // The finish broadcast fires 15000 ms later. Clearing jobParameters keeps a later call
            // in the same run from scheduling it again.
            jobHandler.postDelayed(jobFinishedRunnable, 15000);
            jobParameters = null;
        }
    }

    /**
     * Returns without notifying when any of these holds, checked in order: the do-not-disturb
     * preference is on; the application has an active session whose user id equals
     * message.threadId; the message is null; or showTimestamp is false.
     */
    private void showMessageNotification(Message2 message) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if(sharedPref.getBoolean(getString(AppResources.StringResources.pref_dnd_message), false)) return;

        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        MessagingApplication app = (MessagingApplication)getApplication();
        if (message != null && app.isSessionActive() && app.getSessionUserId().equals(message.threadId))
            return;

        // The null check on the line above guards only the session comparison, so null is handled
        // again here.
        if (message == null || message.showTimestamp == false) return;

        // Notification id 5 is shared with dismissNotification and stopMessaging, so cancelling it
        // there removes whatever this method last posted.
        if (notificationManager != null) {

            //remove and add it again so that it appears on top
            notificationManager.cancel(5);

            // Extras carry the threadId as other_id and the recipient as serverName. isMUC is set
            // from the group-chat lookup below.
            Intent contentIntent = new Intent(this, ((MessagingApplication) FrsipMessagingService.this.getApplication()).migrateSharedPreferences());

            contentIntent.putExtra("doShowChat", true);
            contentIntent.putExtra("other_id", message.threadId);
            contentIntent.putExtra("serverName", message.recipient);

            // A non-null room marks a group chat. It chooses the title, the sender name, the
            // prefix, the avatar key and the fallback icon.
            ChatRoom room = Messaging.getInstance().getGroupChat(FrsipMessagingService.this, message.threadId);
            if (room != null) {
                contentIntent.putExtra("isMUC", true);
            } else {
                contentIntent.putExtra("isMUC", false);
            }

            PendingIntent contentIntentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // For a direct chat, the title is switchHttpsAddress(threadId) and the name is
            // resolveAvatarUrl(threadId). For a group, the title is the conversation title and the
            // name is switchHttpsAddress(message.body).
            String contentTitle = room == null ? ((MessagingApplication) FrsipMessagingService.this.getApplication()).switchHttpsAddress(message.threadId) : TextFormat.getConversationTitle(this, room);
            String nameInternal = room == null ? ((MessagingApplication) FrsipMessagingService.this.getApplication()).resolveAvatarUrl(message.threadId)
                    : ((MessagingApplication)FrsipMessagingService.this.getApplication()).switchHttpsAddress(message.body);
            if (room == null) {
                // For a direct chat whose recipient is not in a local domain, while domains are
                // configured, the cross-site contact's name replaces both the title and the name.
                if (!DomainManager.Companion.isLocalDomain(this, message.recipient) && DomainManager.Companion.hasDomains(this)) {
                    contentTitle = CrosssiteContactManager.Companion.getContact(this, message.threadId, DomainManager.Companion.getDomain(this, message.recipient)).getName();
                    nameInternal = contentTitle;
                }
            }

            String contentSubtext = null;
            // The first matching case sets the text: encryption text, then photo, audio
            // (isPlayable), video, then an attachment with empty contentType, and otherwise
            // contentType itself. In a group the last case is prefixed, so name "X" and
            // contentType "hi" give "X: hi".
            if (message.encryption != null) {
                contentSubtext = message.encryption.getText();
            } else if (message.isImage()) {
                contentSubtext = getString(AppResources.StringResources.sender_sent_a_photo, nameInternal);
            } else if (message.isPlayable()) {
                contentSubtext = getString(AppResources.StringResources.sender_sent_an_audio, nameInternal);
            } else if (message.isVideo()) {
                contentSubtext = getString(AppResources.StringResources.sender_sent_a_video, nameInternal);
            } else if (message.mediaInfo != null && (message.contentType == null || message.contentType.isEmpty())) {
                contentSubtext = getString(AppResources.StringResources.last_chat_attachment);
            } else {
                contentSubtext = message.contentType;
                if (room != null)
                    contentSubtext = nameInternal + ": " + contentSubtext;
            }
            // The avatar key is the roomId for groups and the threadId otherwise, at size 200. A
            // cached file is decoded; without one, the group or person fallback bitmap is used.
            ChatRoom roomForAvatar = Messaging.getInstance().getGroupChat(this, room != null ? room.roomId : message.threadId);
            String avatarUrl = AvatarUtils.getAvatarUrl(this, room != null ? room.roomId : message.threadId, 200, roomForAvatar);
            File avatarFile = AvatarUtils.getCachedAvatarFile(this, avatarUrl);
            Bitmap largeIcon = (room != null)? groupIcon : personIcon;
            Bitmap streamingBitMap = (avatarFile != null) ? BitmapFactory.decodeFile(avatarFile.getPath()) : largeIcon;


            final boolean isSoundEnabled = AppPreferences.getInstance().isSoundEnabled(this);
            final boolean isVibrateEnabled = AppPreferences.getInstance().isVibrateEnabled(this);

            // Sound starts as null; a tone is added only when message.showNotification is set.
            // PRIORITY_HIGH governs pre-O devices, and the channel importance governs O+.
            notificationBuilder = new NotificationCompat.Builder(this, imNotifChannelId)
                    .setSmallIcon(getSmallIconResId())
                    .setLargeIcon(streamingBitMap)
                    .setContentTitle(contentTitle)
                    .setContentText(contentSubtext)
                    .setTicker(contentSubtext)
                    .setContentIntent(contentIntentPendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(null);

            // When showNotification is false, the notification is posted silently, with no sound
            // and no vibration or light defaults.
            if (message.showNotification) {
                String sSound = AppPreferences.getInstance().getNotificationTone(this);
                Uri ringtone = android.media.RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (!sSound.equals("") && !sSound.equals("content://settings/system/ringtone"))
                    ringtone = Uri.parse(sSound);

                if (isSoundEnabled)
                    notificationBuilder.setSound(ringtone);

                // Lights are always included in the defaults; vibration is added only when the
                // preference is enabled.
                if (isVibrateEnabled)
                    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                else
                    notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            }

            // For Android O and above we need to create a Notification Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an existing id leaves the importance and sound the user
                // set unchanged. On O+ those channel settings, not setSound or setDefaults, decide
                // how the alert sounds.
                NotificationChannel notificationChannel = new NotificationChannel(
                        imNotifChannelId,
                        "FrsipMessagingService",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = notificationBuilder.build();
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(5, notification);
        }

    }

    /**
     * The key combines the current profile username and address; for example, user "u" at address
     * "h" gives "pref.key.init.info:u:h".
     */
    public String getInitInfoKey() {
        return "pref.key.init.info:" + ProfileStore.getUsername(this) + ":" + ProfileStore.getAddress(this);
    }

    /**
     * On success, the raw response is saved before it is applied. A JSONException while applying
     * then goes to onError(null), which resets loginInProgress and broadcasts failure, but the
     * saved response stays in preferences.
     */
    private void loginAndFetchInitInfo(final String username, final String password, final String address) {

        AccountInitializer.initialize(this, username, password, address, new AccountInitializer.InitCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Intent intent = new Intent("com.welsanor.messages.msg.im.login.finished");
                    Logger2.debug("Saving init info");
                    String key = getInitInfoKey();
                    Logger2.debug("key: " + key);
                    PreferenceManager
                            .getDefaultSharedPreferences(FrsipMessagingService.this)
                            .edit().putString(key, response.toString()).apply();
                    Messaging.getInstance().applyLoginResponse(getApplicationContext(), response, address);
                    // ChatRefreshRunnable runs on its own new thread, started after the response
                    // is applied and before the success broadcast.
                    new Thread(new ChatRefreshRunnable(getApplicationContext())).start();
                    intent.putExtra("com.welsanor.messages.msg.im.login.finished.result", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } catch (JSONException e) {
                    onError(null);
                }
            }

            @Override
            public void onError(VolleyError response) {
                // Clearing the flag lets the next login intent start a new attempt.
                loginInProgress = false;
                Intent intent = new Intent("com.welsanor.messages.msg.im.login.finished");
                // Every branch, including a 503 status and a missing response, puts false as the
                // result extra.
                if (response != null && response.networkResponse != null) {
                    NetworkResponse detail = response.networkResponse;
                    if (detail.statusCode == 503) {
                        intent.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                    } else {
                        intent.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                    }
                } else {
                    intent.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                }

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * context must be able to host an AlertDialog. Confirming sends a GroupMemberRemove request
     * with the room id and own username. On a success response it leaves over XMPP, drops the user
     * from the local member list, saves the room and broadcasts the leave.
     */
    public void showLeaveGroupDialog(final Context context, final ChatRoom room, final String domain) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppResources.StringResources.leave_group)
                .setMessage(AppResources.StringResources.leave_group_message)
                .setPositiveButton(AppResources.StringResources.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("unique_id", room.roomId);
                        params.put("username", Messaging.getInstance().getUsernameFromJid(FrsipMessagingService.this));
                        final ImApiRequest.ImApiRequestType requestType = ImApiRequest.ImApiRequestType.GroupMemberRemove;
                        ImApiRequest request = new ImApiRequest(Messaging.getInstance().getServerConfig(), requestType, null, params, new ImApiRequest.ImApiResponseLogger(requestType) {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);
                                try {
                                    if (response.getBoolean("success")) {
                                        // The try sits inside this check, so when the room has no
                                        // chat object, neither the XMPP messages nor the local
                                        // cleanup in finally run.
                                        if (room != null && room.chat != null) {
                                            try {
                                            String to = DomainManager.Companion.toConferenceAddress(context, room.roomId, domain);
                                            // The first packet is a groupchat LEAVE to the room's
                                            // conference address. After leaving the MUC, a second,
                                            // normal message carries a MucExtension LEAVE to the
                                            // user's own bare JID.
                                            Message message = new Message(to, Message.Type.groupchat);
                                            message.setPacketID(Messaging.getInstance().generateId(context));
                                            message.addExtension(new GroupExtension(GroupExtension.GroupAction.LEAVE, to));
                                            Messaging.getConnection(context).sendPacket(message);
                                            room.chat.leave();
                                            String fromId = Messaging.getInstance().getBareJid(FrsipMessagingService.this);
                                            message = new Message(fromId, Message.Type.normal);
                                            message.setPacketID(Messaging.getInstance().generateId(context));
                                            message.addExtension(new MucExtension(MucExtension.MucAction.LEAVE, room.roomId, ""));
                                            Messaging.getConnection(context).sendPacket(message);
                                            } finally {
                                            Messaging.getInstance().setGroupNotification(context, room, true);
                                            // Only the first member whose JID equals the own
                                            // username is removed; the break keeps the loop from
                                            // skipping entries after the shift.
                                            for (int i = 0; i < room.members.size(); i++) {
                                                Participant p = room.members.get(i);
                                                if (p != null && p.vCard.getJabberId().equals(Messaging.getInstance().getUsernameFromJid(context))) {
                                                    room.members.remove(i);
                                                    break;
                                                }
                                            }

                                            // The room is saved only after the member removal, so
                                            // the stored room no longer lists the user.
                                            ChatMessageStore.getInstance(context).updateRoom(room);

                                            // This broadcast reaches leaveGroupReceiver, which
                                            // onCreate registers for the same action.
                                            Intent intent = new Intent("com.welsanor.hkbu.broadcast.did.leave.room");
                                            intent.putExtra("com.welsanor.hkbu.broadcast.key.room.id", room.roomId);
                                            intent.putExtra("com.welsanor.hkbu.broadcast.key.success", true);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new ImApiRequest.ImApiRequestErrorHandler(FrsipMessagingService.this, Messaging.getInstance().getServerConfig(), requestType) {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                            }
                        });
                        // The request only runs once the server config's queue picks it up; the
                        // dialog closes without waiting.
                        Messaging.getInstance().getServerConfig().addRequest(request);
                    }
                })
                .setNegativeButton(AppResources.StringResources.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logs out and cancels notification id 5. Nulling the manager silences all later notifications
     * for this service instance, since only onCreate assigns it. Pending resends are cancelled
     * before the connection stops.
     */
    public void stopMessaging() {
        Messaging.getInstance().logout(this);
        if (notificationManager != null) {
            notificationManager.cancel(5);
            notificationManager = null;
        }

        XmppConnectionManager.getInstance(this).getResendManager().cancelAll();

        XmppConnectionManager.getInstance(this).stopConnection();
    }

    public void dismissNotification() {
        // Clears the builder and cancels notification id 5; this is what refresh() calls when the
        // conversation list shows.
        notificationBuilder = null;
        if (notificationManager != null) {
            notificationManager.cancel(5);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations: both local receivers, the registry listener, the
        // connection and its looper, the connectivity receiver and the monitor.
        super.onDestroy();
        Logger2.log("onDestroy() for MessagingService");
        ((MessagingApplication) getApplication()).setMessagingService(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        XMPPConnectionRegistry.removeConnectionCreationListener(connectionListener);
        // The connection is stopped before the looper of the service handler thread quits.
        XmppConnectionManager.getInstance(this).stopConnection();
        XmppConnectionManager.getInstance(this).quitLooper();

        unregisterReceiver(networkReceiver);

        loginInProgress = false;

        if (xmppConnection != null) {
            xmppConnection.stop();
        }
    }

    /**
     * What action should the service do to be auto restarted, after being killed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The restart intent targets getClass(), which is the concrete subclass. Login extras are
        // added only for a complete profile; otherwise onStartCommand receives no action and only
        // refreshes the connection.
        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        if (!ProfileStore.isProfileIncomplete(this)) {
            restartServiceIntent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            restartServiceIntent.putExtra("com.welsanor.messaging.services.MessagingService.username", ProfileStore.getUsername(this));
            restartServiceIntent.putExtra("com.welsanor.messaging.services.MessagingService.password", ProfileStore.getPassword(this));
            restartServiceIntent.putExtra("com.welsanor.messaging.services.MessagingService.address", ProfileStore.getAddress(this));
        }

        // A one-shot PendingIntent with request code 1, fired 2000 ms later on the
        // elapsed-realtime clock, waking the device if needed.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Try to start in the foreground. Use job service if it is not allowed
     *
     * @param serviceClass service class to start if we are in the foreground
     * @param jobServiceClass job service class to schedule if we are in the background
     */
    public static void startService(Context context, Class<? extends FrsipMessagingService> serviceClass, Class<? extends FrsipMessagingJobService> jobServiceClass) {
        // On O+, startService from the background throws IllegalStateException. Then job 998 is
        // scheduled instead, with a deadline of 5*60*1000 = 300000 ms, any network, persisted
        // across reboots; scheduling the same id again replaces a pending job.
        Intent serviceIntent = new Intent(context, serviceClass);
        serviceIntent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
        serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.username", ProfileStore.getUsername(context));
        serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.password", ProfileStore.getPassword(context));
        serviceIntent.putExtra("com.welsanor.messaging.services.MessagingService.address", ProfileStore.getAddress(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startService(serviceIntent);
                Logger2.info("Successfully ran service");
            } catch (IllegalStateException e) {
                Logger2.info("scheduling job");
                ComponentName jobName = new ComponentName(context, jobServiceClass);
                JobInfo.Builder builder = new JobInfo.Builder(998, jobName);
                builder.setOverrideDeadline(5 * 60 * 1000);
                builder.setPersisted(true);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                scheduler.schedule(builder.build());
                Logger2.info("Successfully ran service in the background");
            }
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Called at the start of {@link #onConnectAndLoginFinished()}, before presence is sent.
     */
    protected abstract void onPrepareConnection();

    /**
     * Supplies the small icon for every message notification.
     */
    protected abstract int getSmallIconResId();

    /**
     * Called after every show-notification broadcast, even when showMessageNotification returned
     * without posting anything.
     */
    protected abstract void onMessageNotified();

    /**
     * Resolves the message id in the broadcast through ChatMessageStore and passes the result to
     * showMessageNotification, whose null checks cover a message that was not found.
     */
    class ShowNotificationReceiver extends BroadcastReceiver {
        private ShowNotificationReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messages.show.message.notification")) {
                String msgId = intent.getStringExtra("com.welsanor.messages.msg.notification.msg.id");
                Message2 message = ChatMessageStore.getInstance(FrsipMessagingService.this).getMessage(msgId);
                showMessageNotification(message);
                FrsipMessagingService.this.onMessageNotified();
            }
        }
    }
}
