/*
 * Drives a settings screen: it pushes constructor flags, stored preferences and account state into
 * the view, and passes user actions to schedule, presence, blocking, tone, logout and log-upload
 * helpers. refresh is the central entry point. The online branch starts the superclass load, whose
 * result arrives in showLoadResult, and that method chains into loadAccounts. The offline branch
 * fills the view from SharedPreferences and the SIP registration state instead. Many asynchronous
 * callbacks check view.isActive() before touching the view, and the save callbacks call refresh
 * again so the screen shows the saved state. Subclasses supply the three concrete activity classes
 * through the abstract *2 methods.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.preference.AvatarPreference;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;

public abstract class MainPresenter extends SettingsPresenter implements MainUiCallbacks.BaseUiCallbacks, AvatarPreference.AvatarCallback {
    private static final String TAG = "ajd";
    /**
     * The screen contract; the constructor registers this presenter on it, and every method here
     * writes its results back through it.
     */
    private final SettingsContract.UiCallbacks view;
    private Application application;
    private ScheduleManager manager;
    /**
     * Localized follow-my-schedule label. loadAccounts puts it first in both the display list and
     * the value list, and onAccountSelected compares against it to choose between following the
     * schedule and a specific account.
     */
    private CharSequence followLabel;
    private StatusListener popupHelper;
    /**
     * Display labels from the latest loadAccounts result; each load replaces the whole list rather
     * than adding to it.
     */
    private List<CharSequence> labels = new ArrayList<>();
    /**
     * Set false and then true around the profile fetch in reloadSchedules; canSignOut returns this
     * value.
     */
    private boolean loading = false;
    /**
     * Stays true until the first online refresh has done its one-time view setup. An offline
     * refresh never clears it, so reloadSchedules runs on every offline refresh.
     */
    private boolean firstRun = true;
    private ImageChooser imagePickerDialog;

    private boolean simCall = true;
    private boolean ringtoneEnabled = true;
    private boolean mobileDataEnabled = false;
    private boolean offline = false;
    private boolean showMainScreen = false;
    private MainNavigator navigator;
    private SharedPreferences prefs;
    /**
     * Created without a looper argument, so it is bound to the thread that builds the presenter;
     * the upload thread posts its results back through it.
     */
    private Handler handler = new Handler();

    public MainPresenter(Application application, SettingsContract.UiCallbacks view, ScheduleManager scheduleManager, boolean simSimultaneousCallEnabled, boolean ringtone, boolean mobileDataEnabled, boolean offline, boolean showMainScreen, MainNavigator navigator, StatusListener popupViewer) {
        super(application, view, scheduleManager);
        // context belongs to the superclass and must be set before the getString call below reads
        // the follow label.
        this.context = application;
        this.application = application;
        this.view = view;
        this.view.setPresenter(this);
        this.manager = scheduleManager;
        this.followLabel = context.getString(R.string.follow_my_schedule);
        simCall = simSimultaneousCallEnabled;
        ringtoneEnabled = ringtone;
        this.mobileDataEnabled = mobileDataEnabled;
        this.offline = offline;
        this.navigator = navigator;
        this.showMainScreen = showMainScreen;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.popupHelper = popupViewer;
    }

    @Override
    public void refresh() {
        // Runs on every refresh until firstRun is cleared in the online branch.
        if (firstRun) {
            reloadSchedules();
        }

        view.setOfflineMode(offline);

        // Online path: the spinner shown here is hidden again in showLoadResult.
        if (!offline) {
            view.showLoading(true);

            super.refresh();

            // One-time push of the constructor flags; mobileDataEnabled controls both the mobile
            // data switch and its sub-options.
            if (firstRun) {
                view.setSimultaneousCallVisible(simCall);

                view.setRingtoneEnabled(ringtoneEnabled);

                view.setMobileDataEnabled(mobileDataEnabled);

                view.setMobileDataOptionsEnabled(mobileDataEnabled);

                view.setAccountOptionsVisible(true);
                firstRun = false;
            }

            // Presence is only requested when mobile data is enabled, and a presence error is
            // silently dropped.
            if (mobileDataEnabled) {
                PresenceRequester.getPresence(context, new PresenceRequester.PresenceStatusCallback() {
                    @Override
                    public void onPresence(int statusSip, String message) {
                        view.showPresence(statusSip, message);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } else {

            // Offline path: the blocking and mobile-data toggles come straight from preferences,
            // and each defaults to false when unset.
            view.setBlockIncomingMessages(prefs.getBoolean(context.getString(R.string.pref_block_incoming_message), false));
            view.setBlockVoiceAndVideo(prefs.getBoolean(context.getString(R.string.pref_block_voice_and_video), false));
            setMobileDataForCall(prefs.getBoolean(context.getString(R.string.pref_mobile_data_for_call), false));
            setMobileDataForAttachments(prefs.getBoolean(context.getString(R.string.pref_mobile_data_for_attachments), false));
            updateUserName();
            // Reads the current state from the SIP manager so the status row is right even if no
            // registration callback has fired yet.
            updateRegistrationStatus(LinphoneManager.getInstance().getRegistrationState());
            refreshNotificationToneTitle();
            refreshRingingToneTitle();

            view.setFixedExtension(ProfileStore.getFixedExtension(context));
            this.hideProgress();
            // The fixed-extension rows are shown only when a non-empty fixed extension is stored.
            view.setFixedExtensionVisible(!ProfileStore.getFixedExtension(context).isEmpty());
            view.setFixedExtensionSummaryVisible(!ProfileStore.getFixedExtension(context).isEmpty());
        }
    }

    public void updateUserName() {
        if (view.isActive())
            view.setXmppStatus(XmppConnectionManager.getInstance(context).getState().toString());
    }

    public void updateRegistrationStatus(LinphoneCore.RegistrationState state) {
        // Defaults to not-registered for every state except RegistrationOk. When registered, a
        // stored fixed extension such as "201" is shown in place of the generic registered text.
        String sipRegStatus = context.getString(R.string.not_registered);
        if (state == LinphoneCore.RegistrationState.RegistrationOk) {
            sipRegStatus = ProfileStore.getFixedExtension(context).isEmpty() ? context.getString(R.string.registered) : ProfileStore.getFixedExtension(context);
        }

        if (view.isActive())
            view.setSipStatus(sipRegStatus);
    }

    private void reloadSchedules() {
        setLoading(false);
        // Fills the shared profile list only when it is null or empty, so a list that is already
        // loaded is reused.
        if (AbstractLoginFragment.profiles == null || AbstractLoginFragment.profiles.size() < 1)
            AbstractLoginFragment.profiles = ContactRepository.Companion.getInstance(context).getAllProfiles();

        // Each setLoading call refreshes an active view, so the view is redrawn both before and
        // after the fetch.
        setLoading(true);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        if (view.isActive())
            view.refreshView();
    }

    @Override
    protected void showLoadResult(boolean noError, boolean accessRevoked, String message) {
        // Failures are split by cause: revoked access shows the permission message, and anything
        // else is only logged. Both cases then mark the load as failed.
        if (!noError) {
            if (accessRevoked)
                showNoPermission();
            else
                showErrorMessage(message);

            view.showLoadError();
        }

        // The ringtone option stays enabled only if the constructor allowed it and access was not
        // revoked. For example, ringtoneEnabled=true with accessRevoked=true disables it.
        view.setRingtoneEnabled(ringtoneEnabled && !accessRevoked);

        view.showLoading(false);

        view.refreshView();

        // Account entries are loaded only after the main load result has been applied, so this
        // runs on success and on failure alike.
        loadAccounts();
    }

    @Override
    public String getName() {
        // Used only when the application is not a RootApplication. In that case the name shown is
        // the stored account id; otherwise the name is looked up by the domain of the messaging
        // bare JID.
        String accountId = ProfileStore.getAccountId(context);
        if (application instanceof RootApplication)
            return ((RootApplication) application).getAccountName(SipAddressUtils.getDomain(Messaging.getInstance().getBareJid(context)));
        else
            return accountId;
    }

    @Override
    public String getSummary() {
        // The summary is the username part of the messaging JID.
        return Messaging.getInstance().getUsernameFromJid(context);
    }

    public void showImagePicker(final Activity activity) {
        // The dialog is shown only after the listener reports onDone for status 1; onFail does
        // nothing, so no picker appears.
        popupHelper.onStatusChanged(1, new StatusListener.StatusCallback() {
            @Override
            public void onDone() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(context.getResources().getStringArray(R.array.image_options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        dialogInterface.dismiss();

                        int command;
                        // Position 0 selects command 294; every other position, including
                        // out-of-range ones, selects 291.
                        switch (position) {
                            case 0:
                                command = 294;
                                break;
                            case 1:
                            default:
                                command = 291;
                        }

                        // The chooser is kept in a field, and the target path is the app name
                        // followed by the uploaded-avatars path.
                        imagePickerDialog = new ImageChooser(activity, command, context.getString(R.string.app_name) + FileUtil.getUploadedAvatarsPath(), false, AppModule.getFileProviderPackage());
                        imagePickerDialog.setListener(new ImageChooserListener() {
                            @Override
                            public void onImageChosen(final ChosenFile chosenFile) {
                                // The upload task is started from the UI thread, with a JPEG
                                // content type and the JID username.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        new AvatarUploadTask(activity, chosenFile, "image/jpeg", false, Messaging.getInstance().getUsernameFromJid(context)).execute();
                                    }
                                });
                            }

                            @Override
                            public void onError(String string) {
                                view.showError(string);
                            }
                        });

                        try {
                            // The chooser is registered as the activity's result handler after it
                            // starts. An activity that is not a RootMainActivity throws
                            // ClassCastException here; the catch below turns that into a view
                            // error.
                            imagePickerDialog.chooseImage();
                            ((RootMainActivity) activity).setActivityResultHandler(imagePickerDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                            view.showError(e.getMessage());
                        }
                    }
                });
                builder.create().show();
            }

            @Override
            public void onFail() {

            }
        });

    }

    /**
     * Each of these navigation methods only forwards to the navigator and changes no presenter
     * state.
     */
    public void openStatus() {
        navigator.openStatusScreen();
    }

    public void openSchedule() {
        navigator.openAbout();
    }

    public void openTimeslot() {
        navigator.openTodaySchedule();
    }

    public void openProfile() {
        navigator.openTimeslotScreen();
    }

    /** Where uploadDebugLogs posts logs.zip (a full URL). */
    public static final String PREF_LOG_UPLOAD_URL = "com.welsanor.frsiplibrary.pref.debug.log.upload.url";

    /**
     * Zipping and posting run on a new thread. Only the Runnables posted to handler touch the
     * view, and they run on the thread that built the presenter.
     */
    public void uploadDebugLogs() {
        // Zips every file in the logs folder and posts it as a multipart upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The upload address is a setting; support.example until one is set.
                HttpPost request = new HttpPost(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PREF_LOG_UPLOAD_URL, "https://support.example/mobileDebuggingLogUpload.php"));
                // Upload progress reports are ignored.
                ProgressBody body = new ProgressBody(new ProgressBody.ProgressListener() {
                    @Override
                    public void onProgress(long position) {

                    }
                });

                // A zip left from an earlier run is deleted first, so the upload always contains a
                // freshly built archive.
                File requestFile = new File(context.getFilesDir(), "logs.zip");
                if (requestFile.exists()) {
                    requestFile.delete();
                }

                File folder = new File(context.getFilesDir() + "/logs");
                File[] entries = folder.listFiles();
                // listFiles returns null when the logs folder is missing or is not a directory;
                // that is reported as a failed upload without any request being sent.
                if (entries == null) {
                    onLogUploadFailed();
                    return;
                }
                // Every directory entry is passed to the zipper by path. An empty folder gives a
                // zero-length array.
                String[] files = new String[entries.length];
                int count = 0;
                for (final File fileEntry : entries) {
                    files[count] = fileEntry.getPath();
                    count++;
                }

                FileUtil.zipFiles(files, requestFile.getPath());
                FileContentBody fileBody = new FileContentBody(requestFile, FileUtil.getMimeType(requestFile));
                body.addPart(new ContentPart("debugging", fileBody));
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    request.setEntity(body);
                    HttpResponse response = client.execute(request);
                    // Only status 200 counts as success; any other code, like an IOException,
                    // reports failure.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view.isActive())
                                    view.showLogUploadSuccess();
                            }
                        });

                    } else {
                        onLogUploadFailed();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onLogUploadFailed();
                } finally {
                    // Runs on success and on failure, so the client's connections are released
                    // after every attempt.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    private void onLogUploadFailed() {
        // Reports the failure on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.showLogUploadFailure();
            }
        });
    }

    public void loadAccounts() {
        // Builds two parallel arrays, one for display and one for values. For example, a result
        // {"k1": Program named "Day"} gives items [follow label, "Day"] and entries [follow label,
        // "k1"].
        manager.loadStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> result) {
                List<CharSequence> list = new ArrayList<>();
                List<CharSequence> values = new ArrayList<>();
                list.add(followLabel);
                values.add(followLabel);

                for (Map.Entry<String, Program> item : result.entrySet()) {
                    list.add(item.getValue().getName());
                    values.add(item.getKey());
                }

                labels = list;

                CharSequence[] items = list.toArray(new CharSequence[list.size()]);

                CharSequence[] entries = values.toArray(new CharSequence[values.size()]);

                view.setAccountEntries(items, entries);

                // The superclass selection index picks the display mode. -1 applies the program
                // code of the first item; 2 shows the first item's title as details; 0 and 99 show
                // the follow-schedule default; any other value leaves the view as it is.
                switch (getSelectedIndex()) {
                    case -1:
                        // Throws if getItems() is empty, because index 0 is read unconditionally.
                        applyAccount(getItems().get(0).getProgram().getCode());
                        break;
                    case 2:
                        showAccountDetails(getItems().get(0).getTitle());
                        break;
                    case 0:
                    case 99:
                        showDefaultAccount();
                        break;
                    default:
                        break;
                }

                if (view.isActive())
                    view.refreshView();
            }

            @Override
            public void onResult(boolean noError, String message) {
                if (noError) {
                    showNoPermission();
                }

                showErrorMessage(message);

                // After a load error the view no longer shows the schedule as followed.
                if (view.isActive())
                    view.setFollowingSchedule(false);

                if (view.isActive())
                    view.refreshView();
            }
        });
    }

    public void onAccountSelected(CharSequence charSequence) {
        // Matches on the follow label. Every other value is treated as an account key and saved
        // with the follow flag on.
        if (charSequence.equals(followLabel)) {
            // The view is updated at once in both branches, before the save callback returns; that
            // callback then triggers refresh.
            sendDialedNumber(false, "");
            showDefaultAccount();
        } else {
            String neighbour = "" + charSequence;
            sendDialedNumber(true, neighbour);
            applyAccount(neighbour);
        }
    }

    public void onSearchSubmitted(String query) {
        // A null or empty query resets the schedule through loadSchedule; any other query is saved
        // as the default account through login.
        if (query == null || query.isEmpty() || query.length() == 0)
            loadSchedule();
        else
            login(query);
    }

    /**
     * Returns false only when status is true and the query is null or empty. In that case the view
     * shows the empty-number error and nothing is saved.
     */
    public boolean applyNeighbourSelection(boolean status, String query) {
        if (!status)
            loadSchedule();
        else if (query == null || query.isEmpty() || query.length() == 0) {
            view.showEmptyNumberError();
            return false;
        } else
            onSearchSubmitted(query);

        return true;
    }

    public void setSimultaneousCall(final boolean status) {
        // The remote setting is passed the inverse of status. The preference and the checkbox are
        // updated only after the remote call succeeds; a failure is only logged, so the switch
        // keeps its old state.
        SimRingSetter.Companion.setSimRing(context, ProfileStore.getUsername(context), !status, new SimRingSetter.SimRingListener() {
            @Override
            public void onSuccess() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(R.string.pref_simultaneous_call), status);
                editor.apply();
                if (view.isActive())
                    view.setSimultaneousCallChecked(status);
            }

            @Override
            public void onFailure() {
                showErrorMessage(context.getString(R.string.unable_to_change_sim_ring));
            }
        });
    }

    public boolean setVideoEnabled(boolean status) {
        // Returns true even when no SIP core is available, in which case nothing is changed.
        LinphoneCore lc = LinphoneManager.getCoreIfAvailable();
        if (lc != null) {
            // The same flag is passed for both video arguments.
            lc.enableVideo(status, status);
            PayloadType vp8 = lc.findPayloadType("H264");
            if (vp8 != null) {
                try {
                    // The H264 payload follows the video flag; a core exception is printed and
                    // does not change the return value.
                    lc.enablePayloadType(vp8, status);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public void setImEnabled(final boolean status) {
        // The rule blocks messages from "*" on the domain of the messaging JID. Adding it blocks;
        // removing it unblocks.
        BlockRule rule = new BlockRule(BlockRule.BlockType.IM, "*", SipAddressUtils.getDomain(Messaging.getInstance().getBareJid(context)), "", "");
        if (status) {
            NeighbourAddTask.Companion.execute(context, rule, new NeighbourAddTask.NeighbourAddListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    // On failure the view toggle is set back to the state it had before the
                    // request: unchecked after a failed add.
                    if (view.isActive()) view.setBlockIncomingMessages(false);
                }
            });
        } else {
            NeighbourRemoveTask.Companion.execute(context, rule, new NeighbourRemoveTask.NeighbourRemoveListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    // Unchecked after a failed add is mirrored here: a failed removal puts the
                    // toggle back to checked.
                    if (view.isActive()) view.setBlockIncomingMessages(true);
                }
            });
        }
    }

    public void setCallEnabled(final boolean status) {
        // Same pattern as setImEnabled, with a Call-type rule, and failures revert the voice and
        // video toggle.
        BlockRule rule = new BlockRule(BlockRule.BlockType.Call, "*", SipAddressUtils.getDomain(Messaging.getInstance().getBareJid(context)), "", "");
        if (status) {
            NeighbourAddTask.Companion.execute(context, rule, new NeighbourAddTask.NeighbourAddListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    if (view.isActive()) view.setBlockVoiceAndVideo(false);
                }
            });
        } else {
            NeighbourRemoveTask.Companion.execute(context, rule, new NeighbourRemoveTask.NeighbourRemoveListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {
                    if (view.isActive()) view.setBlockVoiceAndVideo(true);
                }
            });
        }
    }

    public void setMobileDataForCall(boolean status) {
        // Changes only the view; no preference is written here.
        if (status)
            view.enableMobileDataForCall();
        else
            view.disableMobileDataForCall();
    }

    public void setMobileDataForAttachments(boolean status) {
        if (status)
            view.enableMobileDataForAttachments();
        else
            view.disableMobileDataForAttachments();
    }

    @Override
    public void onSignOut() {
        // showMainScreen decides whether the user must confirm first. Without it the session ends
        // at once with a local sign-out.
        if (showMainScreen)
            view.showSignOutConfirmation();
        else
            finishSession();
    }

    public void finishSession() {
        // A local sign-out passes true, while logout passes false after the server call;
        // applications other than RootApplication skip the sign-out but still go to login.
        if (application instanceof RootApplication)
            ((RootApplication) application).signOut(true);

        navigator.openLogin();
    }

    public void logout() {
        view.showLogoutProgress(true);

        // Signs the username out of all devices on the server first. The local sign-out and
        // navigation happen only in onSuccess, so an error leaves the session as it was.
        LogoutApi.logoutAllDevices(context, ProfileStore.getUsername(context), new LogoutApi.LogoutCallback() {
            @Override
            public void onSuccess() {
                if (application instanceof RootApplication)
                    ((RootApplication) application).signOut(false);

                navigator.openLogin();

                if (view.isActive())
                    view.showLogoutProgress(false);
            }

            @Override
            public void onError(String message) {
                if (view.isActive()) {
                    view.showLogoutProgress(false);
                    view.showLogoutError();
                }
            }
        });
    }

    public void openSettings() {
        navigator.openSettingsScreen();
    }

    public void onCallAction(int status) {
        // The timer is fetched again for the call, and the rate is applied only when it is
        // non-null. The view confirmation is shown either way.
        if (LinphoneManager.clearCallHistoryTimer() != null)
            CallRateHelper.applyCallRate(status, LinphoneManager.clearCallHistoryTimer());

        view.showCallActionApplied();
    }

    public void showProgress() {
        view.showProgress();
    }

    public void hideProgress() {
        view.hideProgress();
    }

    public boolean onStatusSelected(int status) {
        // Status 0 is applied at once; any other status first asks for a note.
        if (status == 0) {
            // Status 0 clears the note and is sent with no message. The true return tells the
            // caller that the status has already been applied.
            if (view.isActive())
                view.setStatusNote("");

            PresenceSetter.setPresence(context, status, null);
            return true;
        }

        // The note dialog is posted rather than shown directly, so it opens after this call
        // returns. The false return means nothing has been applied yet.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.showStatusNoteDialog();
            }
        });
        return false;
    }

    public void setNotificationTone(String uri) {
        // The URI is stored and the displayed title is refreshed from it at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_notification_tone), uri);
        editor.apply();
        refreshNotificationToneTitle();
    }

    public void setRingingTone(String uri) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_ringing_tone), uri);
        editor.apply();
        refreshRingingToneTitle();
    }

    public void refreshNotificationToneTitle() {
        // When no tone has been chosen, the system ringtone URI is used as the default, so a title
        // is always looked up.
        String path = prefs.getString(context.getString(R.string.pref_notification_tone), "content://settings/system/ringtone");
        view.setNotificationToneTitle(RingtoneManager.getRingtone(context, Uri.parse(path)).getTitle(context));
    }

    public void refreshRingingToneTitle() {
        String path = prefs.getString(context.getString(R.string.pref_ringing_tone), "content://settings/system/ringtone");
        view.setRingingToneTitle(RingtoneManager.getRingtone(context, Uri.parse(path)).getTitle(context));
    }

    public void sendCallEvent(int status, String note) {
        // Sends the status together with the note as the presence message; the note is shown only
        // if the view is active.
        if (view.isActive())
            view.setStatusNote(note);

        PresenceSetter.setPresenceWithMessage(context, status, note, null);
    }

    @Override
    public boolean canSignOut() {
        return loading;
    }

    private void login(final String defaultAccount) {
        // Saves the query string as the default account. Both callbacks hide the progress and call
        // refresh, so the screen reloads either way.
        view.showSavingProgress(true);
        manager.saveDefaultAccount(defaultAccount, new Callbacks.SaveCallback() {
            @Override
            public void onComplete() {
                view.showSavingProgress(false);
                refresh();
                view.refreshView();
            }

            @Override
            public void onResult(boolean noError, String message) {
                if (view.isActive())
                    view.showSavingProgress(false);

                if (noError) {
                    showNoPermission();
                }

                showErrorMessage(message);
                refresh();

                if (view.isActive())
                    view.refreshView();
            }
        });
    }

    private void loadSchedule() {
        // Does nothing when there are no items, because the reset needs the first item.
        if (getItems().size() == 0)
            return;

        view.showUpdateProgress(true);
        // Resets the schedule of the first item. On completion the source details are hidden, and
        // the ready notice appears only if the manager reports that the source is ready.
        manager.resetSchedule(getItems().get(0), new Callbacks.SaveCallback() {
            @Override
            public void onComplete() {
                view.showUpdateProgress(false);
                refresh();
                view.refreshView();
                view.hideSourceDetails();
                if (manager.isSourceReady())
                    view.notifySourceReady();
            }

            @Override
            public void onResult(boolean noError, String message) {
                if (view.isActive())
                    view.showUpdateProgress(false);

                if (noError) {
                    showNoPermission();
                }

                showErrorMessage(message);
                refresh();

                if (view.isActive())
                    view.refreshView();
            }
        });
    }

    /**
     * status2 false means follow the schedule with an empty neighbour; true saves the given key.
     */
    private void sendDialedNumber(boolean status2, String neighbour) {
        view.showSelectionProgress(true);
        manager.setFollowSelection(status2, neighbour, new Callbacks.SaveCallback() {
            @Override
            public void onComplete() {
                view.showSelectionProgress(false);
                refresh();
                view.refreshView();
            }

            @Override
            public void onResult(boolean noError, String message) {
                if (view.isActive())
                    view.showSelectionProgress(false);

                if (noError) {
                    showNoPermission();
                }

                showErrorMessage(message);
                refresh();

                if (view.isActive())
                    view.refreshView();
            }
        });
    }

    /**
     * The source details are shown or hidden from the manager's current readiness, and nothing
     * changes while the view is inactive.
     */
    private void showAccountDetails(String html) {
        if (view.isActive()) {
            view.showDetails(html);
            view.setFollowingSchedule(false);
            if (manager.isSourceReady())
                view.showSourceDetails();
            else
                view.hideSourceDetails();
        }
    }

    private void applyAccount(String account) {
        if (view.isActive()) {
            view.showSelectedAccount(account);
            view.setFollowingSchedule(false);
        }
    }

    private void showDefaultAccount() {
        if (view.isActive()) {
            // Shows the follow label next to the name of the manager's current status, and marks
            // the schedule as followed.
            view.showDefaultSelection(followLabel + "", manager.getCurrentStatus().getName());
            view.setFollowingSchedule(true);
        }
    }

    /**
     * Only writes to the log; nothing is shown to the user.
     */
    private void showErrorMessage(String message) {
        Logger2.error(message);
    }

    private void showNoPermission() {
        // Shown on an active view and logged in every case.
        String message = context.getString(R.string.numbering_plan_no_permission_message);
        if (view.isActive())
            view.showNoPermissionMessage(message);

        Logger2.error(message);
    }

    /**
     * Subclasses supply the concrete activities. The superclass getters below return these, which
     * compiles only because each Root activity type is a subtype of the matching Frsip type.
     */
    protected abstract Class<? extends RootTodayScheduleActivity> getTodayScheduleClass2();
    protected abstract Class<? extends RootTimeslotActivity> getTimeslotClass2();
    protected abstract Class<? extends RootStatusActivity> getStatusClass2();

    /**
     * Implemented by the host screen. Both sign-out paths end in openLogin.
     */
    public interface MainNavigator {
        void openStatusScreen();

        void openAbout();

        void openTimeslotScreen();

        void openTodaySchedule();

        void openSettingsScreen();

        void openLogin();
    }

    @Override
    protected Class<? extends FrsipStatusActivity> getStatusClass() {
        return getStatusClass2();
    }

    @Override
    protected Class<? extends FrsipTimeslotActivity> getTimeslotClass() {
        return getTimeslotClass2();
    }

    @Override
    protected Class<? extends FrsipTodayScheduleActivity> getTodayScheduleClass() {
        return getTodayScheduleClass2();
    }
}
