/*
 * Runs the app's single Linphone SIP core and reacts to what it reports. create builds the
 * instance, copies sound and config files, creates the core and applies codec, transport, tunnel
 * and account settings from shared preferences; a timer then calls iterate every 20 ms until
 * destroyInstance. As the core's listener, it turns call-state changes into ringing, vibration,
 * audio mode and focus, wake locks, GSM-call handling, call logs and voicemail counts. It passes
 * events to a delegate and to a static list of LinphoneListeners through CoreListenerDispatcher.
 * The instance, the listener list and the set of proximity-dimmed activities are static and shared
 * by all callers, and methods that touch core need create to have run first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.welsanor.broadcast.receivers.BluetoothHeadsetActionReceiver;
import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.healthcare.activities.GetPresenceActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.pushtotalk.services.PushToTalkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.BluetoothManager;
import org.linphone.HeadsetActionReceiver;
import org.linphone.InCallActivity;
import org.linphone.IncomingCallActivity;
import org.linphone.KeepAliveReceiver;
import org.linphone.RejectButtonPressReceiver;
import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.RootService;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAddress.TransportType;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.EcCalibratorStatus;
import org.linphone.core.LinphoneCore.FirewallPolicy;
import org.linphone.core.LinphoneCore.GlobalState;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCore.RemoteProvisioningState;
import org.linphone.core.LinphoneCore.Transports;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneLogHandler;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.AndroidCamera;
import org.linphone.mediastream.video.capture.hwconf.Hacks;
import org.linphone.setup.RootLoginActivity;

import unnamed.LinphoneListeners.AudioRouteListener;
import unnamed.LinphoneListeners.AudioRouteListener.AudioRoute;
import unnamed.LinphoneListeners.CallEventListener;
import unnamed.LinphoneListeners.CallStateListener;
import unnamed.LinphoneListeners.CompositeListener;
import unnamed.LinphoneListeners.RegistrationListener;
import android.support.v4.content.LocalBroadcastManager;

public final class LinphoneManager implements LinphoneCoreListener {
	/**
	 * Last proximity reading, true when the object is near. Every registered activity is dimmed or
	 * restored from it, and it goes back to false when the last activity unregisters.
	 */
	private static boolean proximityNear;
	/**
	 * Set by destroyInstance and cleared by the constructor. While it is set, getCoreIfAvailable
	 * logs an error and returns null instead of the core.
	 */
	private static boolean destroyed;
	private static LinphoneManager instance;
	/**
	 * Static settings object that callState reads for the soft-volume choice; each new instance
	 * overwrites it in its constructor.
	 */
	private static AppSettings telephonyHelper;
	/**
	 * Static word tries rebuilt by loadCallerGroups from preferences, so readers always see the
	 * groups of the most recent load.
	 */
	public static WordTrie callerGroupOne;
	public static WordTrie callerGroupTwo;

	private final CoreListenerDispatcher dispatcher;
	private final AudioManager audioManager;
	private final Vibrator vibrator;
	private final SharedPreferences preferences;
	private final PowerManager powerManager;
	private final ConnectivityManager connectivityManager;
	private final Resources resources;
	private final Context context;

	private final String filesDir;
	private final String linphoneRcPath;
	private final String linphoneRcHiddenPath;
	private final String rootCaPath;
	private final String oldphoneMonoPath;
	private final String ringbackPath;
	private final String oldphoneMonoCopyPath;
	private final String toyMonoPath;
	private final String toyMonoCopyPath;
	private boolean videoEnabled = false;
	private boolean videoPreviewEnabled = false;
	/**
	 * Static and copy-on-write, so the dispatch loops can iterate safely while listeners add or
	 * remove themselves. Registrations also survive a destroyed and recreated instance.
	 */
	private static List<LinphoneListeners> listeners = new CopyOnWriteArrayList<LinphoneListeners>();
	/**
	 * Activities that asked for proximity dimming; the sensor listener is registered while this
	 * set is non-empty.
	 */
	private static Set<Activity> activities = new HashSet<Activity>();
	private boolean ringing;
	private boolean audioFocusHeld;
	/**
	 * True when the last telephony check found the GSM line not idle. isCallStopped returns its
	 * negation, so read the two together.
	 */
	boolean callStopped;
	/**
	 * True when the GSM line was ringing at the last refreshCallState; isInCall returns this
	 * value.
	 */
	private boolean incomingRingAllowed;
	/**
	 * Starts at -1, so the first connected network also counts as a change in updateNetworkState
	 * and gets the reachability toggle.
	 */
	private int lastNetworkType = -1;
	/**
	 * Non-null only between startRinging and stopRinging; startRinging uses null as its "not
	 * ringing yet" guard, so a second ring request leaves the running player alone.
	 */
	private MediaPlayer ringtonePlayer;
	private LinphoneCore core;
	/**
	 * Number field held while GetPresenceActivity runs before a call is placed; placeCall clears
	 * it.
	 */
	private EditableText pendingEditText;
	private int retryCount = 0;
	private ITelephony telephonyService;
	public boolean incomingSuppressed = false;
	public boolean speakerOn;
	private LinphoneCall currentCall;
	private LinphoneCore.RegistrationState registrationState;
	private RootService service;
	private LinphoneEvent subscriptionEvent;
	private boolean shuttingDown = false;
	private String displayStatus;
	private NotificationHelper notificationHelper;

	private SipEventListener callbackListener;
	private Handler mainHandler = new Handler();

	/**
	 * Default stream for the ringtone; startRinging switches to the DTMF or alarm stream depending
	 * on the GSM state.
	 */
	private static final int RINGTONE_STREAM = AudioManager.STREAM_RING;

	// Drives LinphoneCore.iterate() at a fixed rate.
	private final Timer scheduler = new Timer("Linphone scheduler");

	/**
	 * Zero means no maximum-call count is saved; restoreMaxCalls writes a non-zero value back to
	 * the core and then clears it.
	 */
	private int savedMaxCalls;

	private final BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver();
	private final BroadcastReceiver headsetReceiver = new HeadsetActionReceiver();
	private final BroadcastReceiver bluetoothReceiver = new BluetoothHeadsetActionReceiver();
	/**
	 * Swaps the in-call speaker button to its "on" image. It does nothing without an
	 * InCallActivity or a button, and any error from the view is ignored so a torn-down screen
	 * cannot crash the poster.
	 */
	Runnable speakerIconOn = new Runnable() {

		@Override
		public void run() {
			final InCallActivity incall = InCallActivity.getInstance();
			if (incall != null) {
				ImageView im = incall.speakerButton;
				if (im != null) {
					try {
						im.setImageDrawable(incall.speakerOnIcon);
					} catch (Throwable e) {

					}
				}
			}
		}
	};
	/**
	 * Same as speakerIconOn but sets the "off" image.
	 */
	Runnable speakerIconOff = new Runnable() {

		@Override
		public void run() {
			final InCallActivity incall = InCallActivity.getInstance();
			if (incall != null) {
				ImageView im = incall.speakerButton;
				if (im != null) {
					try {
						im.setImageDrawable(incall.speakerOffIcon);
					} catch (Throwable e) {

					}
				}
			}
		}
	};
	/**
	 * A value of -1 means nothing is saved. saveRingLevels fills these fields, restoreRingLevels
	 * writes back only values of 0 or more, and then it resets all of them to -1.
	 */
	int savedDtmfRingLevel = -1;
	int savedDtmfVolume = -1;
	int savedRingVolume = -1;
	int savedSystemVolume = -1;
	int savedVoiceVolume = -1;
	int savedAlarmVolume = -1;
	int savedNotificationVolume = -1;
	int savedMusicVolume = -1;
	private int savedRingerMode = -1;

	/**
	 * True only for one manufacturer and model pair, compared without regard to case. setSpeaker
	 * keeps that device off both the speaker and Bluetooth SCO.
	 */
	private boolean isSamsungSpeakerDevice() {

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		Logger2.info("manufacturer is " + manufacturer + " model is " + model);
		boolean result = (manufacturer.equalsIgnoreCase("asus") && model.equalsIgnoreCase("K00E"));

		Logger2.info("return " + result);
		return result;
	}

	/**
	 * Routes call audio in one of three ways. On the device matched above, the speaker and SCO are
	 * both turned off whatever is asked. When a Bluetooth headset is available and the speaker is
	 * not wanted, audio goes to Bluetooth. Otherwise SCO is disabled and the speaker follows
	 * enabled. speakerOn records the outcome.
	 */
	private void setSpeaker(boolean enabled) {
		final boolean useSpeaker = enabled;
		if (isSamsungSpeakerDevice()) {
			BluetoothManager.getInstance(context).disableBluetoothSco();
			core.enableSpeaker(false);
			speakerOn = false;
		} else if (BluetoothManager.getInstance(context).isBluetoothHeadsetAvailable() && !enabled){
			BluetoothManager.getInstance(context).routeAudioToBluetooth();
			core.enableSpeaker(false);
			speakerOn = false;
		} else {
			BluetoothManager.getInstance(context).disableBluetoothSco();
			core.enableSpeaker(enabled);
			speakerOn = enabled;
		}

		//Notify the rest of the application that the audio route has changed
		List<AudioRouteListener> listeners = getListeners(AudioRouteListener.class);
		// Each route listener gets the route that was asked for (SPEAKER when enabled was true),
		// not the value stored in speakerOn. The call is posted through mainHandler, so listeners
		// run on the main thread.
		for (final AudioRouteListener listener : listeners) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAudioRouteChanged(useSpeaker ? AudioRoute.SPEAKER : AudioRoute.EARPIECE);
				}
			});
		}
	}

	public void speakerOn() {
		setSpeaker(true);
	}

	public void speakerOff() {
		setSpeaker(false);
	}

	/**
	 * If an instance already exists, it only refreshes its GSM call state and returns it.
	 * Otherwise the build order matters: preferences load first, then initCore, then the
	 * CoreHolder registration, because getCore reads instance.core. The GSM check runs last, and
	 * an idle line counts as online for setCallState. The method is synchronized on the class, so
	 * two callers cannot build two instances.
	 */
	public static final synchronized LinphoneManager create(Context context, RootService service, CompositeListener listener, final SipEventListener callbackListener) {
		if (instance != null) {
			instance.refreshCallState();
			return instance;
		}

		instance = new LinphoneManager(context, service, listener, callbackListener);
		instance.loadPreferences();
		instance.initCore(context, service.getAppSetting());
		CoreHolder.setCore(CoreHolder.DEFAULT_KEY, LinphoneManager.getCore());
		instance.shuttingDown = false;
		instance.refreshCallState();

		TelephonyManager tman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isOnline = tman.getCallState() == TelephonyManager.CALL_STATE_IDLE;

		setCallState(isOnline);

		return instance;
	}

	/**
	 * Only stores collaborators, file paths and system services and resets destroyed; core stays
	 * null until initCore runs from create.
	 */
	private LinphoneManager(Context context, RootService service, CompositeListener listener, final SipEventListener callbackListener) {
		destroyed = false;

		this.callbackListener = callbackListener;
		this.service = service;
		this.context = context;
		dispatcher = new CoreListenerDispatcher(listener);

		// All resource files live in the app's private files directory. The config, CA and sound
		// paths below are built from it.
		filesDir = context.getFilesDir().getAbsolutePath();

		linphoneRcPath = filesDir + "/linphonerc";
		linphoneRcHiddenPath = filesDir + "/.linphonerc";

		rootCaPath = filesDir + "/rootca.pem";

		oldphoneMonoPath = filesDir + "/oldphone_mono.wav";
		ringbackPath = filesDir + "/ringback.wav";

		// Points at the same file as oldphoneMonoPath, just as toyMonoCopyPath does for
		// toyMonoPath. copyRawResources therefore writes each of these sounds only once, because
		// the second copy finds the file already there.
		oldphoneMonoCopyPath = filesDir + "/oldphone_mono.wav";

		toyMonoPath = filesDir + "/toy_mono.wav";
		toyMonoCopyPath = filesDir + "/toy_mono.wav";

		// Written on every construction; callState's soft-volume checks read this static field.
		telephonyHelper = AppSettings.getInstance(context);

		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		resources = context.getResources();
		// Stays RegistrationNone until registrationState accepts a report for the default
		// account's domain.
		registrationState = LinphoneCore.RegistrationState.RegistrationNone;
	}
	/**
	 * Returns the level parsed by updateRingtoneFromCall from the caller's ringtone header. It is
	 * 0 when the header is absent or not a number.
	 */
	public int getCallRingLevel() {
		return callRingLevel;
	}

	private int callRingLevel = 0;

	/**
	 * A listener already in the list is ignored, so adding it twice still gives one callback per
	 * event.
	 */
	public static void addListener(LinphoneListeners listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(LinphoneListeners listener) {
		listeners.remove(listener);
	}

	/**
	 * Each group preference is a single string, split on a long run of commas into words for a
	 * WordTrie. An unset preference gives "", so its trie gets one empty word. Both tries are
	 * replaced, not merged.
	 */
	public void loadCallerGroups() {
		String categorySet = preferences.getString(
				getResString(AppResources3.StringRes.pref_caller_group_one), "");
		callerGroupOne = new WordTrie();
		String[] categoryListOne = categorySet.split(",,,,,,,,,,,,,,,,,");
		for (String category : categoryListOne) {
			callerGroupOne.addWord(category);
		}

		categorySet = preferences.getString(
				getResString(AppResources3.StringRes.pref_caller_group_two), "");
		callerGroupTwo = new WordTrie();
		String[] categoryListTwo = categorySet.split(",,,,,,,,,,,,,,,,,");
		for (String category : categoryListTwo) {
			callerGroupTwo.addWord(category);
		}
	}

	/**
	 * Depends only on CallManager having a call, not on any of the video preferences below.
	 */
	public static boolean isVideoCallAllowed() {
		return CallManager.getInstance().hasCall();
	}

	/**
	 * Video counts as enabled unless the preference is stored as false. The two checks below also
	 * need this one to be true.
	 */
	public boolean isVideoEnabled() {
		return getResBool(AppResources3.StringRes.pref_video_enable_key, true);
	}

	public boolean isVideoAutoAccept() {
		return isVideoEnabled()
				&& getResBool(AppResources3.StringRes.pref_video_automatically_accept_video_key,
						true);
	}

	public boolean isVideoInitiated() {
		return isVideoEnabled()
				&& getResBool(
						AppResources3.StringRes.pref_video_initiate_call_with_video_key, true);
	}

	/**
	 * Besides the caller groups, sets RootLoginActivity's server-version flags from the version
	 * stored at the last login. An empty stored version is passed to
	 * AppUtils.isVersionNewerOrEqual as it is.
	 */
	public void loadPreferences() {
		loadCallerGroups();
		RootLoginActivity.appVersion = preferences.getString(
				getResString(AppResources3.StringRes.pref_last_login_server_version), "");
		RootLoginActivity.serverAtLeast30 = AppUtils.isVersionNewerOrEqual(RootLoginActivity.appVersion, "3.0");
		RootLoginActivity.serverAtLeast32 = AppUtils.isVersionNewerOrEqual(RootLoginActivity.appVersion, "3.2");
	}

	/**
	 * Overwrites the transport and codec preferences. TCP is on and UDP off, four codecs follow
	 * RootLoginActivity flags and the rest are off, and video is on only on SDK 5 or newer with a
	 * camera. Only preferences are written; applyCodecAndTransportConfig is what pushes codecs to
	 * the core. Without a core it does nothing.
	 */
	public void initSupportedPayloads() {
		LinphoneCore core = getCore();
		if (core == null) {
			return;
		}

		Logger2.info("Initializing supported payloads");
		Editor editor = preferences.edit();

		Version.hasFastCpu();

		editor.putBoolean(getResString(AppResources3.StringRes.pref_transport_tcp_key), true);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_transport_udp_key), false);

		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_gsm_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_pcma_key), RootLoginActivity.pcmaEnabled);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_pcmu_key), RootLoginActivity.pcmuEnabled);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_speex8_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_g722_key), RootLoginActivity.g722Enabled);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_speex16_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_speex32_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_ilbc_key), RootLoginActivity.ilbcEnabled);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_amr_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_amrwb_key), false);
		editor.putBoolean(getResString(AppResources3.StringRes.pref_codec_g729_key), false);
		if (!Version.sdkStrictlyBelow(5) && Hacks.hasCamera()) {
			editor.putBoolean(getResString(AppResources3.StringRes.pref_video_enable_key), true);
		} else {
			editor.putBoolean(getResString(AppResources3.StringRes.pref_video_enable_key), false);
		}

		// commit writes synchronously, so the values are on disk before the method returns.
		editor.commit();
	}

	/**
	 * Outgoing calls are always labelled "Outgoing"; incoming calls are "Missed" when the core's
	 * log status is Missed and "Incoming" otherwise. The timestamp is passed as a string, and each
	 * end contributes its URI, display name and domain.
	 */
	public static CallLogEntry toCallLogEntry(Context context, LinphoneCallLog input) {
		String direction = input.getDirection() == CallDirection.Incoming ? "CallIncoming" : "CallOutgoing";
		String status;

		String missedTitle = "Missed";
		String incomingTitle = "Incoming";
		String outgoingTitle="Outgoing";

		if (direction.equals("CallOutgoing")) {
			status = outgoingTitle;
		} else {
			status = (input.getStatus() == LinphoneCallLog.CallStatus.Missed) ? missedTitle : incomingTitle;
		}

		return new CallLogEntry(input.getCallId(), "" + input.getTimestamp(), CallLogEntry.resolveType(context, AppModule.isFeatureFour()), input.getCallDuration(), input.getFrom().asStringUriOnly(), CallManager.getDisplayName(context, input.getFrom()), input.getFrom().getDomain(), input.getTo().asStringUriOnly(), CallManager.getDisplayName(context, input.getTo()), input.getTo().getDomain(), direction, status, input.getStartDate(), CallManager.getCallDetails(context, input));
	}

	/**
	 * Thrown by applyCodecAndTransportConfig when the core rejects codec or account settings.
	 * initCore catches it as ContactException and keeps starting.
	 */
	public static class WrongSettingsException extends ContactException {
		public WrongSettingsException() {
			super();
		}

		public WrongSettingsException(String message, Throwable previous) {
			super(message, previous);
		}
	}

	/**
	 * The sound files and the root CA are written only when missing, but linphonerc is rewritten
	 * every time, so the packaged config replaces the earlier one on each start. An IOException
	 * propagates to initCore's catch, and then no core is created.
	 */
	private void copyRawResources() throws IOException {
		copyRawResource(AppResources3.RawRes.oldphone_mono, oldphoneMonoPath);
		copyRawResource(AppResources3.RawRes.ringback, ringbackPath);
		copyRawResource(AppResources3.RawRes.toy_mono, toyMonoCopyPath);
		copyRawResource(AppResources3.RawRes.oldphone_mono, oldphoneMonoCopyPath);
		copyRawResource(AppResources3.RawRes.toy_mono, toyMonoPath);
		writeRawResource(AppResources3.RawRes.linphonerc, new File(linphoneRcPath).getName());
		copyRawResource(AppResources3.RawRes.rootca, new File(rootCaPath).getName());
	}

	/**
	 * Skips the write when the target file already exists, so files written earlier survive later
	 * starts.
	 */
	private void copyRawResource(int ressource, String target) throws IOException {
		File lFileToCopy = new File(target);
		if (!lFileToCopy.exists()) {
			writeRawResource(ressource, lFileToCopy.getName());
		}
	}

	/**
	 * Copies the raw resource through an 8048-byte buffer into a private app file named target,
	 * replacing any existing file. target must be a bare file name, because openFileOutput rejects
	 * path separators.
	 */
	private void writeRawResource(int ressource, String target) throws IOException {
		FileOutputStream lOutputStream = context.openFileOutput(target, 0);
		InputStream lInputStream = resources.openRawResource(ressource);
		try {
			int readByte;
			byte[] buff = new byte[8048];
			while ((readByte = lInputStream.read(buff)) != -1) {
				lOutputStream.write(buff, 0, readByte);
			}
			lOutputStream.flush();
		} finally {
			lOutputStream.close();
			lInputStream.close();
		}
	}

	/**
	 * Only the exact value "srtp" turns SRTP on; any other value, including an unset preference,
	 * means no media encryption.
	 */
	void updateEncryption() {
		String currentValue = getResPref(AppResources3.StringRes.pref_encryption_key, "");
		core.setMediaEncryption("srtp".equals(currentValue) ? LinphoneCore.MediaEncryption.SRTP : LinphoneCore.MediaEncryption.None);
	}

	/**
	 * Does nothing without a core or when the core was built without tunnel support. When the
	 * tunnel is not needed, it is disabled, and in "auto" mode the core is also asked to detect on
	 * its own whether a tunnel is needed.
	 */
	public void updateTunnel(NetworkInfo connectedInfo) {
		if (core == null)
			return;

		if (!core.isTunnelAvailable())
			return;

		if (shouldUseTunnel(connectedInfo)) {
			Logger2.info("Tunnel need to be activated");
			core.tunnelEnable(true);
		} else {
			Logger2.info("Tunnel should not be used");
			String mode = getString(getResString(AppResources3.StringRes.pref_tunnel_mode_key),
					getResString(AppResources3.StringRes.default_tunnel_mode_entry_value));
			core.tunnelEnable(false);
			if (getResString(AppResources3.StringRes.tunnel_mode_entry_value_auto).equals(mode)) {
				core.tunnelAutoDetect();
			}
		}
	}

	/**
	 * Returns true in "always" mode, or in "3G only" mode when the active network is not Wi-Fi.
	 * For example, mobile data in 3G-only mode gives true, and Wi-Fi in the same mode gives false.
	 * No network at all gives false.
	 */
	private boolean shouldUseTunnel(NetworkInfo networkInfo) {
		if (networkInfo == null) {
			Logger2.info("No connectivity: tunnel should be disabled");
			return false;
		}

		String mode = getString(getResString(AppResources3.StringRes.pref_tunnel_mode_key),
				getResString(AppResources3.StringRes.default_tunnel_mode_entry_value));

		if (getResString(AppResources3.StringRes.tunnel_mode_entry_value_always).equals(mode)) {
			return true;
		} else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
				&& getResString(AppResources3.StringRes.tunnel_mode_entry_value_3G_only).equals(mode)) {
			Logger2.info("need tunnel: 'no wifi' connection");
			return true;
		}
		return false;
	}

	/**
	 * Replaces the tunnel server list with one server and then applies updateTunnel for the
	 * current network, so the servers exist before the tunnel may be enabled.
	 */
	private void configureTunnel() {
		if (!core.isTunnelAvailable())
			return;

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		core.tunnelCleanServers();

		// Only the host and the main port are configurable; the UDP mirror port and the last value
		// passed to the core are fixed.
		int mainPort = 443;
		int remoteUdpMirrorPort = 12345;
		int second = 500;
		String mainHost = getResString(AppResources3.StringRes.tunnel_host);

		// A host in the string resources wins; the user's tunnel host preference is used only when
		// the resource is empty.
		if (mainHost == null || mainHost.length() == 0) {
			mainHost = preferences.getString(getResString(AppResources3.StringRes.pref_tunnel_host_key), "");
		}

		String mainPortStr = getResPref(AppResources3.StringRes.pref_tunnel_port_key, String.valueOf(mainPort));

		// A port preference that is not a number throws NumberFormatException here. That escapes
		// applyCodecAndTransportConfig and is caught by initCore's outer handler.
		core.tunnelAddServerAndMirror(mainHost, Integer.parseInt(mainPortStr), remoteUdpMirrorPort, second);

		updateTunnel(info);
	}

	/**
	 * Rebuilds the core's accounts from the unsuffixed preference keys only, and always makes that
	 * account the default. The dial prefix, "+" escaping and quality reporting are then applied to
	 * whichever account is the default.
	 */
	public void reloadProxyConfigs() throws LinphoneCoreException {
		core.clearAuthInfos();
		core.clearProxyConfigs();

		configureAccount("", true);

		LinphoneProxyConfig config = core.getDefaultProxyConfig();
		if (config != null) {
			String value = getResPref(AppResources3.StringRes.pref_prefix_key, null);
			if (value != null) {
				config.setDialPrefix(value);
			}
			config.setDialEscapePlus(getResBool(AppResources3.StringRes.pref_escape_plus_key, false));
			config.setQualityReportingInterval(10);
			config.setQualityReportingCollector(null);
			config.enableQualityReporting(true);
		}

	}


	/**
	 * Removes all auth info and proxies, then registers each account slot. For example, an
	 * extra-account count of 3 reads the keys with the suffixes "", "1" and "2". Slots marked
	 * disabled are skipped, and the slot equal to the default-account preference (0 when unset)
	 * becomes the default.
	 */
	public void configureAccounts() throws LinphoneCoreException {
		core.clearAuthInfos();
		core.clearProxyConfigs();

		for (int i = 0; i < getExtraAccountCount(); i++) {

			String index = "";
			if (i != 0) {
				index = String.valueOf(i);
			}
			if (getBool(getResString(AppResources3.StringRes.pref_disable_account_key) + index, false))
				continue;

			boolean isDefaultAccount = false;
			if (i == getResInt(AppResources3.StringRes.pref_default_account_key, 0))
				isDefaultAccount = true;

			configureAccount(index, isDefaultAccount);
		}

		// Runs after every slot is added, so it reaches the default account even when that was not
		// the last slot configured.
		LinphoneProxyConfig config = core.getDefaultProxyConfig();
		if (config != null) {
			String value = getResPref(AppResources3.StringRes.pref_prefix_key, null);
			if (value != null) {
				config.setDialPrefix(value);
			}
			config.setDialEscapePlus(getResBool(AppResources3.StringRes.pref_escape_plus_key, false));
			config.setQualityReportingInterval(10);
			config.setQualityReportingCollector(null);
			config.enableQualityReporting(true);
		}

	}

	/**
	 * Returns null without touching the core when any argument is null or empty. Otherwise the
	 * auth info is added first, and it stays even if creating the proxy then fails, in which case
	 * the stack trace is printed and null is returned. On success, the new proxy becomes the
	 * default.
	 */
	public LinphoneProxyConfig addSipAccount(String username, String password, String domain, boolean isDefaultAccount) {
		if (username == null || username.isEmpty() || password == null || password.isEmpty() ||
				domain == null || domain.isEmpty() ) {
			Log.e("LinphoneManager", "Fail to register sip account: Invalid Argument");
			return null;
		}

		LinphoneAuthInfo info = LinphoneCoreFactory.instance().createAuthInfo(username, password, null, null);
		core.addAuthInfo(info);

		String serverAddr = getResPref(AppResources3.StringRes.pref_server_port_key, "");
		LinphoneProxyConfig config = null;
		// The optional server-port preference is appended to both identity and proxy. For example,
		// user 1001, domain host and port 5061 give "sip:1001@host:5061".
		String identity = "sip:" + username + "@" + domain + (serverAddr.length()>0? ":"+serverAddr : "");

		String proxy = "sip:" + domain + (serverAddr.length()>0? ":"+serverAddr : "");

		String route;
		String protocol = PreferenceManager.getDefaultSharedPreferences(context).getString(getResString(AppResources3.StringRes.pref_protocol_key), "");

		// With "tls", the proxy and route become "<sip:host:5061;transport=tls>" and the identity
		// also gets ";transport=tls". Any other protocol value, even an unset one, gives a TCP
		// proxy and leaves the identity unchanged.
		if ("tls".equals(protocol)) {
			proxy = "<" + proxy +";transport=tls>";
			identity = identity + ";transport=tls";
			route = proxy;
		} else {
			proxy = "<" + proxy +";transport=tcp>";
			route = proxy;
		}

		try {
			boolean proxyEnabled = true;
			config = core.createProxyConfig(identity,
					proxy,
					route, proxyEnabled);

			config.setQualityReportingInterval(10);
			config.setQualityReportingCollector(null);
			config.enableQualityReporting(true);
			core.addProxyConfig(config);
			core.setDefaultProxyConfig(config);

		} catch (LinphoneCoreException e) {
			e.printStackTrace();
			config = null;
		}
		return config;
	}

	/**
	 * Each proxy is edited to stop publishing, quality reporting and registration before it is
	 * removed. done() is what applies the changes, so the server is told to unregister before the
	 * list is cleared.
	 */
	public void clearAllSipAccounts() {
		Log.d("LinphoneManager", "clearAllSipAccount");
		LinphoneProxyConfig[] proxyConfigs = core.getProxyConfigList();
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			cfg.edit();
			cfg.enablePublish(false);
			cfg.enableQualityReporting(false);
			cfg.enableRegister(false); // Unregister
			cfg.done();
		}
		core.clearAuthInfos();
		core.clearProxyConfigs();
	}

	/**
	 * Without a username or password the slot is skipped entirely. With both but no domain, only
	 * the auth info is added and no proxy is created.
	 */
	private void configureAccount(String index, boolean isDefaultAccount) throws LinphoneCoreException {
		final String username = getString(getResString(AppResources3.StringRes.pref_username_key) + index, null);
		final String passwd = getString(getResString(AppResources3.StringRes.pref_passwd_key) + index, null);
		final String domain = getString(getResString(AppResources3.StringRes.pref_domain_key) + index, null);
		if (username == null || username.length()<=0 || passwd == null) {
			return;
		}
		LinphoneAuthInfo info = LinphoneCoreFactory.instance().createAuthInfo(username, passwd, null, null);
		core.addAuthInfo(info);

		if (domain == null || domain.length()<=0)
			return;

		String serverAddr = getResPref(AppResources3.StringRes.pref_server_port_key, "");
		LinphoneProxyConfig config = null;
		String identity = "sip:" + username + "@" + domain + (serverAddr.length()>0? ":"+serverAddr : "");

		// The proxy preference falls back to the domain and always gets a "sip:" prefix. For
		// example, "proxy.host" with port 5060 becomes "sip:proxy.host:5060", and then
		// "<sip:proxy.host:5060;transport=tcp>" below.
		String proxy = getString(getResString(AppResources3.StringRes.pref_proxy_key) + index, null);

		if (proxy == null || proxy.length() == 0) {
			proxy = "sip:" + domain;
		}

		if (!proxy.startsWith("sip:")) {
			proxy = "sip:" + proxy;
		}

		proxy += (serverAddr.length()>0? ":"+serverAddr : "");

		String route;
		String protocol = PreferenceManager.getDefaultSharedPreferences(context).getString(getResString(AppResources3.StringRes.pref_protocol_key), "");

		if ("tls".equals(protocol)) {
			proxy = "<" + proxy +";transport=tls>";
			identity = identity + ";transport=tls";
			route = proxy;
		} else {
			proxy = "<" + proxy +";transport=tcp>";
			route = proxy;
		}

		boolean proxyEnabled = true;
		// The proxy is created without a route; the route is set after it is added to the core,
		// and done() then applies the edit.
		config = core.createProxyConfig(identity,
				proxy,
				null, proxyEnabled);

		config.setQualityReportingInterval(10);
		config.setQualityReportingCollector(null);
		config.enableQualityReporting(true);
		core.addProxyConfig(config);
		config.setRoute(route);
		config.done();
		if (isDefaultAccount) {
			core.setDefaultProxyConfig(config);
		}
	}

	/**
	 * The audio and video port preferences are only parsed here. A dash range with a non-numeric
	 * half throws NumberFormatException to the caller, while a single malformed value is
	 * swallowed.
	 */
	private void configurePorts()
				throws NumberFormatException {
		int defaultAudioPort = Integer.parseInt(getResString(AppResources3.StringRes.default_audio_port));
		int defaultVideoPort = Integer.parseInt(getResString(AppResources3.StringRes.default_video_port));
		String currentAudioRange = getResPref(AppResources3.StringRes.pref_audio_port_key, String.valueOf(defaultAudioPort));
		String currentVideoRange = getResPref(AppResources3.StringRes.pref_video_port_key, String.valueOf(defaultVideoPort));

		if (currentAudioRange.contains("-")) {
			String[] parts = currentAudioRange.split("-");
			Integer.parseInt(parts[0]);
			Integer.parseInt(parts[1]);
		} else {
			try {
				Integer.parseInt(currentAudioRange);
			} catch (NumberFormatException nfe) {
			}
		}

		if (currentVideoRange.contains("-")) {
			String[] parts = currentVideoRange.split("-");
			Integer.parseInt(parts[0]);
			Integer.parseInt(parts[1]);
		} else {
			try {
				Integer.parseInt(currentVideoRange);
			} catch (NumberFormatException nfe) {
			}
		}


		// Both audio and video always get the range 10000 to 20000, whatever the preferences say.
		core.setAudioPortRange(10000, 20000);
		core.setVideoPortRange(10000, 20000);
	}

	/**
	 * Parses the key as an int and falls back to defValue. For example, "abc" with a default of
	 * "30" gives 30. A default that is not a number throws NumberFormatException.
	 */
	private int parseIntPref(String key, String defValue) {
		return parseIntOr(key, Integer.parseInt(defValue));
	}

	private int parseIntOr(String key, int defValue) {
		try {
			return Integer.parseInt(key);
		} catch (NumberFormatException nfe) {
		}
		return defValue;
	}

	/**
	 * Applies the tunnel, transports, encryption, video policy, ports, incoming timeout, codecs,
	 * DTMF modes and primary contact, then rebuilds the accounts. Codec or account errors from the
	 * core come out as WrongSettingsException, while other runtime errors such as bad port strings
	 * pass through unchanged.
	 */
	public void applyCodecAndTransportConfig() throws WrongSettingsException {
		configureTunnel();

		String protocol = PreferenceManager.getDefaultSharedPreferences(context).getString(getResString(AppResources3.StringRes.pref_protocol_key), "");
		Transports transports = new Transports();
		transports.udp = 0;
		// With Linphone's transport values, 0 disables a transport and -1 picks a random port.
		// "tls" therefore means TLS only and anything else means TCP only, and UDP is always off.
		// placeCall relies on tls being -1 to mark TLS.
		transports.tcp = "tls".equals(protocol) ? 0 : -1;
		transports.tls = !"tls".equals(protocol) ? 0 : -1;
		core.setSignalingTransportPorts(transports);
		Logger2.info(core.getSignalingTransportPorts().toString());

		updateEncryption();

		core.setVideoPolicy(isVideoInitiated(), isVideoAutoAccept());

		configurePorts();

		String defaultTimeout = getResString(AppResources3.StringRes.pref_incoming_call_timeout_default);
		String value = getResPref(AppResources3.StringRes.pref_incoming_call_timeout_key, defaultTimeout);
		int timeout = parseIntPref(value, defaultTimeout);
		core.setIncomingTimeout(timeout);

		try {

			// Every audio codec is disabled first, so only the codecs enabled below end up active,
			// whatever the core's defaults were.
			for (final PayloadType pt : core.getAudioCodecs()) {
				core.enablePayloadType(pt, false);
			}

			if (RootLoginActivity.ilbcEnabled) {
				PayloadType pt = core.findPayloadType("iLBC");
				if (pt != null) {
					core.enablePayloadType(pt, true);
				}
			}

			if (RootLoginActivity.g722Enabled) {
				PayloadType pt = core.findPayloadType("G722");
				if (pt != null) {
					core.enablePayloadType(pt, true);
				}
			}

			if (RootLoginActivity.pcmuEnabled) {
				PayloadType pt = core.findPayloadType("PCMU");
				if (pt != null) {
					core.enablePayloadType(pt, true);
				}
			}

			if (RootLoginActivity.pcmaEnabled) {
				PayloadType pt = core.findPayloadType("PCMA");
				if (pt != null) {
					core.enablePayloadType(pt, true);
				}
			}

			// The two DVC-2 variants are found by clock rate and given fixed payload numbers; the
			// 48000 variant also gets its receive format parameters. Each is enabled only if the
			// core knows the codec.
			PayloadType pt = core.findPayloadType("DVC-2", 8000);
			if (pt != null) {
				core.setPayloadTypeNumber(pt, 98);
				core.enablePayloadType(pt, true);
			}

			pt = core.findPayloadType("DVC-2", 48000);
			if (pt != null) {
				pt.setRecvFmtp("mode=cc;version=1;source=client");
				core.setPayloadTypeNumber(pt, 97);
				core.enablePayloadType(pt, true);
			}

			// enablePayload turns on only H264, and only when both the video UI preference and
			// RootLoginActivity's H264 flag are set; all other video codecs are turned off.
			for (final PayloadType pt1 : core.getVideoCodecs()) {
				enablePayload(pt1);
			}

			core.enableEchoCancellation(true);

		} catch (LinphoneCoreException lce) {
			throw new WrongSettingsException(getResString(AppResources3.StringRes.wrong_settings), lce);
		}

		// This local variable shadows the videoEnabled field. Capture and display both follow the
		// stored video preference.
		boolean videoEnabled = isVideoEnabled();
		core.enableVideo(videoEnabled, videoEnabled);

		// No STUN server and no firewall traversal, so the core uses its local addresses as they
		// are.
		core.setStunServer(null);
		core.setFirewallPolicy((FirewallPolicy.NoFirewall));

		core.setUseRfc2833ForDtmfs(
				getResBool(AppResources3.StringRes.pref_rfc2833_dtmf_key, resources.getBoolean(AppResources3.BoolRes.pref_rfc2833_dtmf_default)));
		core.setUseSipInfoForDtmfs(
				getResBool(AppResources3.StringRes.pref_sipinfo_dtmf_key, resources.getBoolean(AppResources3.BoolRes.pref_sipinfo_dtmf_default)));

		// Both values fall back to string resources when the preferences are unset.
		String displayName = getResPref(AppResources3.StringRes.pref_display_name_key, getResString(AppResources3.StringRes.pref_display_name_default));
		String userName = getResPref(AppResources3.StringRes.pref_user_name_key, getResString(AppResources3.StringRes.pref_user_name_default));

		core.setPrimaryContact(displayName, userName);



		try {
			configureAccounts();
		} catch (LinphoneCoreException lce) {
			throw new WrongSettingsException(getResString(AppResources3.StringRes.wrong_settings), lce);
		}
	}

	/**
	 * Reads the active network and tells the core whether it is reachable. A disconnected or
	 * missing network marks it unreachable; a connected one updates the tunnel and marks it
	 * reachable. Other states, such as connecting, change nothing. The push-to-talk service is
	 * told about either change only when the videoEnabled field is set.
	 */
	public void updateNetworkState() {
		ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		Intent intent = new Intent(context, PushToTalkService.class);
		if (netInfo == null || netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
			Logger2.warn("No connectivity: setting network unreachable");
			core.setNetworkReachable(false);
			if (videoEnabled) {
				intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCall(context));
				intent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_DISCONNECTED");
				context.startService(intent);
			}
		} else if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
			updateTunnel(netInfo);

			int curtype = netInfo.getType();
			// When the network type changes, for example from Wi-Fi to mobile, reachability is
			// dropped and restored so the core treats it as a new network. The first connection
			// after start also counts, because lastNetworkType begins at -1.
			if (curtype != lastNetworkType) {
				Logger2.warn("Connectivity has changed.");
				core.setNetworkReachable(false);
			}
			core.setNetworkReachable(true);
			lastNetworkType = curtype;
			// Starts the messaging service only when messaging is enabled, a profile address
			// exists and the messaging store is not yet open, so repeated network events do not
			// start it twice.
			if (AppUtils.isMessagingEnabled(context) && !SessionManager.getProfileAddress(context).isEmpty() && Messaging.getInstance().getDataStore() == null) {
				((RootApplication)service.getApplication()).startMessagingService();
			}
			((RootApplication)service.getApplication()).onNetworkConnected();

			if (videoEnabled) {
				intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCall(context));
				intent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_CONNECTED");
				context.startService(intent);
			}
		}
	}

	/**
	 * Picks the id of the last front-facing camera reported; without one, camera id 0 is used.
	 */
	public void updateVideoDevice() {
		LinphoneCore core = getCore();
		if (core == null) {
			return;
		}

		int id = 0;
		for (AndroidCamera androidCamera : AndroidCameraConfiguration.retrieveCameras()) {
			if (androidCamera.frontFacing) {
				id = androidCamera.id;
			}
		}

		core.setVideoDevice(id);
	}

	public void enableCamera(LinphoneCall call, boolean enable) {
		if (call != null) {
			call.enableCamera(enable);
		}
	}

	/**
	 * Stays silent when the system "dtmf_tone" setting is 0. A missing setting is treated as on.
	 * The duration of -1 keeps the tone going until stopDtmf, which callState calls on every state
	 * change.
	 */
	public void playDtmf(ContentResolver resolver, char digit) {
		try {
			if (Settings.System.getInt(resolver, "dtmf_tone") == 0) {
				return;
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		LinphoneCore lc = getCore();
		if (lc == null) {
			return;
		}
		lc.playDtmf(digit, -1);
	}

	/**
	 * Only H264 can be enabled, and only when both the video UI preference (default true) and
	 * RootLoginActivity.h264Enabled are set; every other video codec is disabled.
	 */
	void enablePayload(PayloadType pt) throws LinphoneCoreException {
		String mime = pt.getMime();

		boolean video = preferences.getBoolean(getResString(AppResources3.StringRes.pref_enable_disable_video_ui), true);
		boolean enable = video && RootLoginActivity.h264Enabled;

		core.enablePayloadType(pt, "H264".equals(mime) ? enable : false);
	}

	/**
	 * shuttingDown is set and the timer is cancelled before core.destroy, so no iterate runs on a
	 * destroyed core. A runtime error during destroy is printed, and the finally block still
	 * unregisters the receivers and clears core and instance. unregisterReceiver throws
	 * IllegalArgumentException for a receiver that was never registered, which happens if initCore
	 * failed before registering them.
	 */
	private void releaseCore() {
		BluetoothManager.getInstance(context).destroy();
		try {
			shuttingDown = true;
			scheduler.cancel();
			core.destroy();
		} catch (RuntimeException re) {
			re.printStackTrace();
		} finally {
			context.unregisterReceiver(keepAliveReceiver);
			context.unregisterReceiver(headsetReceiver);
			context.unregisterReceiver(bluetoothReceiver);
			core = null;
			instance = null;
		}
	}

	/**
	 * Synchronized on the class, like the timer task in initCore, so destruction cannot run in the
	 * middle of an iterate. A second call with no instance does nothing.
	 */
	public static synchronized void destroyInstance() {
		if (instance == null) {
			return;
		}

		destroyed = true;
		instance.releaseCore();
	}

	/**
	 * Returns null when no instance exists or when the instance's core was never created or has
	 * been released.
	 */
	public static synchronized final LinphoneCore getCore() {
		LinphoneManager core = getInstance();
		if (core != null) {
			return core.core;
		}
		return null;
	}

	public static final synchronized LinphoneManager getInstance() {
		return instance;
	}

	/**
	 * Unlike getCore, it logs an error and returns null once destroyInstance has run, until a new
	 * instance is constructed.
	 */
	public static synchronized LinphoneCore getCoreIfAvailable() {
		if (destroyed) {
			Logger2.error("Trying to get linphone core while LinphoneManager already destroyed");
			return null;
		}

		return getCore();
	}

	/**
	 * The core, or null when it is not running (the name most callers use for
	 * getCoreIfAvailable).
	 */
	public static synchronized LinphoneCore clearCallHistoryTimer() {
		return getCoreIfAvailable();
	}

	/**
	 * Filters the shared static listener list by type. The result is a new list, so callers can
	 * iterate it even if listeners change meanwhile.
	 */
	private <T> List<T> getListeners(Class<T> filter) {
		List<T> retval = new ArrayList<T>();
		for (LinphoneListeners listener : listeners) {
			if (filter.isInstance(listener)) {
				retval.add((T) listener);
			}
		}
		return retval;
	}

	/**
	 * Reads the GSM state once for callStopped and again for the ringing flag; anything other than
	 * idle counts as stopped. It does nothing before the instance exists.
	 */
	void refreshCallState() {
		if (LinphoneManager.instance == null)
			return;

		TelephonyManager tman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (tman.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			LinphoneManager.instance.callStopped = false;
		} else {
			LinphoneManager.instance.callStopped = true;
		}

		setIncomingRingAllowed(tman.getCallState() == TelephonyManager.CALL_STATE_RINGING);
	}

	private String getResString(int resId) {
		return resources.getString(resId);
	}

	private boolean getResBool(int resId, boolean defaultValue) {
		return preferences.getBoolean(resources.getString(resId), defaultValue);
	}

	private boolean getBool(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	private String getResPref(int resId, String defaultValue) {
		return preferences.getString(resources.getString(resId), defaultValue);
	}

	private int getResInt(int resId, int defaultValue) {
		return preferences.getInt(resources.getString(resId), defaultValue);
	}

	private String getResStringOrDefault(int resId, int defaultResId) {
		return preferences.getString(resources.getString(resId), resources.getString(defaultResId));
	}

	private String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/**
	 * A count of 1 by default, so configureAccounts reads only the first, unsuffixed account slot.
	 */
	private int getExtraAccountCount() {
		return preferences.getInt(getResString(AppResources3.StringRes.pref_extra_accounts), 1);
	}

	/**
	 * The arguments are not used; the network state is always read again from the system.
	 */
	public void onConnectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		updateNetworkState();
	}

	/**
	 * Each registered RootMainActivity decides on the incoming subscription through
	 * autoAcceptFriend.
	 */
	@Override
	public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lFriend, String url) {
		List<? extends LinphoneListeners> lstnrs = getListeners(RootMainActivity.class);
		for (LinphoneListeners listener : lstnrs) {
			RootMainActivity main = (RootMainActivity) listener;
			main.autoAcceptFriend(lFriend, url);
		}
	}

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
		List<? extends LinphoneListeners> lstnrs = getListeners(RootMainActivity.class);
		for (LinphoneListeners instance: lstnrs) {
			RootMainActivity main = (RootMainActivity) instance;
			main.onFriendChanged(lf);
		}
	}

	@Override
	public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
		Logger2.info("DTMF received: " + dtmf);
	}

	/**
	 * Keeps the last core status text and forwards it to the delegate only; the static listeners
	 * do not get it.
	 */
	@Override
	public void displayStatus(LinphoneCore lc, String message) {
		displayStatus = message;
		dispatcher.onInfo(message);
	}


	@Override
	public void displayMessage(LinphoneCore lc, String message) {

	}

	@Override
	public void displayWarning(LinphoneCore lc, String message) {

	}

	/**
	 * Cleans the typed number unless it is a voicemail or conference entry. Then it either opens
	 * GetPresenceActivity with the field kept in pendingEditText, when video preview is on, or
	 * places the call directly. Without a core it does nothing.
	 */
	public void newOutgoingCall(EditableText textField) {
		if (core == null) {
			return;
		}

		String typed = textField.getText().toString();
		if (typed.equals("Voicemail-Centre") || typed.contains("Conference-")) {
			// do not reformat these fake numbers
		} else {
			// Spaces and parentheses are removed everywhere, but dashes only before "@". For
			// example, "(555) 12-34@host-a" becomes "5551234@host-a".
			typed = typed.trim().replace(" ", "").replace("(", "").replace(")", "");
			if (typed.contains("@")) {
				String domain = typed.substring(typed.indexOf("@"), typed.length());
				typed = typed.substring(0, typed.indexOf("@"));
				typed = typed.replace("-","");
				typed = typed + domain;
			}
			else {
				typed = typed.replace("-","");
			}

			textField.setText(typed);
		}

		if (videoPreviewEnabled) {
			pendingEditText = textField;
			Intent intent = new Intent(context, GetPresenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
			context.startActivity(intent);
		} else {
			placeCall(textField);
		}
	}

	public EditableText getPendingEditText() {
		return pendingEditText;
	}

	/**
	 * This is not the video preference. The flag gates the push-to-talk service intents, the
	 * custom event handling in subscriptionStateChanged and the audio reset at call end.
	 */
	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	/**
	 * Turning preview on also applies disableVideoByDefault, which changes anything only the first
	 * time, while its preference key is still absent.
	 */
	public void setVideoPreviewEnabled(boolean videoPreviewEnabled) {
		this.videoPreviewEnabled = videoPreviewEnabled;
		if (videoPreviewEnabled) {
			disableVideoByDefault(core, context);
		}
	}

	/**
	 * Runs once per install: when the video UI key already exists, the user's choice stands.
	 * Otherwise it stores false and turns off video and H264 in the core.
	 */
	public void disableVideoByDefault(LinphoneCore core, Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(AppResources3.StringRes.pref_enable_disable_video_ui);
		if (prefs.contains(key))
			return;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, false).apply();
		core.enableVideo(false, false);
		PayloadType pt = core.findPayloadType("H264");
		if(pt != null) {
			try {
				core.enablePayloadType(pt, false);
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Normalizes the typed text against the default account. A self-call, when forbidden by
	 * resources, only signals onPlaybackStopped. With no network a toast is shown and no call is
	 * placed. Video is requested only on video-capable builds with both the enable and initiate
	 * preferences set, and a failing placeCall signals onPlaybackStarted.
	 */
	public void placeCall(EditableText textField) {
		pendingEditText = null;

		Transports t = core.getSignalingTransportPorts();
		Logger2.info(t.toString());

		String address = textField.getText().toString();
		LinphoneAddress lAddress = core.getDefaultProxyConfig().normalizeSipUri(address);

		if (resources.getBoolean(AppResources3.BoolRes.forbid_self_call)
				&& core.isMyself(lAddress.asStringUriOnly())) {
			dispatcher.onPlaybackStopped();
			return;
		}

		// A display name from the field overrides the name normalizeSipUri produced.
		if (textField.getDisplayedName() != null && !textField.getDisplayedName().isEmpty()) {
			lAddress.setDisplayName(textField.getDisplayedName());
		}

		// tls equals -1 only when applyCodecAndTransportConfig chose TLS, so the call URI follows
		// the configured transport.
		if (t.tls == -1) {
			lAddress.setTransport(TransportType.LinphoneTransportTls);
		}

		if (!core.isNetworkReachable()) {
			Toast.makeText(context, getResString(AppResources3.StringRes.error_network_unreachable),
					Toast.LENGTH_LONG).show();
		} else {
			try {
				if (Version.isVideoCapable()) {
					boolean prefVideoEnable = isVideoEnabled();
					boolean prefInitiateWithVideo = getResBool(
							AppResources3.StringRes.pref_video_initiate_call_with_video_key,
							false);
					CallManager.getInstance().placeCall(lAddress, prefVideoEnable && prefInitiateWithVideo);
				} else {
					CallManager.getInstance().placeCall(lAddress, false);
				}
			} catch (LinphoneCoreException e) {
				dispatcher.onPlaybackStarted();
			}
		}
	}

	/**
	 * Tries the display name, then the user name, then the whole address text (when longer than
	 * one character), then the "unknown caller" string. A null address goes straight to that
	 * string.
	 */
	public static String getDisplayNameFor(Resources r, LinphoneAddress address) {
		if (address == null) {
			return r.getString(AppResources3.StringRes.unknown_incoming_call_name);
		}

		String displayName = address.getDisplayName();
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}

		String username = address.getUserName();
		if (username != null && username.length() > 0) {
			return username;
		}

		String sipUri = address.toString();
		if (sipUri != null && sipUri.length() > 1) {
			return sipUri;
		}

		return r.getString(AppResources3.StringRes.unknown_incoming_call_name);
	}

	/**
	 * Turns the camera on for the core's current call and reports whether CallManager holds a
	 * call; it does not accept the call itself.
	 */
	public boolean acceptPendingCall() {
		enableCamera(core.getCurrentCall(), true);
		return isVideoCallAllowed();
	}

	/**
	 * Returns false, after logging, when the core refuses the parameters, so callers can keep the
	 * call ringing.
	 */
	public boolean acceptCallWithParams(LinphoneCall aCall, LinphoneCallParams params) {
		try {
			core.acceptCallWithParams(aCall, params);
			return true;
		} catch (LinphoneCoreException e) {
			Logger2.info(e, "Accept call failed");
			return false;
		}
	}

	/**
	 * Before SDK 15 the volume is emulated with playback gain: for example, volume 5 of 7 with
	 * step 0 gives a gain of (5 - 7) * 4 = -8, and full volume gives 0. Newer SDKs move the voice
	 * and music streams one notch, up or down by the sign of step, without showing UI.
	 */
	public void adjustVolume(int step) {
		if (Build.VERSION.SDK_INT < 15) {
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			int nextVolume = currentVolume + step;
			if (nextVolume > maxVolume) {
				nextVolume = maxVolume;
			}
			if (nextVolume < 0) {
				nextVolume = 0;
			}
			core.setPlaybackGain((nextVolume - maxVolume) * 4);
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, step < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, step < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
		}
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
	}

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
		// The encryption flag and the authentication token travel through onCallEvent's two extra
		// arguments.
		dispatcher.onCallEvent(call, encrypted, authenticationToken);
	}

	@Override
	public void show(LinphoneCore lc) {

	}

	/**
	 * The dial field as seen by newOutgoingCall and placeCall: the typed text, which may be
	 * rewritten, and an optional display name.
	 */
	public static interface EditableText {

		void setText(CharSequence s);

		void setDisplayedName(String s);

		CharSequence getText();

		String getDisplayedName();

	}

	@Override
	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
	}

	/**
	 * Orders contacts by their toString, lower-cased and trimmed, so "  bob" sorts with "Bob".
	 */
	static class NameComparator implements Comparator {
		@Override
		public int compare(Object first, Object second) {
			return this.compareEntries((ContactDetails2)first, (ContactDetails2)second);
		}

		public int compareEntries(ContactDetails2 entry1, ContactDetails2 entry2) {
			return entry1.toString().toLowerCase().trim().compareTo(entry2.toString().toLowerCase().trim());
		}
	}

	/**
	 * Sorts the registry's list in place, then marks group headers, which only makes sense after
	 * sorting.
	 */
	static void sortContacts(Context context) {
		List contacts = ContactsRegistry.getInstance(context).getContacts(context);
		if (contacts != null) {
			Collections.sort(contacts, new NameComparator());
			ContactLookup.markGroupHeaders(context, contacts);
		}
	}

	/**
	 * Runs the contact sync task on the UI thread of the current CallState screen; it does nothing
	 * without that screen or its root view.
	 */
	static void postContactRefresh() {
		if (CallState.instance == null) {
			return;
		}

		View v = CallState.instance.getRootView();
		Logger2.info("v is " + v);
		if (v != null) {
			v.post(ContactSyncTask.getInstance());
		}
	}

	public LinphoneEvent getCurrentSubscriptionEvent(){
		return subscriptionEvent;
	}

	/**
	 * A partial wake lock keeps the CPU awake while the event is handled. The event is stored in
	 * subscriptionEvent before the checks, and the two custom event names are handled only when
	 * the videoEnabled field is set. The callback listener always gets the state afterwards.
	 */
	@Override
	public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) {
		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SubscriptionWakeLock");

		wl.acquire();

		subscriptionEvent = ev;
		String eventName = ev.getEventName();

		if (videoEnabled) {
			if (eventName.equals("X-frSIP-PTT-Update")) {
				Logger2.info("X-frSIP-PTT-Refresh received. Re-fetch grouping information here");
				CallUtils.sendCallEvent(context, "X-frSIP-PTT-Update", null);
			} else if (eventName.equals("X-frSIP-BMS-Alarm")) {
				Logger2.info("X-frSIP-BMS-Alarm received.");
				Logger2.info("X-frSIP-BMS-Alarm",
						"displayNormal dialog function");
				// The posted task reads subscriptionEvent when it runs, not when it was posted, so
				// a newer event arriving first would supply the headers. A duration header that is
				// not a number throws NumberFormatException on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Integer notifyDuration = Integer.valueOf(subscriptionEvent.getCustomHeader("frSIPBMSAlarmAlertDuration"));
						String notifyId = subscriptionEvent.getCustomHeader("frSIPBMSAlarmId");
						Intent intent = new Intent(context, PushToTalkService.class);
						intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCall(context));
						intent.setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY");
						intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY_DURATION", notifyDuration);
						intent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.ALARM_NOTIFY_ID", notifyId);
						context.startService(intent);
					}
				});
			}
		}
		if (callbackListener != null) {
			callbackListener.onSubscriptionState(lc, ev, state);
		}
		wl.release();
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
		Logger2.info("in notifyReceived,  ev is " + ev + " eventName is " + eventName + " lc is " + lc + " content is " + content);

		// Only "message-summary" notifies are handled. Without a "Voice-Message" line the notify
		// is ignored, and a count that is not a number throws NumberFormatException out of this
		// callback.
		if (eventName.equals("message-summary")) {
			ProfileStore.getAccountId(context);
			String data = content.getDataAsString();
			int voicemailStart = data.indexOf("Voice-Message");
			if (voicemailStart < 0) {
				return;
			}
			String voicemail = data.substring(voicemailStart);
			int voicemailEnd = voicemail.indexOf("(");
			// e.g. "Voice-Message: 2/0 (...)": take the count before the slash
			int voicemailCount = Integer.parseInt(voicemail.substring(voicemail.indexOf(":") + 1, voicemailEnd > 0 ? voicemailEnd : voicemail.length()).trim().split("/")[0].trim());
			// The count reported back by the listener, not the parsed one, is broadcast, so
			// receivers see whatever updateCount decides.
			VoicemailInfo.Companion.updateCount(context, voicemailCount, new VoicemailInfo.CountListener() {
				@Override
				public void onCountChanged(int count) {
					broadcastVoicemailCount(count);
				}
			});
			Logger2.info(voicemail);
			Logger2.info("Voice mail count updated = " + voicemailCount);
		}
	}

	/**
	 * Sends the count as a string extra under the voicemail broadcast action; receivers must parse
	 * it back.
	 */
	private void broadcastVoicemailCount(int voicemailCount) {
		Map<String, String> payload = new HashMap<>();
		payload.put("org.linphone.LinphoneManager.NEW_VOICEMAIL_COUNT", "" + voicemailCount);
		AppUtils.sendBroadcast(context, "org.linphone.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST", payload);
	}


	@Override
	public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
		Logger2.info("in transferState,  cr is " + cr + " lc is " + lc);
	}

	@Override
	public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
		Logger2.info("in publishStateChanged, lc is " + lc + " ev is " + ev + " state is " + state);
	}

	@Override
	public void configuringStatus(LinphoneCore lc, RemoteProvisioningState state, String message) {
		Logger2.info("in configuringStatus, lc is " + lc + " state is " + state + " message is " + message);
	}

	private Handler transferHandler = new Handler();
	/**
	 * Fires 5 seconds after a transfer starts unless the transfer reaches Connected first, and
	 * then shows the failure toast and broadcast.
	 */
	private Runnable transferTimeout = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(context, AppResources3.StringRes.call_transfer_failed, Toast.LENGTH_LONG).show();
			AppUtils.sendBroadcast(context, "org.linphone.LinphoneManager.TRANSFER_CALL_FAILED", null);
		}
	};

	/**
	 * OutgoingInit arms the timeout and Connected cancels it and shows success on the main thread.
	 * Other states leave a pending timeout running, so a transfer that ends any other way reports
	 * failure.
	 */
	@Override
	public void transferState(LinphoneCore lc, LinphoneCall call, State new_call_state) {
		Logger2.info("in transferState,  call is " + call + " new_call_state is " + new_call_state + " lc is " + lc);
		if (new_call_state == State.OutgoingInit) {
			transferHandler.postDelayed(transferTimeout, 5000);
		} else if (new_call_state == State.Connected) {
			transferHandler.removeCallbacks(transferTimeout);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, AppResources3.StringRes.call_transfer_successful,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
		Logger2.info("in infoReceived,  call is " + call + " info is " + info + " lc is " + lc);
	}

	/**
	 * Logged and forwarded to the delegate only.
	 */
	@Override
	public void globalState(LinphoneCore lc, GlobalState state, String message) {
		Logger2.info("new state [", state, "]");
		dispatcher.onGlobalStateChanged(state, message);
	}

	@Override
	public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {
	}

	@Override
	public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
	}

	@Override
	public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
		return 0;
	}

	/**
	 * The calibration's data object must be an EcCalibrationListener or null; anything else throws
	 * ClassCastException here.
	 */
	@Override
	public void ecCalibrationStatus(LinphoneCore lc, EcCalibratorStatus status, int delay_ms, Object data) {
		EcCalibrationListener listener = (EcCalibrationListener) data;
		if (listener != null) {
			listener.onCalibrationStatus(status, delay_ms);
		}
	}

	public static interface EcCalibrationListener {
		public void onCalibrationStatus(EcCalibratorStatus status, int delayMs);
	}

	/**
	 * Returns false only when isCallStopped is true (GSM idle) and no SIP call is in a running,
	 * outgoing, connected or early-media state. With no core, only the GSM check counts.
	 */
	public boolean hasActiveCalls() {
		List<LinphoneCall> callsInProgress = core == null ? null : CallUtils.getCallsInStates(core, Arrays.asList(State.StreamsRunning, State.OutgoingInit, State.OutgoingProgress, State.OutgoingRinging, State.Connected, State.OutgoingEarlyMedia, State.CallIncomingEarlyMedia));
		if (isCallStopped() && (callsInProgress == null || callsInProgress.size() <= 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Asks for transient voice-call focus once. audioFocusHeld stays true until callState abandons
	 * focus at the last call's end, so repeated Connected states do not stack requests.
	 */
	private void requestAudioFocus() {
		if (!audioFocusHeld) {
			int focus = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Logger2.info("Audio focus requested: " + (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
			if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				audioFocusHeld = true;
			}
		}
	}

	/**
	 * Sets the "app" "debug" flag in the core's config and turns on library log collection and
	 * debug output, tagged with the app name.
	 */
	private void setDebugLogging(LinphoneCore core, boolean enabled) {
		core.getConfig().setBool("app", "debug", enabled);
		LinphoneCoreFactory.instance().enableLogCollection(enabled);
		LinphoneCoreFactory.instance().setDebugMode(enabled, getResString(AppResources3.StringRes.app_name));
	}

	/**
	 * A ring level of 2 or 3 from the caller's header makes the call "urgent": it vibrates and can
	 * ring even when incoming calls are suppressed. Sound plays only when the app's sound setting
	 * is on and no ringtone player exists yet. ringing becomes true even if playback failed, since
	 * exceptions are only logged.
	 */
	public synchronized void startRinging() {
		boolean vibrate = false;
		if (callRingLevel == 2 || callRingLevel == 3) {
			vibrate = true;
		}

		if (incomingSuppressed && !vibrate) {
			return;
		}

		boolean isGloballyDisabled = !AppPreferences.getInstance().isSoundEnabled(context);

		boolean isGloballyVibrateDisabled = !AppPreferences.getInstance().isVibrateEnabled(context);

		try {
			// Vibrate type 0 is the ringer; the result decides vibration in normal ringer mode.
			int vibrateSetting = audioManager.getVibrateSetting(0);
			boolean isCallStopped = hasActiveCalls();

			if (isCallStopped && !isCallStopped)  {
			} else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
					|| (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
				// Reached in vibrate ringer mode, or in normal mode when the ringer vibrate
				// setting is on or only-silent. The pattern waits 0 ms, vibrates 1 s and pauses 1
				// s, repeating from index 1 until stopRinging cancels it.
				if (vibrator != null && !isGloballyVibrateDisabled) {
					vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 1);
				}
			}

			// Urgent calls ring at full volume unless this preference is set to false.
			boolean alwaysRing = preferences.getBoolean(getResString(AppResources3.StringRes.pref_always_ring_for_urgent_call), true);

			// Volumes are saved before any change, so stopRinging can put them back.
			if (ringtonePlayer == null && !isGloballyDisabled) {
				saveRingLevels();

				ringtonePlayer = new MediaPlayer();
				ringStreamType = RINGTONE_STREAM;

				// While the GSM line is busy, the ringtone plays on the quieter DTMF stream. An
				// urgent call while GSM is ringing uses the alarm stream instead, which
				// setRingToMax then raises.
				if (!isCallStopped()) {
					ringStreamType = AudioManager.STREAM_DTMF;
				} else if (isInCall() && vibrate && alwaysRing) {
					ringStreamType = AudioManager.STREAM_ALARM;
				}
				// The audio mode and the stream type are set only when the core reports no ringing
				// calls, and the mode is left alone during a GSM call.
				if (CallUtils.getRingingCalls(core).size() == 0) {
					if (!CallManager.isGsmCallActive(context)) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setMode(AudioManager.MODE_RINGTONE);
					}
					ringtonePlayer.setAudioStreamType(ringStreamType);
				}

				// Urgent calls force the chosen stream to maximum; other calls get the saved
				// volumes written straight back.
				if (vibrate && alwaysRing) {
					setRingToMax();
				} else {
					restoreRingLevels();
				}

				// The delegate gets the player before prepare, then playback loops until
				// stopRinging releases it.
				dispatcher.onPlayerReady(ringtonePlayer);
				ringtonePlayer.prepare();
				ringtonePlayer.setLooping(true);
				ringtonePlayer.start();
			} else {
				Logger2.info("already ringing");
			}
		} catch (Exception e) {
			Logger2.info(e, "cannot handle incoming call");
		}
		ringing = true;
	}

	/**
	 * Saves seven stream volumes and the ringer mode, so restoreRingLevels can undo both
	 * setRingToMax and any other changes made while ringing.
	 */
	public void saveRingLevels() {
		Logger2.info("Getting all ring level");
		savedDtmfVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		savedVoiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		savedNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		savedRingerMode = audioManager.getRingerMode();

		logRingLevels();
	}

	public void logRingLevels() {
		Logger2.info("previousDTMFRingLevel is " + savedDtmfVolume
				+ "\n previousRINGRingLevel is" + savedRingVolume
				+ "\n previousSYSTEMRingLevel is " + savedSystemVolume
				+ "\n previousVOICERingLevel is " + savedVoiceVolume
				+ "\n previousALARMRingLevel is " + savedAlarmVolume
				+ "\n previousNOTIFICATIONRingLevel is " + savedNotificationVolume
				+ "\n previousMUSICRingLevel is  " + savedMusicVolume
				+ "\n previousMode is  " + savedRingerMode
		);
	}

	/**
	 * Forces normal ringer mode and raises only the stream in ringStreamType to its maximum. On
	 * systems that need notification-policy access, it changes nothing without that access.
	 */
	public void setRingToMax() {
		Logger2.info("Setting all ring to max");

		NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (FeatureUtil.needsNotificationPolicy()) {
			if (n == null || !n.isNotificationPolicyAccessGranted()) {
				return;
			}
		}
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		switch (ringStreamType) {
			case AudioManager.STREAM_DTMF:
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0);
				break;
			case AudioManager.STREAM_RING:
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
				break;
			case AudioManager.STREAM_SYSTEM:
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
				break;
			case AudioManager.STREAM_VOICE_CALL:
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
				break;
			case AudioManager.STREAM_ALARM:
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
				break;
			case AudioManager.STREAM_NOTIFICATION:
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
				break;
			case AudioManager.STREAM_MUSIC:
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				break;
		}
	}

	/**
	 * Writes back only the saved values of 0 or more, and only with notification-policy access
	 * where needed. The saved values are cleared in every case, so a second call does nothing.
	 */
	public void restoreRingLevels() {
		logRingLevels();

		NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!FeatureUtil.needsNotificationPolicy() || (n != null && n.isNotificationPolicyAccessGranted())) {
			if (savedDtmfVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, savedDtmfVolume, 0);
			}
			if (savedRingVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
			}
			if (savedSystemVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
			}
			if (savedVoiceVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVoiceVolume, 0);
			}
			if (savedAlarmVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
			}
			if (savedNotificationVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
			}
			if (savedMusicVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
			}
			if (savedRingerMode >= 0) {
				audioManager.setRingerMode(savedRingerMode);
			}
		}

		savedDtmfVolume = -1;
		savedRingVolume = -1;
		savedSystemVolume = -1;
		savedVoiceVolume = -1;
		savedAlarmVolume = -1;
		savedNotificationVolume = -1;
		savedMusicVolume = -1;
		savedRingerMode = -1;
	}

	/**
	 * Stream chosen by the last startRinging; -1 before any ring, which setRingToMax's switch
	 * ignores.
	 */
	private int ringStreamType = -1;
	/**
	 * Stops and releases the player and vibrator and restores volumes. When no Bluetooth headset
	 * is available it also routes audio back to the earpiece. Each step also works when nothing is
	 * ringing.
	 */
	public synchronized void stopRinging() {

		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}

		restoreRingLevels();

		if (vibrator != null) {
			vibrator.cancel();
		}
		ringing = false;

		if (!BluetoothManager.getInstance(context).isBluetoothHeadsetAvailable()) {
			speakerOff();
		}
	}

	/**
	 * The sensor listener is registered only for the first activity; later ones are dimmed at once
	 * if the last reading was near. An activity already in the set is ignored.
	 */
	public static synchronized void registerProximity(Activity activity) {
		if (activities.contains(activity)) {
			return;
		}
		if (activities.isEmpty()) {
			SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensor != null) {
				sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		} else {
			if (proximityNear) {
				setActivityDimmed(activity, true);
			}
		}
		activities.add(activity);
	}

	/**
	 * Always restores the activity's brightness. When the last activity leaves, the sensor
	 * listener is removed and the near flag is reset.
	 */
	public static synchronized void unregisterProximity(Activity activity) {
		activities.remove(activity);

		setActivityDimmed(activity, false);

		if (activities.isEmpty()) {
			SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(proximityListener);
			proximityNear = false;
		}
	}

	private static void applyProximityBrightness() {
		final boolean near = proximityNear;
		for (Activity activity : activities) {
			setActivityDimmed(activity, near);
		}
	}

	/**
	 * Near means closer than the smaller of the sensor's range and 4.001. For example, with a
	 * range of 5, a reading of 0 is near and 5 is far. With a range of 1, only a reading below 1
	 * counts as near.
	 */
	public static Boolean isNear(SensorEvent event) {
		float distance = event.values[0];
		float maxDistance = event.sensor.getMaximumRange();
		return distance < (maxDistance <= 4.001f ? maxDistance : 4.001f);
	}

	/**
	 * Dimming sets the window brightness to 0.1 and hides the first child of the content view;
	 * restoring sets -1, the system default brightness, and shows the child again.
	 */
	private static void setActivityDimmed(Activity activity, boolean dimmed) {
		Window window = activity.getWindow();
		LayoutParams layoutParams = window.getAttributes();
		View decorView = window.getDecorView();
		ViewGroup vg = (ViewGroup) decorView.findViewById(android.R.id.content);
		View child = vg.getChildAt(0);
		if (dimmed) {
			layoutParams.screenBrightness = 0.1f;
			child.setVisibility(View.INVISIBLE);
		} else {
			layoutParams.screenBrightness = -1;
			child.setVisibility(View.VISIBLE);
		}
		window.setAttributes(layoutParams);
	}

	private static SensorEventListener proximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events with a zero timestamp are dropped and do not change the near state.
			if (event.timestamp == 0) {
				return;
			}
			proximityNear = isNear(event);
			applyProximityBrightness();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void setIncomingRingAllowed(boolean allowed) {
		if (instance == null) {
			return;
		}
		instance.incomingRingAllowed = allowed;
	}

	/**
	 * Returns whether the GSM line was ringing at the last check; with no instance it returns
	 * true.
	 */
	public static boolean isInCall() {
		if (instance != null) {
			return instance.incomingRingAllowed;
		} else {
			return true;
		}
	}

	public static final boolean isRunning() {
		return instance != null;
	}

	/**
	 * True when the core has at least one call in IncomingReceived; without a core it is false.
	 */
	public static boolean hasIncomingCall() {
		LinphoneCore lc = getCore();
		if (lc == null) {
			return false;
		}
		List<LinphoneCall> ringingCalls = CallUtils.getCallsInStates(lc, Arrays.asList(LinphoneCall.State.IncomingReceived));
		Logger2.info("calls is " + ringingCalls);
		return ringingCalls != null && ringingCalls.iterator().hasNext();
	}

	/**
	 * Handles each core call-state change in a fixed order: call timing, DTMF stop, the
	 * incoming-call screen, GSM conflicts, ringing, audio mode and focus, wake locks, the audio
	 * reset at the end of all calls, call logging, the service start, and finally dispatch to
	 * listeners.
	 */
	@Override
	@SuppressLint("Wakelock")
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		Logger2.info("new state [ " + state + " ]");

		// The start time is set when the first active call appears and cleared when none remain.
		// For example, the second call of a session keeps the first call's start time.
		if(CallUtils.getActiveCalls(lc).size()>0 && CallManager.getInstance().getCallStartTime()==0){
			CallManager.getInstance().setCallStartTime(System.currentTimeMillis());
		}else if(CallUtils.getActiveCalls(lc).size()==0 && CallManager.getInstance().getCallStartTime()!=0){
			CallManager.getInstance().setCallStartTime(0);
		}

		// CallManager always tracks the call of the latest state change, whatever its state.
		CallManager.getInstance().setCurrentCall(call);


		if (lc != null) {
			lc.stopDtmf();
			lc.setStaticPicture("");
		}

		boolean incomingRinging = false;
		if (lc != null) {
			List<LinphoneCall> ringingCalls = CallUtils.getCallsInStates(lc, Arrays.asList(LinphoneCall.State.IncomingReceived));
			Logger2.info("calls is " + ringingCalls);
			if (ringingCalls != null) {
				for (LinphoneCall lCall : ringingCalls) {
					incomingRinging = true;
				}
			}

			// With no call in IncomingReceived, the incoming notification is cancelled and any
			// IncomingCallActivity is closed.
			if ((ringingCalls == null) || (ringingCalls.size() < 1)) {
				cancelIncomingNotification();
			}

			IncomingCallActivity inCallActivity = IncomingCallActivity.getInstance();
			if (!incomingRinging && inCallActivity != null) {
				inCallActivity.finish();
			}

		}

		// A SIP call going live while the GSM line is busy or ringing ends the GSM call. Soft
		// volume is then reapplied when the device or the settings need it.
		if ((state == State.Connected || state == State.StreamsRunning)
				&& (!isCallStopped() || isInCall())) {
			endCallViaTelephony();
			if (Hacks.needSoftvolume() || telephonyHelper.isSoftVolumeEnabled()) {
				adjustVolume(0);
			}
		}

		// An incoming call that replaces another call and is not the core's current call returns
		// here, so it neither rings nor reaches the listeners.
		if (state == State.IncomingReceived && !call.equals(lc.getCurrentCall()) && call.getReplacedCall() != null) {
			return;
		}

		// IncomingReceived, or early media when resources allow it, records the call and rings for
		// incoming calls. With preview on, the ring level is first read from the caller's header.
		// Any later state of that same call stops the ringing.
		if (state == State.IncomingReceived
				|| (state == State.CallIncomingEarlyMedia && resources
				.getBoolean(AppResources3.BoolRes.allow_ringing_while_early_media))) {

			if (videoPreviewEnabled)
				updateRingtoneFromCall(call);

			currentCall = call;

			if (call.getDirection() == CallDirection.Incoming) {
				startRinging();
			}
		} else if (call == currentCall && ringing) {
			stopRinging();
		}

		// On Connected, audio focus is taken and the in-call audio mode is set.
		if (state == State.Connected) {
			requestAudioFocus();
			ApiCompat.configureAudio(audioManager);
			if (Hacks.needSoftvolume() || telephonyHelper.isSoftVolumeEnabled()) {
				adjustVolume(0);
			}

			// speakerOff lets setSpeaker route audio to the Bluetooth headset when one is
			// available.
			if (BluetoothManager.getInstance(context).isBluetoothConnected()) {
				speakerOff();
			}
		}

		if (state == State.OutgoingEarlyMedia) {
			ApiCompat.configureAudio(audioManager);
		}

		// The wake lock is released only when the last call ends; with other calls left it stays
		// held.
		if (state == State.CallEnd && core.getCallsNb() == 0) {
			if (incallWakeLock != null && incallWakeLock.isHeld()) {
				incallWakeLock.release();
				Logger2.warn("Last call ended: releasing incall (CPU only) wake lock");
			} else {
				Logger2.warn("Last call ended: no incall (CPU only) wake lock were held");
			}
		}

		// One lazily created partial wake lock is shared by all calls; it is acquired only if not
		// already held, so several calls do not stack it.
		if (state == State.StreamsRunning) {
			CallUtils.markStreamsRunning(call);

			if (incallWakeLock == null) {
				incallWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall");
			}
			if (!incallWakeLock.isHeld()) {
				Logger2.warn("New call active : acquiring incall (CPU only) wake lock");
				incallWakeLock.acquire();
			} else {
				Logger2.warn("New call active while incall (CPU only) wake lock already active");
			}
		}

		// The audio reset needs three things at once: this call is over, no SIP call is still
		// connected, and the GSM line is idle. Otherwise another call may still be using the
		// audio.
		boolean isCallEnd = (call != null && CallManager.isCallFinished(call)) || state == State.CallReleased || state == State.Error || state == State.CallEnd;
		boolean noOtherCalls = CallUtils.getConnectedCalls(core).size() == 0;
		boolean gsmStable = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE;

		// Without the videoEnabled flag, focus is abandoned, the audio mode goes back to normal
		// and the speaker is turned off. With the flag, the push-to-talk service is started
		// instead.
		if (isCallEnd && noOtherCalls && gsmStable) {
			if (!videoEnabled) {
				Logger2.info("Resetting audio");
				if (audioFocusHeld) {
					audioManager.abandonAudioFocus(null);
					audioFocusHeld = false;
				}
				audioManager.setMode(AudioManager.MODE_NORMAL);
				speakerOff();
			} else {
				Intent intent = new Intent(context, PushToTalkService.class);
				context.startService(intent);
			}
		}
		// Both CallEnd and Error insert a call log entry, and a call to the voicemail user under
		// feature four also refreshes the voicemail count.
		if (state == State.CallEnd || state == State.Error) {
			if (CallLogManager.Companion.insertCallLog(context, toCallLogEntry(context, call.getCallLog()))) {
				android.util.Log.d("LinphoneManager", "call log added");
			} else {
				android.util.Log.d("LinphoneManager", "call log not added");
			}
			if (AppModule.isFeatureFour() && call.getRemoteAddress().getUserName().equalsIgnoreCase(VoicemailInfo.Companion.getTitle())) {
				VoicemailInfo.Companion.fetchCount(context, new VoicemailInfo.CountListener() {
					@Override
					public void onCountChanged(int count) {
						broadcastVoicemailCount(count);
					}
				});
			}
		}
		// Before Android O, the in-call audio mode is reapplied when a call ends but others
		// remain. From O on, RootService is started in the foreground when a call begins.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (isCallEnd && !noOtherCalls) {
				ApiCompat.configureAudio(audioManager);
			}

		} else if (state == State.IncomingReceived || state == State.OutgoingInit) {
			Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
			serviceIntent.setClass(context, RootService.class);
			context.startForegroundService(serviceIntent);
		}

		// The dispatcher runs before the callback listener, and both run on the core's calling
		// thread.
		dispatcher.onCallStateChanged2(call, state, message);
		if(callbackListener!=null){
			callbackListener.onCallState(lc, call, state, message);
		}
	}


	public interface PresenceStateListener {
		void onPresenceAvailable();
		void onPresenceUnavailable();
	}

	/**
	 * Stores the caller's ringtone header in LabelCache under the user name and reads it back.
	 * callRingLevel is reset to 0 first, so an empty or non-numeric label leaves 0. For example,
	 * "3" gives level 3, which startRinging treats as urgent.
	 */
	private void updateRingtoneFromCall(LinphoneCall call) {
		LinphoneCallParams params = call.getRemoteParams();
		String address = call.getRemoteAddress().getUserName();
		LabelCache.getInstance().putLabel(address, "X-NC-Ringtone", params.getCustomHeader("X-NC-Ringtone"));

		String ringtoneLabel = LabelCache.getInstance().getLabel(address, "X-NC-Ringtone");
		callRingLevel = 0;
		if (ringtoneLabel != null && !ringtoneLabel.equals("")) {
			try {
				callRingLevel = Integer.parseInt(ringtoneLabel);
			} catch (NumberFormatException nfe) {
			}
		}
	}

	/**
	 * Created on the first StreamsRunning and kept for later calls; callState releases it when the
	 * last call ends.
	 */
	private WakeLock incallWakeLock;

    /**
     * Ends the ongoing GSM call through the hidden ITelephony interface.
     */
    public void endCallViaTelephony() {
        // Every failure of the reflective lookup or call is swallowed, so SIP call handling
        // continues whether or not the GSM call ends.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Get the getITelephony() method
            Class classTelephony = Class.forName(tm.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(tm);

            // End Call
            telephonyService = (ITelephony)telephonyInterface;
            // The platform's ITelephony no longer declares endCall, so it is called by name.
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
        } catch (Exception e) {
        }
    }

	/**
	 * Falls back to the messaging application when this instance has no context, and returns null
	 * if both are missing.
	 */
	public Context getContext() {
		try {
			if (context != null) {
				return context;
			}
			if (Messaging.getInstance().getApplication() != null) {
				return Messaging.getInstance().getApplication();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "" when package info cannot be read, so callers always get a string.
	 */
	public String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Throwable t) {
			return "";
		}
	}

	/*----------------- incoming notification -----------------*/

	public String getIncomingCallerName() {
		LinphoneCore lc = getCore();
		if (lc == null) {
			return null;
		}

		// Uses only the first call in IncomingReceived. The display name and user name are joined
		// when they differ; for example, "Front Desk" and "1001" give "Front Desk, 1001". A
		// missing display name gives just the user name.
		List<LinphoneCall.State> states = new ArrayList<LinphoneCall.State>();
		states.add(LinphoneCall.State.IncomingReceived);

		List<LinphoneCall> incomingCalls = CallUtils.getCallsInStates(lc, states);

		if (incomingCalls != null) {
			for (LinphoneCall c : incomingCalls) {
				if (c == null) continue;
				LinphoneAddress address = c.getRemoteAddress();
				String displayName = address.getDisplayName();
				String userName = address.getUserName();
				if (displayName == null) {
					displayName = userName;
				} else if (!displayName.equals(userName)) {
					displayName += ", " + userName;
				}
				return displayName;
			}
		}

		return null;
	}

	/**
	 * Removes the notification posted by showIncomingCallNotification, which uses the same id.
	 */
	public void cancelIncomingNotification() {
		if (context == null) {
			return;
		}

		NotificationManager n = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		n.cancel(485737254);
	}

	/**
	 * Builds a persistent notification with the caller's name: tapping it opens
	 * RootCallScreenActivity, and its decline action broadcasts to RejectButtonPressReceiver. Any
	 * failure falls back to NotificationHelper with the same id, so cancelIncomingNotification
	 * still removes it.
	 */
	@SuppressLint("NewApi")
	public static void showIncomingCallNotification() {
		if (instance == null || instance.context == null) {
			return;
		}

		LinphoneManager coreManager = instance;

		NotificationManager n = (NotificationManager)
				coreManager.context.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			String topLineText = coreManager.context.getString(
					AppResources3.StringRes.incoming_call_notification_body);

			String bottomLineText = String.format(topLineText,
					coreManager.getIncomingCallerName());
			Intent rejectCallIntent = new Intent(coreManager.context, RootCallScreenActivity.class);
			PendingIntent rejectPendingIntent = PendingIntent.getActivity(
					coreManager.context, 0, rejectCallIntent, 0);
			Intent answerCallIntent = new Intent(coreManager.context, RejectButtonPressReceiver.class);
			PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
					coreManager.context, 0, answerCallIntent, 0);
			Notification notification = new Notification.Builder(
					coreManager.context)
					.setContentTitle(coreManager.context.getString(
							AppResources3.StringRes.incoming_call_notification_header))
					.setContentText(bottomLineText)
					.setTicker(bottomLineText)
					.setContentIntent(rejectPendingIntent)
					.addAction(AppResources3.DrawableRes.call_reject,
							coreManager.context.getString(AppResources3.StringRes.decline),
							answerPendingIntent)
					.build();
			// FLAG_NO_CLEAR keeps the notification through "clear all", so it stays until
			// cancelled.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			n.notify(485737254, notification);
		} catch (Throwable t) {
			// The helper is created on first use and kept on the instance for later fallbacks.
			if (coreManager.notificationHelper == null) {
				coreManager.notificationHelper = new NotificationHelper(coreManager.context);
			}
			coreManager.notificationHelper.cancelNotification(485737254);
			coreManager.notificationHelper.showNotification(
					AppResources3.DrawableRes.frsip_logo,
					coreManager.context.getString(AppResources3.StringRes.app_name),
					coreManager.context.getString(AppResources3.StringRes.incoming_call_notification_header),
					String.format(coreManager.context.getString(AppResources3.StringRes.incoming_call_notification_body),
							coreManager.getIncomingCallerName()),
					RootCallScreenActivity.class, false, 485737254);
		}
	}

	/**
	 * Sends each event to the delegate first and then to the matching static listeners. Call-state
	 * listeners are posted to the main thread, while call-event and registration listeners are
	 * called on the caller's thread.
	 */
	class CoreListenerDispatcher implements CompositeListener {
		private final CompositeListener delegate;

		public CoreListenerDispatcher(CompositeListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onCallEvent(LinphoneCall call, final boolean notifyGroupChat, final String cause) {
			if (delegate != null) {
				delegate.onCallEvent(call, notifyGroupChat, cause);
			}

			List<CallEventListener> lstnrs = getListeners(CallEventListener.class);
			for (final CallEventListener listener: lstnrs) {
				listener.onCallEvent(call, notifyGroupChat, cause);
			}

		}

		@Override
		public void onCallStateChanged2(final LinphoneCall call, final State state, final String message) {
			// At the start of an incoming or outgoing call, the camera is turned on only when no
			// conference is running.
			if (state == State.OutgoingInit || state == State.IncomingReceived) {
				boolean enable = false;
				int conferenceSize = core.getConferenceSize();
				if (conferenceSize == 0) {
					enable = true;
				}

				enableCamera(call, enable);
			}
			if (delegate != null) {
				delegate.onCallStateChanged2(call, state, message);
			}

			List<CallStateListener> lstnrs = getListeners(CallStateListener.class);
			for (final CallStateListener listener: lstnrs) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCallStateChanged2(call, state, message);
					}
				});
			}
		}

		@Override
		public void onInfo(String message) {
			if (delegate != null) {
				delegate.onInfo(message);
			}
		}
		@Override
		public void onGlobalStateChanged(LinphoneCore.GlobalState state, String message) {
			if (delegate != null) {
				delegate.onGlobalStateChanged(state, message);
			}
		}

		@Override
		public void onRegistrationDetail(LinphoneProxyConfig cfg, RegistrationState cState, String smessage) {
			if (delegate != null) {
				delegate.onRegistrationDetail(cfg, cState, smessage);
			}

			// Registration changes reach every static listener that implements
			// RegistrationListener, after the delegate.
			List<LinphoneListeners> lstnrs = getListeners(LinphoneListeners.class);
			for (LinphoneListeners instance : lstnrs) {
				if (instance instanceof RegistrationListener) {
					RegistrationListener listener = (RegistrationListener) instance;
					listener.onRegistrationChanged(cfg, cState);
				}
			}
		}

		@Override
		public void onPlayerReady(MediaPlayer player) {
			if (delegate != null) {
				delegate.onPlayerReady(player);
			}
		}

		@Override
		public void onPlaybackStarted() {
			if (delegate != null) {
				delegate.onPlaybackStarted();
			}
		}

		@Override
		public void onPlaybackStopped() {
			if (delegate != null) {
				delegate.onPlaybackStopped();
			}
		}
	}

	public LinphoneCore.RegistrationState getRegistrationState() {
		return registrationState;
	}

	/**
	 * Reports for an account whose domain differs from the default account's are dropped, so
	 * registrationState tracks only the default account. Without a core, a default account or a
	 * config, every report is accepted.
	 */
	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState cState, String smessage) {
		if (core!=null && core.getDefaultProxyConfig()!=null &&
				cfg!=null &&
				!core.getDefaultProxyConfig().getDomain().equals(cfg.getDomain())) {
			return;
		}
		registrationState = cState;
		dispatcher.onRegistrationDetail(cfg, cState, smessage);
	}

	/**
	 * A saved count of 0 means nothing was saved, so only a non-zero value is written back to the
	 * core and then cleared.
	 */
	private synchronized void restoreMaxCalls() {
		if (savedMaxCalls == 0) {
			Logger2.info("SIP calls are already allowed as no GSM call knowned to be running");
		} else {
			core.setMaxCalls(savedMaxCalls);
			savedMaxCalls = 0;
		}
	}

	/**
	 * Online means the GSM line is idle. Going online clears the GSM ringing flag and the incoming
	 * notification; going offline pauses running SIP calls. Both paths restore the saved
	 * maximum-call count, and the incoming screen refreshes its GSM warning.
	 */
	public static void setCallState(boolean isOnline) {
		if (LinphoneManager.instance == null) {
			return;
		}

		LinphoneManager.instance.callStopped = !isOnline;
		if (isOnline) {
			LinphoneManager.setIncomingRingAllowed(false);
			LinphoneManager.instance.cancelIncomingNotification();
			LinphoneManager.instance.restoreMaxCalls();
		} else {
			LinphoneManager.instance.restoreMaxCalls();
			LinphoneManager.instance.pauseForGsmCall();
		}

		IncomingCallActivity activity = IncomingCallActivity.getInstance();
		if (activity != null) {
			activity.updateGsmWarning();
		}
	}

	/**
	 * Set when SIP calls were put on hold because a GSM call took the line; RootService resumes
	 * them through resumeAfterGsmCall once the GSM call is idle again.
	 */
	public boolean pausedForGsmCall;

	/**
	 * Pauses every call with running streams; pausedForGsmCall becomes true only if at least one
	 * call was paused.
	 */
	private void pauseForGsmCall() {
		if (core == null) {
			return;
		}
		for (LinphoneCall call : CallUtils.getCallsInStates(core, Arrays.asList(LinphoneCall.State.StreamsRunning))) {
			core.pauseCall(call);
			pausedForGsmCall = true;
		}
	}

	/**
	 * Resumes every call in the Paused state, not only the ones pauseForGsmCall paused, and clears
	 * the flag even without a core.
	 */
	public void resumeAfterGsmCall() {
		pausedForGsmCall = false;
		if (core == null) {
			return;
		}
		for (LinphoneCall call : CallUtils.getCallsInStates(core, Arrays.asList(LinphoneCall.State.Paused))) {
			core.resumeCall(call);
		}
	}

	/**
	 * True when the last GSM check found the line idle. With no instance it returns false, which
	 * startRinging reads as a busy line.
	 */
	public static boolean isCallStopped() {
		if (instance == null) {
			return false;
		}
		return !instance.callStopped;
	}

	/**
	 * Restarts ringing from scratch: after the old player is released and volumes are restored,
	 * startRinging picks the stream and volume again for the current GSM state.
	 */
	public static void stopRingtoneAndRestart() {
		if (instance == null || instance.ringtonePlayer == null)
			return;

		instance.ringtonePlayer.stop();
		instance.ringtonePlayer.release();
		instance.ringtonePlayer = null;

		instance.restoreRingLevels();
		instance.startRinging();
	}

  /**
   * Called once from create. Any exception, including a missing resource file, is printed and
   * logged, and the rest of the setup is skipped, which can leave core null.
   */
  private synchronized void initCore(Context ctx, String appName) {
    try {
      this.copyRawResources();
      LinphoneCoreFactory.instance().setLogHandler(new LinphoneLogHandler() {
        @Override
        public void log(String tag, int level, String message, String exceptionStr, Throwable e) {
          // Library log levels map as follows: 1 or 2 to trace, 4 to info, 8 to warn, 16 to error
          // and 32 to fatal; any other level is dropped.
          if (level == 1 || level == 2) {
            Logger2.forTag(tag).trace(e, exceptionStr);
          } else if (level == 4) {
            Logger2.forTag(tag).info(e, exceptionStr);
          } else if (level == 8) {
            Logger2.forTag(tag).warn(e, exceptionStr);
          } else if (level == 16) {
            Logger2.forTag(tag).error(e, exceptionStr);
          } else if (level == 32) {
            Logger2.forTag(tag).fatal(e, exceptionStr);
          }

        }
      });
      // The hidden .linphonerc holds the user's configuration and the freshly copied linphonerc
      // the packaged defaults; this manager is the core's listener.
      this.core = LinphoneCoreFactory.instance().createLinphoneCore(this, this.linphoneRcHiddenPath, this.linphoneRcPath, null, ctx);
      // Setting store_auth_info to 0 keeps passwords out of the saved configuration; accounts are
      // rebuilt from preferences on each start.
      this.core.getConfig().setInt("sip", "store_auth_info", 0);
      this.setDebugLogging(this.core, true);
      // Fallback user-agent version, used when the package's version name cannot be read.
      String version = "3.1.13";

      try {
        this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        version = this.getVersionName();
      } catch (Throwable ignored) {
      }

      this.core.setContext(ctx);
      this.updateVideoDevice();
      this.core.setUserAgent(appName + "/" + "Android", version);
      this.core.enableIpv6(this.getResBool(AppResources3.StringRes.pref_ipv6_key, false));
      this.core.setZrtpSecretsCache(this.filesDir + "/zrtp_secrets");
      // No core ringtone is set because startRinging plays the ringtone with its own MediaPlayer;
      // only the ringback file copied earlier is given to the core.
      this.core.setRing((String)null);
      this.core.setRingback(this.ringbackPath);
      this.core.setRootCA(this.rootCaPath);
      this.core.setPlayFile((String)null);

      // The media streamer gets one thread per processor the runtime reports.
      int availableCores = Runtime.getRuntime().availableProcessors();
      Logger2.info("MediaStreamer : " + availableCores + " cores detected and configured");
      this.core.setCpuCount(availableCores);
      // On devices matched by the AppUtils device check, video is turned off the first time, just
      // as with video preview.
      if (AppUtils.isKyoceraDevice()) {
        this.disableVideoByDefault(this.core, context);
      }

      // A settings failure is only traced, so the core still starts, although without the settings
      // that came after the failing step.
      try {
        this.applyCodecAndTransportConfig();
      } catch (ContactException configError) {
        Logger2.trace(configError, "no config ready yet");
      }

      TimerTask lTask = new TimerTask() {
        @Override
        public void run() {
          // The task locks the class, like getCore and destroyInstance, and skips iterate once
          // releaseCore has cleared core.
          synchronized (LinphoneManager.class) {
            if (core != null) {
              core.iterate();
            }
          }

        }
      };
      // iterate runs every 20 ms from the start, on the timer's own thread rather than the main
      // thread.
      this.scheduler.scheduleAtFixedRate(lTask, 0L, 20L);
      // Screen on and off go to the keep-alive receiver, headset plugging to the headset receiver,
      // and A2DP connection changes to the Bluetooth receiver; releaseCore unregisters all three.
      IntentFilter lFilter = new IntentFilter("android.intent.action.SCREEN_ON");
      lFilter.addAction("android.intent.action.SCREEN_OFF");
      this.context.registerReceiver(this.keepAliveReceiver, lFilter);
      IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
      headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
      this.context.registerReceiver(this.headsetReceiver, headsetFilter);
      IntentFilter bluetoothFilter = new IntentFilter();
      bluetoothFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
      this.context.registerReceiver(this.bluetoothReceiver, bluetoothFilter);
      BluetoothManager.getInstance(this.context).start();
      this.setDebugLogging(this.core, true);
      // Repeats the fixed port range after the whole configuration, so both media ranges end up at
      // 10000 to 20000.
      this.core.setAudioPortRange(10000, 20000);
      this.core.setVideoPortRange(10000, 20000);
      // Server certificates and their names are checked on TLS connections, using the root CA file
      // set above.
      this.core.setVerifyServerCertificates(true);
      this.core.setVerifyServerCN(true);

      // H264 gets a fixed payload number so it matches across restarts.
      for (PayloadType pt : core.getVideoCodecs()) {
        if ("H264".equals(pt.getMime())) {
          this.core.setPayloadTypeNumber(pt, 109);
        }
      }

      //Define call rate
      int callRate1 = this.preferences.getInt(
              this.context.getString(AppResources3.StringRes.pref_call_rate), 1);
      // The call rate preference defaults to 1 and is applied to the core by CallRateHelper.
      CallRateHelper.applyCallRate(callRate1, core);

      // Runs last, so the core starts with reachability and tunnel state that match the current
      // network.
      this.updateNetworkState();
    } catch (Exception startError) {
      startError.printStackTrace();
      Logger2.info(startError, "Cannot start linphone");
    }

  }

	/**
	 * The core's remaining callbacks, for authentication, friend lists, chat, reachability and log
	 * upload, are accepted and ignored.
	 */
	@Override
	public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
	}

	@Override
	public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
	}

	@Override
	public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
	}

	@Override
	public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
	}

	@Override
	public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
	}

	@Override
	public void networkReachableChanged(LinphoneCore lc, boolean enable) {
	}

	@Override
	public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
	}

	@Override
	public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {
	}
}
