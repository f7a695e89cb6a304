/*
 * Builds the settings screen from a preference resource and looks up each row by key. It wires row
 * clicks and value changes to a MainPresenter stored by setPresenter, and the presenter answers
 * through the UiCallbacks methods here, which set visibility, checked state, value or summary on
 * those rows. onCreate starts with the status, forwarding and presence rows hidden and calls
 * setOfflineMode(false); later callbacks reveal rows, and for any row touched by several callbacks
 * the last call wins. onResume registers three local broadcast receivers and a Linphone
 * registration listener and onPause removes them, while onStop dismisses any visible progress
 * snackbar.
 */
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Abstract settings screen; subclasses supply numberingPlanLayoutRes(). The callbacks are the
 * view vocabulary MainPresenter calls (SettingsContract.UiCallbacks); each fills the preference
 * rows its name tells of (setOfflineMode switches whole groups).
 */
abstract public class SettingsPreferenceFragment extends BaseSettingsFragment implements MainUiCallbacks.UiCallbacks, LinphoneListeners.RegistrationListener {

    /**
     * Assigned only in setPresenter, by a cast. It is null until then; onResume checks for that
     * before refreshing.
     */
    private MainPresenter settingsPresenter;
    private AvatarPreference avatarPreference;
    private CheckBoxPreference videoUiPreference;
    private Preference advanceDividerPreference;
    private IntegerListPreference callRatePreference;
    private PreferenceCategory contactsCategory;
    private Preference contactsDividerPreference;
    private Preference contactsCurrentStatusDividerPreference;

    /**
     * Built on the first showLogoutProgress call and reused after that; onStop dismisses it if it
     * is showing.
     */
    private Snackbar logoutDevicesSnackbar;

    // Blockage
    private PreferenceCategory blockageCategory;
    private Preference blockListPreference;
    private CheckBoxPreference blockIncomingMessagePreference;
    private CheckBoxPreference blockVoiceAndVideoPreference;
    private Preference blockageDividerPreference;
    /**
     * These four snackbars are each built lazily by their own show...Progress method and reused on
     * later calls, so each is null until its method first runs.
     */
    private Snackbar loadingScheduleSnackbar;
    private Snackbar callForwardSnackbar;
    private Snackbar followingScheduleSnackbar;
    private Snackbar simpleModeSnackbar;

    /**
     * All three receivers are registered in onResume and unregistered in onPause. This one is
     * created in onCreate, while xmppStateReceiver is created when the field is initialized.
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

    /**
     * Hidden by each of the current-status methods (showDefaultSelection, showDetails,
     * showSelectedAccount, showLoadError). setOfflineMode(false) shows it.
     */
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
     * Looks up every row, sets the starting visibility and summaries, attaches the listeners, and
     * then hides the schedule-dependent and grouped rows. The listeners call settingsPresenter
     * when they fire, not at setup time, so they see whatever presenter setPresenter stored most
     * recently.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here but registered only in onResume, so no broadcast reaches them before the
        // fragment resumes.
        avatarChangeReceiver = new AvatarChangeReceiver();
        loginFinishedReceiver = new LoginFinishedReceiver();

        // Rows are found by literal keys or by keys held in string resources. Each cast must match
        // the row type in the XML, and findPreference gives null for an unknown key, so the first
        // call on that field would throw.
        avatarPreference = (AvatarPreference) findPreference("preference_avatar");
        historyListSizePreference = (IntegerListPreference) findPreference(getString(AppResources3.StringRes.pref_default_history_list_size));
        presencePreference = (IntegerListPreference) findPreference(getString(AppResources3.StringRes.pref_default_presence));
        muteHealthcareAlertPreference = (CheckBoxPreference) findPreference(getString(AppResources3.StringRes.pref_mute_healthcare_alert));
        presenceReasonPreference = (EditTextPreference) findPreference(getString(AppResources3.StringRes.pref_default_presence_reason));
        aboutPreference = findPreference("preference_about");
        sendLogsPreference = findPreference("preference_send_logs");
        // Nothing in this class makes this row visible again, so its click listener below only
        // runs if other code shows the row.
        sendLogsPreference.setVisible(false);
        contactSettingsPreference = findPreference("preference_contact_settings");
        currentStatusPreference = (CurrentStatusListPreference) findPreference("preference_current_status");
        advanceCategory = (PreferenceCategory) findPreference("preference_category_advance");
        currentStatusCategory = (PreferenceCategory) findPreference("preference_category_current_status");
        chatCategory = (PreferenceCategory) findPreference("preference_category_chat");
        callForwardEditPreference = (EditTextPreference) findPreference("preference_call_forward_edit");
        callForwardPreference = (CheckBoxPreference) findPreference("preference_call_forward");
        videoUiPreference = (CheckBoxPreference) findPreference(getString(AppResources3.StringRes.pref_enable_disable_video_ui));
        advanceDividerPreference = findPreference("preference_advance_divider");
        numberingPlanLoadingPreference = findPreference("preference_numbering_plan_loading");
        chatDividerPreference = findPreference("preference_divider_chat");
        currentStatusDividerPreference = findPreference("preference_divider_current_status");
        callRatePreference = (IntegerListPreference) findPreference(getString(AppResources3.StringRes.pref_call_rate));
        contactsCategory = (PreferenceCategory) findPreference("preference_category_contacts");
        contactsDividerPreference = findPreference("preference_divider_contacts");
        contactsCurrentStatusDividerPreference = findPreference("preference_divider_current_status");
        // The layout is read before the call below, so when AppModule.isFeatureFour() is false
        // the value read here is passed back and the preference keeps what it had.
        int uchatLayout = videoUiPreference.getLayoutResource();
        videoUiPreference.setLayoutResource(AppModule.isFeatureFour() ?
                AppResources3.LayoutRes.preference_layout_checkbox_uchat : uchatLayout);

