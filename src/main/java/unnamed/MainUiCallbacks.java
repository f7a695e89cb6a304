package unnamed;

public interface MainUiCallbacks extends SettingsContract {

    interface UiCallbacks extends SettingsContract.View2 {
        void setHold(boolean isHeld);
        void showRinging();
        void hideKeypad();
        void showPeer(String peer);
        void showHint(String hint);
        void showError(String error);
        void showIdle();
        void setSpeakerphone(boolean isActivated);
        void showDebug(String debug);
        void setChoices(CharSequence[] keys, CharSequence[] values);
        void finishActivity();
        void setMicMuted(boolean isMuted);
        void startTimer();
        void stopTimer();
        void setSecure(boolean isSecure);
        void setSilent(boolean isSilent);
        void showCallButtons();
        void onCallEnded();
        void onCallConnected();
        void setVibrate(boolean willVibrate);
        void setLoudspeaker(boolean isActivated);
        void onCallHeld();
        void showNotice(String message, String brightColor);
        void onCallMuted();
        void showRoute(String route);
        void setKeepAwake(boolean keepAwake);
        void setRecording(boolean recording);
        void showCallee(String callee);
        void showBusy();
        void dismissDialog();
        void showMessage(String message);
        void setDnd(boolean isActivated);
        void setVideoEnabled(boolean enabled);
        void resetUi();
        void setFullscreen(boolean options);
        void onCallResumed();
        void showWarning(String update);
        void setCameraEnabled(boolean enabled);
        void setProximity(boolean isActivated);
        void setAutoAnswer(boolean isActivated);
        void showStatus(int leakingHandlers, String activitiesPath);
        void showRegistration(String status);
        void showDuration(String gcs);
        void clearScreen();
        void onCallStarted();
    }

    interface BaseUiCallbacks extends SettingsContract.Presenter {

    }
}
