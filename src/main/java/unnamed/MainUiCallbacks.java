package unnamed;

/**
 * Declares the view-side callback contract of a settings screen: UiCallbacks extends
 * SettingsContract.UiCallbacks with calls that set toggles, titles and visibility and show
 * progress, errors and confirmations, while BaseUiCallbacks gives SettingsContract.Presenter a
 * second name without adding members.
 */
public interface MainUiCallbacks extends SettingsContract {

    interface UiCallbacks extends SettingsContract.UiCallbacks {
        void setBlockVoiceAndVideo(boolean isHeld);
        void refreshView();
        void showLogUploadFailure();
        void setNotificationToneTitle(String peer);
        void setRingingToneTitle(String hint);
        void showDetails(String error);
        /**
         * The only method in UiCallbacks that returns a value; all others are void and only push
         * state into the view.
         */
        boolean isActive();
        void setOfflineMode(boolean isActivated);
        void setSipStatus(String debug);
        void setAccountEntries(CharSequence[] keys, CharSequence[] values);
        void showStatusNoteDialog();
        void showUpdateProgress(boolean isMuted);
        /**
         * This pair carries no argument, unlike setMobileDataEnabled and
         * setMobileDataOptionsEnabled, which pass the state as a boolean.
         */
        void enableMobileDataForAttachments();
        void disableMobileDataForAttachments();
        void setAccountOptionsVisible(boolean isSecure);
        void setSimultaneousCallVisible(boolean isSilent);
        void showLogoutError();
        void showLogUploadSuccess();
        void showSignOutConfirmation();
        void showSelectionProgress(boolean willVibrate);
        void showLoading(boolean isActivated);
        void showLoadError();
        void showDefaultSelection(String message, String brightColor);
        void showCallActionApplied();
        void setFixedExtension(String route);
        void setMobileDataEnabled(boolean keepAwake);
        void showSavingProgress(boolean recording);
        void showError(String callee);
        void hideProgress();
        void showNoPermissionMessage(String message);
        void setFixedExtensionVisible(boolean isActivated);
        void setBlockIncomingMessages(boolean enabled);
        void enableMobileDataForCall();
        void showLogoutProgress(boolean options);
        void showEmptyNumberError();
        void setFixedExtensionSummaryVisible(boolean visible);
        void setSimultaneousCallChecked(boolean enabled);
        void setRingtoneEnabled(boolean isActivated);
        void setMobileDataOptionsEnabled(boolean isActivated);
        void showPresence(int leakingHandlers, String activitiesPath);
        void showSelectedAccount(String status);
        void setStatusNote(String gcs);
        void showProgress();
        void setFollowingSchedule(boolean following);
    }

    /**
     * Declares no members, so implementing it requires exactly what SettingsContract.Presenter
     * requires.
     */
    interface BaseUiCallbacks extends SettingsContract.Presenter {

    }
}
