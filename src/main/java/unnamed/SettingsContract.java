/*
 * Defines the two sides of the settings screen. The presenter reloads the schedule and reacts to
 * row clicks. The view opens activities, refreshes its summary and enables rows.
 * BaseSettingsFragment implements View2 and routes its row clicks to the four click methods, while
 * SettingsPresenter implements Presenter and drives the view through View2. UiCallbacks widens
 * View2 with the calls for the main settings screen.
 */
package unnamed;

/**
 * Contract between the settings view and its presenter.
 */
public interface SettingsContract {

    /**
     * The four click methods match the four rows BaseSettingsFragment wires up; SettingsPresenter
     * answers each by asking the view to open an activity.
     */
    interface Presenter extends unnamed.Presenter {

        /** Loads the schedule again and refreshes the rows that show it. */
        void refresh();

        void onTodayScheduleClicked();

        void onTimeslotClicked();

        void onStatusClicked();

        void onPickupGroupClicked();
    }

    /**
     * BaseSettingsFragment receives the presenter through bind, which SettingsPresenter calls in
     * its constructor.
     */
    interface View2 extends ActivityBinding<Presenter> {

        /**
         * Takes a class rather than an intent, so the view builds the intent from its own host
         * activity.
         */
        void openActivity(Class activityClass);

        /**
         * SettingsPresenter calls this after every load result, whether a page arrived or not.
         */
        void refreshSummary();

        /**
         * Covers the today, time slot and status rows; SettingsPresenter enables them once a page
         * of sessions arrives.
         */
        void setScheduleItemsEnabled(boolean enabled);

        void setPickupGroupEnabled(boolean enabled);
    }

    /**
     * What MainPresenter shows on the settings screen (SettingsPreferenceFragment): the account and
     * connection rows, the blocking, mobile data and tone rows, the presence and current-status
     * (schedule, call forward) section, and the progress of the presenter's requests.
     */
    interface UiCallbacks extends View2 {
        boolean isActive();
        void refreshView();
        void setOfflineMode(boolean offline);
        void showLoading(boolean loading);
        void showLoadError();
        void setSimultaneousCallVisible(boolean visible);
        void setSimultaneousCallChecked(boolean checked);
        void setRingtoneEnabled(boolean enabled);
        void setMobileDataEnabled(boolean enabled);
        void setMobileDataOptionsEnabled(boolean enabled);
        void setAccountOptionsVisible(boolean visible);
        void showPresence(int status, String message);
        void setBlockIncomingMessages(boolean blocked);
        void setBlockVoiceAndVideo(boolean blocked);
        void enableMobileDataForCall();
        void disableMobileDataForCall();
        void enableMobileDataForAttachments();
        void disableMobileDataForAttachments();
        void setFixedExtension(String extension);
        void setFixedExtensionVisible(boolean visible);
        void setFixedExtensionSummaryVisible(boolean visible);
        void setXmppStatus(String status);
        void setSipStatus(String status);
        void showError(String message);
        void showLogUploadSuccess();
        void showLogUploadFailure();
        void setAccountEntries(CharSequence[] labels, CharSequence[] values);
        void setFollowingSchedule(boolean following);
        void showEmptyNumberError();
        void showSignOutConfirmation();
        void showLogoutProgress(boolean show);
        void showLogoutError();
        void showCallActionApplied();
        void showProgress();
        void hideProgress();
        void setStatusNote(String note);
        void showStatusNoteDialog();
        void setNotificationToneTitle(String title);
        void setRingingToneTitle(String title);
        void showSavingProgress(boolean show);
        void showUpdateProgress(boolean show);
        void showSelectionProgress(boolean show);
        void hideSourceDetails();
        void showSourceDetails();
        void notifySourceReady();
        void showDetails(String status);
        void showSelectedAccount(String number);
        void showDefaultSelection(String label, String status);
        void showNoPermissionMessage(String message);
    }
}
