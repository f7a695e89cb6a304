package org.linphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welsanor.pushtotalk.services.PushToTalkService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.setup.RootLoginActivity;

import unnamed.AppPreferences;
import unnamed.SipEventListener;
import unnamed.RingtonePlayer;
import unnamed.AppResources3.DrawableRes;
import unnamed.AppResources3.IdRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppResources3.StringRes;
import unnamed.AppResources3.XmlRes;
import unnamed.CallManager;
import unnamed.LinphoneManager;
import unnamed.AppSettings;
import unnamed.LinphoneListeners;
import unnamed.CallUtils;
import unnamed.FilePaths;
import unnamed.Logger;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.CallRateHelper;
import unnamed.FcmHelper;
import unnamed.ItemActionListener;
import unnamed.AppTokenRefresher;
import unnamed.DeviceRegistrar;
import unnamed.FeatureUtil;
import unnamed.ProfileStore;
import unnamed.AppModule;
import unnamed.SocketConnectionMonitor;
import unnamed.AppUtils;
import unnamed.VoicemailInfo;
import unnamed.CallLogManager;

/**
 * Base service that hosts the SIP core and keeps the call and registration notifications up to date.
 */
public abstract class RootService extends Service implements SensorEventListener, LinphoneListeners.CompositeListener {
	private static final String callChannelId = RootService.class.getName() + ":CALL_NOTIF_CHANNEL_ID";
	private static final String voicemailChannelId = RootService.class.getName() + ":VOICEMAIL_NOTIF_CHANNEL_ID";
	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler();
	private NotificationCompat.Builder notificationBuilder;
	private PowerManager.WakeLock proximityWakeLock;
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private View callView;
	private Chronometer callTimer;
	private WindowManager windowManager;
	private static Method releaseMethod;
	private SurfaceView videoRenderingView;
	private SurfaceView previewVideoView;
	private SocketConnectionMonitor domainMonitor;
	private boolean startupDelayDone = true;
	private boolean foreground = false;
	private PendingIntent contentIntent;
	private Runnable dailyResubscribeRunnable;
	private Handler dailyHandler = new Handler();
	private boolean wakeLockHeld = false;
	private boolean callViewRemoved = false;
	private NetworkManager connectivityReceiver = new NetworkManager();
	//wifi locking
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	private boolean voicemailSubscribed = false;
	private RegisterStatusReceiver registerStatusReceiver = new RegisterStatusReceiver();
	private VoicemailReceiver voicemailReceiver = new VoicemailReceiver();
	private RootApplication application;
	private BroadcastReceiver dozeReceiver;
	private NotificationManager notificationManager;
	private TelephonyManager telephonyManager;
	private PhoneCallStateListener phoneStateListener;
	private LinphoneCall activeCall;
	private Class<? extends Activity> activityClass = getMainActivityClass();
	private boolean videoMode;
	private LinphoneEvent voicemailSubscription = null;

	private static final Class<?>[] setForegroundArgs = new Class[]{boolean.class};

	private static final Class<?>[] startForegroundArgs = new Class[]{int.class, Notification.class};
	private static final Class<?>[] stopForegroundArgs = new Class[]{boolean.class};
	private final Object[] setForegroundValues = new Object[1];
	private final Object[] startForegroundValues = new Object[2];
	private final Object[] stopForegroundValues = new Object[1];
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method setForegroundMethod;

	private static final RootServiceListener getListener() {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.debug("in onCreate()");

		//If FCM is supported but the token is empty,
		//reset registration state and fetch a new token
		if (FcmHelper.getToken(this).isEmpty()
				&& AppUtils.isServerFourPointZero(RootService.this)
				&& FcmHelper.isPlayServicesAvailable(this)) {
			Logger.debug("App should have FCM but fcm token is empty. Fetching FCM token");
			// The registration status is reset to 2 before the token fetch, so the device
			// registers again once a token arrives.
			DeviceRegistrar.setRegistrationStatus(this, 2);
			FcmHelper.fetchToken(this, true, null);
		}
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this, callChannelId);
		Intent contentIntent = new Intent(this, activityClass);
		this.contentIntent = PendingIntent.getActivity(this, 99, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Decided once here. The service runs in the foreground when the server check fails, when
		// FCM is disabled, or when isFeatureOne is set. RegisterStatusReceiver can later clear
		// this flag.
		foreground = !AppUtils.isServerFourPointZero(this)
				|| !FcmHelper.isFcmEnabled(this)
				|| AppModule.isFeatureOne(); //never foreground unless fcm is not enabled

		//only start foreground if there is no fcm
		if (foreground) {
			Logger.debug("WILL START FOREGROUND");
			startForegroundNotification();
		} else {
			Logger.debug((!AppUtils.isServerFourPointZero(this)) + " || " + (!FcmHelper.isFcmEnabled(this)) + " || " + AppModule.isFeatureOne());
		}

		AppSettings.getInstance(this);
		PreferenceManager.setDefaultValues(this, XmlRes.preferences, true);

		Logger.info(" ==== Phone information dump ====");
		logDeviceInfo();
		logAppVersion();

		Logger.debug("in onCreate()2");

		CallLogManager.Companion.resetCallLogs(this);
		application = (RootApplication) getApplication();

		RootLoginActivity.loadCodecPreferences(this);

		String path = new FilePaths(this).getPath();
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		// before the core: its first message-summary NOTIFY may come while this method still runs
		LocalBroadcastManager.getInstance(RootService.this).registerReceiver(voicemailReceiver,
				new IntentFilter("org.linphone.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST"));

		//setup core
		LinphoneManager.create(this, this, this, createServiceConfig());
		LinphoneManager.getInstance().setVideoEnabled(AppModule.isFeatureOne());
		LinphoneManager.getInstance().setVideoPreviewEnabled(AppModule.isFeatureTwo());

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + "-wifi-call-lock");
		// Not reference counted, so the single release() at the end of the last call drops the
		// lock however many StreamsRunning events acquired it.
		wifiLock.setReferenceCounted(false);


