package org.linphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.blockage.BlockListActivity;
import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.contacts.picker.corporate.CorporateContact;
import com.welsanor.healthcare.activities.RootWebActivity;
import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.pushtotalk.fragments.TalkFragment;
import com.welsanor.settings.diagnose.DiagnoseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.setup.RootLoginActivity;
import org.linphone.ui.AddressText;

import unnamed.ActivityTarget;
import unnamed.ApiCompat;
import unnamed.AppModule;
import unnamed.AppResources;
import unnamed.AppUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import unnamed.BaseContactFragment;
import unnamed.BaseFragment2;
import unnamed.BroadcastHelper;
import unnamed.CallDetailFragment;
import unnamed.CallForwardFragment;
import unnamed.CallKeyHelper;
import unnamed.CallLogEntry;
import unnamed.CallState;
import unnamed.ChatFragmentBase;
import unnamed.ChatMessageStore;
import unnamed.Contact;
import unnamed.ContactDatabase;
import unnamed.ContactEditorFragment;
import unnamed.ContactFormFragment;
import unnamed.ContactLookup2;
import unnamed.ContactSortOptionsFragment;
import unnamed.ContactSyncThread;
import unnamed.ContactsRegistry;
import android.support.v4.content.ContextCompat;
import unnamed.CorporateContactDetailFragment;
import unnamed.CorporateContactPickerFragment;
import unnamed.CorporateContactPresenter;
import unnamed.DeviceRegistrar;
import unnamed.DialerFragment;
import unnamed.FcmHelper;
import android.support.v4.app.FragmentTransaction;
import unnamed.HistoryFragment;
import unnamed.HistoryListFragment;
import unnamed.ImageChooser;
import unnamed.LinphoneListeners;
import unnamed.LinphoneManager;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger2;
import unnamed.MegaboxPrefs;
import unnamed.AccountPrefs;
import unnamed.NetworkUtils2;
import unnamed.ContactDetails2;
import unnamed.PriorityListAdapter;
import unnamed.ProfileStore;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.SelectedContact;
import unnamed.MainPresenter;
import unnamed.SettingsMenuFragment;
import unnamed.SettingsPreferenceFragment;
import unnamed.SpecialPermissionFragment;
import unnamed.StatusListener;
import unnamed.StatusRecord;
import unnamed.TimeSlotOverviewFragment;
import unnamed.TrackedAlertDialog;
import unnamed.XmppConnectionManager;

/**
 * Abstract main screen that hosts the tab fragments, the registration banner, the status icons and
 * the unread badges. Subclasses supply the concrete activity classes, the fragments, the colors
 * and the icons. The *Res() getters may return 0, which falls back to the defaults chosen in
 * onCreate and onResume. All navigation goes through showFragmentWithOptions. It swaps the single
 * container on phones and the two-pane containers when isApplicationReady() is true.
 */
public abstract class RootMainActivity extends MessagingBaseActivity implements MainPresenter.MainNavigator, CallKeyHelper.DpadListener, LinphoneListeners.CallStateListener, LinphoneListeners.ListenerMarker, LinphoneListeners.RegistrationListener, CorporateContactPresenter.OnContactSelectedListener {

    private static final String TAG = "RootMainActivity";

    public static boolean sKeepInBackStack;

    public static boolean sFirstLaunch;

    public static boolean sResumed;

    public static boolean sCallActive;

    /**
     * Targets that PendingNavigationListener shows a second time on tablets after the user leaves
     * an editor with No.
     */
    public static final ArrayList<ActivityTarget> tabsWithMenu = new ArrayList<ActivityTarget>() {{
        add(ActivityTarget.ABOUT);
        add(ActivityTarget.CHAT);
        add(ActivityTarget.SETTINGS);
        add(ActivityTarget.DIALER);
        add(ActivityTarget.CONTACTS);
        add(ActivityTarget.HISTORY);
    }

    };

    /**
     * These receivers are registered at the end of onResume and unregistered in onPause, so they
     * only listen while the activity is in the foreground.
     */
    private MessagingReceiver answerBroadcastReceiver = new MessagingReceiver();
    private ImLoginReceiver loginFinishedReceiver = new ImLoginReceiver();
    private RegisterDeviceReceiver registerDeviceReceiver = new RegisterDeviceReceiver();
    private DozeModeReceiver2 dozeReceiver = new DozeModeReceiver2();
    private IncomingAnswerReceiver incomingAnswerReceiver = new IncomingAnswerReceiver();
    private PttMissedReceiver pttMissedReceiver = new PttMissedReceiver();
    private AutoSignOutReceiver autoSignOutReceiver = new AutoSignOutReceiver();
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private XmppStateReceiver xmppStateReceiver = new XmppStateReceiver();

    /**
     * Set to true once the user answers Yes or No to a save prompt, so the navigation that follows
     * skips the prompt. Cancel sets it back to false.
     */
    public boolean unsavedChangesConfirmed;

    public boolean backPressedFromEditor;

    /**
     * Currently selected top level screen
     */
    public ActivityTarget currentTab;

    /**
     * Set to the target in the navigation branch of showFragmentWithOptions. A save prompt that
     * stops the navigation leaves it unchanged.
     */
    public ActivityTarget requestedTab;

    /**
     * Currently visible fragment
     */
    public Fragment currentFragment;

    private BaseFragment2 dialerFragment;

    /**
     * Fragment for list of contacts, kept for updates
     */
    private BaseFragment2 contactsFragment;

    /**
     * Set in onNewIntent and cleared in onPause.
     */
    boolean newIntentPending;

    /**
     * Application instance
     */
    private RootApplication app;

    /**
     * Layout containing fragment for details section in two-pane mode
     */
    public LinearLayout secondaryContainer;

    private RelativeLayout settingsMenuLayout;
    private RelativeLayout aboutMenuLayout;
    private RelativeLayout chatMenuLayout;
    private RelativeLayout completeChatLayout;
    private RelativeLayout historyMenuLayout;
    private RelativeLayout contactsMenuLayout;
    private RelativeLayout dialerMenuLayout;
    private RelativeLayout talkMenuLayout;

    private LinearLayout mainMenuLayout;
    private LinearLayout screenLayout;
    private TextView missedCallsText;
    private TextView missedChatsText;
    private TextView pttUnreadText;

    private TabLayout pttTabs;

    private RelativeLayout statusLayout;
    private View statusBarView;
    private TextView statusText;
    private TextView connectionStatusText;
    private ImageView messageStatusIcon;
    private ImageView callStatusIcon;

    private ImageView historyTabIcon;
    private ImageView contactsTabIcon;
    private ImageView dialerTabIcon;
    private ImageView chatTabIcon;
    private ImageView settingsTabIcon;

    private TextView historyTabLabel;
    private TextView contactsTabLabel;
    private TextView dialerTabLabel;
    private TextView chatTabLabel;
    private TextView settingsTabLabel;

    private View historyTabIndicator;
    private View contactsTabIndicator;
    private View dialerTabIndicator;
    private View chatTabIndicator;
    private View settingsTabIndicator;

    private ProgressBar statusProgress;

    /**
     * Last SIP registration state seen. It stays RegistrationNone until onCreate, a doze broadcast
     * or onRegistrationChanged updates it.
     */
    private LinphoneCore.RegistrationState registrationState =
            LinphoneCore.RegistrationState.RegistrationNone;

    private SpecialPermissionFragment pttFragment;

    private final Handler uiHandler = new Handler();

    private boolean animationsDisabled = false;
    private boolean linphoneFriendsDisabled = true;
    public boolean contactsChanged = true;

    /**
     * Display rotation after the 90/270 swap in onCreate, or -1 before that.
     */
    private int deviceRotation = -1;

    public boolean resumedFlag = true;

    private ImageChooser activityResultHandler;
    /**
     * True only until the first onPause, so the empty phonebook prompt in onResume can appear at
     * most once, on the first resume of this instance.
     */
    private boolean showPhonebookPrompt = true;

    private boolean autoSignOutForceUpdate = false;

