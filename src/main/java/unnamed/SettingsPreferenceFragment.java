package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welsanor.settings.preference.AvatarPreference;
import com.welsanor.settings.preference.CurrentStatusListPreference;
import com.welsanor.settings.preference.IntegerListPreference;

import org.linphone.RootMainActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Abstract settings screen; subclasses supply numberingPlanLayoutRes(). Many callback names do not
 * describe what their bodies do (setSpeakerphone switches whole groups, onCallEnded shows the
 * logs-sent toast), so each method is documented by its body, not its name.
 */
abstract public class SettingsPreferenceFragment extends BaseSettingsFragment implements MainUiCallbacks.UiCallbacks, LinphoneListeners.RegistrationListener {

    private MainPresenter settingsPresenter;
    private AvatarPreference avatarPreference;
    private CheckBoxPreference videoUiPreference;
    private Preference advanceDividerPreference;
    private IntegerListPreference callRatePreference;
    private PreferenceCategory contactsCategory;
    private Preference contactsDividerPreference;
    private Preference contactsCurrentStatusDividerPreference;

    private Snackbar logoutDevicesSnackbar;

    // Blockage
    private PreferenceCategory blockageCategory;
    private Preference blockListPreference;
    private CheckBoxPreference blockIncomingMessagePreference;
    private CheckBoxPreference blockVoiceAndVideoPreference;
    private Preference blockageDividerPreference;
    private Snackbar loadingScheduleSnackbar;
    private Snackbar callForwardSnackbar;
    private Snackbar followingScheduleSnackbar;
    private Snackbar simpleModeSnackbar;

    /**
     * avatarChangeReceiver and loginFinishedReceiver stay null until a(Bundle) runs, while
     * xmppStateReceiver exists from construction; E() registers all three, so a(Bundle) must run
     * before E().
     */
    private AvatarChangeReceiver avatarChangeReceiver;
    private XmppStateReceiver xmppStateReceiver = new XmppStateReceiver();
    private LoginFinishedReceiver loginFinishedReceiver;

    // Messages
    private PreferenceCategory messagesCategory;
    private IntegerListPreference fontSizePreference;
    private CheckBoxPreference mobileDataForAttachmentsPreference;
    private CheckBoxPreference roamingDataForAttachmentsPreference;
    private Preference messagesDividerPreference;

    // Notifications
    private PreferenceCategory notificationsCategory;
    private Preference soundsPreference;
    private Preference vibratePreference;
    private Preference notificationTonePreference;
    private Preference ringingTonePreference;
    private Preference inAppNotificationsDividerPreference;
    private Preference messagingStatusPreference;
    private Preference callStatusPreference;
    private Preference callAndMessageStatusDividerPreference;
    private Preference diagnosePreference;
    private Preference helpPreference;
    private Preference aboutPreference;

    // Phone
    private CheckBoxPreference simultaneousCallPreference;
    private CheckBoxPreference mobileDataForCallPreference;
    private CheckBoxPreference roamingDataForCallPreference;

    private Preference numberingPlanLoadingPreference;
    private PreferenceCategory advanceCategory;
    private CurrentStatusListPreference currentStatusPreference;
    private PreferenceCategory currentStatusCategory;
    private Preference currentStatusDividerPreference;
    private PreferenceCategory chatCategory;
    private Preference chatDividerPreference;
    private EditTextPreference callForwardEditPreference;
    private CheckBoxPreference callForwardPreference;

    private IntegerListPreference historyListSizePreference;
    private IntegerListPreference presencePreference;
    private CheckBoxPreference muteHealthcareAlertPreference;
    private EditTextPreference presenceReasonPreference;
    private Preference sendLogsPreference;
    private Preference contactSettingsPreference;