        // Block
        blockageCategory = (PreferenceCategory) findPreference("preference_category_blockage");
        blockListPreference = findPreference("preference_block_list");
        blockIncomingMessagePreference = (CheckBoxPreference) findPreference(getString(AppResources3.StringRes.pref_block_incoming_message));
        blockVoiceAndVideoPreference = (CheckBoxPreference) findPreference(getString(AppResources3.StringRes.pref_block_voice_and_video));
        blockageDividerPreference = findPreference("preference_divider_blockage");

        // Phone
        simultaneousCallPreference = (CheckBoxPreference) findPreference(
                getString(AppResources3.StringRes.pref_simultaneous_call));
        mobileDataForCallPreference = (CheckBoxPreference) findPreference(
                getString(AppResources3.StringRes.pref_mobile_data_for_call));
        roamingDataForCallPreference = (CheckBoxPreference) findPreference(
                getString(AppResources3.StringRes.pref_roaming_data_for_call));

        // Messages
        messagesCategory = (PreferenceCategory) findPreference("preference_category_messages");
        fontSizePreference = (IntegerListPreference) findPreference(getString(AppResources3.StringRes.pref_font_size));
        mobileDataForAttachmentsPreference = (CheckBoxPreference) findPreference(
                getString(AppResources3.StringRes.pref_mobile_data_for_attachments));
        roamingDataForAttachmentsPreference = (CheckBoxPreference) findPreference(
                getString(AppResources3.StringRes.pref_roaming_data_for_attachments));
        messagesDividerPreference = findPreference("preference_divider_messages");

        // Notification
        notificationsCategory = (PreferenceCategory) findPreference(
                "preference_category_notificatins");
        soundsPreference = findPreference(getString(AppResources3.StringRes.pref_sounds));
        vibratePreference = findPreference(getString(AppResources3.StringRes.pref_vibrate));
        notificationTonePreference = findPreference(getString(AppResources3.StringRes.pref_notification_tone));
        ringingTonePreference = findPreference(getString(AppResources3.StringRes.pref_ringing_tone));
        inAppNotificationsDividerPreference = findPreference("preference_divider_in_app_notifications");
        messagingStatusPreference = findPreference("preference_messaging_status");
        callStatusPreference = findPreference("preference_call_status");
        callAndMessageStatusDividerPreference = findPreference("preference_call_and_message_status_divider");
        diagnosePreference = findPreference("preference_diagnose");
        helpPreference = findPreference("preference_help");

        // All of these start with false. showDefaultSelection, showSelectedAccount, showDetails, setMobileDataOptionsEnabled,
        // setMobileDataEnabled and setRingtoneEnabled later make the same calls with true or a presenter flag.
        currentStatusPreference.setVisible(false);
        callForwardEditPreference.setVisible(false);
        presenceReasonPreference.setVisible(false);
        presencePreference.setVisible(false);
        muteHealthcareAlertPreference.setVisible(false);
        callForwardPreference.setVisible(false);

        // The subclass chooses the widget layout shown beside the about row through
        // numberingPlanLayoutRes.
        aboutPreference.setWidgetLayoutResource(numberingPlanLayoutRes());

