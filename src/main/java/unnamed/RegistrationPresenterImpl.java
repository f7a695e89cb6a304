/*
 * Drives the registration screen. login cancels pending SessionManager requests, shows progress
 * and hands the decrypted credentials to LoginHelper, reporting the outcome only while the view is
 * ready. When the constructor receives loggedOut true, start shows a logging-out state until the
 * unregister broadcast arrives or a five-second timer fires. The receiver only hears that
 * broadcast between register and unregister, so those calls must bracket the screen's lifetime.
 * Every state change goes through notifyState, which tells both the LoginStateListener and the
 * view.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.linphone.RootApplication;
import android.support.v4.content.LocalBroadcastManager;

public class RegistrationPresenterImpl implements RegistrationContract.RegistrationPresenter {
    private static final String TAG = RegistrationContract.class.getSimpleName();
    private final RegistrationContract.RegistrationView view;
    private Context context;
    private LoginStateListener listener;
    private boolean keepAlive;
    private boolean forceRegister;
    private boolean loggedOut = false;
    /**
     * True only from start posting the timeout until either the timeout or the broadcast clears
     * it; isRegistered returns this flag.
     */
    private boolean loggingOut = false;
    private Handler handler = new Handler();
    private UnregisterReceiver receiver = new UnregisterReceiver();
    /**
     * Clears loggingOut and hides the progress if the unregister broadcast has not arrived within
     * the delay.
     */
    private Runnable logoutTimeout;

    public RegistrationPresenterImpl(Context context, RegistrationContract.RegistrationView view, boolean keepAlive, boolean forceRegister, boolean loggedOut, LoginStateListener listener){
        this.context = context;
        this.view = view;
        view.bind(this);
        this.keepAlive = keepAlive;
        this.forceRegister = forceRegister;
        this.loggedOut = loggedOut;
        this.listener = listener;
        logoutTimeout = new Runnable() {
            @Override
            public void run() {
                loggingOut = false;
                notifyState(false, "");
            }
        };
    }

    @Override
    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST"));
    }

    @Override
    public void unregister() {
        // Any exception from unregistering is swallowed, so unregister can be called without a
        // matching register.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void start() {
        // loggedOut is cleared first, so a pending logout plays out once and a second start does
        // nothing. Removing callbacks before posting keeps at most one timeout pending, firing
        // 5000 ms later.
        if (loggedOut) {
            loggedOut = false;
            loggingOut = true;
            handler.removeCallbacks(logoutTimeout);
            notifyState(true, context.getString(AppResources.StringRes.loggin_out));
            handler.postDelayed(logoutTimeout, 5000);
        }
    }

    public interface LoginStateListener {
        void onStopped();

        void onStarted();
    }

    private void notifyState(boolean started, String message) {
        // listener is used without a null check, so it must be non-null whenever a state change is
        // reported.
        if (started) listener.onStarted();
        else listener.onStopped();
        view.showProgress(started, message);
    }

    class UnregisterReceiver extends BroadcastReceiver {

        private UnregisterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again on top of the filter, and a null intent or action is
            // ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST")) {
                notifyState(false, "");
                // Cancelling the timer stops it from later calling notifyState(false) a second
                // time.
                handler.removeCallbacks(logoutTimeout);
                loggedOut = false;
                loggingOut = false;
            }
        }
    }

    @Override
    public boolean isRegistered() {
        // Reports the logging-out window opened by start, not the login state.
        return loggingOut;
    }

    @Override
    public void login(String password, String domain, String username) {
        // cancelAll drops requests still queued from earlier calls before this login begins.
        SessionManager.getInstance(context).cancelAll();
        notifyState(true, context.getString(AppResources.StringRes.logging_in));
        final String extension = username;
        final String decryptedPassword = AbstractLoginFragment.decryptValue(password);
        LoginHelper.startLogin(context, extension, decryptedPassword, domain, keepAlive, forceRegister, new LoginHelper.LoginCallback() {

            @Override
            public void onSuccess(String extension2, String domainName, String extension1) {
                // When the view is not ready the result is dropped and notifyState is not called,
                // so the progress shown by login stays on.
                if (view.isReady()) {
                    ((RootApplication) view.getActivity().getApplication()).startCommandReceiver();
                    // Callback values go into showRegistered by position: extension2 as domain,
                    // domainName as username and extension1 as displayName.
                    view.showRegistered(decryptedPassword, extension2, domainName, extension1);
                    notifyState(false, "");
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (view.isReady()) {
                    notifyState(false, "");
                    Logger.error("Login onFailure errorMsg: %s", errorMsg);
                    view.showError(errorMsg);
                }
            }

        });
    }
}