    private boolean userSignOut = false;

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openHistoryTab();
        }
    };

    private View.OnClickListener contactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(ActivityTarget.CONTACTS, null);
        }
    };

    private View.OnClickListener dialerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getIntent().setData(null);
            showFragment(ActivityTarget.DIALER, null);
            // On tablets the same target is shown a second time, after currentTab already points
            // at it. The first call may have opened a TrackedAlertDialog save prompt instead of
            // navigating, so the second call is skipped while TrackedAlertDialog.showing is set.
            if (isApplicationReady() && !TrackedAlertDialog.showing) {
                showFragment(ActivityTarget.DIALER, null);
            }
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSettings();
        }
    };

    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(ActivityTarget.CHAT, null);
            // Same tablet-only second call as in dialerClickListener.
            if (isApplicationReady() && !TrackedAlertDialog.showing) {
                showFragment(ActivityTarget.CHAT, null);
            }
        }
    };

    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showAboutScreen();
        }
    };

    private View.OnClickListener talkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTalkScreen();
        }
    };

    private Handler bannerHandler = new Handler();

    private Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            // Posted by updateRegistrationBanner 3 s after the green banner appears. It is removed
            // there whenever the banner is updated again, so it never hides a newer banner.
            statusLayout.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener reregisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger2.info("Reregister from red banner clicked.");
            LinphoneCore core = LinphoneManager.getCoreIfAvailable();
            if (core != null) {
                core.refreshRegisters();
            }
            ((RootApplication) getApplication()).reregisterDevice();
            // Disables the banner for 2 s so repeated taps do not queue more register refreshes.
            // The click arrives on the main thread, so the new Handler re-enables the banner
            // there.
            statusLayout.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusLayout.setEnabled(true);
                }
            }, 2000L);
        }
    };

    /**
     * Same steps as dialerClickListener, for callers outside the menu, including the tablet-only
     * second call.
     */
    public void resetToDialer() {
        getIntent().setData(null);
        showFragment(ActivityTarget.DIALER, null);
        if (isApplicationReady() && !TrackedAlertDialog.showing) {
            showFragment(ActivityTarget.DIALER, null);
        }
    }

    /**
     * Opens the about fragment.
     */
    @Override
    public void openStatusScreen() {
        showAboutScreen();
    }

    /**
     * Opens DiagnoseActivity, not the about fragment.
     */
    @Override
    public void openAbout() {
        openDiagnoseScreen();
    }

    /**
     * Opens helpUrl() in a browser. startActivity throws ActivityNotFoundException when no app
     * handles the URI.
     */
    @Override
    public void openTimeslotScreen() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(helpUrl()));
        startActivity(intent);
    }

    private void openDiagnoseScreen() {
        Intent intent = new Intent(this, DiagnoseActivity.class);
        startActivity(intent);
    }

    /**
     * Opens BlockListActivity.
     */
    @Override
    public void openTodaySchedule() {
        openBlockList();
    }

    /**
     * Shows FRSIPCONTACTOPTIONS with animations allowed.
     */
    @Override
    public void openSettingsScreen() {
        showFragmentWithOptions(ActivityTarget.FRSIPCONTACTOPTIONS, null, false);
    }

    /**
     * Marks this as a user sign-out before restartLoginActivity copies the flag into the login
     * intent.
     */
    @Override
    public void openLogin() {
        userSignOut = true;
        restartLoginActivity();
    }

    /**
     * Finishes this activity and starts the login activity, passing both sign-out flags. The flags
     * are reset right after they are copied, so a later restart does not reuse them.
     */
    private void restartLoginActivity() {
        finish();
        Intent intent = new Intent(this, loginActivityClass());
        intent.putExtra("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", autoSignOutForceUpdate);
        intent.putExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_OUT", userSignOut);
        autoSignOutForceUpdate = false;
        userSignOut = false;
        startActivity(intent);
    }

    protected abstract Class<? extends RootLoginActivity> loginActivityClass();

    @Override
    public void onContactSelected(CorporateContact contact) {
        // The contact travels under the key "contact". The CONTACTS_CORP_DETAIL case in
        // showFragmentWithOptions reads it back from there and needs it non-null.
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        showFragment(ActivityTarget.CONTACTS_CORP_DETAIL, args);
    }

    /**
     * D-pad left moves one tab left in the row HISTORY, CONTACTS, DIALER, CHAT, SETTINGS, ABOUT.
     * CHAT only joins the row when AppUtils.isServerFourPointZero is true, and ABOUT only when it
     * is false. HISTORY is the left end, and tabs not listed ignore the key. currentTab is set in
     * onCreate, so the switch never sees null once the activity exists.
     */
    @Override
    public void onLeft() {
        switch (currentTab) {
            case SETTINGS:
                if (AppUtils.isServerFourPointZero(this)) {
                    showFragment(ActivityTarget.CHAT, null);
                } else {
                    showFragment(ActivityTarget.DIALER, null);
                }
                break;
            case CHAT:
                showFragment(ActivityTarget.DIALER, null);
                break;
            case ABOUT:
                showSettings();
                break;
            case DIALER:
                showFragment(ActivityTarget.CONTACTS, null);
                break;
            case CONTACTS:
            case CONTACTS_CORP:
                openHistoryTab();
                break;
        }
    }

    /**
     * Mirror of onLeft. From SETTINGS it only moves right to ABOUT when the server check is false.
     * ABOUT and any unlisted tab are the right end.
     */
    @Override
    public void onRight() {
        switch (currentTab) {
            case SETTINGS:
                if (!AppUtils.isServerFourPointZero(this)) {
                    showAboutScreen();
                }
                break;
            case CHAT:
                showSettings();
                break;
            case DIALER:
                if (AppUtils.isServerFourPointZero(this)) {
                    showFragment(ActivityTarget.CHAT, null);
                } else {
                    showSettings();
                }
                break;
            case CONTACTS:
            case CONTACTS_CORP:
                showFragment(ActivityTarget.DIALER, null);
                break;
            case HISTORY:
                showFragment(ActivityTarget.CONTACTS, null);
                break;
        }
    }

    /**
     * Each select method first clears the selected state of every menu entry and its children, so
     * only one entry stays highlighted.
     */
    public void selectHistoryTab() {
        clearMenuSelection();
        historyMenuLayout.setSelected(true);
    }

    public void selectContactsTab() {
        clearMenuSelection();
        contactsMenuLayout.setSelected(true);
    }

    public void selectDialerTab() {
        clearMenuSelection();
        dialerMenuLayout.setSelected(true);
    }

    public void selectSettingsTab() {
        clearMenuSelection();
        settingsMenuLayout.setSelected(true);
    }

    public void selectChatTab() {
        clearMenuSelection();
        chatMenuLayout.setSelected(true);
    }

    public void selectAboutTab() {
        clearMenuSelection();
        aboutMenuLayout.setSelected(true);
    }

    public void selectTalkTab() {
        clearMenuSelection();
        talkMenuLayout.setSelected(true);
    }

    /**
     * Handle the case when number to call is given in the intent. The number is
     * taken once from the intent and then cleared.
     */
    private void handleDeepLinkNumber() {
        String numberToCall = "";

        if (getIntent().getStringExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL") != null) {
            numberToCall = getIntent().getStringExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL");
            // Overwriting with "" makes a later call on the same intent skip the dial step, for
            // example after the activity is recreated.
            getIntent().putExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL", "");
        }

        if (!numberToCall.isEmpty()) {
            LinphoneManager.EditableText addressText = new AddressText(this, null);
            addressText.setText(numberToCall);
            LinphoneManager.getInstance().newOutgoingCall(addressText);
        }
    }

    /**
     * Handle the incoming call intent if any.
     *
     * @return true if we handled an intent, else false
     */
    private boolean handleIncomingCallIntent() {
        // A CALL_LIST extra wins over the call state and opens the call list instead.
        if (handleCallListExtra(getIntent().getExtras())) {
            return true;
        }
        boolean ringing = false;
        boolean existTerminatedCalls = false;

        LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
        // Nothing to show without a core or without any call.
        if (lc == null || lc.getCalls().length <= 0) {
            return false;
        }

        LinphoneCall[] calls = lc.getCalls();
        for (LinphoneCall call : calls) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) {
                ringing = true;
                break;
            }
        }
        // calls.length is at least 1 here, so this is always true when no call rings. Any existing
        // call therefore opens the call screen, with INCOMING set only when a call is ringing. The
        // method returns false only when there is no CALL_LIST extra, no core or no call.
        if (!ringing && calls.length > 0) {
            existTerminatedCalls = true;
        }
        if (!ringing && !existTerminatedCalls) {
            return false;
        }

        Intent notifIntent = new Intent(this, callScreenActivityClass());
        notifIntent.putExtra("com.welsanor.call.RootCallScreenActivity.INCOMING", ringing);
        startActivity(notifIntent);
        return true;
    }

    /**
     * Call intents, service start-up and deep-link dialing run before the auto-start check. They
     * take effect even when the activity then hands over to the splash screen and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything that talks to pttFragment, such as the status notices posted at
        // the end of onCreate or showCallHistoryDetail.
        ensurePttFragment();
        app = (RootApplication) getApplication();

        //Always handle the incoming intents
        handleIncomingCallIntent();
        ((RootApplication) getApplication()).startRootService();
        ((RootApplication) getApplication()).startMessagingService();
        ((RootApplication) getApplication()).startPushToTalkService();

        //Handle deep links with number
        handleDeepLinkNumber();

        // When auto-start is off, the splash activity is started and this one finishes. The return
        // skips all view setup, so no view field is bound on that path.
        if (!AppUtils.isAutoStart(this)) {
            startActivity(new Intent(this, splashActivityClass()));
            finish();
            return;
        }

        //Reset status manager
        StatusManagerNew.currentStatus = null;

        //Tablet detection
        if (isApplicationReady()) {
            // Tablets use sensor landscape, or fixed landscape when RootApplication.isX86() is
            // true. Phones stay in sensor portrait.
            if (!RootApplication.isX86()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(AppResources.LayoutRes.main);

        //Status bar color
        int statusBarColor = (menuBackgroundColorRes() == 0) ? android.R.color.black : menuBackgroundColorRes();
        // A menuBackgroundColorRes() of 0 falls back to black.
        AppUtils.setStatusBarColor(RootMainActivity.this, statusBarColor);

        //For main menu controls
        bindMenuViews();

        //Set basic information
        currentTab = requestedTab = ActivityTarget.DIALER;

        // Only on first creation. After recreation the fragment manager restores the previous
        // fragments, and adding the dialer again would stack a second one. The dialer receives the
        // launch intent's extras as its arguments.
        if (savedInstanceState == null && findViewById(AppResources.IdRes.fragmentContainer) != null) {
            dialerFragment = createDialerFragment();
            dialerFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(AppResources.IdRes.fragmentContainer, dialerFragment).commit();
            setCurrentTab(ActivityTarget.DIALER);
        }

        // clearCallHistoryTimer() returns the core here and is null when the core is not
        // available, so each use is guarded.
        if (LinphoneManager.clearCallHistoryTimer() != null) {
            updateMissedCallsBadge(LinphoneManager.clearCallHistoryTimer().getMissedCallsCount());
        }

        //Update the device rotation
        int currentRotation = ApiCompat.getDisplayRotation(getWindowManager().getDefaultDisplay());
        // Rotations of 90 and 270 swap, and 0 and 180 stay as they are. A display rotation of 90
        // is stored as 270.
        if (currentRotation == 270) {
            currentRotation = 90;
        } else if (currentRotation == 90) {
            currentRotation = 270;
        }
        if (LinphoneManager.clearCallHistoryTimer() != null) {
            LinphoneManager.clearCallHistoryTimer().setDeviceRotation(currentRotation);
        }
        deviceRotation = currentRotation;

        loadAnimationPrefs();

        showXiaomiAutostartPrompt();

        mainMenuLayout = (LinearLayout) findViewById(AppResources.IdRes.llMainMenu);
        int backgroundColor = (accentColorRes() == 0) ? android.R.color.black : accentColorRes();
        mainMenuLayout.setBackgroundColor(ContextCompat.getColor(RootMainActivity.this, backgroundColor));
        screenLayout = (LinearLayout) findViewById(AppResources.IdRes.llScreen);
        // Must run after mainMenuLayout and screenLayout are bound.
        updateMenuLayout();

        pttTabs = (TabLayout) findViewById(AppResources.IdRes.tlPushToTalkHistory);
        pttTabs.setVisibility(View.GONE);
        pttTabs.setBackgroundColor(ContextCompat.getColor(RootMainActivity.this, backgroundColor));
        // Tab 0 is call history and tab 1 alarm history. onTabSelected and openHistoryTab rely on
        // this order.
        pttTabs.addTab(pttTabs.newTab().setText(getString(AppResources.StringRes.call)));
        pttTabs.addTab(pttTabs.newTab().setText(AppResources.StringRes.alarm));
        // Fires only when the tab changes. Selecting the current tab again reaches the empty
        // onTabReselected.
        pttTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (pttTabs.getSelectedTabPosition() == 0) {
                    openHistoryTab();
                } else {
                    showFragment(ActivityTarget.ALARM_HISTORY, null);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        statusLayout = (RelativeLayout) findViewById(AppResources.IdRes.rlStatus);
        statusProgress = (ProgressBar) findViewById(AppResources.IdRes.pbStatus);
        statusText = (TextView) findViewById(AppResources.IdRes.tvStatus);
        // Without a LinphoneManager instance the state keeps its previous value, which is
        // RegistrationNone on first creation.
        if (LinphoneManager.getInstance() != null) {
            registrationState = LinphoneManager.getInstance().getRegistrationState();
        }
        // showOnly is true here, so a successful registration hides the banner instead of flashing
        // the green one.
        updateRegistrationBanner(registrationState, DeviceRegistrar.getRegistrationStatus(this), true);
        AppUtils.setElevation(this, statusLayout);

        showXiaomiAutostartPrompt();
        LinphoneManager.addListener((LinphoneListeners) this);

        // The home page only opens when there is no call, so it does not start on top of an
        // ongoing call.
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null || core.getCallsNb() == 0) {
            onHealthCareHomePageClicked(null);
        }

        //Messaging status
        statusBarView = findViewById(AppResources.IdRes.vStatus);
        connectionStatusText = (TextView) findViewById(AppResources.IdRes.tvConnectionStatus);
        messageStatusIcon = (ImageView) findViewById(AppResources.IdRes.ivMessageStatus);
        callStatusIcon = (ImageView) findViewById(AppResources.IdRes.ivCallStatus);

        updateNetworkStatus(registrationState, DeviceRegistrar.getRegistrationStatus(this));
        updateXmppStatusIcon(XmppConnectionManager.getInstance(this).getState());
        // The SIP registration drives the call icon only with a fixed extension. Without one,
        // updateNetworkStatus sets it from the network type.
        if (!ProfileStore.getFixedExtension(this).isEmpty()) {
            updateRegistrationIcon(registrationState);
        }

        // toolbarColorRes() and statusBarColorRes() of 0 fall back to accentColorRes().
        int toolbarColor = (toolbarColorRes() == 0) ? accentColorRes() : toolbarColorRes();
        connectionStatusText.setBackground(ContextCompat.getDrawable(this, toolbarColor));
        int statusBarColorInt = (statusBarColorRes() == 0) ? accentColorRes() : statusBarColorRes();
        statusBarView.setBackground(ContextCompat.getDrawable(this, statusBarColorInt));
        statusBarView.setVisibility(AppModule.isFeatureFour() ? View.VISIBLE : View.GONE);

        //Notify the status to special permission fragment
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than run inline, because ensurePttFragment only commits the add
                // and the fragment manager executes it later on the main thread. Notices 6 and 7
                // always go out, and 8 only with feature two or three.
                pttFragment.onStatusChanged(6, null);
                pttFragment.onStatusChanged(7, null);
                if (AppModule.isFeatureTwo() || AppModule.isFeatureThree()) {
                    pttFragment.onStatusChanged(8, null);
                }
            }
        });
    }

    /**
     * Looks the fragment up by tag first, so a recreated activity reuses the restored instance
     * instead of adding a second one. The fragment has no container and is added by tag only.
     */
    private void ensurePttFragment() {
        pttFragment = (SpecialPermissionFragment) getSupportFragmentManager().findFragmentByTag(SpecialPermissionFragment.getTagName());
        if (pttFragment == null) {
            pttFragment = SpecialPermissionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(pttFragment, SpecialPermissionFragment.getTagName()).commit();
        }
    }

    public StatusListener getPttFragment() {
        return pttFragment;
    }

    /**
     * Subclasses return false to put the menu at the bottom. updateMenuLayout reads this once in
     * onCreate.
     */
    protected boolean isMenuAtTop() {
        return true;
    }

    /**
     * Anchors the menu at the top or bottom and places the screen below or above it. Rules are
     * only added, never removed, so this runs once per inflated layout.
     */
    private void updateMenuLayout() {
        RelativeLayout.LayoutParams menuLayoutParams = (RelativeLayout.LayoutParams) mainMenuLayout.getLayoutParams();
        RelativeLayout.LayoutParams screenLayoutParams = (RelativeLayout.LayoutParams) screenLayout.getLayoutParams();

        if (isMenuAtTop()) {
            menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mainMenuLayout.setLayoutParams(menuLayoutParams);

            screenLayoutParams.addRule(RelativeLayout.BELOW, AppResources.IdRes.llMainMenu);
            screenLayout.setLayoutParams(screenLayoutParams);
        } else {
            menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mainMenuLayout.setLayoutParams(menuLayoutParams);

            screenLayoutParams.addRule(RelativeLayout.ABOVE, AppResources.IdRes.llMainMenu);
            screenLayout.setLayoutParams(screenLayoutParams);
        }
    }

    protected abstract int menuBackgroundColorRes();

    protected abstract Class<? extends RootWebActivity> webActivityClass();

    protected abstract int accentColorRes();

    /**
     * Returns 0 because this class inflates its own layout with setContentView in onCreate.
     */
    @Override
    public int getLayoutResId() {
        return 0;
    }

    protected abstract DialerFragment createDialerFragment();

    protected abstract HistoryFragment createHistoryFragment();

    protected abstract Class<? extends RootSplashActivity> splashActivityClass();

    class XmppStateReceiver extends BroadcastReceiver {
        private XmppStateReceiver() {
        }

        /**
         * The xmppState extra must be present. updateXmppStatusIcon switches on it, and a null
         * state throws NullPointerException.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("xmppStateResult")) {
                XmppConnectionManager.ConnectionState xmppState = (XmppConnectionManager.ConnectionState) intent.getSerializableExtra("xmppState");
                updateXmppStatusIcon(xmppState);
            }
        }
    }

    /**
     * Only acts with feature four, where the status icons are shown. States not listed leave the
     * icon as it is.
     */
    public void updateXmppStatusIcon(XmppConnectionManager.ConnectionState xmppConnectionState) {
        if (!AppModule.isFeatureFour()) {
            return;
        }

        switch (xmppConnectionState) {
            case Disconnected:
            case WaitingForNetwork:
            case InstantDisconnected:
                messageStatusIcon.setImageDrawable(
                        getResources().getDrawable(AppResources.DrawableRes.status_error));
                break;
            case Connecting:
            case WaitingForRetry:
                messageStatusIcon.setImageDrawable(
                        getResources().getDrawable(AppResources.DrawableRes.status_connecting));
                break;
            case Connected:
                messageStatusIcon.setImageDrawable(
                        getResources().getDrawable(AppResources.DrawableRes.status_connected));
                break;
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        private NetworkChangeReceiver() {
        }

        /**
         * Reuses the last stored registrationState. Only the device result is read fresh.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateNetworkStatus(registrationState, DeviceRegistrar.getRegistrationStatus(context));
        }
    }


    /**
     * Shows the network type text. When there is no fixed extension, it also sets the call icon
     * from connectivity alone: error when not connected, and connected on wifi or mobile data. A
     * networkType other than 0, 1 or 2 keeps the not connected text and leaves the icon unchanged.
     */
    public void updateNetworkStatus(LinphoneCore.RegistrationState registrationState, int deviceRegistrationResult) {

        if (!AppModule.isFeatureFour()) {
            return;
        }

        // 0: not connected, 1: wifi, 2: mobile data
        int networkType = NetworkManager.getNetworkType(this);
        String networkTypeToShow = getString(AppResources.StringRes.not_connected);

        switch (networkType) {
            case 1:
                networkTypeToShow = getString(AppResources.StringRes.wifi);
                break;
            case 2:
                // Mobile data is labelled as roaming when NetworkUtils2 reports roaming.
                if (NetworkUtils2.isRoaming(this)) {
                    networkTypeToShow = getString(AppResources.StringRes.roaming_data);
                } else {
                    networkTypeToShow = getString(AppResources.StringRes.mobile_data);
                }
                break;
        }
        connectionStatusText.setText(networkTypeToShow);

        String sipStatus = ProfileStore.getFixedExtension(this);

        // With a fixed extension, updateRegistrationIcon owns the call icon, so this stops after
        // the text.
        if (!sipStatus.isEmpty()) {
            return;
        }

        switch (networkType) {
            case 0:
                callStatusIcon.setImageDrawable(
                        getResources().getDrawable(AppResources.DrawableRes.status_error));
                break;
            case 1:
            case 2:
                callStatusIcon.setImageDrawable(
                        getResources().getDrawable(AppResources.DrawableRes.status_connected));
                break;
        }


    }

    /**
     * Counterpart of updateNetworkStatus that only acts when there is a fixed extension.
     * RegistrationCleared and any other state not listed keep the current icon.
     */
    public void updateRegistrationIcon(LinphoneCore.RegistrationState registrationState) {
        if (!AppModule.isFeatureFour()) {
            return;
        }

        String sipStatus = ProfileStore.getFixedExtension(this);

        if (sipStatus.isEmpty()) {
            return;
        }

        if (registrationState == LinphoneCore.RegistrationState.RegistrationOk) {
            callStatusIcon.setImageDrawable(
                    getResources().getDrawable(AppResources.DrawableRes.status_connected));
        } else if (registrationState == LinphoneCore.RegistrationState.RegistrationFailed ||
                registrationState == LinphoneCore.RegistrationState.RegistrationNone) {
            callStatusIcon.setImageDrawable(
                    getResources().getDrawable(AppResources.DrawableRes.status_error));
        } else if (registrationState == LinphoneCore.RegistrationState.RegistrationProgress) {
            callStatusIcon.setImageDrawable(
                    getResources().getDrawable(AppResources.DrawableRes.status_connecting));
        }
    }


    /**
     * Reconnects messaging when it is enabled and logged in, then refreshes the SIP registration.
     */
    private void refreshMessaging() {
        // All three must hold before messaging reconnects: messaging enabled, a non-empty username
        // and an existing connection. The SIP refresh below runs either way.
        if (AppUtils.isMessagingEnabled(this) && !AccountPrefs.getUsername(this).isEmpty() &&
                Messaging.getConnection(this) != null) {
            XmppConnectionManager.getInstance(this).reconnect();
        }

        refreshProxyRegistration();
    }

    /**
     * Refreshes the registration if the default proxy is not registered.
     */
    private void refreshProxyRegistration() {
        LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
        if (lc == null) {
            return;
        }

        LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
        // Nothing is refreshed when there is no default proxy or it is already registered.
        if (lpc != null && lpc.getState() != LinphoneCore.RegistrationState.RegistrationOk) {
            lc.refreshRegisters();
        }
    }

    private void openBlockList() {
        startActivity(new Intent(this, BlockListActivity.class));
    }

    /**
     * Runs on every return to the foreground. It reads badges, menu visibility, tab styling and
     * every status source directly, because the receivers registered at the end were off while the
     * activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((RootApplication) getApplication()).onMainActivityResumed();
        setVolumeControlStream(AudioManager.STREAM_RING);
        resumedFlag = true;
        // Phonebook handling only runs when messaging is off or a messaging username is stored.
        if (!AppUtils.isMessagingEnabled(this) || !AccountPrefs.getUsername(this).isEmpty()) {
            if (AppModule.isFeatureFour()) {
                List<ContactDetails2> contacts = ContactsRegistry.getInstance(this).getContacts(this);
                // A null list counts as empty. The flag is cleared before the dialog shows, so the
                // prompt is not offered again.
                if (showPhonebookPrompt && (contacts == null || contacts.size() == 0)) {
                    showPhonebookPrompt = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Retrieve Phonebook");
                    builder.setMessage("Your Northfield Contact Phonebook is empty.  Retrieve from the e-Communication Directory now?");
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ContactsRegistry.getInstance(RootMainActivity.this).syncPhonebook(RootMainActivity.this, false, true);
                        }
                    });
                    builder.show();
                }
            } else {
                // A relaunch from recents redelivers the original intent with its extras, so that
                // case is not treated as a fresh sign-in. The extra is removed afterwards, so
                // later resumes also pass false.
                boolean userSignedIn = getIntent() != null
                        && getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN", false)
                        && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
                getIntent().removeExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN");
                ContactsRegistry.getInstance(this).syncPhonebook(this, userSignedIn, false);
            }
        }
        CallState.refreshOnResume = true;
        updateAccountFromPrefs();
        updatePttMissedBadge();
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            updateMissedCallsBadge(core.getMissedCallsCount());
        }
        // The talk entry only shows with feature one. With messaging, the chat entry replaces the
        // about entry in the menu.
        if (AppModule.isFeatureOne()) {
            talkMenuLayout.setVisibility(View.VISIBLE);
        } else {
            talkMenuLayout.setVisibility(View.GONE);
        }
        if (AppUtils.isMessagingEnabled(this)) {
            completeChatLayout.setVisibility(View.VISIBLE);
            aboutMenuLayout.setVisibility(View.GONE);
        } else {
            completeChatLayout.setVisibility(View.GONE);
            aboutMenuLayout.setVisibility(View.VISIBLE);
        }
        // Tab views are looked up again on each resume. Icon and color getters that return 0 fall
        // back to the defaults below.
        historyTabIcon = (ImageView) findViewById(AppResources.IdRes.ivHistoryTab);
        contactsTabIcon = (ImageView) findViewById(AppResources.IdRes.ivContactsTab);
        dialerTabIcon = (ImageView) findViewById(AppResources.IdRes.ivDialerTab);
        chatTabIcon = (ImageView) findViewById(AppResources.IdRes.ivChatTab);
        settingsTabIcon = (ImageView) findViewById(AppResources.IdRes.ivSettingsTab);
        historyTabLabel = (TextView) findViewById(AppResources.IdRes.tvHistoryTabLabel);
        contactsTabLabel = (TextView) findViewById(AppResources.IdRes.tvContactsTabLabel);
        dialerTabLabel = (TextView) findViewById(AppResources.IdRes.tvDialerTabLabel);
        chatTabLabel = (TextView) findViewById(AppResources.IdRes.tvChatTabLabel);
        settingsTabLabel = (TextView) findViewById(AppResources.IdRes.tvSettingsTabLabel);
        historyTabIndicator = findViewById(AppResources.IdRes.vHistoryTabIndicator);
        contactsTabIndicator = findViewById(AppResources.IdRes.vContactsTabIndicator);
        dialerTabIndicator = findViewById(AppResources.IdRes.vDialerTabIndicator);
        chatTabIndicator = findViewById(AppResources.IdRes.vChatTabIndicator);
        settingsTabIndicator = findViewById(AppResources.IdRes.vSettingsTabIndicator);
        int historyIcon = histortyIconRes() == 0 ? AppResources.DrawableRes.history : histortyIconRes();
        int contactsIcon = contactsIconRes() == 0 ? AppResources.DrawableRes.contacts : contactsIconRes();
        int callTabIcon = callTabIconRes() == 0 ? AppResources.DrawableRes.ic_call_tab : callTabIconRes();
        int chatIcon = chatIconRes() == 0 ? AppResources.DrawableRes.chat : chatIconRes();
        int settingsIcon = settingsIconRes() == 0 ? AppResources.DrawableRes.settings : settingsIconRes();
        historyTabIcon.setImageResource(historyIcon);
        contactsTabIcon.setImageResource(contactsIcon);
        dialerTabIcon.setImageResource(callTabIcon);
        chatTabIcon.setImageResource(chatIcon);
        settingsTabIcon.setImageResource(settingsIcon);
        int textColor;
        if (inactiveTextColorRes() == 0) {
            textColor = android.R.color.white;
        } else {
            textColor = inactiveTextColorRes();
        }
        int tabIndicatorColor;
        if (tabIndicatorColorRes() == 0) {
            tabIndicatorColor = AppResources.DrawableRes.tab_indicator_color;
        } else {
            tabIndicatorColor = tabIndicatorColorRes();
        }
        historyTabLabel.setTextColor(ContextCompat.getColorStateList(this, textColor));
        contactsTabLabel.setTextColor(ContextCompat.getColorStateList(this, textColor));
        dialerTabLabel.setTextColor(ContextCompat.getColorStateList(this, textColor));
        chatTabLabel.setTextColor(ContextCompat.getColorStateList(this, textColor));
        settingsTabLabel.setTextColor(ContextCompat.getColorStateList(this, textColor));
        historyTabIndicator.setBackground(ContextCompat.getDrawable(this, tabIndicatorColor));
        contactsTabIndicator.setBackground(ContextCompat.getDrawable(this, tabIndicatorColor));
        dialerTabIndicator.setBackground(ContextCompat.getDrawable(this, tabIndicatorColor));
        chatTabIndicator.setBackground(ContextCompat.getDrawable(this, tabIndicatorColor));
        settingsTabIndicator.setBackground(ContextCompat.getDrawable(this, tabIndicatorColor));
        // Status is read directly first. From the registration below onwards, the receivers
        // deliver changes.
        refreshMessaging();
        updateRegistrationBanner(registrationState, DeviceRegistrar.getRegistrationStatus(this), true);
        updateNetworkStatus(registrationState, DeviceRegistrar.getRegistrationStatus(this));
        updateXmppStatusIcon(XmppConnectionManager.getInstance(this).getState());
        if (!ProfileStore.getFixedExtension(this).isEmpty()) {
            updateRegistrationIcon(registrationState);
        }
        // Each receiver registered here must have a matching unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(xmppStateReceiver, new IntentFilter("xmppStateResult"));
        LocalBroadcastManager.getInstance(this).registerReceiver(answerBroadcastReceiver, new IntentFilter(MessagingBaseActivity.missedChatCountAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(loginFinishedReceiver, new IntentFilter("com.welsanor.messages.msg.im.login.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registerDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dozeReceiver, new IntentFilter("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(autoSignOutReceiver,
                new IntentFilter("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_ACTIVITY_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(incomingAnswerReceiver, new IntentFilter("org.linphone.IncomingCallActivity.ANSWER_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pttMissedReceiver,
                new IntentFilter("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_MISSED_PTT_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, new IntentFilter("org.linphone.NetworkManager.NETWORK_CHANGE"));
        app.refreshForegroundState();
    }

    /**
     * Only acts with feature two. The view argument may be null, as onCreate passes null.
     */
    public void onHealthCareHomePageClicked(View view) {
        if (AppModule.isFeatureTwo()) {
            Intent intent = new Intent(this, webActivityClass());
            intent.putExtra("url", AppUtils.getHealthcareHomeUrl((Context) this));
            intent.putExtra("com.welsanor.key.is_showing_home_page", true);
            intent.putExtra("com.welsanor.key.handle-custom-url-scheme", true);
            startActivity(intent);
        }
    }

    /**
     * Only on devices whose Build.MANUFACTURER matches the checked value, ignoring case, and until
     * AppUtils records the prompt as shown. The dialog cannot be cancelled, so it closes only
     * through one of its buttons, and both set that record. It is shown 500 ms later on the main
     * thread. The settings component is started by explicit name, and startActivity throws
     * ActivityNotFoundException if the device lacks it.
     */
    public void showXiaomiAutostartPrompt() {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !AppUtils.isAutoStartWasAsked(this)) {
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(AppResources.StringRes.enable_autostart))
                    .setPositiveButton(getString(AppResources.StringRes.enable_in_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            AppUtils.setAutoStartWasAsked(RootMainActivity.this);
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).setNegativeButton(AppResources.StringRes.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            AppUtils.setAutoStartWasAsked(RootMainActivity.this);
                        }
                    }).create();
            dialog.setCancelable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, 500L);
        }
    }

    /**
     * Besides showing history, this clears the missed-call count in the core and hides the badge.
     * On tablets it also reopens the detail for HistoryFragment.selectedEntry. It uses the
     * caller's address for incoming entries and the callee's address otherwise.
     */
    private void openHistoryTab() {
        showFragment(ActivityTarget.HISTORY, null);
        if (isApplicationReady() && !TrackedAlertDialog.showing) {
            showFragment(ActivityTarget.HISTORY, null);
        }
        if (LinphoneManager.getCoreIfAvailable() != null) {
            LinphoneManager.getCoreIfAvailable().resetMissedCallsCount();
        }
        updateMissedCallsBadge(0);
        CallLogEntry entry = HistoryFragment.selectedEntry;
        if (isApplicationReady() && entry != null) {
            try {
                showCallHistoryDetail(entry.getDirection().equals("CallIncoming")
                        ? LinphoneCoreFactory.instance().createLinphoneAddress(entry.getFromAddress())
                        : LinphoneCoreFactory.instance().createLinphoneAddress(entry.getToAddress()), entry);
            } catch (LinphoneCoreException e1) {
                e1.printStackTrace();
            }
        }
        // If tab 1 was selected, this fires onTabSelected, which calls openHistoryTab again. By
        // then tab 0 is selected, so the nested select only reselects and the recursion stops.
        // getTabAt(0) relies on the two tabs added in onCreate.
        pttTabs.getTabAt(0).select();
    }

    /**
     * Binds the menu entries and their badge views. Must run after setContentView.
     */
    private void bindMenuViews() {
        historyMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_history_layout);
        historyMenuLayout.setOnClickListener(historyClickListener);
        contactsMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_contacts_layout);
        contactsMenuLayout.setOnClickListener(contactsClickListener);
        dialerMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_dialer_layout);
        dialerMenuLayout.setOnClickListener(dialerClickListener);
        settingsMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_settings_layout);
        settingsMenuLayout.setOnClickListener(settingsClickListener);
        chatMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_chat_layout);
        chatMenuLayout.setOnClickListener(chatClickListener);
        aboutMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_about_layout);
        aboutMenuLayout.setOnClickListener(aboutClickListener);
        talkMenuLayout = (RelativeLayout) findViewById(AppResources.IdRes.menu_talk_layout);
        talkMenuLayout.setOnClickListener(talkClickListener);
        completeChatLayout = (RelativeLayout) findViewById(AppResources.IdRes.completeChat);
        missedCallsText = (TextView) findViewById(AppResources.IdRes.missedCalls);
        missedChatsText = (TextView) findViewById(AppResources.IdRes.missedChats);
        pttUnreadText = (TextView) findViewById(AppResources.IdRes.tvPttUnreadCount);
    }

    class ImLoginReceiver extends BroadcastReceiver {
        private ImLoginReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messages.msg.im.login.finished")) {
                updateAccountFromPrefs();
            }
        }
    }

    class RegisterDeviceReceiver extends BroadcastReceiver {
        private RegisterDeviceReceiver() {
        }

        /**
         * The device result comes from the intent, not from stored status. A missing extra reads
         * as 0, which the banner treats as failed under the server check.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            Logger2.info("registerDevice received.");
            if (intent.getAction().equals("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {

                Logger2.info("registerDevice result from intent = " + intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
                Logger2.info("registerDevice actualResult from sharedPrefs = " + DeviceRegistrar.getRegistrationStatus(context));

                updateRegistrationBanner(registrationState, intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0), false);
                updateNetworkStatus(registrationState, intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
            }

        }
    }

    class DozeModeReceiver2 extends BroadcastReceiver {
        private DozeModeReceiver2() {
        }

        /**
         * Only leaving doze refreshes the views. That is an extra of false, which is also the
         * default when the extra is missing. registrationState is read again from LinphoneManager
         * before redrawing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST")) {
                boolean isInDozeMode = intent.getBooleanExtra("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS", false);
                if (!isInDozeMode) {
                    if (LinphoneManager.getInstance() != null) {
                        registrationState = LinphoneManager.getInstance().getRegistrationState();
                    }
                    updateRegistrationBanner(registrationState, DeviceRegistrar.getRegistrationStatus(context), false);
                    updateNetworkStatus(registrationState, DeviceRegistrar.getRegistrationStatus(context));
                }
                Logger2.info(isInDozeMode + "");
            }
        }
    }

    class IncomingAnswerReceiver extends BroadcastReceiver {
        private IncomingAnswerReceiver() {
        }

        /**
         * Opens the call screen with video per KEY_IS_VIDEO_CALL, which is false when missing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("org.linphone.IncomingCallActivity.ANSWER_BROADCAST")) {
                boolean isVideoCall = intent.getBooleanExtra("org.linphone.IncomingCallActivity.KEY_IS_VIDEO_CALL", false);
                openCallScreen(isVideoCall);
            }
        }
    }

    class PttMissedReceiver extends BroadcastReceiver {
        private PttMissedReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_MISSED_PTT_BROADCAST")) {
                updatePttMissedBadge();
            }
        }
    }

    class AutoSignOutReceiver extends BroadcastReceiver {
        private AutoSignOutReceiver() {
        }

        /**
         * The force-update flag must be stored before restartLoginActivity, which copies it into
         * the login intent and then clears it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_ACTIVITY_BROADCAST")) {
                autoSignOutForceUpdate = intent.getBooleanExtra("com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", false);
                restartLoginActivity();
            }
        }

    }

    class MessagingReceiver extends BroadcastReceiver {
        private MessagingReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MessagingBaseActivity.missedChatCountAction)) {
                updateAccountFromPrefs();
            }
        }
    }

    /**
     * Animations are off when the resource disables them or the preference is not true. The
     * preference defaults to false, so animations stay off until enabled. Friends stay disabled
     * unless the resource enables them.
     */
    private void loadAnimationPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        animationsDisabled =
                getResources().getBoolean(AppResources.BoolRes.disable_animations) ||
                        !prefs.getBoolean(getString(AppResources.StringRes.pref_animation_enable_key), false);
        linphoneFriendsDisabled =
                !getResources().getBoolean(AppResources.BoolRes.enable_linphone_friends);
    }

    public boolean areAnimationsDisabled() {
        return animationsDisabled;
    }

    /**
     * Replaces the single phone container and adds the step to the back stack under the target's
     * name. Animations need disableAnim false, animations enabled and an animated current tab. The
     * slide direction comes from target.isRightOf(currentTab), which is read before currentTab
     * changes.
     */
    private void replaceMainFragment(Fragment fragment, ActivityTarget target, boolean disableAnim) {
        getSupportFragmentManager();
        FragmentManager.enableDebugLogging(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!disableAnim && !animationsDisabled && currentTab.isAnimated()) {
            if (target.isRightOf(currentTab)) {
                transaction.setCustomAnimations(
                        AppResources.AnimRes.slide_in_right_to_left,
                        AppResources.AnimRes.slide_out_right_to_left,
                        AppResources.AnimRes.slide_in_left_to_right,
                        AppResources.AnimRes.slide_out_left_to_right);
            } else {
                transaction.setCustomAnimations(
                        AppResources.AnimRes.slide_in_left_to_right,
                        AppResources.AnimRes.slide_out_left_to_right,
                        AppResources.AnimRes.slide_in_right_to_left,
                        AppResources.AnimRes.slide_out_right_to_left);
            }
        }
        transaction.addToBackStack(target.toString());
        transaction.replace(AppResources.IdRes.fragmentContainer, fragment);
        // commitAllowingStateLoss lets navigation happen after onSaveInstanceState, at the cost of
        // losing the step if the activity is recreated. executePendingTransactions applies it now,
        // so the fragment is in place when currentTab is set.
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        currentTab = target;
    }

    /**
     * Two-pane version. A target that isDetailOf(currentTab) goes into the detail container, which
     * is made visible, with no animation. Any other target replaces the main container. The detail
     * container is then set to GONE for the listed top-level targets, which frees its space, or
     * INVISIBLE for the rest, which keeps its space.
     */
    private void replaceSecondaryFragment(Fragment fragment, ActivityTarget target, boolean disableAnim) {
        // fragmentContainer2 may be absent from the layout, hence the null checks below.
        secondaryContainer = (LinearLayout) findViewById(AppResources.IdRes.fragmentContainer2);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (target.isDetailOf(currentTab)) {
            if (secondaryContainer != null) {
                secondaryContainer.setVisibility(View.VISIBLE);
            }
            transaction.addToBackStack(target.toString());
            transaction.replace(AppResources.IdRes.fragmentContainer2, fragment);
            currentTab = target;
        } else {
            if (target == ActivityTarget.DIALER ||
                    target == ActivityTarget.ABOUT ||
                    target == ActivityTarget.ABOUT_INSTEAD_OF_CHAT ||
                    target == ActivityTarget.ABOUT_INSTEAD_OF_SETTINGS ||
                    target == ActivityTarget.SETTINGS ||
                    target == ActivityTarget.TALK ||
                    target == ActivityTarget.ACCOUNT_SETTINGS ||
                    target == ActivityTarget.CHAT) {
                if (secondaryContainer != null) {
                    secondaryContainer.setVisibility(View.GONE);
                }
            } else {
                if (secondaryContainer != null) {
                    secondaryContainer.setVisibility(View.INVISIBLE);
                }
            }
            if (!disableAnim && !animationsDisabled && currentTab.isAnimated()) {
                if (target.isRightOf(currentTab)) {
                    transaction.setCustomAnimations(
                            AppResources.AnimRes.slide_in_right_to_left,
                            AppResources.AnimRes.slide_out_right_to_left,
                            AppResources.AnimRes.slide_in_left_to_right,
                            AppResources.AnimRes.slide_out_left_to_right);
                } else {
                    transaction.setCustomAnimations(
                            AppResources.AnimRes.slide_in_left_to_right,
                            AppResources.AnimRes.slide_out_left_to_right,
                            AppResources.AnimRes.slide_in_right_to_left,
                            AppResources.AnimRes.slide_out_right_to_left);
                }
            }
            transaction.addToBackStack(target.toString());
            transaction.replace(AppResources.IdRes.fragmentContainer, fragment);
        }
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        currentTab = target;
    }

    /**
     * The work waits until pttFragment reports status 5 done. On failure nothing is shown. entry
     * must be non-null.
     */
    public void showCallHistoryDetail(final LinphoneAddress address,
                                      final CallLogEntry entry) {
        getPttFragment().onStatusChanged(5, new StatusListener.StatusCallback() {
            @Override
            public void onDone() {
                Uri pictureUri = BroadcastHelper.findPictureUri(RootMainActivity.this, address, getContentResolver());
                String mDisplayName = "";
                boolean isAdded = false;
                try {
                    // An incoming entry counts as added when a contact matches the caller. An
                    // outgoing entry counts as added when the callee address carries a display
                    // name. A parse failure counts as not added.
                    if (entry.getDirection().equals("CallIncoming")) {
                        mDisplayName = entry.getFromDisplayName();
                        isAdded = new ContactLookup2(RootMainActivity.this, LinphoneCoreFactory.instance().createLinphoneAddress(entry.getFromAddress()), getContentResolver()).exists();
                    } else {
                        mDisplayName = entry.getToDisplayName();
                        isAdded = LinphoneCoreFactory.instance().createLinphoneAddress(entry.getToAddress()).getDisplayName() == null ? false : true;
                    }
                } catch (LinphoneCoreException e1) {
                    e1.printStackTrace();
                    isAdded = false;
                }
                String status = "Incoming";
                String pictureUriString = pictureUri == null ? null
                        : pictureUri.toString();
                if (entry.getDirection().equals("CallOutgoing")) {
                    status = "Outgoing";
                } else {
                    // Incoming entries other than Missed keep the Incoming label.
                    if (entry.getStatus().equals("Missed")) {
                        status = "Missed";
                    }
                }
                String duration = formatDuration(entry.getDuration());
                // The date is passed on as the raw getDate() value, only converted with
                // String.valueOf.
                String date = String.valueOf(entry.getDate());
                String username = address.getUserName();

                // Addresses on the profile host, the backup host or a plain IPv4 host keep the SIP
                // user name. Any other domain shows BroadcastHelper.getDisplayUsername instead.
                if (!(address.getDomain().equals(ProfileStore.getAddress(RootMainActivity.this))) && !(address.getDomain().equals(ProfileStore.getBackupHost(RootMainActivity.this))) && !(AppUtils.isValidIpv4(address.getDomain()))){
                    username = BroadcastHelper.getDisplayUsername(address);
                }

                BaseFragment2 fragment;
                // A visible detail fragment is updated in place when the tab is already
                // HISTORY_DETAIL. Otherwise a new one is shown with these values as arguments.
                if (((fragment = (BaseFragment2) getSupportFragmentManager()
                        .findFragmentById(AppResources.IdRes.fragmentContainer2)) != null)
                        && fragment.isVisible()
                        && currentTab == ActivityTarget.HISTORY_DETAIL) {
                    ((CallDetailFragment) fragment).setCallDetails(
                            address.asStringUriOnly(), mDisplayName,
                            pictureUriString, status, duration, date, isAdded);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("SipUri", address.asStringUriOnly());
                    extras.putString("number", username);
                    // Without a display name, DisplayName and PictureUri are both left out.
                    if (mDisplayName != null) {
                        extras.putString("DisplayName", mDisplayName);
                        extras.putString("PictureUri", pictureUriString);
                    }
                    extras.putString("CallStatus", status);
                    extras.putString("CallTime", duration);
                    extras.putString("CallDate", date);
                    extras.putBoolean("isAdded", isAdded);
                    showFragment(ActivityTarget.HISTORY_DETAIL, extras);
                }
            }

            @Override
            public void onFail() {
            }

        });

    }

    /**
     * Formats seconds as HH:mm:ss by letting the lenient Calendar roll the seconds over into
     * minutes and hours, so 3725 becomes 01:02:05. HH is the hour of day, so only durations under
     * 24 hours print in full: 90000 seconds prints 01:00:00.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDuration(int duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, 0, 0, duration);
        String duration_formatted = sdf.format(c.getTime());
        return duration_formatted;
    }

    /**
     * Reuses a visible BaseContactFragment in the detail container when the tab is already
     * CONTACT. Otherwise it shows a new one with Contact and ChatAddressOnly as arguments.
     */
    public void showContactDetail(Contact contact, boolean chatAddressOnly) {
        BaseFragment2 fragment;
        if (((fragment = (BaseFragment2) getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.fragmentContainer2)) != null)
                && fragment.isVisible() && (fragment instanceof BaseContactFragment)
                && currentTab == ActivityTarget.CONTACT) {
            (((BaseContactFragment) fragment))
                    .setContact(contact);
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("Contact", contact);
            extras.putBoolean("ChatAddressOnly", chatAddressOnly);
            showFragment(ActivityTarget.CONTACT, extras);
        }
    }

    /**
     * With feature four the phonebook editor opens directly. Otherwise a list asks which kind of
     * contact to add: item 0 opens the phonebook editor, and any other index opens
     * FRSIPCONTACTEDIT.
     */
    public void onAddContactRequested(final String address) {
        if (AppModule.isFeatureFour()) {
            openNewContactEditor(address);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(RootMainActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(AppResources.StringRes.add_as));
            builder.setPositiveButton(getString(AppResources.StringRes.cancel_add), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            final CharSequence[] items = {getString(AppResources.StringRes.phonebook_contact), getString(AppResources.StringRes.frsip_contact)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        openNewContactEditor(address);
                    } else {
                        // These ContactDatabase fields are set before the edit fragment is
                        // created.
                        ContactDatabase.lastSyncToken = "new";
                        ContactDatabase.lastSyncStamp = address;
                        // CONTACTS is shown first, so the editor sits above the contacts list on
                        // the back stack.
                        showFragment(ActivityTarget.CONTACTS, null);
                        showFragment(ActivityTarget.FRSIPCONTACTEDIT, null);
                    }
                }
            });
            builder.show();

        }
    }

    /**
     * Strips the host and a leading sip: scheme, so "sip:1001@host" and "1001@host" both give
     * "1001". address must not be null. CONTACTS is shown first so the editor returns to the list.
     */
    private void openNewContactEditor(String address) {
        Bundle extras = new Bundle();
        String address2 = address.split("@")[0];
        extras.putString("NewSipAdress", address.startsWith("sip:") ? address2.split("sip:")[1] : address2);
        showFragment(ActivityTarget.CONTACTS, null);
        showFragment(ActivityTarget.EDIT_CONTACT, extras);
    }

    public void showAboutScreen() {
        showFragment(ActivityTarget.ABOUT, null);
    }

    public void showTalkScreen() {
        showFragment(ActivityTarget.TALK, null);
    }

    /**
     * Does nothing when the resource disables chat. Outside the chat screens, it first shows
     * CHATLIST and calls itself again only if the navigation set currentTab to CHATLIST.
     */
    public void openChat(final String sipUri) {
        if (getResources().getBoolean(AppResources.BoolRes.disable_chat)) {
            return; //No chat configured for this app version
        }

        LinphoneAddress address = null;
        try {
            address = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
        } catch (LinphoneCoreException e1) {
            e1.printStackTrace();
        }
        Uri pictureUri = BroadcastHelper.findPictureUri(this, address, getContentResolver());
        final String mDisplayName = address.getDisplayName();
        final String pictureUriString = pictureUri == null ? null
                : pictureUri.toString();

        if (currentTab == ActivityTarget.CHATLIST || currentTab == ActivityTarget.CHAT) {
            BaseFragment2 fragment = (BaseFragment2) getSupportFragmentManager().findFragmentById(
                    AppResources.IdRes.fragmentContainer2);
            // A new chat is shown unless a chat fragment is already visible in the detail pane
            // with the tab at CHAT.
            if (fragment == null || !fragment.isVisible() || currentTab != ActivityTarget.CHAT) {
                Bundle extras = new Bundle();
                extras.putString("SipUri", sipUri);
                if (address.getDisplayName() != null) {
                    extras.putString("DisplayName", mDisplayName);
                    extras.putString("PictureUri", pictureUriString);
                }
                showFragment(ActivityTarget.CHAT, extras);
            }
        } else {
            showFragment(ActivityTarget.CHATLIST, null);
            if (currentTab == ActivityTarget.CHATLIST) {
                openChat(sipUri);
            }
        }
    }

    /**
     * Clears the selected state of v and every descendant. Null views and null children are
     * skipped.
     */
    public void unSelectAll(View v) {
        if (v == null)
            return;
        v.setSelected(false);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child == null)
                    continue;
                child.setSelected(false);
                if (child instanceof ViewGroup)
                    unSelectAll(child);
            }
        }
    }

    /**
     * On tablets using the old settings, SETTINGS is followed by MYSTATUS. The dialer entry is
     * always deselected afterwards.
     */
    public void showSettings() {
        if (isApplicationReady() && !TrackedAlertDialog.showing && !RootLoginActivity.useNewSettings) {
            showFragment(ActivityTarget.SETTINGS, null);
            showFragment(ActivityTarget.MYSTATUS, null);
        } else {
            showFragment(ActivityTarget.SETTINGS, null);
        }
        unSelectAll(dialerMenuLayout);
    }

    private void clearMenuSelection() {
        unSelectAll(historyMenuLayout);
        unSelectAll(contactsMenuLayout);
        unSelectAll(dialerMenuLayout);
        unSelectAll(settingsMenuLayout);
        unSelectAll(chatMenuLayout);
        unSelectAll(aboutMenuLayout);
        unSelectAll(talkMenuLayout);
    }

    /**
     * Only records the tab and clears the menu highlight. It does not navigate.
     */
    public void setCurrentTab(ActivityTarget tab) {
        currentTab = tab;
        clearMenuSelection();
    }

    public void setDialerFragment(DialerFragment fragment) {
        this.dialerFragment = fragment;
    }

    /**
     * The dialer asks for this once no call is left (resetDialerIfIdle): the call that just
     * ended may have been missed, so the missed-calls badge is brought up to date.
     */
    public void updateState() {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            updateMissedCallsBadge(core.getMissedCallsCount());
        }
    }

    /**
     * Updates the unread chat badge.
     */
    public void updateAccountFromPrefs() {
        updateMissedChatsBadge(ChatMessageStore.getInstance(this).getUnreadMessageCount());
    }

    /**
     * runOnUiThread lets this callback arrive on any thread. A second RegistrationOk is ignored,
     * so the green banner does not flash again.
     */
    @Override
    public void onRegistrationChanged(LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state) {

        Logger2.info("registrationState = " + state.toString());

        if (registrationState == LinphoneCore.RegistrationState.RegistrationOk
                && state == LinphoneCore.RegistrationState.RegistrationOk) {
            Logger2.info("mRegistrationState and state are both okay. won't do anything.");
            return;
        }

        registrationState = state;
        // The runnable reads the field when it runs. It shows the latest stored state, which may
        // be newer than this callback's state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.info("Updating mRegistrationState in UI thread");
                updateRegistrationBanner(registrationState, DeviceRegistrar.getRegistrationStatus(RootMainActivity.this), false);
                updateNetworkStatus(registrationState, DeviceRegistrar.getRegistrationStatus(RootMainActivity.this));
                updateRegistrationIcon(registrationState);
            }
        });
    }

    /**
     * Banner to show SIP and Device registration status.
     *
     * @param deviceRegistrationResult 0: failed, 1: registered, 2: ongoing
     * @param showOnly                 When show only, the banner should set to GONE.
     */
    private void updateRegistrationBanner(LinphoneCore.RegistrationState registrationState, int deviceRegistrationResult, boolean showOnly) {
        // With feature four the banner is never shown, and the status icons take its place.
        if (AppModule.isFeatureFour()) {
            statusLayout.setVisibility(View.GONE);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String domain = prefs.getString(getString(AppResources.StringRes.pref_domain_key), ProfileStore.getAddress(this));
        // The backup host counts as in use only when it is set and equals the stored domain. The
        // stored domain defaults to the profile address.
        boolean usingBackupHost = !ProfileStore.getBackupHost(this).isEmpty()
                && domain.equals(ProfileStore.getBackupHost(this));

        // cancel a pending hide of the banner
        bannerHandler.removeCallbacks(hideBannerTask);

        // With the server check passing, FCM enabled and feature one off, the device result also
        // decides the banner: green needs SIP OK and device result 1, result 2 shows connecting,
        // and result 0 shows red. Otherwise only the SIP state counts.
        boolean isServer2 = AppUtils.isServerFourPointZero(this) && FcmHelper.isFcmEnabled(this) && !AppModule.isFeatureOne();
        Logger2.info("Updating sip and device register status");
        if ((isServer2 ? registrationState == LinphoneCore.RegistrationState.RegistrationOk && deviceRegistrationResult == 1
                : registrationState == LinphoneCore.RegistrationState.RegistrationOk)) {
            statusLayout.setOnClickListener(null);
            // showOnly hides the banner on success instead of flashing green. A later update
            // without showOnly shows green for 3 s.
            if (showOnly) {
                statusLayout.setVisibility(View.GONE);
            } else {
                statusLayout.setVisibility(View.VISIBLE);
                statusLayout
                        .setBackgroundColor(ContextCompat.getColor(RootMainActivity.this, AppResources.ColorRes.connected));
                statusText.setText(usingBackupHost ? AppResources.StringRes.connected_backup
                        : AppResources.StringRes.connected);
                statusProgress.setVisibility(View.GONE);

                bannerHandler.postDelayed(hideBannerTask, 3000);
            }
            Logger2.info("sip and device register is ok~");
        } else if (registrationState == LinphoneCore.RegistrationState.RegistrationProgress || (isServer2 ? deviceRegistrationResult == 2 : false)) {
            // A combination that matches no branch leaves the banner unchanged. An example is SIP
            // OK with a device result of 3 under the server check.
            statusLayout.setVisibility(View.VISIBLE);
            statusLayout.setOnClickListener(null);
            statusLayout
                    .setBackgroundColor(ContextCompat.getColor(RootMainActivity.this, AppResources.ColorRes.connecting));
            statusText.setText(AppResources.StringRes.connecting);
            statusProgress.setVisibility(View.VISIBLE);
            if (registrationState == LinphoneCore.RegistrationState.RegistrationProgress) {
                Logger2.info("sip is registering");
            }
            if (deviceRegistrationResult == 2) {
                Logger2.info("device register is ongoing");
            }
        } else if (registrationState == LinphoneCore.RegistrationState.RegistrationNone
                || registrationState == LinphoneCore.RegistrationState.RegistrationFailed
                || registrationState == LinphoneCore.RegistrationState.RegistrationCleared || (isServer2 ? deviceRegistrationResult == 0 : false)) {
            statusLayout.setVisibility(View.VISIBLE);
            // Only the red banner is clickable, and a tap re-registers both SIP and the device.
            statusLayout.setOnClickListener(reregisterClickListener);
            statusLayout.setBackgroundColor(ContextCompat.getColor(RootMainActivity.this, AppResources.ColorRes.failed));
            statusText.setText(AppResources.StringRes.failed_to_connect);
            statusProgress.setVisibility(View.GONE);

            if (registrationState == LinphoneCore.RegistrationState.RegistrationNone || registrationState == LinphoneCore.RegistrationState.RegistrationFailed || registrationState == LinphoneCore.RegistrationState.RegistrationCleared) {
                Logger2.info("sip is " + registrationState.toString() + ", showing red banner");
            }
            if (deviceRegistrationResult == 0) {
                Logger2.info("device register failed, showing red banner");
            }

        }
    }


    /**
     * Needs feature one and a push-to-talk service; otherwise the badge is left as it is. Counts
     * above 99 use text size 12 and others size 20, so 150 shows in 12 and 42 in 20. Zero or less
     * hides the badge.
     */
    public void updatePttMissedBadge() {
        if (AppModule.isFeatureOne() && ((RootApplication) getApplication()).getPushToTalkService() != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    int missed = MegaboxPrefs.getTotalUnreadCount(RootMainActivity.this, ((RootApplication) getApplication()).getPushToTalkService());
                    if (missed > 0) {
                        if (missed > 99) {
                            pttUnreadText.setTextSize(12);
                        } else {
                            pttUnreadText.setTextSize(20);
                        }
                        pttUnreadText.setVisibility(View.VISIBLE);
                        pttUnreadText.setText("" + missed);
                        if (!animationsDisabled) {
                            pttUnreadText.startAnimation(AnimationUtils.loadAnimation(RootMainActivity.this, AppResources.AnimRes.bounce));
                        }
                    } else {
                        pttUnreadText.clearAnimation();
                        pttUnreadText.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Same badge rules as updatePttMissedBadge. It is posted to uiHandler, so it may be called
     * from any thread.
     */
    private void updateMissedCallsBadge(final int callsNum) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callsNum > 0) {
                    missedCallsText.setText("" + callsNum);

                    if (callsNum > 99) {
                        missedCallsText.setTextSize(12);
                    } else {
                        missedCallsText.setTextSize(20);
                    }

                    missedCallsText.setVisibility(View.VISIBLE);
                    if (!animationsDisabled) {
                        missedCallsText.startAnimation(AnimationUtils.loadAnimation(RootMainActivity.this, AppResources.AnimRes.bounce));
                    }
                } else {
                    missedCallsText.clearAnimation();
                    missedCallsText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same badge rules and threading as updateMissedCallsBadge.
     */
    private void updateMissedChatsBadge(final int chatsNum) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (chatsNum > 0) {
                    missedChatsText.setText("" + chatsNum);

                    if (chatsNum > 99) {
                        missedChatsText.setTextSize(12);
                    } else {
                        missedChatsText.setTextSize(20);
                    }

                    missedChatsText.setVisibility(View.VISIBLE);
                    if (!animationsDisabled) {
                        missedChatsText.startAnimation(AnimationUtils.loadAnimation(RootMainActivity.this, AppResources.AnimRes.bounce));
                    }
                } else {
                    missedChatsText.clearAnimation();
                    missedChatsText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Ringing opens the incoming call screen. An outgoing call opens the call screen unless its
     * display name equals the diagnosis_call string. On end, error or release, three exact
     * messages map to toasts, and any other message shows none. The missed-call badge is refreshed
     * for every state while the core is available.
     */
    @Override
    public void onCallStateChanged2(LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();


        if (state == LinphoneCall.State.IncomingReceived) {
            openIncomingCallScreen();
        } else if (state == LinphoneCall.State.OutgoingInit) {
            if (call.getRemoteAddress().getDisplayName() != null && call.getRemoteAddress().getDisplayName().equals(getString(AppResources.StringRes.diagnosis_call))) {

            } else {
                openCallScreen(call.getCurrentParamsCopy().getVideoEnabled());
            }
        } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
            if (message != null && message.equals("Call onIncomingCallDeclined.")) {
                showToast(getString(AppResources.StringRes.error_call_declined), Toast.LENGTH_LONG);
            } else if (message != null && message.equals("User not found.")) {
                showToast(getString(AppResources.StringRes.error_user_not_found), Toast.LENGTH_LONG);
            } else if (message != null && message.equals("Incompatible media parameters.")) {
                showToast(getString(AppResources.StringRes.error_incompatible_media), Toast.LENGTH_LONG);
            }
            resetDialerIfIdle();
        }

        if (lc != null) {
            updateMissedCallsBadge(lc.getMissedCallsCount());
        }
    }

    /**
     * Posted to uiHandler, so call state callbacks can use it from any thread. It uses a custom
     * layout centred on the screen.
     */
    public void showToast(final String message, final int duration) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(AppResources.LayoutRes.toast,
                        (ViewGroup) findViewById(AppResources.IdRes.toastRoot));

                TextView text = (TextView) layout.findViewById(AppResources.IdRes.toastMessage);
                text.setText(message);

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Shows the dialer filled with the contact, then places the call right away.
     */
    public void openDialerWithNumber(String sipUri, String displayName, Uri pictureUri) {
        Bundle bundle = new Bundle();
        bundle.putString("SipUri", sipUri);
        bundle.putString("DisplayName", displayName);
        bundle.putString("Photo", pictureUri == null ? null : pictureUri.toString());
        showFragment(ActivityTarget.DIALER, bundle);
        LinphoneManager.EditableText addressText = new AddressText(this, null);
        addressText.setText(sipUri);
        addressText.setDisplayedName(displayName);
        LinphoneManager.getInstance().newOutgoingCall(addressText);
    }

    /**
     * Needs friends enabled by resource and the auto-accept preference, which is false by default.
     * Angle brackets are stripped first, so "<sip:1001@host>" becomes "sip:1001@host".
     */
    public void autoAcceptFriend(LinphoneFriend friend, String sipURIToAdd) {

        if (linphoneFriendsDisabled) {
            return;
        }
        String sipAddress = sipURIToAdd.replace("<", "").replace(">", "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(
                getString(AppResources.StringRes.pref_auto_accept_friends_key),
                false)) {
            Contact contact = findContactForSip(sipAddress);
            if (contact == null) {
                return;
            }
            friend.enableSubscribes(true);
            try {
                LinphoneManager.clearCallHistoryTimer().addFriend(friend);
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
    }

    private Contact findContactForSip(String sip) {
        if (!sip.startsWith("sip:")) {
            sip = "sip:" + sip;
        }
        return null;
    }

    /**
     * Only refreshes while the contacts tab is current and its fragment was created through
     * showFragmentWithOptions.
     */
    public void onFriendChanged(LinphoneFriend lf) {
        if (!linphoneFriendsDisabled
                && (currentTab == ActivityTarget.CONTACTS) && contactsFragment != null) {
            ((CallState) contactsFragment).refreshFriends();
        }
    }


    /**
     * Refreshes the dialer only when no call remains and the current dialer has a view.
     */
    public void resetDialerIfIdle() {
        DialerFragment dialer = DialerFragment.getCurrent();
        LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();
        if (lc != null && lc.getCallsNb() < 1 && dialer != null
                && dialer.rootView != null) {
            dialer.scheduleRefresh();
        }
    }

    /**
     * With the native editor resource set, this hands off to the system contact editor. Otherwise
     * it shows EDIT_CONTACT with the address.
     */
    public void openContactEditor(String name, String sipaddr) {
        if (getResources().getBoolean(AppResources.BoolRes.use_android_native_contact_edit_interface)) {
            startActivity(ApiCompat.buildIntent(name, sipaddr));
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("NewSipAdress", sipaddr);
            showFragment(ActivityTarget.EDIT_CONTACT, extras);
        }
    }

    public void editContact(Contact contact) {
        Bundle extras = new Bundle();
        extras.putSerializable("Contact", contact);
        showFragment(ActivityTarget.EDIT_CONTACT, extras);
    }

    public void editContactWithSip(Contact contact, String sipaddr) {
        if (getResources().getBoolean(AppResources.BoolRes.use_android_native_contact_edit_interface)) {
            // The contact id must be a decimal integer string; otherwise Integer.parseInt throws
            // NumberFormatException.
            startActivity(ApiCompat.buildPresenceIntent(Integer.parseInt(contact.getId()), sipaddr));
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("Contact", contact);
            extras.putSerializable("NewSipAdress", sipaddr);
            showFragment(ActivityTarget.EDIT_CONTACT, extras);
        }
    }

    /**
     * Marks the application as exiting. It kills the process only when contact sync has completed;
     * otherwise the process keeps running.
     */
    public void exitApp() {
        ((RootApplication) getApplication()).setExiting(true);

        if (ContactSyncThread.isSyncComplete(this)) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Result 1 for request 123 carries either an exit request or a target to show with animation
     * off, and data and its extras must then be non-null. Requests 294 and 291 with RESULT_OK go
     * to the registered ImageChooser and are dropped when none is set. Everything else goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LinphoneManager.getCoreIfAvailable();
        if (resultCode == 1 && requestCode == 123) {
            boolean exitApp = data.getExtras().getBoolean("Exit", false);
            if (exitApp) {
                exitApp();
            } else {
                ActivityTarget fragmentToDisplay = (ActivityTarget) data.getExtras().getSerializable("FragmentToDisplay");
                showFragmentWithOptions(fragmentToDisplay, null, true);
                setCurrentTab(fragmentToDisplay);
            }
        } else if ((requestCode != 294 && requestCode != 291) || resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (activityResultHandler != null) {
            activityResultHandler.onActivityResult(requestCode, data);
        }
    }

    public void setActivityResultHandler(ImageChooser handler) {
        this.activityResultHandler = handler;
    }

    @Override
    protected void onPause() {
        super.onPause();
        newIntentPending = false;
        // From here on, the phonebook prompt in onResume cannot appear again for this instance.
        showPhonebookPrompt = false;
        if (CallState.current != null) {
            CallState.current.listener = null;
        }
        // All unregister calls share one try block, so an exception from one skips those after it.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(answerBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFinishedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(autoSignOutReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registerDeviceReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dozeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingAnswerReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pttMissedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(xmppStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException exception) {
            Logger2.error(exception, "Failed to unregister receiver.");
        }
        app.refreshForegroundState();
    }

    /**
     * The listener is removed before super.onDestroy, so no Linphone callback reaches the activity
     * while it is torn down.
     */
    @Override
    protected void onDestroy() {
        LinphoneManager.removeListener((LinphoneListeners) this);
        super.onDestroy();

        // Detaches drawable callbacks and empties the view groups, so the views drop their
        // references to this activity.
        clearViewTree(findViewById(AppResources.IdRes.topLayout));
        System.gc();
    }

    @Override
    protected Class<? extends FrsipChatWindowActivity> getChatWindowClass() {
        return conversationActivityClass();
    }

    protected abstract Class<? extends RootConversationActivity> conversationActivityClass();

    /**
     * Posted, so the chat tab is shown after the caller returns.
     */
    @Override
    protected void prepareChatView() {
        uiHandler.post(selectChatTabTask);
    }

    Runnable selectChatTabTask = new Runnable() {
        @Override
        public void run() {
            showFragment(ActivityTarget.CHAT, null);
            chatMenuLayout.setSelected(true);
            if (isApplicationReady() && !TrackedAlertDialog.showing) {
                showFragment(ActivityTarget.CHAT, null);
                chatMenuLayout.setSelected(true);
            }
        }
    };

    /**
     * AdapterView is skipped because its removeAllViews throws UnsupportedOperationException. A
     * null view is tolerated.
     */
    private void clearViewTree(View view) {
        if (view != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Checked in this order: GoToChat opens the chat for ChatContactSipUri, INCOMING_RECEIVED
     * opens the incoming call screen, and CALL_LIST opens the call list. Anything else goes to the
     * dialer and is then checked against the current calls.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        newIntentPending = true;

        Bundle extras = intent.getExtras();

        if (extras != null && extras.getBoolean("GoToChat", false)) {

            openChat(extras.getString("ChatContactSipUri"));

        } else if (extras != null
                && extras
                .containsKey("org.linphone.RootMainActivity.INCOMING_RECEIVED")) {
            openIncomingCallScreen();
        } else if (!handleCallListExtra(extras)) {
            if (dialerFragment != null) {
                ((DialerFragment) dialerFragment).handleDialIntent(intent);
                // Clearing the data keeps the same dial URI from being handled again.
                intent.setData(null);
            }

            LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();
            // Only the first call decides whether the call screen opens. If any call is ringing,
            // the incoming screen starts as well, so both can be launched for one intent.
            if (lc != null && lc.getCalls().length > 0) {
                LinphoneCall[] calls = lc.getCalls();
                LinphoneCall call = null;
                if (calls.length > 0) {
                    call = calls[0];
                    if (call != null && call.getState() != LinphoneCall.State.IncomingReceived) {
                        openCallScreen(call.getCurrentParamsCopy().getVideoEnabled());
                    }
                }

                // check incoming call
                Collection<LinphoneCall.State> incomingCallState = new ArrayList<LinphoneCall.State>();
                incomingCallState.add(LinphoneCall.State.IncomingReceived);
                if (BroadcastHelper.getCallsInStates(lc, incomingCallState).size() > 0)
                    openIncomingCallScreen();
            }
        }
    }

    private void openCallScreen(boolean isVideoEnabled) {
        Intent intent = new Intent(this, callScreenActivityClass());
        intent.putExtra("com.welsanor.call.RootCallScreenActivity.VIDEO_ENABLED", isVideoEnabled);
        startActivity(intent);
    }

    protected abstract Class<? extends RootCallScreenActivity> callScreenActivityClass();

    /**
     * The extra is removed from the activity's current intent, so a later check on that intent
     * does not open the list again.
     */
    private boolean handleCallListExtra(Bundle extras) {
        if (extras != null && extras.containsKey("org.linphone.RootMainActivity.CALL_LIST")) {
            Intent intent = new Intent(this, callScreenActivityClass());
            intent.putExtra("com.welsanor.call.RootCallScreenActivity.OPEN_CALL_LIST", true);
            startActivity(intent);
            getIntent().removeExtra("org.linphone.RootMainActivity.CALL_LIST");
            return true;
        }
        return false;
    }

    private void openIncomingCallScreen() {
        Intent intent = new Intent(this, callScreenActivityClass());
        intent.putExtra("com.welsanor.call.RootCallScreenActivity.INCOMING", true);
        startActivity(intent);
    }

    /**
     * Back on an editor with unsaved changes shows a non-cancelable three-button prompt. The
     * ContactEditorFragment and TimeSlotEditor prompts return true and consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*If the user presses the BACK button when they're in the editor, confirm before they leave the editor.*/
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment != null && currentFragment instanceof ContactEditorFragment && !CallState.contactSaved && !unsavedChangesConfirmed) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(CallState.isNewContact ? getString(AppResources.StringRes.save_contact) : getString(AppResources.StringRes.save_changes_to_contact));

                alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsavedChangesConfirmed = true;
                        dialog.dismiss();
                        ((ContactEditorFragment) currentFragment).saveContact();
                    }
                });
                alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        backPressedFromEditor = true;
                        if (currentFragment != null) {
                            ((ContactEditorFragment) currentFragment).returnToContacts();
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }
                        currentFragment = null;
                    }
                });
                alertDialog.setButton3(getString(AppResources.StringRes.cancel_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = false;
                    }
                });
                alertDialog.show();
                return true;
            }
            // Prompts when a period is being added or the selected record differs from lastItem.
            if (currentFragment != null && currentFragment instanceof TimeSlotEditor && (TimeSlotEditor.addingPeriod || (PriorityListAdapter.selectedItem != null
                    && !PriorityListAdapter.selectedItem.matches(PriorityListAdapter.lastItem))) && !unsavedChangesConfirmed) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getString(AppResources.StringRes.save_confirm));
                alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = true;
                        ((TimeSlotEditor) currentFragment).startSave();
                    }
                });
                alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = true;
                        // No restores both records from timeSlots at selectedPosition, so they
                        // match again and leaving does not prompt. An out-of-range position skips
                        // the restore.
                        if (PriorityListAdapter.selectedPosition >= 0 && SettingsActivityNew.timeSlots != null && SettingsActivityNew.timeSlots.size() > PriorityListAdapter.selectedPosition) {
                            PriorityListAdapter.selectedItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                            PriorityListAdapter.lastItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                        }
                        if (currentFragment != null) {
                            currentFragment.getFragmentManager().popBackStack();
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }
                        currentFragment = null;
                    }
                });
                alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = false;
                    }
                });
                alertDialog.show();
                return true;
            }

            /*If the user presses the BACK button when they're in the status editor, confirm before they leave the editor.*/
            if (currentFragment != null && currentFragment instanceof StatusEditorNew && !StatusManagerNew.isEditingExisting) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(StatusManager.isNewStatus ? getString(AppResources.StringRes.status_save_confirm) : getString(AppResources.StringRes.status_save_changes_confirm));
                alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsavedChangesConfirmed = true;
                        dialog.dismiss();
                        ((StatusEditorNew) currentFragment).startSaveTask();
                    }
                });
                alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = true;
                        currentFragment = null;
                        getSupportFragmentManager().popBackStack();
                    }
                });
                alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = false;
                    }
                });
                alertDialog.show();
                return true;
            } else if (currentFragment instanceof StepsActivity && currentFragment != null && !((StepsActivity) currentFragment).statusSaved) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(StatusManager.isNewStatus ? getString(AppResources.StringRes.status_save_confirm) : getString(AppResources.StringRes.status_save_changes_confirm));
                alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsavedChangesConfirmed = true;
                        dialog.dismiss();
                        ((StepsActivity) currentFragment).saveStatus();
                        if (StepsActivity.saveSucceeded) {
                            currentFragment = null;
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                });
                alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = true;
                        currentFragment = null;
                        getSupportFragmentManager().popBackStack();
                    }
                });
                alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = false;
                    }
                });
                alertDialog.show();
                return true;
            } else if (currentFragment != null && currentFragment instanceof ContactFormFragment && !CallState.contactSaved) {
                final Fragment contactFragment = currentFragment;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(StatusManager.isNewStatus ? getString(AppResources.StringRes.status_save_confirm) : getString(AppResources.StringRes.status_save_changes_confirm));
                alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsavedChangesConfirmed = true;
                        dialog.dismiss();
                        ((ContactFormFragment) contactFragment).save();
                    }
                });
                alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = true;
                        currentFragment = null;
                        getSupportFragmentManager().popBackStack();
                    }
                });
                alertDialog.setButton3(getString(AppResources.StringRes.cancel_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unsavedChangesConfirmed = false;
                    }
                });
                alertDialog.show();
            } else if (!isApplicationReady()) {
                // On phones, back pops the stack at once. Leaving SETTINGS reloads the animation
                // preferences, so a change made there takes effect.
                getSupportFragmentManager().popBackStackImmediate();
                if (currentTab == ActivityTarget.SETTINGS) {
                    loadAnimationPrefs();
                }
            }
        }
        currentFragment = null;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On devices that pass the AppUtils device check, key-up events are also offered to
     * CallKeyHelper with the dialer. super.onKeyUp runs in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppUtils.isKyoceraDevice()) {
            if (!CallKeyHelper.onDialpadKey(keyCode, (DialerFragment) dialerFragment, this)) {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * On the dialer, back finishes the activity instead of popping the back stack. On devices that
     * pass the AppUtils device check, back does nothing here.
     */
    @Override
    public void onBackPressed() {
        if (!AppUtils.isKyoceraDevice()) {
            if (currentTab == ActivityTarget.DIALER) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    protected abstract HistoryListFragment createAlarmHistoryFragment();

    protected abstract BaseFragment2 createAlarmDetailFragment();

    protected abstract CallDetailFragment createHistoryDetailFragment();

    protected abstract CallState createContactsFragment();

    protected abstract SelectedContact createFrsipContactDetailFragment();

    protected abstract ContactEditorFragment createFrsipContactEditFragment();

    protected abstract CorporateContactPickerFragment createCorporateContactsFragment();

    /**
     * Navigation with animations allowed.
     */
    public void showFragment(ActivityTarget fragment, Bundle args) {
        showFragmentWithOptions(fragment, args, false);
    }

    protected abstract ChatFragmentBase createChatFragment();

    protected abstract BaseContactFragment createContactDetailFragment();

    protected abstract ContactFormFragment createContactEditorFragment();

    protected abstract ContactSortOptionsFragment createContactOptionsFragment();

    protected abstract BaseFragment2 createAboutFragment();

    /**
     * The tabs are visible only when requested and feature three is on.
     */
    public void setPttTabsVisible(boolean visible) {
        pttTabs.setVisibility((visible && AppModule.isFeatureThree()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the isTablet resource. True selects landscape, the two-pane containers and the
     * tablet-only second navigation calls.
     */
    @Override
    public boolean isApplicationReady() {
        return getResources().getBoolean(AppResources.BoolRes.isTablet);
    }

    /**
     * Entry point for all navigation. A pending task of the current fragment is cancelled first.
     * If the current fragment is an editor with unsaved changes and no answer has been given yet,
     * a non-cancelable TrackedAlertDialog asks first. Yes hands the target to the editor to save
     * and continue, No continues without saving, and Cancel stays. Otherwise the fragment for the
     * target is created and placed in the phone or tablet container.
     */
    public void showFragmentWithOptions(final ActivityTarget fragment, final Bundle args, final boolean disableAnim) {

        if (currentFragment != null && currentFragment instanceof CallState && (((CallState) currentFragment)).pendingTask != null) {
            (((CallState) currentFragment)).pendingTask.cancel();
        }

        //pop-up confirmation needed
        if (currentFragment != null && currentFragment instanceof StatusEditorNew && !StatusManagerNew.isEditingExisting && !unsavedChangesConfirmed) {
            AlertDialog alertDialog = new TrackedAlertDialog(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(StatusManager.isNewStatus ? getString(AppResources.StringRes.status_save_confirm) : getString(AppResources.StringRes.status_save_changes_confirm));
            alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = true;
                    ((StatusEditorNew) currentFragment).saveAndNavigate(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton2(getString(AppResources.StringRes.no), new PendingNavigationListener(fragment, args, disableAnim));
            alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = false;
                }
            });

            alertDialog.show();

            //pop-up confirmation needed
        } else if (currentFragment != null && currentFragment instanceof StepsActivity && !(((StepsActivity) currentFragment).statusSaved) && !unsavedChangesConfirmed) {
            AlertDialog alertDialog = new TrackedAlertDialog(this);

            alertDialog.setCancelable(false);
            alertDialog.setMessage(StatusManager.isNewStatus ? getString(AppResources.StringRes.status_save_confirm) : getString(AppResources.StringRes.status_save_changes_confirm));
            alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = true;
                    ((StepsActivity) currentFragment).saveStatusThen(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton2(getString(AppResources.StringRes.no), new PendingNavigationListener(fragment, args, disableAnim));
            alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = false;
                }
            });

            alertDialog.show();

        } else if (currentFragment != null && currentFragment instanceof TimeSlotEditor && (PriorityListAdapter.selectedItem != null
                && !PriorityListAdapter.selectedItem.matches(PriorityListAdapter.lastItem) || PriorityListAdapter.deleteBlocked) && !unsavedChangesConfirmed) {
            // && binds tighter than ||, so this prompts when the selected record differs from
            // lastItem or when deleteBlocked is set. deleteBlocked is cleared as soon as the
            // prompt is built.
            PriorityListAdapter.deleteBlocked = false;
            AlertDialog alertDialog = new TrackedAlertDialog(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(AppResources.StringRes.save_confirm));
            alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = true;
                    ((TimeSlotEditor) currentFragment).saveAndNavigate(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton2(getString(AppResources.StringRes.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = true;
                    // For a TIMESLOTEDITOR target the records are restored from timeSlots first.
                    // An out-of-range position returns without navigating.
                    if (fragment == ActivityTarget.TIMESLOTEDITOR && SettingsActivityNew.timeSlots != null && SettingsActivityNew.timeSlots.size() >= PriorityListAdapter.selectedPosition) {
                        if (PriorityListAdapter.selectedPosition < 0 || SettingsActivityNew.timeSlots == null || SettingsActivityNew.timeSlots.size() <= PriorityListAdapter.selectedPosition) {
                            return;
                        }
                        PriorityListAdapter.selectedItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                        PriorityListAdapter.lastItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                    }
                    // unsavedChangesConfirmed is true now, so this call skips the prompt.
                    showFragmentWithOptions(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = false;
                }
            });

            alertDialog.show();

            //pop-up confirmation needed
        } else if (currentFragment != null && currentFragment instanceof ContactFormFragment && !CallState.contactSaved && !unsavedChangesConfirmed) {

            AlertDialog alertDialog = new TrackedAlertDialog(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(CallState.isNewContact ? getString(AppResources.StringRes.save_contact) : getString(AppResources.StringRes.save_changes_to_contact));
            alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unsavedChangesConfirmed = true;
                    dialog.dismiss();
                    ((ContactFormFragment) currentFragment).saveAndNavigate(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton2(getString(AppResources.StringRes.no), new PendingNavigationListener(fragment, args, disableAnim));
            alertDialog.setButton3(getString(AppResources.StringRes.cancel_add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = false;
                }
            });
            alertDialog.show();

        } else if (currentFragment != null && currentFragment instanceof ContactEditorFragment && !CallState.contactSaved && !unsavedChangesConfirmed) {
            AlertDialog alertDialog = new TrackedAlertDialog(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(CallState.isNewContact ? getString(AppResources.StringRes.save_contact) : getString(AppResources.StringRes.save_changes_to_contact));
            alertDialog.setButton(getString(AppResources.StringRes.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unsavedChangesConfirmed = true;
                    dialog.dismiss();
                    ((ContactEditorFragment) currentFragment).startSaveTask(fragment, args, disableAnim);
                }
            });
            alertDialog.setButton2(getString(AppResources.StringRes.no), new PendingNavigationListener(fragment, args, disableAnim));
            alertDialog.setButton3(getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unsavedChangesConfirmed = false;
                }
            });
            alertDialog.show();
        } else {
            // Both records are cleared on every navigation and only refilled for TIMESLOTEDITOR.
            PriorityListAdapter.lastItem = null;
            PriorityListAdapter.selectedItem = null;
            if (fragment == ActivityTarget.TIMESLOTEDITOR) {
                // An active operation starts a blank record for the current user with priority
                // "2". Otherwise both records copy the time slot at selectedPosition, which must
                // then be a valid index into a non-null timeSlots.
                if (TimeSlotManager.operationActive) {
                    PriorityListAdapter.lastItem = null;
                    PriorityListAdapter.selectedItem = new StatusRecord();
                    PriorityListAdapter.selectedItem.owner = ProfileStore.getUsername(this);
                    PriorityListAdapter.selectedItem.timezone = "2";
                } else {
                    PriorityListAdapter.selectedItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                    PriorityListAdapter.lastItem = new StatusRecord(SettingsActivityNew.timeSlots.get(PriorityListAdapter.selectedPosition));
                }
            }
            requestedTab = fragment;
            switch (fragment) {
                case SETTINGS:
                    if (RootLoginActivity.useNewSettings) {
                        // The new settings build a ScheduleManager2 from the numbering-plan HTTP
                        // setting and the server time zone, cast to int.
                        ScheduleManager2 sm = ScheduleManager2.CREATOR.create(this, AppUtils.isUseHttpInNumberingPlan(this), (int) AppUtils.getServerTimezone(this));
                        currentFragment = createSettingsFragment(ScheduleManager.getInstance(this, sm), AppUtils.isMessagingEnabled(this), RootLoginActivity.dialerPadEnabled, this);
                    } else {
                        currentFragment = new SettingsMenuFragment();
                    }
                    break;
                case CHAT:
                case PUBLIC_GROUPS:
                case PRIVATE_GROUPS:
                    currentFragment = createChatFragment();
                    break;
                case ABOUT:
                case ABOUT_INSTEAD_OF_CHAT:
                case ABOUT_INSTEAD_OF_SETTINGS:
                    currentFragment = createAboutFragment();
                    break;
                case DIALER:
                    currentFragment = createDialerFragment();
                    // Kept for onNewIntent and onKeyUp.
                    dialerFragment = (BaseFragment2) currentFragment;
                    break;
                case CONTACTS:
                    currentFragment = createContactsFragment();
                    currentFragment.setArguments(args);
                    // Kept for onFriendChanged.
                    contactsFragment = (BaseFragment2) currentFragment;
                    break;
                case CONTACTS_CORP:
                    CorporateContactPickerFragment corpContactsFrag = createCorporateContactsFragment();
                    // The presenter gets the fragment and this activity as the selection listener,
                    // and no reference to it is kept here.
                    new CorporateContactPresenter(getApplicationContext(), corpContactsFrag, this);
                    currentFragment = corpContactsFrag;
                    break;
                case HISTORY:
                    currentFragment = createHistoryFragment();
                    break;
                case HISTORY_DETAIL:
                    currentFragment = createHistoryDetailFragment();
                    break;
                case ALARM_HISTORY:
                    currentFragment = createAlarmHistoryFragment();
                    break;
                case ALARM_HISTORY_DETAILS:
                    currentFragment = createAlarmDetailFragment();
                    break;
                case CONTACTS_CORP_DETAIL:
                    // args must be non-null and hold the contact under "contact", as
                    // onContactSelected provides.
                    currentFragment = CorporateContactDetailFragment.Companion.newInstance(
                            (CorporateContact) args.getParcelable("contact"));
                    break;
                case CONTACT:
                    currentFragment = createContactDetailFragment();
                    break;
                case EDIT_CONTACT:
                    currentFragment = createContactEditorFragment();
                    break;
                case TALK:
                    currentFragment = new TalkFragment();
                    break;
                case TIMESLOTOVERVIEW:
                    currentFragment = new TimeSlotOverviewFragment();
                    break;
                case FRSIPCONTACTDETAIL:
                    currentFragment = createFrsipContactDetailFragment();
                    break;
                case FRSIPCONTACTEDIT:
                    currentFragment = createFrsipContactEditFragment();
                    break;
                case STATUSMANAGER:
                    currentFragment = new StatusManager();
                    break;
                case STEPSACTIVITY:
                    currentFragment = new StepsActivity();
                    break;
                case FRSIPSTATUSMANAGERNEW:
                    currentFragment = new StatusManagerNew();
                    break;
                case FRSIPSTATUSEDITOR:
                    currentFragment = new StatusEditorNew();
                    break;
                case MYSTATUS:
                    currentFragment = new SettingsActivity();
                    break;
                case FRSIPCONTACTOPTIONS:
                    currentFragment = createContactOptionsFragment();
                    break;
                case TIMESLOTMANAGER:
                    currentFragment = new TimeSlotManager();
                    break;
                case TIMESLOTEDITOR:
                    currentFragment = new TimeSlotEditor();
                    break;
                case ADDOVERRIDE:
                    currentFragment = new OverrideManager();
                    break;
                case NUMBERFORWARDINGVIEW:
                    currentFragment = new CallForwardFragment();
                    break;
            }


            if (currentFragment != null) {
                currentFragment.setArguments(args);
                // Tablets use the two-pane replacement, and phones the single container.
                if (isApplicationReady()) {
                    replaceSecondaryFragment(currentFragment, fragment, disableAnim);
                } else {
                    replaceMainFragment(currentFragment, fragment, disableAnim);
                }
            }
        }

    }

    protected abstract SettingsPreferenceFragment createSettingsFragment(ScheduleManager scheduleManager,
                                                                         boolean isMessagingEnabled, boolean isDialerPadEnabled,
                                                                         MainPresenter.MainNavigator mainNavigator);

    protected abstract int histortyIconRes();

    protected abstract int contactsIconRes();

    protected abstract int callTabIconRes();

    protected abstract int chatIconRes();

    protected abstract int settingsIconRes();

    protected abstract int inactiveTextColorRes();

    protected abstract int tabIndicatorColorRes();

    protected abstract int statusBarColorRes();

    protected abstract int toolbarColorRes();

    protected abstract String helpUrl();

    /**
     * The No answer of a save prompt. It drops the changes by setting unsavedChangesConfirmed, so
     * the repeated navigation skips the prompt. On tablets, targets in tabsWithMenu are shown a
     * second time.
     */
    class PendingNavigationListener implements DialogInterface.OnClickListener {
        ActivityTarget target;
        Bundle b;
        boolean ds;

        PendingNavigationListener(ActivityTarget t, Bundle bun, boolean disableAnim) {
            target = t;
            b = bun;
            ds = disableAnim;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            unsavedChangesConfirmed = true;
            showFragmentWithOptions(target, b, ds);
            if ((isApplicationReady()) && (tabsWithMenu.contains(target))) {
                showFragmentWithOptions(target, b, ds);
            }
        }
    }
}