    /**
     * Looks up every preference by key first, then wires the listeners. Each lookup casts, so a
     * key missing from the preferences XML, or bound to a different preference type, fails here.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        avatarChangeReceiver = new AvatarChangeReceiver();
        loginFinishedReceiver = new LoginFinishedReceiver();

        avatarPreference = (AvatarPreference) a((CharSequence) "preference_avatar");
        historyListSizePreference = (IntegerListPreference) a(d(AppResources3.StringRes.pref_default_history_list_size));
        presencePreference = (IntegerListPreference) a(d(AppResources3.StringRes.pref_default_presence));
        muteHealthcareAlertPreference = (CheckBoxPreference) a(d(AppResources3.StringRes.pref_mute_healthcare_alert));
        presenceReasonPreference = (EditTextPreference) a(d(AppResources3.StringRes.pref_default_presence_reason));
        aboutPreference = a((CharSequence) "preference_about");
        sendLogsPreference = a((CharSequence) "preference_send_logs");
        sendLogsPreference.b(false);
        contactSettingsPreference = a((CharSequence) "preference_contact_settings");
        currentStatusPreference = (CurrentStatusListPreference) a((CharSequence) "preference_current_status");
        advanceCategory = (PreferenceCategory) a((CharSequence) "preference_category_advance");
        currentStatusCategory = (PreferenceCategory) a((CharSequence) "preference_category_current_status");
        chatCategory = (PreferenceCategory) a((CharSequence) "preference_category_chat");
        callForwardEditPreference = (EditTextPreference) a((CharSequence) "preference_call_forward_edit");
        callForwardPreference = (CheckBoxPreference) a("preference_call_forward");
        videoUiPreference = (CheckBoxPreference) a(d(AppResources3.StringRes.pref_enable_disable_video_ui));
        advanceDividerPreference = a((CharSequence) "preference_advance_divider");
        numberingPlanLoadingPreference = a("preference_numbering_plan_loading");
        chatDividerPreference = a("preference_divider_chat");
        currentStatusDividerPreference = a("preference_divider_current_status");
        callRatePreference = (IntegerListPreference) a(d(AppResources3.StringRes.pref_call_rate));
        contactsCategory = (PreferenceCategory) a((CharSequence) "preference_category_contacts");
        contactsDividerPreference = a((CharSequence) "preference_divider_contacts");
        contactsCurrentStatusDividerPreference = a((CharSequence) "preference_divider_current_status");
        // The layout is read before the call below, so when FeatureFlags.isFeatureFour() is false
        // the value read here is passed back and the preference keeps what it had.
        int uchatLayout = videoUiPreference.u();
        videoUiPreference.a(FeatureFlags.isFeatureFour() ?
                AppResources3.LayoutRes.preference_layout_checkbox_uchat : uchatLayout);

        // Block
        blockageCategory = (PreferenceCategory) a((CharSequence) "preference_category_blockage");
        blockListPreference = a("preference_block_list");
        blockIncomingMessagePreference = (CheckBoxPreference) a(d(AppResources3.StringRes.pref_block_incoming_message));
        blockVoiceAndVideoPreference = (CheckBoxPreference) a(d(AppResources3.StringRes.pref_block_voice_and_video));
        blockageDividerPreference = a("preference_divider_blockage");

        // Phone
        simultaneousCallPreference = (CheckBoxPreference) a(
                d(AppResources3.StringRes.pref_simultaneous_call));
        mobileDataForCallPreference = (CheckBoxPreference) a(
                d(AppResources3.StringRes.pref_mobile_data_for_call));
        roamingDataForCallPreference = (CheckBoxPreference) a(
                d(AppResources3.StringRes.pref_roaming_data_for_call));

        // Messages
        messagesCategory = (PreferenceCategory) a((CharSequence) "preference_category_messages");
        fontSizePreference = (IntegerListPreference) a(d(AppResources3.StringRes.pref_font_size));
        mobileDataForAttachmentsPreference = (CheckBoxPreference) a(
                d(AppResources3.StringRes.pref_mobile_data_for_attachments));
        roamingDataForAttachmentsPreference = (CheckBoxPreference) a(
                d(AppResources3.StringRes.pref_roaming_data_for_attachments));
        messagesDividerPreference = a("preference_divider_messages");

        // Notification
        notificationsCategory = (PreferenceCategory) a(
                (CharSequence) "preference_category_notificatins");
        soundsPreference = a(d(AppResources3.StringRes.pref_sounds));
        vibratePreference = a(d(AppResources3.StringRes.pref_vibrate));
        notificationTonePreference = a(d(AppResources3.StringRes.pref_notification_tone));
        ringingTonePreference = a(d(AppResources3.StringRes.pref_ringing_tone));
        inAppNotificationsDividerPreference = a((CharSequence) "preference_divider_in_app_notifications");
        messagingStatusPreference = a((CharSequence) "preference_messaging_status");
        callStatusPreference = a((CharSequence) "preference_call_status");
        callAndMessageStatusDividerPreference = a((CharSequence) "preference_call_and_message_status_divider");
        diagnosePreference = a((CharSequence) "preference_diagnose");
        helpPreference = a((CharSequence) "preference_help");

        // All of these start with false. showNotice, showError, showRegistration, setAutoAnswer,
        // setKeepAwake and setProximity later make the same calls with true or a presenter flag.
        currentStatusPreference.b(false);
        callForwardEditPreference.b(false);
        presenceReasonPreference.b(false);
        presencePreference.b(false);
        muteHealthcareAlertPreference.b(false);
        callForwardPreference.b(false);

        aboutPreference.c(numberingPlanLayoutRes());

        // These are the same public callbacks the presenter can invoke, run once here so the
        // summaries are filled before any presenter update arrives.
        onCallMuted();
        clearScreen();
        showDuration(presenceReasonPreference.a());

        // setCallback receives whatever settingsPresenter holds at this moment, while the click
        // listeners below read the field only when clicked.
        avatarPreference.setCallback(settingsPresenter);

        avatarPreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.showImagePicker(W_());
                return true;
            }
        });

        aboutPreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.openStatus();
                return true;
            }
        });

        diagnosePreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.openSchedule();
                return true;
            }
        });

        helpPreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.openProfile();
                return true;
            }
        });

        blockListPreference.a(new Preference.d() {

            @Override
            public boolean a(Preference preference) {
                settingsPresenter.openTimeslot();
                return true;
            }
        });


        notificationTonePreference.a(new Preference.d() {

            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, d(AppResources3.StringRes.select_notification_tone));
                // A null existing URI opens the picker with no current selection marked.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                // Request code 98 must match the notification-tone branch in a(int, int, Intent).
                SettingsPreferenceFragment.this.a(intent, 98);
                return true;
            }
        });

        ringingTonePreference.a(new Preference.d() {

            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, d(AppResources3.StringRes.select_ringing_tone));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                // Request code 99 must match the ringing-tone branch in a(int, int, Intent).
                SettingsPreferenceFragment.this.a(intent, 99);
                return true;
            }
        });

        sendLogsPreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.uploadDebugLogs();
                return true;
            }
        });

        contactSettingsPreference.a(new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                settingsPresenter.openSettings();
                return true;
            }
        });

        // Seeds the status list with a single "follow my schedule" entry, used as both label and
        // value, and selects it until the presenter supplies real choices through setChoices.
        setChoices(new CharSequence[]{d(AppResources3.StringRes.follow_my_schedule)}, new CharSequence[]{d(AppResources3.StringRes.follow_my_schedule)});
        currentStatusPreference.b(d(AppResources3.StringRes.follow_my_schedule));

        currentStatusPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.onAccountSelected((CharSequence) newValue);
                // Returns false, unlike the checkbox listeners below, which return true; the
                // list's value is set explicitly later by showNotice and showRegistration through
                // b(id).
                return false;
            }
        });

        callForwardEditPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // String concatenation accepts any value; a null newValue reaches the presenter as
                // the text "null".
                settingsPresenter.onSearchSubmitted(newValue + "");
                return false;
            }
        });

        callForwardPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // The presenter's result is returned as is, together with the edit preference's
                // a() result taken at the moment of the click.
                return settingsPresenter.applyNeighbourSelection((Boolean) newValue, callForwardEditPreference.a());
            }
        });

        simultaneousCallPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setSimultaneousCall((Boolean) newValue);
                return false;
            }
        });

        videoUiPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setVideoEnabled((Boolean) newValue);
                return true;
            }
        });

        blockIncomingMessagePreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setImEnabled((Boolean) newValue);
                return true;
            }
        });

        blockVoiceAndVideoPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setCallEnabled((Boolean) newValue);
                return true;
            }
        });

        mobileDataForCallPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setMobileDataForCall((Boolean) newValue);
                return true;
            }
        });

        mobileDataForAttachmentsPreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                settingsPresenter.setMobileDataForAttachments((Boolean) newValue);
                return true;
            }
        });

        callRatePreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // b runs before parsing, so the value is applied even if Integer.parseInt then
                // throws. Every entry value of this list must be integer text.
                callRatePreference.b((newValue) + "");
                settingsPresenter.onCallAction(Integer.parseInt((newValue) + ""));
                return false;
            }
        });

        historyListSizePreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                historyListSizePreference.b((String) newValue);
                settingsPresenter.showProgress();
                return false;
            }
        });

        fontSizePreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                fontSizePreference.b((String) newValue);
                settingsPresenter.hideProgress();
                return false;
            }
        });

        presencePreference.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // Integer.parseInt requires integer entry values. Only when the presenter returns
                // true is the value applied; b runs before showDuration because showDuration reads
                // presencePreference.p().
                if (settingsPresenter.handleNotificationAction(Integer.parseInt((String) newValue))){
                    presencePreference.b((String) newValue);
                    showDuration(presenceReasonPreference.a());
                }
                return false;
            }
        });

        // Both groups start with false until the presenter reports otherwise.
        setScheduleItemsEnabled(false);
        setExtraItemsEnabled(false);
    }

    @Override
    public void messageShown(String summary) {
        messagingStatusPreference.a(summary);
    }


    @Override
    public void showDebug(String summary) {
        callStatusPreference.a(summary);
    }

    @Override
    public void setDnd(boolean to) {
        callStatusPreference.b(to);
    }

    @Override
    public void setSilent(boolean to) {
        simultaneousCallPreference.b(to);
    }

    @Override
    public void showPeer(String summary) {
        notificationTonePreference.a(summary);
    }

    @Override
    public void showHint(String summary) {
        ringingTonePreference.a(summary);
    }

    @Override
    public void showRoute(String summary) {
        simultaneousCallPreference.c(a(AppResources3.StringRes.simultaneous_ring_with, summary));
    }

    @Override
    public void setVideoEnabled(boolean to) {
        blockIncomingMessagePreference.f(to);
    }

    @Override
    public void setCameraEnabled(boolean to) {
        simultaneousCallPreference.f(to);
    }

    @Override
    public void setHold(boolean to) {
        blockVoiceAndVideoPreference.f(to);
    }

    @Override
    public void resetUi() {
        roamingDataForCallPreference.a(true);
    }

    @Override
    public void refreshUi() {
        roamingDataForCallPreference.f(false);
        roamingDataForCallPreference.a(false);
    }

    @Override
    public void startTimer() {
        roamingDataForAttachmentsPreference.a(true);
    }

    @Override
    public void stopTimer() {
        roamingDataForAttachmentsPreference.f(false);
        roamingDataForAttachmentsPreference.a(false);
    }

    /**
     * The first group always receives `to` and the second always receives `!to`, so the two groups
     * never get the same value; a preference added here belongs in exactly one of the lists.
     */
    @Override
    public void setSpeakerphone(boolean to) {
        blockageCategory.b(to);
        blockListPreference.b(to);
        blockIncomingMessagePreference.b(to);
        blockVoiceAndVideoPreference.b(to);
        blockageDividerPreference.b(to);
        simultaneousCallPreference.b(to);
        mobileDataForCallPreference.b(to);
        roamingDataForCallPreference.b(to);
        messagesCategory.b(to);
        fontSizePreference.b(to);
        mobileDataForAttachmentsPreference.b(to);
        roamingDataForAttachmentsPreference.b(to);
        messagesDividerPreference.b(to);
        notificationsCategory.b(to);
        soundsPreference.b(to);
        vibratePreference.b(to);
        notificationTonePreference.b(to);
        ringingTonePreference.b(to);
        inAppNotificationsDividerPreference.b(to);
        messagingStatusPreference.b(to);
        callStatusPreference.b(to);
        callAndMessageStatusDividerPreference.b(to);
        diagnosePreference.b(to);
        helpPreference.b(to);

        historyListSizePreference.b(!to);
        contactSettingsPreference.b(!to);
        currentStatusCategory.b(!to);
        numberingPlanLoadingPreference.b(!to);
        callRatePreference.b(!to);
        contactsCategory.b(!to);
        contactsDividerPreference.b(!to);
        contactsCurrentStatusDividerPreference.b(!to);
    }