		// Only one set of reflective methods is resolved. stopForegroundCompat relies on exactly
		// one of the two being non-null.
		if (Version.sdkStrictlyBelow(5)) {
			try {
				setForegroundMethod = getClass().getMethod("setForeground", setForegroundArgs);
			} catch (NoSuchMethodException e) {
				Logger.debug(e, "Couldn't find foreground method");
			}
		} else {
			try {
				startForegroundMethod = getClass().getMethod("startForeground", startForegroundArgs);
				stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundArgs);
			} catch (NoSuchMethodException e) {
				Logger.debug(e, "Couldn't find startGoreground or stopForeground");

			}
		}
		Logger.debug("in onCreate()4");

		if (!startupDelayDone) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startupDelayDone = true;
				}
			}, 5000);
		}
		Logger.debug("in onCreate()5");
		Logger.debug("in onCreate()6");
		Logger.debug("In service ready");
		LinphoneManager.getInstance().initSupportedPayloads();
		try {
			LinphoneManager.getInstance().applyCodecAndTransportConfig();
		} catch (Throwable throwable) {
			Toast.makeText(RootService.this, getString(StringRes.error), Toast.LENGTH_LONG).show();
		}
		// Each run refreshes the app token and queues the next run.
		dailyResubscribeRunnable = new Runnable() {
			@Override
			public void run() {
				AppTokenRefresher.refreshAppToken(RootService.this, null, null);
				scheduleDailyResubscribe();
			}
		};

		AppTokenRefresher.refreshAppToken(RootService.this, null, null);
		scheduleDailyResubscribe();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		detectProximitySensor();
		registerSensor();

		//listen for registration status
		LocalBroadcastManager.getInstance(RootService.this).registerReceiver(registerStatusReceiver,
				new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));

		dozeReceiver = new DozeReceiver();
		IntentFilter dozeIntentFilter = new IntentFilter();
		dozeIntentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		dozeIntentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
		registerReceiver(dozeReceiver, dozeIntentFilter);

		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		//initialise and register listener
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneStateListener = new PhoneCallStateListener();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		startDomainMonitor();

		if (AppModule.isFeatureFour()) {
			VoicemailInfo.Companion.fetchCount(this, null);
		}

		if (AppModule.isFeatureOne()) {
			Intent pushToTalkIntent = new Intent(this, PushToTalkService.class);
			pushToTalkIntent.putExtra("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL", CallManager.hasActiveCall(this));
			startService(pushToTalkIntent);
		}

		// When not running in the foreground, any foreground state and notification 1 are dropped,
		// but only while no SIP call exists.
		if (!foreground) {
			LinphoneCore core = LinphoneManager.getCoreIfAvailable();
			if (core == null || CallUtils.getAllCalls(core).size() == 0) {
				stopForegroundCompat(1);
			}
		}
	}

	private void startDomainMonitor() {
		// The monitor starts only when a backup host is configured.
		if (ProfileStore.getBackupHost(this).isEmpty()) {
			return;
		}
		domainMonitor = new SocketConnectionMonitor(this, ProfileStore.getAddress(this), 5061, new SocketConnectionMonitor.ConnectionListener2() {
			@Override
			public void onConnected() {
				// On connect the primary address is used again. When the service is unavailable
				// the backup host is used.
				switchCallDomain(ProfileStore.getAddress(RootService.this));
			}

			@Override
			public void onServiceUnavailable() {
				switchCallDomain(ProfileStore.getBackupHost(RootService.this));
			}
		});
		domainMonitor.start();
	}

	private void switchCallDomain(String targetDomain) {
		Log.d("ServiceMonitor", "Call trying to switch to " + targetDomain);
		SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String currentAddress = uiPreferences.getString(getString(StringRes.pref_domain_key), ProfileStore.getAddress(this));
		Log.d("ServiceMonitor", "current call address = " + currentAddress);

		// Nothing changes when the target is already the stored domain or the core instance does
		// not exist.
		if (currentAddress.equals(targetDomain) || LinphoneManager.getInstance() == null) {
			return;
		}

		SharedPreferences.Editor editor = uiPreferences.edit();
		editor.putString(getString(StringRes.pref_domain_key), targetDomain);
		editor.apply();

		//reload config
		try {
			// Proxy configs are reloaded after the new domain is written, so registration uses it.
			LinphoneManager.getInstance().reloadProxyConfigs();
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
			Logger.error("error switching host for call service");
		}
		Log.d("ServiceMonitor", "Call switched to " + targetDomain + " successfully");
	}

	public void hideCallView() {
		if (callView != null) {
			callView.setVisibility(View.INVISIBLE);
		}
	}

	public void redisplayCall() {
		showCallView(activeCall, videoMode);
	}

	/**
	 * Show the Call overlay window (if the permissions is enabled).
	 */
	public void showCallView(LinphoneCall call, boolean isVideo) {
		// Without the overlay permission nothing is shown, and activeCall and the notification
		// stay unchanged.
		if (FeatureUtil.requiresOverlayPermission() && !Settings.canDrawOverlays(this)) {
			return;
		}
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();

		activeCall = call;
		updateCallNotification();

		// Video is never shown for conference calls, even when requested.
		this.videoMode = isVideo && !activeCall.isInConference();
		// Any earlier overlay is removed first so only one call window exists.
		removeCallView();

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		callView = inflater.inflate(LayoutRes.view_call, null);
		final WindowManager.LayoutParams layoutParams;
		int LAYOUT_FLAG;

		// From Android 8 on only TYPE_APPLICATION_OVERLAY may be added by apps. TYPE_PHONE is used
		// on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		}

		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 0;
		layoutParams.y = 0;

		windowManager.addView(callView, layoutParams);

		final LinearLayout llAudioParent = callView.findViewById(IdRes.llAudioParent);
		videoRenderingView = callView.findViewById(IdRes.videoSurface);
		previewVideoView = callView.findViewById(IdRes.videoCaptureSurface);

		CallManager.setupVideoPreview(windowManager, core, 150, 150, true, new CallManager.VideoSizeListener() {
			@Override
			public void onSizeChanged(int width, int height) {
				previewVideoView.getLayoutParams().width = width;
				previewVideoView.getLayoutParams().height = height;
			}
		});

		if (videoMode) {
			llAudioParent.setVisibility(View.GONE);
			videoRenderingView.setVisibility(View.VISIBLE);
			previewVideoView.setVisibility(View.VISIBLE);
			videoRenderingView.setZOrderOnTop(false);
			previewVideoView.setZOrderOnTop(true);
			previewVideoView.setZOrderMediaOverlay(true);

			if (core != null) {
				new AndroidVideoWindowImpl(videoRenderingView, previewVideoView, new AndroidVideoWindowImpl.VideoWindowListener() {
					/**
					 * Called when a SurfaceView is ready to use to display video
					 */
					@Override
					public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView videoRenderingView) {
						core.setVideoWindow(vw);
						RootService.this.videoRenderingView = videoRenderingView;
					}

					@Override
					public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
					}

					@Override
					public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView previewVideoView) {
						core.setPreviewWindow(RootService.this.previewVideoView);
						RootService.this.previewVideoView = previewVideoView;
					}

					@Override
					public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
					}
				});
				core.setDeviceRotation(0);
			}
		} else {
			llAudioParent.setVisibility(View.VISIBLE);
			videoRenderingView.setVisibility(View.GONE);
			previewVideoView.setVisibility(View.GONE);
			callTimer = callView.findViewById(IdRes.cCall);
			updateCallTimer(call);
		}

		final GestureDetector gestureDetector = new GestureDetector(this, new TapGestureListener());

		callView.setOnTouchListener(new View.OnTouchListener() {
			int startX, startY, startRawX, startRawY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A single tap, which TapGestureListener reports, hides the video surfaces and
				// opens the main activity.
				if (gestureDetector.onTouchEvent(event)) {
					videoRenderingView.setVisibility(View.GONE);
					previewVideoView.setVisibility(View.GONE);

					try {
						contentIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// This is started from a service context, so a new task is required.
						Intent rootIntent = new Intent().setClass(RootService.this, activityClass);
						rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(rootIntent);
					}

					return true;
				}
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					startX = layoutParams.x;
					startY = layoutParams.y;
					startRawX = (int) event.getRawX();
					startRawY = (int) event.getRawY();
				} else if (action == MotionEvent.ACTION_MOVE) {
					int currRawX = (int) event.getRawX();
					int currRawY = (int) event.getRawY();
					int diffRawX = currRawX - startRawX;
					int diffRawY = currRawY - startRawY;

					// The window follows the finger by the raw delta since ACTION_DOWN. For
					// example, starting at (0,0) and moving from raw (100,200) to (130,260) places
					// it at (30,60).
					int newX = startX + diffRawX;
					int newY = startY + diffRawY;

					layoutParams.x = newX;
					layoutParams.y = newY;
					windowManager.updateViewLayout(callView, layoutParams);
				}
				return true;
			}
		});
		callViewRemoved = false;
	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	class DozeReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context ctx, final Intent intent) {
			Logger.debug("Doze receive mainly for voice mail subscription");
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACTION_DEVICE_IDLE_MODE_CHANGED asks PowerManager directly. The light-idle action
			// asks AppUtils. Any other action counts as idle, but the filter registers only these
			// two.
			final boolean deviceIdleMode = intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
					? pm.isDeviceIdleMode()
					: !intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")
					|| AppUtils.isLightIdleMode(ctx);
			// The voicemail subscription is dropped only in doze and only when the service is not
			// in the foreground.
			if (deviceIdleMode && !foreground) {
				Logger.debug("unsubscribing voicemail notif from doze");
				unsubscribeVoicemail();
			}
		}
	}

	class PhoneCallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			LinphoneCore core = LinphoneManager.getCore();
			boolean hasSipCalls = LinphoneManager.isRunning() && core != null && CallUtils.getAllCalls(core).size() != 0;
			// SIP calls are resumed only after the GSM call goes idle, and only if they were
			// paused for it.
			if (state == TelephonyManager.CALL_STATE_IDLE && hasSipCalls && LinphoneManager.getInstance().pausedForGsmCall) {
				LinphoneManager.getInstance().resumeAfterGsmCall();
			}
		}
	}

	class VoicemailReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("org.linphone.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST")) {
				String vmCount = intent.getStringExtra("org.linphone.LinphoneManager.NEW_VOICEMAIL_COUNT");
				// The count extra must be a decimal string. Otherwise parseInt throws.
				int newVoicemailCount = Integer.parseInt(vmCount);
				showVoicemailNotification(newVoicemailCount);
			}
		}
	}

	private void showVoicemailNotification(int newVoicemailCount) {
		application.updateVoicemailCount(newVoicemailCount);
		// The voicemail notification always uses id 99. Any earlier one is cancelled before it is
		// posted again.
		int mNotificationId = 99;
		notificationManager.cancel(mNotificationId);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
				0, new Intent(this, getMainActivityClass()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		String title = getString(StringRes.youve_got_new_voice_mail, newVoicemailCount);
		String message = getString(StringRes.tap_to_open);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, voicemailChannelId)
				.setSmallIcon(getOkTextRes()).setContentTitle((CharSequence) title)
				.setTicker(title).setContentText(message)
				.setContentIntent(pendingIntent)
				.setPriority(Notification.PRIORITY_HIGH);

		boolean isSound = AppPreferences.getInstance().isSoundEnabled(this);
		boolean isVibrate = AppPreferences.getInstance().isVibrateEnabled(this);
		String uri = AppPreferences.getInstance().getNotificationTone(this);

		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// An empty tone or the system ringtone URI falls back to the default notification sound.
		if (uri.equals("") || uri.equals("content://settings/system/ringtone")) {
			ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			ringUri = Uri.parse(uri);
		}

		if (isSound) {
			mBuilder.setSound(ringUri);
		}

		if (isVibrate) {
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		} else {
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		}

		//android 8+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(voicemailChannelId, "RootService.VOICEMAIL_NOTIF_CHANNEL_ID", importance);
			notificationManager.createNotificationChannel(mChannel);
		}

		Notification voicemailNotification = mBuilder.build();
		// Auto-cancel removes the notification once it is tapped.
		voicemailNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(mNotificationId, voicemailNotification);
	}

	class RegisterStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {
				// After a device registration result the service no longer counts as foreground.
				// The foreground state is dropped when no call exists, unless isFeatureOne is set.
				foreground = false;
				LinphoneCore core = LinphoneManager.getCoreIfAvailable();
				if (core == null || CallUtils.getAllCalls(core).size() == 0) {
					if (!AppModule.isFeatureOne()) {
						stopForegroundCompat(1);
					}
				}
			}
		}
	}

	public synchronized void removeCallView() {
		hideCallView();

		if (callView != null) {
			try {
				// Removing a view that is not attached throws IllegalArgumentException, which is
				// ignored here.
				windowManager.removeView(callView);
			} catch (IllegalArgumentException e) {
			}
		}
		callViewRemoved = true;
	}


	private void scheduleDailyResubscribe() {
		if (AppUtils.isServerFourPointZero(RootService.this)) {
			// 86,400,000 ms = 24 × 60 × 60 × 1000, one day. The runnable reposts itself, so the
			// refresh repeats daily until cancelDailyResubscribe removes it.
			dailyHandler.postDelayed(dailyResubscribeRunnable, 86400000L);
		}
	}

	public String getAppSetting() {
		return ((RootApplication) getApplication()).initLibraries();
	}

	private void cancelDailyResubscribe() {
		dailyHandler.removeCallbacks(dailyResubscribeRunnable);
	}

	private void startForegroundNotification() {
		notificationBuilder.setContentTitle((CharSequence) AppUtils.getAppLabel(this));
		notificationBuilder.setSmallIcon(getStatusText(0));
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setWhen(System.currentTimeMillis());

		postNotification(1, notificationBuilder.build());

		// On Android 8+ a notification needs its channel. Creating a channel that already exists
		// only updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(callChannelId, "RootService.CALL_NOTIF_CHANNEL_ID", importance);
			notificationManager.createNotificationChannel(mChannel);
		}

		startForeground(1, notificationBuilder.build());
	}

	public int getStatusText(int state) {
		switch (state) {
			// 0 maps to OK, 1 to progress, and 2 or any other value to failure.
			case 0:
				return getOkTextRes();
			case 1:
				return getProgressTextRes();
			case 2:
				return getFailureTextRes();
		}
		return getFailureTextRes();
	}

	public abstract int getOkTextRes();

	public abstract int getProgressTextRes();

	public abstract int getFailureTextRes();

	public void updateCallNotification() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core == null) {
			return;
		}

		// With no live call, the notification falls back to the registration status when in the
		// foreground. Otherwise the foreground notification is removed.
		if (activeCall == null || CallManager.isCallEnded(activeCall)) {
			if (!foreground) {
				stopForegroundCompat(1);
			} else {
				onRegistrationDetail(core.getDefaultProxyConfig(), LinphoneManager.getInstance().getRegistrationState(), "");
			}
			return;
		}

		String contentText;
		int notificationIcon;
		//Playing     // drawable.ic_notification_audio_call
		//Video       // drawable.ic_notification_video_call
		//Held        // drawable.ic_notification_call_on_hold
		//Conference   // drawable.ic_notification_conference_call


		if (CallManager.isOutgoing(activeCall)) {
			notificationIcon = DrawableRes.ic_notification_audio_call;
			contentText = getString(StringRes.calling);
		} else if (CallManager.isIncoming(activeCall)) {
			notificationIcon = DrawableRes.ic_notification_audio_call;
			contentText = getString(StringRes.incoming_call);
		} else if (CallManager.isRegistering(activeCall)) {
			notificationIcon = DrawableRes.ic_notification_audio_call;
			contentText = getString(StringRes.notification_register_progress);
		} else if (CallManager.isOnHold(core, activeCall)) {
			if (activeCall.isInConference()) {
				notificationIcon = DrawableRes.ic_notification_conference_call;
				contentText = getString(StringRes.conference_on_hold);
			} else {
				notificationIcon = DrawableRes.ic_notification_call_on_hold;
				contentText = getString(StringRes.call_on_hold);
			}
		} else if (activeCall.getCurrentParamsCopy().getVideoEnabled()
				&& activeCall.cameraEnabled()
				&& !activeCall.isInConference() && !CallManager.isOnHold(core, activeCall)) {
			notificationIcon = DrawableRes.ic_notification_video_call;
			contentText = getString(StringRes.video_call);
		} else if (activeCall.isInConference()) {
			List<LinphoneCall> members = CallUtils.getConferenceMembers(core);
			notificationIcon = DrawableRes.ic_notification_conference_call;
			contentText = getString(StringRes.conference_call, "" + members.size());
		} else {
			notificationIcon = DrawableRes.ic_notification_audio_call;
			contentText = getString(StringRes.audio_call);
		}
		String contentTitle = CallManager.getDisplayName(this, activeCall);

		// In a conference the title lists every member's display name joined by ", ", for example
		// "A, B". With no members the title is empty.
		if(activeCall.isInConference()){

			//lets populate names
			List<LinphoneCall> members = CallUtils.getConferenceMembers(core);
			contentTitle = "";
			for(LinphoneCall memberCall: members){
				if(!contentTitle.isEmpty()){
					contentTitle += ", ";
				}
				contentTitle += CallManager.getDisplayName(this, memberCall);

			}

		}
		notificationBuilder.setContentTitle((CharSequence) contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setSmallIcon(notificationIcon);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setWhen(System.currentTimeMillis());

		postNotification(1, notificationBuilder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(callChannelId, "RootService.CALL_NOTIF_CHANNEL_ID", importance);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Each call update reposts id 1 and re-enters the foreground with the same notification.
		startForeground(1, notificationBuilder.build());
	}

	void invokeReflective(Method method, Object[] arguments) {
		try {
			// Failures are logged and swallowed, so callers continue as if the call succeeded.
			method.invoke(this, arguments);
		} catch (InvocationTargetException e) {
			Logger.warn(e, "Unable to invoke method");
		} catch (IllegalAccessException e) {
			Logger.warn(e, "Unable to invoke method");
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older APIs if it is not
	 * available.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			// stopForeground(true) leaves the foreground state and also removes its notification.
			stopForegroundValues[0] = Boolean.TRUE;
			invokeReflective(stopForegroundMethod, stopForegroundValues);
			return;
		}

		// Fall back on the old API.
		notificationManager.cancel(id);
		// On the old API the notification is cancelled by id first, then setForeground(false) is
		// applied if that method was found.
		if (setForegroundMethod != null) {
			setForegroundValues[0] = Boolean.FALSE;
			invokeReflective(setForegroundMethod, setForegroundValues);
		}
	}

	private void logDeviceInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("DEVICE=").append(android.os.Build.DEVICE).append("\n");
		builder.append("MODEL=").append(android.os.Build.MODEL).append("\n");
		builder.append("SDK=").append(Build.VERSION.SDK_INT);
		Logger.info(builder.toString());
	}

	private void logAppVersion() {
		PackageInfo pInfo = null;
		try {
			//app version
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pInfo != null) {
			Logger.info("Linphone version is ", pInfo.versionName
					+ " (" + pInfo.versionCode + ")");
		} else {
			Logger.info("Linphone version is unknown");
		}
	}

	private synchronized void showNotification(int state, int textRes) {

		// Status notifications are posted only in the foreground. Otherwise id 1 would reappear
		// after being stopped.
		if (!foreground) return;

		String contentText;
		contentText = getString(textRes);
		LinphoneCore lc = LinphoneManager.getCore();

		String regex = "%s"; //replace %s if necessary
		if (contentText.contains(regex) && lc != null) {
			LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
			String address = lpc != null ? lpc.getIdentity() : "";
			// Only identities containing "mobile" and a "-" are trimmed. The text from the first "-"
			// up to "@" is removed before formatting. For example, "mobile-7@d" gives user "-7" and
			// shows "mobile@d". Other identities are shown whole.
			String user = address.contains("mobile") && address.contains("-") ? address.substring(address.indexOf("-"), address.indexOf("@")) : "";
			contentText = String.format(contentText, address.replaceFirst(user, ""));
		}

		notificationBuilder.setContentTitle((CharSequence) getString(StringRes.app_name));
		notificationBuilder.setSmallIcon(getStatusText(state));
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setWhen(System.currentTimeMillis());

		postNotification(1, notificationBuilder.build());
	}

	private synchronized void postNotification(int id, Notification notification) {
		notificationManager.notify(id, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null) {
			// The manager's listener is removed before the instance is destroyed.
			lc.removeListener(LinphoneManager.getInstance());
		}

		LinphoneManager.destroyInstance();
		stopForegroundCompat(1);

		wifiLock.release();
		cancelDailyResubscribe();

		unregisterSensor();

		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(registerStatusReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(voicemailReceiver);
			unregisterReceiver(connectivityReceiver);
			unregisterReceiver(dozeReceiver);
		} catch (IllegalArgumentException e) {
			//receiver not registered
			Logger.error("Failed to unregister receiver.");
		}

		if (domainMonitor != null) {
			domainMonitor.stop();
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartService = new Intent(
				getApplicationContext(), getServiceClass());
		PendingIntent restartServicePI = PendingIntent.getService(
				this, 1, restartService, PendingIntent.FLAG_ONE_SHOT);

		//Schedule a restart of the service
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The service restart fires about 2000 ms later. FLAG_ONE_SHOT allows the intent to be
		// used only once.
		alarmService.set(AlarmManager.RTC_WAKEUP,
				SystemClock.elapsedRealtime() + 2000,
				restartServicePI);

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onInfo(final String info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getListener() != null) {
					getListener().onMessage(info);
				}
			}
		});
	}

	@Override
	public void onGlobalStateChanged(final LinphoneCore.GlobalState state, final String info) {
		if (state == LinphoneCore.GlobalState.GlobalOn) {
			// The "started" text is shown with state 2, which uses the failure status.
			showNotification(2, StringRes.notification_started);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getListener() != null) {
						getListener().onReady(info);
					}
				}
			}, 50);

		}
	}

	private void subscribeVoicemail() {
		Logger.debug("subscribing for voicemail notification");
		LinphoneCore lc = LinphoneManager.getCoreIfAvailable();

		if (lc != null) {
			if (!AppModule.isFeatureFour()) {
				Logger.debug("subscribe successful");
				unsubscribeVoicemail();
				// A message-summary subscription with a 3600 expiry on the default identity. It is
				// skipped when isFeatureFour is set, in which case onCreate fetches the count
				// instead.
				voicemailSubscription = lc.subscribe(lc.getDefaultProxyConfig().getAddress(), "message-summary", 3600, null);
				voicemailSubscribed = true;
			}
		}
	}

	public void unsubscribeVoicemail() {
		Logger.debug("unsubscribing for voicemail notification");
		LinphoneCore lc = LinphoneManager.getCoreIfAvailable();

		if (lc != null) {
			if (voicemailSubscription != null) {
				Logger.debug("unsubscribe successful");
				voicemailSubscription.terminate();
				voicemailSubscribed = false;
			}
		}
	}

	@Override
	public void onRegistrationDetail(LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc == null) return;
		if (state == LinphoneCore.RegistrationState.RegistrationOk && lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().isRegistered()) {
			showNotification(0, StringRes.notification_registered);
			// Voicemail is subscribed only after the default proxy registers.
			if (foreground || !voicemailSubscribed) {
				Logger.debug("Subscribing to voicemail via onRegistrationStateChanged");
				subscribeVoicemail();
			}
		}
		// A failure is shown only when the default proxy is not registered.
		if ((state == LinphoneCore.RegistrationState.RegistrationFailed || state == LinphoneCore.RegistrationState.RegistrationCleared)
				&& (LinphoneManager.getCore().getDefaultProxyConfig() == null || !LinphoneManager.getCore().getDefaultProxyConfig().isRegistered())) {
			showNotification(2, StringRes.notification_register_failure);
		}
		if (state == LinphoneCore.RegistrationState.RegistrationNone) {
			showNotification(2, StringRes.notification_register_none);
		}
		if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
			showNotification(1, StringRes.notification_register_progress);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Logger.debug("onStartCommand() triggered");
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (LinphoneManager.getInstance() != null && core != null) {
			LinphoneManager.getInstance().updateNetworkState();
		}

		// START_STICKY restarts can deliver a null intent, so every read of the extras bundle
		// checks the intent first.
		if (intent != null && intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle") != null && intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle").containsKey("sipaccount")) {

			String str = intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle").getString("sipaccount");

			String username;
			String password;
			String domain;

			try {
				// The account JSON must carry "u" and "s". A missing key throws JSONException, and
				// the login is then skipped. The domain always comes from ProfileStore, not from
				// the payload.
				JSONObject sipaccount = new JSONObject(str);
				username = sipaccount.getString("u");
				password = sipaccount.getString("s");
				domain = ProfileStore.getAddress(RootService.this);
				LinphoneManager.getInstance().addSipAccount(username, password, domain, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			refreshRegistration();
		}


		if (intent != null && intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle") != null && intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle").containsKey("sipmwi")) {
			String voicemailCount = intent.getBundleExtra("com.welsanor.megabox.broadcast.key.bundle").getString("sipmwi");
			if (voicemailCount != null && !voicemailCount.isEmpty()) {
				try {
					// The value is reduced to bare digits before parsing. For example, {"count":
					// 3} becomes "3", which parses to 3. Anything still non-numeric throws
					// NumberFormatException, and the catch below ignores it.
					int newVoicemailCount = Integer.parseInt(
							voicemailCount
									.replace("\"", "")
									.replace("count", "")
									.replace("{", "")
									.replace("}", "")
									.replace(":", "")
									.replace(" ", "")
					);

					VoicemailInfo.Companion.updateCount(this, newVoicemailCount, new VoicemailInfo.CountListener() {
						@Override
						public void onCountChanged(int count) {
							showVoicemailNotification(count);
						}
					});

				} catch (NumberFormatException nfe) {

				}
			}
		}

		// Sent on every start, whichever branch ran above.
		AppUtils.sendBroadcast(this, "org.linphone.RootJobService.ROOT_JOB_SERVICE_FINISHED", null);
		// Sticky: if the process is killed, the system recreates the service and calls this again,
		// possibly with a null intent.
		return START_STICKY;
	}

	private void refreshRegistration() {

		// Registration is refreshed only when it is neither OK nor in progress, so an attempt
		// already running is not restarted.
		if (LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk
				|| LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationProgress) {
			return;
		}


		LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
		if (lc != null) {
			lc.refreshRegisters();
		}
	}

	protected void showIncomingCall() {
		if (!LinphoneManager.isCallStopped()) {
			LinphoneManager.showIncomingCallNotification();
		}
		Intent intent = new Intent().setClass(this, activityClass);
		intent.putExtra("org.linphone.RootMainActivity.INCOMING_RECEIVED", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void updateCallTimer(LinphoneCall call) {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (call == null || callTimer == null || callView == null || core == null) return;

		callTimer.stop();

		if (CallManager.isOutgoing(call)) {
			callTimer.setText(StringRes.calling);
		} else if (CallManager.isIncoming(call)) {
			callTimer.setText(StringRes.call_incoming_state);
		} else if (CallManager.isRegistering(call)) {
			callTimer.setText(StringRes.notification_register_progress);
		} else if (CallManager.isOnHold(core, call)) {
			callTimer.setText(StringRes.on_hold);
		} else if (CallManager.isConnected(call)) {
			long baseCallStartTime = call.getDuration();

			if (call.isInConference()) {
				long enterConferenceTime = CallManager.getCallStartListener().getStartTime();
				// In a conference the time is measured from when the conference was entered, not
				// from call setup. For example, entering 125,000 ms ago gives 125 s.
				baseCallStartTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - enterConferenceTime);
			}

			// Chronometer counts up from a base in the elapsedRealtime clock, so the base is moved
			// back by the elapsed seconds. For example, a duration of 90 s sets the base 90,000 ms
			// before now, and the timer shows 01:30.
			callTimer.setBase(SystemClock.elapsedRealtime() - baseCallStartTime * 1000);
			callTimer.start();
		} else if (CallManager.isCallEnded(call)) {
			callTimer.setText(StringRes.call_ended);
		}
	}

	@Override
	public void onCallEvent(LinphoneCall call, boolean callStarting, String calledUri) {

	}

	private void selectActiveCall() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core == null) {
			return;
		}
		LinphoneCall currentCall = core.getCurrentCall();

		// With no current call, the last call in the core's list is taken. Callers check that the
		// list is not empty, because get(-1) would throw.
		activeCall = currentCall == null ? getCalls(core).get(getCalls(core).size() - 1) : currentCall;
	}

	public void setActiveCall(LinphoneCall activeCall) {
		this.activeCall = activeCall;
	}

	public LinphoneCall getActiveCall() {
		return this.activeCall;
	}

	@Override
	public void onCallStateChanged2(final LinphoneCall call, final LinphoneCall.State state, String message) {
		final LinphoneCore core = LinphoneManager.getCoreIfAvailable();

		if (core == null) {
			return;
		}

		// Reapplied on every call state change.
		core.setIncomingTimeout(99999);

		if (state == LinphoneCall.State.IncomingReceived) {
			showIncomingCall();
		}
		if (state == LinphoneCall.State.CallUpdatedByRemote) {
			// If the correspondent proposes video while audio call
			boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
			boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
			boolean isAutoAccept = LinphoneManager.getInstance().isVideoAutoAccept();
			// A remote video offer on an audio call is deferred so the user can decide.
			// Auto-accept and conference calls skip this.
			if (remoteVideo && !localVideo && !isAutoAccept && !core.isInConference()) {
				try {
					core.deferCallUpdate(call);
				} catch (LinphoneCoreException e) {
					e.printStackTrace();
				}
			}
		}

		if (state == LinphoneCall.State.StreamsRunning) {
			// Acquired on every StreamsRunning. Because the lock is not reference counted, repeats
			// do not stack.
			wifiLock.acquire();

			LinphoneCallParams params = call.getRemoteParams();
			if (params != null) {
				String videoSize = params.getCustomHeader("X-Video-Resolution");
				if (videoSize != null) {
					CallRateHelper.updateRemoteResolution(LinphoneManager.getCore(), call, videoSize, this);
				}
			}
		}

		// The lock is released and the call rate reset only when no call remains in the core.
		if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) && core.getCallsNb() < 1) {
			wifiLock.release();
			CallRateHelper.resetCallRate(LinphoneManager.getCore(), call, this);
		}

		if (state == LinphoneCall.State.Connected && call != null) {
			call.getRemoteParams().getVideoEnabled();
		}

		if (CallManager.isIncoming(call) || CallManager.isRegistering(call) || CallManager.isCallEnded(call)) {
			application.configureAudio();
		}

		// This runs later on the service handler, after selectActiveCall below has moved activeCall
		// off an ended call: whether the ended call was the shown one is taken here.
		final boolean shownCall = activeCall == call;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activeCall == call) {
					updateCallTimer(activeCall);
				}
				if (shownCall && CallManager.isCallEnded(call)) {
					removeCallView();

					// Calls that are still ongoing after the shown one ended bring the main
					// activity back with its call list.
					if (CallUtils.getAllCalls(core).size() >= 1) {
						Intent intent = new Intent().setClass(RootService.this, activityClass);
						intent.putExtra("org.linphone.RootMainActivity.CALL_LIST", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		});

		// Java binds && before ||, so this reads (CallEnd and it was the active call) or
		// StreamsRunning. StreamsRunning on any call therefore moves the active call to the core's
		// current call.
		if (state == LinphoneCall.State.CallEnd && activeCall == call || state == LinphoneCall.State.StreamsRunning) {
			//make sure call still exists.
			if (getCalls(core).size() > 0) {
				selectActiveCall();
			}
		} else if (state == LinphoneCall.State.IncomingReceived || CallManager.isOutgoing(call)) {
			activeCall = call;
		}

		if (activeCall == call) {
			updateCallNotification();
		}
	}

	public abstract SipEventListener createServiceConfig();

	private List<LinphoneCall> getCalls(LinphoneCore core) {
		return CallUtils.getAllCalls(core);
	}


	@Override
	public void onPlayerReady(MediaPlayer mp) {
		RingtonePlayer.playRingtone(this, mp, LinphoneManager.getInstance().getCallRingLevel(), LinphoneManager.getInstance().hasActiveCalls());

	}

	@Override
	public void onPlaybackStarted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getListener() != null) {
					getListener().onPlaybackStarted();
				}
			}
		});
	}

	@Override
	public void onPlaybackStopped() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getListener() != null) {
					getListener().onPlaybackStopped();
				}
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float distanceInCm = event.values[0];
		int sensorType = event.sensor.getType();

		float maxDistance = event.sensor.getMaximumRange();
		// Near means a reading in [0, 5) cm that is also below the sensor's maximum range. A
		// sensor that only reports 0 or its maximum therefore counts as near only at 0.
		proximityNear = distanceInCm >= 0.f && distanceInCm < 5.f && distanceInCm < maxDistance;

		boolean isVideo = LinphoneManager.getCore() != null
				&& LinphoneManager.getCore().getCurrentCall() != null
				&& LinphoneManager.getCore().getCurrentCall().getCurrentParamsCopy().getVideoEnabled()
				&& !LinphoneManager.getCore().getCurrentCall().isInConference();
		boolean swipeActive = LinphoneManager.getCore() != null
				&& LinphoneManager.getCore().getCurrentCall() != null
				&& LinphoneManager.getCore().getCurrentCall().getState() != LinphoneCall.State.IncomingReceived;

		// Lock or release wakelock in function of proximity sensor
		if (!swipeActive
				|| isVideo
				|| !callViewRemoved
		) {
			releaseProximityLock();
		} else {
			// Only a proximity reading that is near acquires the lock, and only if it is not
			// already held. Anything else releases it.
			if (sensorType == Sensor.TYPE_PROXIMITY) {
				if (proximityNear) {
					if (proximityWakeLock != null
							&& !proximityWakeLock.isHeld()) {
						acquireProximityLock();
					}
				}
				else {
					releaseProximityLock();
				}
			} else {
				releaseProximityLock();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	private void detectProximitySensor() {
		try {
			// Using reflexivity to see if PROXIMITY_SCREEN_OFF_WAKE_LOCK exists
			Field f = PowerManager.class
					.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			// The wake-lock level is read by reflection. If it cannot be read, the catch below
			// leaves proximityWakeLock null.
			int proximityScreenOffWakeLock = (Integer) f.get(null);
			boolean wakeLockHasProximityScreenOff = false;
			// Android 4.2+ asks whether the level is supported. Older versions test the level's
			// bit in the supported flags mask.
			if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				Method m = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
				wakeLockHasProximityScreenOff = (Boolean) m.invoke(powerManager, proximityScreenOffWakeLock);

				Logger.debug("Use 4.2 detection way for proximity sensor detection. Result is " + wakeLockHasProximityScreenOff);
			} else {
				Method m = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
				int supportedFlags = (Integer) m.invoke(powerManager);
				Logger.debug("Proxmity flags supported : " + supportedFlags);
				wakeLockHasProximityScreenOff = ((supportedFlags & proximityScreenOffWakeLock) != 0x0);

			}
			if (wakeLockHasProximityScreenOff) {
				Logger.debug("We can use native screen locker !!");
				proximityWakeLock = powerManager.newWakeLock(
						proximityScreenOffWakeLock, "CallScreenWakeLock");
				// Not reference counted, so one release drops it. wakeLockHeld tracks the state
				// locally.
				proximityWakeLock.setReferenceCounted(false);
			}
		} catch (Exception e) {
			Logger.debug("Impossible to get power manager supported wake lock flags ");
		}
		// The release(int) method is looked up once and kept in a static shared by all instances.
		if (releaseMethod == null) {
			try {
				releaseMethod = proximityWakeLock.getClass().getDeclaredMethod(
						"release", Integer.TYPE);
			} catch (Exception e) {
				Logger.debug("Impossible to get power manager release with it");
			}
		}
	}

	public void releaseProximityLock() {
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			// The flag -1 is passed to the reflective release(int).
			this.releaseWakeLock(-1);
			Logger.info("released?????");
		}
	}

	public synchronized void releaseWakeLock(int flag) {
		// The release happens only when this class acquired the lock, as recorded by wakeLockHeld.
		if (proximityWakeLock != null && wakeLockHeld) {
			if (releaseMethod != null) {
				try {
					releaseMethod.invoke(proximityWakeLock, flag);
					proximityWakeLock.release();
				} catch (Exception e) {
					Logger.debug("Error calling new release method ", e);
				}
			}
			wakeLockHeld = false;
		}
	}

	public synchronized void acquireProximityLock() {
		if (proximityWakeLock != null && !wakeLockHeld) {
			proximityWakeLock.acquire();
			wakeLockHeld = true;
		}
	}

	public void registerSensor() {
		Logger.info("registerSensor");
		if (sensorManager != null) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	public void unregisterSensor() {
		Logger.info("unregisterSensor");
		releaseProximityLock();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public abstract Class<? extends RootService> getServiceClass();

	public abstract Class<? extends RootMainActivity> getMainActivityClass();

	public static void startRootService(Context context, Class<? extends RootService> rootService, Class<? extends RootJobService> rootJobService) {
		startRootService(context, null, rootService, rootJobService);
	}

	public static void startRootService(Context context, Intent intent, Class<? extends RootService> rootService, Class<? extends RootJobService> rootJob4Service) {
		boolean firebaseSupported = AppUtils.isServerFourPointZero(context)
				&& FcmHelper.isFcmEnabled(context)
				&& !AppModule.isFeatureOne();
		boolean isSdkAboveOrEqualOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;


		Intent serviceIntent = new Intent("android.intent.action.MAIN");
		serviceIntent.setClass(context, rootService);
		if (intent != null) {
			serviceIntent.putExtra("com.welsanor.megabox.broadcast.key.bundle", intent.getExtras());
		}

		// From Oreo on, without FCM the start goes through ContextCompat.startForegroundService. With FCM a plain start is tried
		// first and falls back to a job when the app is in the background. Before Oreo the service
		// is always started directly.
		if (!firebaseSupported && isSdkAboveOrEqualOreo) {
			//starting an background service is not allowed
			ContextCompat.startForegroundService(context, serviceIntent);
		} else if (isSdkAboveOrEqualOreo) {
			try {
				Logger.debug("trying to run service");
				context.startService(serviceIntent);

			} catch (IllegalStateException e) {
				//most probably the service was ran when the app is in background


				Logger.debug("in background. schedule a job");
				ComponentName mServiceComponent = new ComponentName(context, rootJob4Service);
				// Job id 999 is fixed, so a new schedule replaces any pending job with that id.
				JobInfo.Builder builder = new JobInfo.Builder(999, mServiceComponent);
				// 5 × 60 × 1000 = 300,000 ms. The job runs by then even if its network constraint
				// is not met.
				builder.setOverrideDeadline(5 * 60 * 1_000); // Even if preconditions aren't met, this will happen once 5 minutes has elapsed.
				// A persisted job survives reboot, which requires the app to hold
				// RECEIVE_BOOT_COMPLETED.
				builder.setPersisted(true);

				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
				JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
				jobScheduler.schedule(builder.build());
			}


		} else {
			Logger.debug("trying to run service not oreo");
			context.startService(serviceIntent);
		}
	}

	public interface RootServiceListener extends LinphoneManager.PresenceStateListener {
		void onMessage(String data);

		void onReady(String data);

		/** The incoming call ring started playing. */
		void onPlaybackStarted();

		/** The incoming call ring stopped. */
		void onPlaybackStopped();
	}

	public class LocalBinder extends Binder {
		RootService getService() {
			return RootService.this;
		}
	}

	public boolean proximityNear;
}