        // These calls seed the summaries from stored values. showCallActionApplied copies the
        // call-rate value and showProgress copies the history-size value, while setStatusNote
        // builds the presence summary from the stored reason text.
        showCallActionApplied();
        showProgress();
        setStatusNote(presenceReasonPreference.getText());

        // Passes the current field value, which is null if setPresenter has not run before
        // onCreate.
        avatarPreference.setCallback(settingsPresenter);

        // Each click listener returns true, which marks the click as handled. The action itself is
        // left to the named presenter method.
        avatarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.showImagePicker(getActivity());
                return true;
            }
        });

        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.openStatus();
                return true;
            }
        });

        diagnosePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.openSchedule();
                return true;
            }
        });

        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.openProfile();
                return true;
            }
        });

        blockListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.openTimeslot();
                return true;
            }
        });


        // Opens the system ringtone picker for notification sounds without a preselected tone.
        // Request code 98 is how onActivityResult sends the result to setNotificationTone.
        notificationTonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(AppResources3.StringRes.select_notification_tone));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                SettingsPreferenceFragment.this.startActivityForResult(intent, 98);
                return true;
            }
        });

        // Same as the notification picker, but it uses the ringtone type and request code 99,
        // which onActivityResult sends to setRingingTone.
        ringingTonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(AppResources3.StringRes.select_ringing_tone));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                SettingsPreferenceFragment.this.startActivityForResult(intent, 99);
                return true;
            }
        });

        sendLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.uploadDebugLogs();
                return true;
            }
        });

        contactSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsPresenter.openSettings();
                return true;
            }
        });

        // Seeds the status list with a single "follow my schedule" entry, used as both label and
        // value, and selects it until the presenter supplies real choices through setAccountEntries.
        setAccountEntries(new CharSequence[]{getString(AppResources3.StringRes.follow_my_schedule)}, new CharSequence[]{getString(AppResources3.StringRes.follow_my_schedule)});
        currentStatusPreference.setValue(getString(AppResources3.StringRes.follow_my_schedule));

        currentStatusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.onAccountSelected((CharSequence) newValue);
                // Returns false, unlike the checkbox listeners below, which return true; the
                // list's value is set explicitly later by showDefaultSelection and showSelectedAccount through
                // b(id).
                return false;
            }
        });

        // Returns false, so the preference does not store the typed text itself. The value reaches
        // the presenter through string concatenation, so a null value arrives as the text "null".
        callForwardEditPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.onSearchSubmitted(newValue + "");
                return false;
            }
        });

        // The checkbox flips only when the presenter returns true. The presenter gets the current
        // forward number, which showDetails fills and notifySourceReady resets to "".
        callForwardPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return settingsPresenter.applyNeighbourSelection((Boolean) newValue, callForwardEditPreference.getText());
            }
        });

        // Returns false, so the checkbox does not change on its own; its checked state comes only
        // from setSimultaneousCallChecked.
        simultaneousCallPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setSimultaneousCall((Boolean) newValue);
                return false;
            }
        });

        // This listener and the block and mobile-data listeners below return true, so the checkbox
        // keeps the new value as soon as the presenter has been told.
        videoUiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setVideoEnabled((Boolean) newValue);
                return true;
            }
        });

        blockIncomingMessagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setImEnabled((Boolean) newValue);
                return true;
            }
        });

        blockVoiceAndVideoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setCallEnabled((Boolean) newValue);
                return true;
            }
        });

        mobileDataForCallPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setMobileDataForCall((Boolean) newValue);
                return true;
            }
        });

        mobileDataForAttachmentsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsPresenter.setMobileDataForAttachments((Boolean) newValue);
                return true;
            }
        });

        // Stores the value itself and returns false so it is not stored a second time. The value
        // must parse as an integer: "30" becomes 30 for onCallAction, and a non-numeric entry
        // throws NumberFormatException. The summary is left alone here; showCallActionApplied
        // copies the value into it.
        callRatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                callRatePreference.setValue((newValue) + "");
                settingsPresenter.onCallAction(Integer.parseInt((newValue) + ""));
                return false;
            }
        });

        // The value is stored before the presenter is called. If the presenter answers through
        // this fragment's showProgress, that method copies getValue() into the summary and sees
        // the new size.
        historyListSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                historyListSizePreference.setValue((String) newValue);
                settingsPresenter.showProgress();
                return false;
            }
        });

        // Same order as the history-size listener: the value is stored first so that hideProgress,
        // which copies the font-size value into its summary, shows the new choice.
        fontSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fontSizePreference.setValue((String) newValue);
                settingsPresenter.hideProgress();
                return false;
            }
        });

        presencePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Integer.parseInt requires integer entry values. Only when the presenter returns
                // true is the value applied; b runs before setStatusNote because setStatusNote reads
                // presencePreference.p().
                if (settingsPresenter.onStatusSelected(Integer.parseInt((String) newValue))){
                    presencePreference.setValue((String) newValue);
                    setStatusNote(presenceReasonPreference.getText());
                }
                // Returns false in both cases: an accepted value was already set above, and a
                // refused one leaves the old value in place.
                return false;
            }
        });

        // setScheduleItemsEnabled(false) hides the advance category and its divider after the base
        // class has handled its own rows. setOfflineMode(false) then hides the blockage, phone,
        // messages and notification groups and shows the history, contacts and current-status
        // rows.
        setScheduleItemsEnabled(false);
        setOfflineMode(false);
    }

    @Override
    public void setXmppStatus(String summary) {
        messagingStatusPreference.setSummary(summary);
    }


    @Override
    public void setSipStatus(String summary) {
        callStatusPreference.setSummary(summary);
    }

    /**
     * This toggles the call-status row. setOfflineMode also sets that row's visibility, so
     * whichever of the two runs later decides it.
     */
    @Override
    public void setFixedExtensionVisible(boolean to) {
        callStatusPreference.setVisible(to);
    }

    @Override
    public void setSimultaneousCallVisible(boolean to) {
        simultaneousCallPreference.setVisible(to);
    }

    @Override
    public void setNotificationToneTitle(String summary) {
        notificationTonePreference.setSummary(summary);
    }

    @Override
    public void setRingingToneTitle(String summary) {
        ringingTonePreference.setSummary(summary);
    }

    /**
     * The extension is put into the simultaneous_ring_with format string, so the summary reads as
     * that string with the extension filled in.
     */
    @Override
    public void setFixedExtension(String summary) {
        simultaneousCallPreference.setSummary(getString(AppResources3.StringRes.simultaneous_ring_with, summary));
    }

    @Override
    public void setBlockIncomingMessages(boolean to) {
        blockIncomingMessagePreference.setChecked(to);
    }

    @Override
    public void setSimultaneousCallChecked(boolean to) {
        simultaneousCallPreference.setChecked(to);
    }

    @Override
    public void setBlockVoiceAndVideo(boolean to) {
        blockVoiceAndVideoPreference.setChecked(to);
    }

    /**
     * Only the roaming row is enabled or disabled here. The mobile-data checkbox itself stays
     * usable.
     */
    @Override
    public void enableMobileDataForCall() {
        roamingDataForCallPreference.setEnabled(true);
    }

    /**
     * Unchecks the row before disabling it, so a disabled roaming row is never left checked.
     */
    @Override
    public void disableMobileDataForCall() {
        roamingDataForCallPreference.setChecked(false);
        roamingDataForCallPreference.setEnabled(false);
    }

    @Override
    public void enableMobileDataForAttachments() {
        roamingDataForAttachmentsPreference.setEnabled(true);
    }

    /**
     * Same as disableMobileDataForCall, applied to the attachments roaming row: it is unchecked
     * first, then disabled.
     */
    @Override
    public void disableMobileDataForAttachments() {
        roamingDataForAttachmentsPreference.setChecked(false);
        roamingDataForAttachmentsPreference.setEnabled(false);
    }

    /**
     * Every row listed gets either to or !to, so the two sets are always opposite. For to = true
     * the blockage, phone, messages, notification, status, diagnose and help rows show, while
     * history size, contact settings, current status, numbering-plan loading, call rate and
     * contacts hide. Because it also sets callStatusPreference and simultaneousCallPreference, a
     * later call undoes what setFixedExtensionVisible or setSimultaneousCallVisible did.
     */
    @Override
    public void setOfflineMode(boolean to) {
        blockageCategory.setVisible(to);
        blockListPreference.setVisible(to);
        blockIncomingMessagePreference.setVisible(to);
        blockVoiceAndVideoPreference.setVisible(to);
        blockageDividerPreference.setVisible(to);
        simultaneousCallPreference.setVisible(to);
        mobileDataForCallPreference.setVisible(to);
        roamingDataForCallPreference.setVisible(to);
        messagesCategory.setVisible(to);
        fontSizePreference.setVisible(to);
        mobileDataForAttachmentsPreference.setVisible(to);
        roamingDataForAttachmentsPreference.setVisible(to);
        messagesDividerPreference.setVisible(to);
        notificationsCategory.setVisible(to);
        soundsPreference.setVisible(to);
        vibratePreference.setVisible(to);
        notificationTonePreference.setVisible(to);
        ringingTonePreference.setVisible(to);
        inAppNotificationsDividerPreference.setVisible(to);
        messagingStatusPreference.setVisible(to);
        callStatusPreference.setVisible(to);
        callAndMessageStatusDividerPreference.setVisible(to);
        diagnosePreference.setVisible(to);
        helpPreference.setVisible(to);

        historyListSizePreference.setVisible(!to);
        contactSettingsPreference.setVisible(!to);
        currentStatusCategory.setVisible(!to);
        numberingPlanLoadingPreference.setVisible(!to);
        callRatePreference.setVisible(!to);
        contactsCategory.setVisible(!to);
        contactsDividerPreference.setVisible(!to);
        contactsCurrentStatusDividerPreference.setVisible(!to);
    }

    /**
     * Receivers and the Linphone listener are added on every resume and removed in onPause, so
     * they are active only while the fragment is resumed. The cast requires the host activity to
     * be a RootMainActivity; any other host throws ClassCastException.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                avatarChangeReceiver, new IntentFilter("com.welsanor.messaging.broadcast.user.avatar.changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginFinishedReceiver,
                new IntentFilter("com.welsanor.messages.msg.im.login.finished"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(xmppStateReceiver, new IntentFilter("xmppStateResult"));

        if (settingsPresenter != null)
            settingsPresenter.refresh();

        ((RootMainActivity) getActivity()).selectSettingsTab();
        LinphoneManager.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(avatarChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(xmppStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginFinishedReceiver);
        LinphoneManager.removeListener(this);
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker changes nothing. A null picked URI
     * is also skipped, which leaves the stored tone as it was. The request codes match the 98 and
     * 99 used by the two picker listeners in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
     * Each snackbar is null-checked because it is created only when its progress method first
     * runs. Only snackbars that are showing are dismissed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loadingScheduleSnackbar != null && loadingScheduleSnackbar.isShown())
            loadingScheduleSnackbar.dismiss();
        if (callForwardSnackbar != null && callForwardSnackbar.isShown())
            callForwardSnackbar.dismiss();
        if (followingScheduleSnackbar != null && followingScheduleSnackbar.isShown())
            followingScheduleSnackbar.dismiss();
        if (simpleModeSnackbar != null && simpleModeSnackbar.isShown())
            simpleModeSnackbar.dismiss();
        if (logoutDevicesSnackbar != null && logoutDevicesSnackbar.isShown())
            logoutDevicesSnackbar.dismiss();
    }

    /**
     * The preference resource that builds this screen; the rows looked up in onCreate must exist
     * in it.
     */
    @Override
    public int getPreferencesResId() {
        return AppResources3.StyleRes.preferences_settings;
    }

    /**
     * These four overrides give the base class its rows by key. Like the lookups in onCreate, each
     * returns null if the key is missing from the resource.
     */
    @Override
    protected Preference findTodayPreference() {
        return findPreference("preference_today_schedule");
    }

    @Override
    protected Preference findTimeslotPreference() {
        return findPreference("preference_timeslot");
    }

    @Override
    protected Preference findStatusPreference() {
        return findPreference("preference_status");
    }

    @Override
    protected Preference findPickupGroupPreference() {
        return findPreference("preference_pickup_group");
    }

    /**
     * After the base class refreshes its summaries, the avatar row is told to redraw.
     * LoginFinishedReceiver and refreshView both come through here.
     */
    @Override
    public void refreshSummary() {
        super.refreshSummary();
        avatarPreference.notifyAvatarChanged();
    }

    /**
     * Uses the activity if there is one and otherwise falls back to getContext. When both are
     * null, as after detaching, no toast is shown and nothing fails.
     */
    @Override
    public void showLogUploadSuccess() {
        Context context = getActivity();
        if (context == null) context = getContext();
        if (context != null)
            Toast.makeText(context, AppResources3.StringRes.logs_successfully_sent_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Same context fallback as showLogUploadSuccess, with the error message instead.
     */
    @Override
    public void showLogUploadFailure() {
        Context context = getActivity();
        if (context == null) context = getContext();
        if (context != null)
            Toast.makeText(context, AppResources3.StringRes.error_sending_logs_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog's checkbox chooses the path on confirm: checked calls logout, unchecked calls
     * finishSession. Cancel only closes the dialog.
     */
    @Override
    public void showSignOutConfirmation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(AppResources3.StringRes.warning);
        View view = getLayoutInflater().inflate(AppResources3.LayoutRes.dialog_signout, null);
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

    /**
     * The base class receives the presenter first, then it is cast for this class's own calls. A
     * presenter that is not a MainPresenter throws ClassCastException here.
     */
    @Override
    public void setPresenter(SettingsContract.Presenter presenter) {
        super.setPresenter(presenter);
        settingsPresenter = (MainPresenter) presenter;
    }

    /**
     * The status number becomes the list value as text (2 becomes "2"). The summary is then
     * rebuilt with the message, which setStatusNote shows only for the unavailable entry.
     */
    @Override
    public void showPresence(int status, String unavailableMessage) {
        presencePreference.setValue(status + "");
        setStatusNote(unavailableMessage);
    }

    /**
     * The two arrays pair by index: chosenName[i] is the label shown for the value id[i]. The list
     * expects both arrays to be the same length.
     */
    @Override
    public void setAccountEntries(CharSequence[] chosenName, CharSequence[] id) {
        currentStatusPreference.setEntries(chosenName);
        currentStatusPreference.setEntryValues(id);
    }

    /**
     * showDefaultSelection, showSelectedAccount, showDetails and showLoadError each set the same items, so whichever
     * runs last decides the whole current-status section. This one selects the schedule entry and
     * shows the status list with forwarding off.
     */
    @Override
    public void showDefaultSelection(String id, String value) {
        currentStatusCategory.setSummary(getString(AppResources3.StringRes.current_status_following_my_sched));
        currentStatusPreference.setValue(id);
        currentStatusPreference.setSummary((CharSequence) value);
        callForwardPreference.setChecked(false);
        callForwardEditPreference.setVisible(false);
        currentStatusPreference.setVisible(true);
        numberingPlanLoadingPreference.setVisible(false);
        currentStatusDividerPreference.setVisible(true);
    }

    /**
     * Puts the section in its forwarding state. The checkbox is checked and the number edit row is
     * shown with a forward_to summary and the number as its text, while the status list is hidden.
     */
    @Override
    public void showDetails(String callForwardedTo) {
        currentStatusCategory.setSummary(getString(AppResources3.StringRes.current_status));
        callForwardEditPreference.setSummary(getString(AppResources3.StringRes.forward_to, callForwardedTo));
        callForwardEditPreference.setText(callForwardedTo);
        callForwardPreference.setChecked(true);
        callForwardEditPreference.setVisible(true);
        currentStatusPreference.setVisible(false);
        numberingPlanLoadingPreference.setVisible(false);
        currentStatusDividerPreference.setVisible(true);
    }

    /**
     * The summary is the label that matches the value just set. getEntry gives null when the id is
     * not among the entry values, which leaves the summary empty.
     */
    @Override
    public void showSelectedAccount(String id) {
        currentStatusCategory.setSummary(getString(AppResources3.StringRes.current_status));
        currentStatusPreference.setValue(id);
        currentStatusPreference.setSummary(currentStatusPreference.getEntry());
        callForwardPreference.setChecked(false);
        callForwardEditPreference.setVisible(false);
        currentStatusPreference.setVisible(true);
        numberingPlanLoadingPreference.setVisible(false);
        currentStatusDividerPreference.setVisible(true);
    }

    /**
     * Unlike its three sibling methods, this also hides the category itself and leaves its summary
     * alone. None of those siblings shows the category again; setOfflineMode(false) does.
     */
    @Override
    public void showLoadError() {
        currentStatusCategory.setVisible(false);
        callForwardEditPreference.setVisible(false);
        currentStatusPreference.setVisible(false);
        numberingPlanLoadingPreference.setVisible(false);
        currentStatusDividerPreference.setVisible(false);
    }

    /**
     * The snackbar is built on the first call with a ProgressBar added to its layout, so getView()
     * must not be null then. Later calls only show or dismiss it.
     */
    @Override
    public void showLoading(boolean isSchedLoading) {
        if (loadingScheduleSnackbar == null) {
            loadingScheduleSnackbar = Snackbar.make(getView(), AppResources3.StringRes.loading_schedule_please_wait, -2);
            ((Snackbar.SnackbarLayout) loadingScheduleSnackbar.getView())
                    .addView(new ProgressBar(getActivity()));
        }
        if (isSchedLoading)
            loadingScheduleSnackbar.show();
        else loadingScheduleSnackbar.dismiss();
    }

    /**
     * Same lazy pattern as showLoading, for the call-forward wait message.
     */
    @Override
    public void showSavingProgress(boolean show) {
        if (callForwardSnackbar == null) {
            callForwardSnackbar = Snackbar.make(getView(), AppResources3.StringRes.call_forward_loading_msg, -2);
            ((Snackbar.SnackbarLayout) callForwardSnackbar.getView()).addView(new ProgressBar(getActivity()));
        }
        if (show) callForwardSnackbar.show();
        else callForwardSnackbar.dismiss();
    }

    /**
     * Same lazy pattern as showLoading, for the follow-schedule wait message.
     */
    @Override
    public void showUpdateProgress(boolean isFollowingSchedLoading) {
        if (followingScheduleSnackbar == null) {
            followingScheduleSnackbar = Snackbar.make(getView(), AppResources3.StringRes.following_schedule_loading_msg, -2);
            ((Snackbar.SnackbarLayout) followingScheduleSnackbar.getView())
                    .addView(new ProgressBar(getActivity()));
        }
        if (isFollowingSchedLoading)
            followingScheduleSnackbar.show();
        else followingScheduleSnackbar.dismiss();
    }

    @Override
    public void showSelectionProgress(boolean isSettingSimpleMode) {
        // Only this variant checks for a view before building, so a call before the view exists
        // does nothing instead of failing.
        if (simpleModeSnackbar == null && getView() != null) {
            simpleModeSnackbar = Snackbar.make(getView(), AppResources3.StringRes.simple_mode_loading_msg, -2);
            ((Snackbar.SnackbarLayout) simpleModeSnackbar.getView())
                    .addView(new ProgressBar(getActivity()));
        }
        // Without a view the snackbar could not be created
        if (simpleModeSnackbar == null) return;
        if (isSettingSimpleMode) simpleModeSnackbar.show();
        else simpleModeSnackbar.dismiss();
    }

    /**
     * Same lazy pattern as showLoading, for the log-out-all-devices wait message.
     */
    @Override
    public void showLogoutProgress(boolean isLoggingOutAllDevices) {
        if (logoutDevicesSnackbar == null) {
            // The message is a literal English string rather than a resource, unlike the other
            // wait messages.
            logoutDevicesSnackbar = Snackbar.make(getView(), "Logging out all devices..", -2);
            ((Snackbar.SnackbarLayout) logoutDevicesSnackbar.getView()).addView(new ProgressBar(getActivity()));
        }
        if (isLoggingOutAllDevices) logoutDevicesSnackbar.show();
        else logoutDevicesSnackbar.dismiss();
    }

    @Override
    public void showLogoutError() {
        // A new short snackbar is made on each call and nothing keeps a reference to it, so onStop
        // does not dismiss it.
        Snackbar.make(getView(), "Failed to logout all devices. Please try again later.", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showEmptyNumberError() {
        // Opens the forward-number edit dialog as if the user had tapped the row, so the missing
        // number can be entered right away.
        callForwardEditPreference.performClick();
    }

    @Override
    public void showError(String callee) {
        // Shows whatever text the presenter passes, for a short time.
        Toast.makeText(getActivity(), callee, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows or hides the avatar row together with the chat category and its divider.
     */
    @Override
    public void setAccountOptionsVisible(boolean show) {
        avatarPreference.setVisible(show);
        chatCategory.setVisible(show);
        chatDividerPreference.setVisible(show);
    }

    /**
     * Despite the method name, this sets whether the presence list row is visible.
     */
    @Override
    public void setMobileDataOptionsEnabled(boolean show) {
        presencePreference.setVisible(show);
    }

    /**
     * This sets whether the mute-healthcare-alert checkbox is visible.
     */
    @Override
    public void setMobileDataEnabled(boolean show) {
        muteHealthcareAlertPreference.setVisible(show);
    }

    /**
     * This sets whether the call-forward checkbox is visible.
     */
    @Override
    public void setRingtoneEnabled(boolean show) {
        callForwardPreference.setVisible(show);
    }

    /**
     * The edit field starts with the stored reason. On OK the presence value is set to "1", the
     * new text is stored as the reason, and sendCallEvent gets the same 1 and text. The presence
     * summary is not rebuilt here. The dialog has no cancel button, so it closes by back press or
     * by tapping outside.
     */
    @Override
    public void showStatusNoteDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View alertView = getLayoutInflater().inflate(AppResources3.LayoutRes.preference_layout_default_edit_text, null);
        alertDialog.setView(alertView);
        final EditText input = alertView.findViewById(android.R.id.edit);
        input.setText(presenceReasonPreference.getText());

        alertDialog.setTitle(AppResources3.StringRes.unavailable_reason)
                .setPositiveButton(getString(AppResources3.StringRes.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String editedValue = input.getText().toString();
                        presencePreference.setValue("1");
                        presenceReasonPreference.setText(editedValue);
                        settingsPresenter.sendCallEvent(1, editedValue);
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Copies the list value into its own summary, so the row shows the raw stored value; a null
     * value gives an empty summary.
     */
    @Override
    public void showCallActionApplied() {
        callRatePreference.setSummary(callRatePreference.getValue());
    }

    /**
     * Same copy for the history-size row.
     */
    @Override
    public void showProgress() {
        historyListSizePreference.setSummary(historyListSizePreference.getValue());
    }

    /**
     * Same copy for the font-size row.
     */
    @Override
    public void hideProgress() {
        fontSizePreference.setSummary(fontSizePreference.getValue());
    }

    /**
     * Skipped while detached, because getString needs a context. The entry label is joined with ""
     * so a null entry becomes "null". Only when the label equals the unavailable_presence string
     * is the note appended: label "X" with note "Y" gives "X: Y". Any other entry shows its label
     * alone.
     */
    @Override
    public void setStatusNote(String summary) {
        if (getActivity() != null && getContext() != null) {
            String parent = presencePreference.getEntry() + "";
            String value = parent;
            if (parent.equals(getString(AppResources3.StringRes.unavailable_presence))) {
                value = parent + ": " + summary;
            }
            presencePreference.setSummary(value);
        }
    }

    /**
     * The presenter can use this to skip view updates once the fragment is no longer added to an
     * activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    /** Brings the summaries of the rows up to date. */
    @Override
    public void refreshView() {
        refreshSummary();
    }

    /** Without a fixed extension the simultaneous-call row tells of none. */
    @Override
    public void setFixedExtensionSummaryVisible(boolean visible) {
        if (!visible)
            simultaneousCallPreference.setSummary(null);
    }

    /**
     * Picks one of two category summaries, the same pair of strings that showDefaultSelection and
     * showDetails use.
     */
    @Override
    public void setFollowingSchedule(boolean following) {
        currentStatusCategory.setSummary(getString(following ? AppResources3.StringRes.current_status_following_my_sched
                : AppResources3.StringRes.current_status));
    }

    /**
     * Clears the forward number, so the next change on the call-forward checkbox passes "" to the
     * presenter.
     */
    @Override
    public void notifySourceReady() {
        callForwardEditPreference.setText("");
    }

    /**
     * Only enables the edit row; whether it is visible is decided by showDetails and its sibling
     * methods.
     */
    @Override
    public void showSourceDetails() {
        callForwardEditPreference.setEnabled(true);
    }

    @Override
    public void hideSourceDetails() {
        callForwardEditPreference.setEnabled(false);
    }

    /**
     * Layout id used in onCreate as the widget shown beside the about row.
     */
    protected abstract int numberingPlanLayoutRes();

    @Override
    public void showNoPermissionMessage(String msg) {

    }

    /**
     * The base class handles its schedule rows first, and then the advance category and its
     * divider follow the same flag.
     */
    @Override
    public void setScheduleItemsEnabled(boolean set) {
        super.setScheduleItemsEnabled(set);
        advanceCategory.setVisible(set);
        advanceDividerPreference.setVisible(set);
    }

    /**
     * The presenter call is posted to the UI thread because it updates rows. Updates with a null
     * state, or that arrive while the fragment has no activity, are dropped.
     */
    @Override
    public void onRegistrationChanged(LinphoneProxyConfig cfg, final LinphoneCore.RegistrationState state) {
        final Activity activity = getActivity();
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
     * Reloads the avatar when the avatar-changed broadcast arrives, unless the fragment has lost
     * its activity in the meantime.
     */
    class AvatarChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messaging.broadcast.user.avatar.changed") &&
                    getActivity() != null) {
                avatarPreference.loadAvatar();
            }
        }
    }

    /**
     * Refreshes the summaries when login finishes, which also redraws the avatar through
     * refreshSummary.
     */
    class LoginFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messages.msg.im.login.finished") && getActivity() != null) {
                refreshSummary();
            }
        }
    }

    /**
     * Checks for a null intent and a null action before comparing, and then asks the presenter to
     * update the user name.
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