    @Override
    public void E() {
        super.E();

        // Every receiver registered here is unregistered in F(), and cim.a(this) is paired with
        // cim.b(this) there; a new registration needs its counterpart in F() so nothing stays
        // registered after F().
        LocalBroadcastManager.a(W_()).a(
                avatarChangeReceiver, new IntentFilter("com.welsanor.messaging.broadcast.user.avatar.changed"));
        LocalBroadcastManager.a(W_()).a(loginFinishedReceiver,
                new IntentFilter("com.welsanor.messages.msg.im.login.finished"));
        LocalBroadcastManager.a(W_()).a(xmppStateReceiver, new IntentFilter("xmppStateResult"));

        // settingsPresenter is null until setPresenter runs, so this call is skipped on a resume
        // before that.
        if (settingsPresenter != null)
            settingsPresenter.onViewResumed();

        ((RootMainActivity) W_()).V();
        cim.a(this);
    }

    @Override
    public void F() {
        super.F();
        LocalBroadcastManager.a(W_()).a(avatarChangeReceiver);
        LocalBroadcastManager.a(W_()).a(xmppStateReceiver);
        LocalBroadcastManager.a(W_()).a(loginFinishedReceiver);
        cim.b(this);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // Cancelled pickers are ignored. The picker reports a null URI when "Silent" is chosen;
        // nothing is stored then, so the previous tone stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 98) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null)
                    settingsPresenter.setNotificationTone(uri.toString());
            } else if (requestCode == 99) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null)
                    settingsPresenter.setRingingTone(uri.toString());

            }
        }
    }

    /**
     * Each snackbar is created only on first use by its setter, so each may still be null here and
     * is checked before use.
     */
    @Override
    public void ah_() {
        super.ah_();
        if (loadingScheduleSnackbar != null && loadingScheduleSnackbar.d())
            loadingScheduleSnackbar.c();
        if (callForwardSnackbar != null && callForwardSnackbar.d())
            callForwardSnackbar.c();
        if (followingScheduleSnackbar != null && followingScheduleSnackbar.d())
            followingScheduleSnackbar.c();
        if (simpleModeSnackbar != null && simpleModeSnackbar.d())
            simpleModeSnackbar.c();
        if (logoutDevicesSnackbar != null && logoutDevicesSnackbar.d())
            logoutDevicesSnackbar.c();
    }

    @Override
    public int getPreferencesResId() {
        return AppResources3.StyleRes.preferences_settings;
    }

    @Override
    protected Preference findTodayPreference() {
        return a("preference_today_schedule");
    }

    @Override
    protected Preference findTimeslotPreference() {
        return a("preference_timeslot");
    }

    @Override
    protected Preference findStatusPreference() {
        return a("preference_status");
    }

    @Override
    protected Preference findPickupGroupPreference() {
        return a("preference_pickup_group");
    }

    @Override
    public void refreshSummary() {
        super.refreshSummary();
        avatarPreference.notifyAvatarChanged();
    }

    /**
     * The toast needs a context: W_() is tried first, then V_(); when both are null no toast is
     * shown.
     */
    @Override
    public void onCallEnded() {
        Context context = W_();
        if (context == null) context = V_();
        if (context != null)
            Toast.makeText(context, AppResources3.StringRes.logs_successfully_sent_toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void hideKeypad() {
        Context context = W_();
        if (context == null) context = V_();
        if (context != null)
            Toast.makeText(context, AppResources3.StringRes.error_sending_logs_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the sign-out dialog. The checkbox is read when the positive button is clicked, not
     * when the dialog is built: checked calls logout, unchecked calls finishSession.
     */
    @Override
    public void onCallConnected() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(W_());
        alertDialog.setTitle(AppResources3.StringRes.warning);
        View view = i(null).inflate(AppResources3.LayoutRes.dialog_signout, null);
        final CheckBox signOutAllCheckBox = (CheckBox) view.findViewById(AppResources3.IdRes.cbSignoutFromAllDevices);
        alertDialog.setView(view);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setNegativeButton(AppResources3.StringRes.cancel_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton(AppResources3.StringRes.continue_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (signOutAllCheckBox.isChecked())
                    settingsPresenter.logout();
                else settingsPresenter.finishSession();
            }
        });
        alertDialog.show();
    }

    @Override
    public void setPresenter(SettingsContract.Presenter presenter) {
        // super runs first; the presenter must then be a MainPresenter or the cast throws.
        super.setPresenter(presenter);
        settingsPresenter = (MainPresenter) presenter;
    }

    @Override
    public void showStatus(int status, String unavailableMessage) {
        presencePreference.b(status + "");
        showDuration(unavailableMessage);
    }

    @Override
    public void setChoices(CharSequence[] chosenName, CharSequence[] id) {
        currentStatusPreference.a(chosenName);
        currentStatusPreference.b(id);
    }

    /**
     * showNotice, showError, showRegistration and onCallHeld each set the same items, so whichever
     * runs last decides the whole current-status section. This one selects the schedule entry and
     * shows the status list with forwarding off.
     */
    @Override
    public void showNotice(String id, String value) {
        currentStatusCategory.c(d(AppResources3.StringRes.current_status_following_my_sched));
        currentStatusPreference.b(id);
        currentStatusPreference.c((CharSequence) value);
        callForwardPreference.f(false);
        callForwardEditPreference.b(false);
        currentStatusPreference.b(true);
        numberingPlanLoadingPreference.b(false);
        currentStatusDividerPreference.b(true);
    }

    /**
     * Forwarding state: the number becomes the edit summary and value, forwarding is checked, and
     * the status list gets false.
     */
    @Override
    public void showError(String callForwardedTo) {
        currentStatusCategory.c(d(AppResources3.StringRes.current_status));
        callForwardEditPreference.c(a(AppResources3.StringRes.forward_to, callForwardedTo));
        callForwardEditPreference.a(callForwardedTo);
        callForwardPreference.f(true);
        callForwardEditPreference.b(true);
        currentStatusPreference.b(false);
        numberingPlanLoadingPreference.b(false);
        currentStatusDividerPreference.b(true);
    }

    @Override
    public void showRegistration(String id) {
        currentStatusCategory.c(d(AppResources3.StringRes.current_status));
        currentStatusPreference.b(id);
        currentStatusPreference.c(currentStatusPreference.p());
        callForwardPreference.f(false);
        callForwardEditPreference.b(false);
        currentStatusPreference.b(true);
        numberingPlanLoadingPreference.b(false);
        currentStatusDividerPreference.b(true);
    }

    /**
     * Clears the section: every item of the current-status group gets false.
     */
    @Override
    public void onCallHeld() {
        currentStatusCategory.b(false);
        callForwardEditPreference.b(false);
        currentStatusPreference.b(false);
        numberingPlanLoadingPreference.b(false);
        currentStatusDividerPreference.b(false);
    }

    /**
     * The snackbar and its progress bar are built only once; building them on every call would add
     * another ProgressBar each time. Duration -2 is Snackbar.LENGTH_INDEFINITE, so it stays on
     * screen until dismissed, which is why ah_() checks it.
     */
    @Override
    public void setLoudspeaker(boolean isSchedLoading) {
        if (loadingScheduleSnackbar == null) {
            loadingScheduleSnackbar = Snackbar.a(D(), AppResources3.StringRes.loading_schedule_please_wait, -2);
            ((Snackbar.SnackbarLayout) loadingScheduleSnackbar.a())
                    .addView(new ProgressBar(W_()));
        }
        if (isSchedLoading)
            loadingScheduleSnackbar.b();
        else loadingScheduleSnackbar.c();
    }

    /**
     * Same lazy pattern as setLoudspeaker, for the call-forward wait message.
     */
    @Override
    public void setRecording(boolean show) {
        if (callForwardSnackbar == null) {
            callForwardSnackbar = Snackbar.a(D(), AppResources3.StringRes.call_forward_loading_msg, -2);
            ((Snackbar.SnackbarLayout) callForwardSnackbar.a()).addView(new ProgressBar(W_()));
        }
        if (show) callForwardSnackbar.b();
        else callForwardSnackbar.c();
    }

    /**
     * Same lazy pattern as setLoudspeaker, for the follow-schedule wait message.
     */
    @Override
    public void setMicMuted(boolean isFollowingSchedLoading) {
        if (followingScheduleSnackbar == null) {
            followingScheduleSnackbar = Snackbar.a(D(), AppResources3.StringRes.following_schedule_loading_msg, -2);
            ((Snackbar.SnackbarLayout) followingScheduleSnackbar.a())
                    .addView(new ProgressBar(W_()));
        }
        if (isFollowingSchedLoading)
            followingScheduleSnackbar.b();
        else followingScheduleSnackbar.c();
    }

    @Override
    public void setVibrate(boolean isSettingSimpleMode) {
        if (simpleModeSnackbar == null && D() != null) {
            simpleModeSnackbar = Snackbar.a(D(), AppResources3.StringRes.simple_mode_loading_msg, -2);
            ((Snackbar.SnackbarLayout) simpleModeSnackbar.a())
                    .addView(new ProgressBar(W_()));
        }
        // Without a view the snackbar could not be created
        if (simpleModeSnackbar == null) return;
        if (isSettingSimpleMode) simpleModeSnackbar.b();
        else simpleModeSnackbar.c();
    }

    /**
     * Same lazy pattern as setLoudspeaker, for the log-out-all-devices wait message.
     */
    @Override
    public void setFullscreen(boolean isLoggingOutAllDevices) {
        if (logoutDevicesSnackbar == null) {
            logoutDevicesSnackbar = Snackbar.a(D(), "Logging out all devices..", -2);
            ((Snackbar.SnackbarLayout) logoutDevicesSnackbar.a()).addView(new ProgressBar(W_()));
        }
        if (isLoggingOutAllDevices) logoutDevicesSnackbar.b();
        else logoutDevicesSnackbar.c();
    }

    @Override
    public void showCallButtons() {
        Snackbar.a(D(), "Failed to logout all devices. Please try again later.", Snackbar.LENGTH_SHORT).b();
    }

    @Override
    public void onCallResumed() {
        callForwardEditPreference.G();
    }

    @Override
    public void showCallee(String callee) {
        Toast.makeText(W_(), callee, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setSecure(boolean show) {
        avatarPreference.b(show);
        chatCategory.b(show);
        chatDividerPreference.b(show);
    }

    @Override
    public void setAutoAnswer(boolean show) {
        presencePreference.b(show);
    }

    @Override
    public void setKeepAwake(boolean show) {
        muteHealthcareAlertPreference.b(show);
    }

    @Override
    public void setProximity(boolean show) {
        callForwardPreference.b(show);
    }

    /**
     * Opens an editor for the unavailable reason, prefilled from presenceReasonPreference. The
     * dialog has only a positive button, so leaving it any other way changes nothing.
     */
    @Override
    public void finishActivity() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(W_());
        View alertView = i(null).inflate(AppResources3.LayoutRes.preference_layout_default_edit_text, null);
        alertDialog.setView(alertView);
        // The inflated layout must contain android.R.id.edit, or input is null and setText throws.
        final EditText input = alertView.findViewById(android.R.id.edit);
        input.setText(presenceReasonPreference.a());

        alertDialog.setTitle(AppResources3.StringRes.unavailable_reason)
                .setPositiveButton(d(AppResources3.StringRes.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String editedValue = input.getText().toString();
                        // The list value "1" and the 1 passed to sendCallEvent are kept equal;
                        // change them together.
                        presencePreference.b("1");
                        presenceReasonPreference.a(editedValue);
                        settingsPresenter.sendCallEvent(1, editedValue);
                    }
                });
        alertDialog.create().show();
    }

    @Override
    public void onCallMuted() {
        callRatePreference.a(callRatePreference.p());
    }

    @Override
    public void clearScreen() {
        historyListSizePreference.a(historyListSizePreference.p());
    }

    @Override
    public void dismissDialog() {
        fontSizePreference.a(fontSizePreference.p());
    }

    /**
     * Does nothing unless both W_() and V_() are non-null. The reason is appended only when p()
     * equals the unavailable_presence text; for example, if that text were "Unavailable" and
     * summary "In a meeting", the result would be "Unavailable: In a meeting". A null p() becomes
     * "null", which never matches, so no reason is appended.
     */
    @Override
    public void showDuration(String summary) {
        if (W_() != null && V_() != null) {
            String parent = presencePreference.p() + "";
            String value = parent;
            if (parent.equals(d(AppResources3.StringRes.unavailable_presence))) {
                value = parent + ": " + summary;
            }
            presencePreference.a(value);
        }
    }

    @Override
    public void clearCallForwardNumber() {
        callForwardEditPreference.a("");
    }

    @Override
    public void enableCallForwardEdit() {
        callForwardEditPreference.a(true);
    }

    @Override
    public void disableCallForwardEdit() {
        callForwardEditPreference.a(false);
    }

    /**
     * Layout resource passed to aboutPreference.c during a(Bundle).
     */
    protected abstract int numberingPlanLayoutRes();

    @Override
    public void showMessage(String msg) {

    }

    /**
     * super runs first; the advance category and its divider then follow the same flag.
     */
    @Override
    public void setScheduleItemsEnabled(boolean set) {
        super.setScheduleItemsEnabled(set);
        advanceCategory.b(set);
        advanceDividerPreference.b(set);
    }

    /**
     * The update is posted through runOnUiThread, so the presenter always receives it on the UI
     * thread. Nothing is done when state is null or W_() returns null; state is final so the
     * Runnable can capture it.
     */
    @Override
    public void onRegistrationChanged(LinphoneProxyConfig cfg, final LinphoneCore.RegistrationState state) {
        final Activity activity = W_();
        if (state != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settingsPresenter.updateRegistrationStatus(state);
                }
            });

        }

    }

    /**
     * Reloads the avatar only for its own action and only while W_() is non-null.
     */
    class AvatarChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messaging.broadcast.user.avatar.changed") &&
                    W_() != null) {
                avatarPreference.loadAvatar();
            }
        }
    }

    /**
     * Refreshes the summaries only for its own action and only while W_() is non-null.
     */
    class LoginFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messages.msg.im.login.finished") && W_() != null) {
                refreshSummary();
            }
        }
    }

    /**
     * Checks intent and action for null before comparing; it has no W_() check, unlike the other
     * two receivers.
     */
    class XmppStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals("xmppStateResult"))
                    settingsPresenter.updateUserName();
            }
        }
    }
}
