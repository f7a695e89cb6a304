/*
 * Places an outgoing call to one remote address through a chain of checks that each hand on to the
 * next asynchronously. prepareCall first shows the mobile-data warning. Only its proceed callback
 * runs checkAccount. That step either fails, dials straight through LinphoneManager, or fetches a
 * SIP account whose user and server are kept in fields for chooseCallType. chooseCallType picks a
 * call type, directly or from a popup, and then either registers the fetched account before
 * dialling or dials at once. Registration and call-state listeners are kept in fields so each can
 * unregister itself, and the temporary account is dropped when registration fails or the last call
 * ends.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.ui.AddressText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Handler for placing outgoing calls.
 *
 * Queries accounts, determines whether to register, and determines whether it has enough information to dial.
 */
public final class CallMaker {

    /**
     * Host callbacks. The labels from getCallTypes become popup entries, and the chosen index
     * comes back as the callType given to formatAddress and isVideoCall; -1 means no type was
     * chosen.
     */
    public interface CallMakerListener {
        boolean hasAccounts();
        boolean hasLocalAccount();
        boolean isVideoCall(int index);
        String[] getCallTypes(CallMaker maker);
        String formatAddress(String address, int callType);
        void onCallFailed(CallFailureReason reason);
    }

    /**
     * Passed to CallMakerListener.onCallFailed to say which step of the chain stopped the call.
     */
    public enum CallFailureReason
    {
        Unknown, CellularDisabled, NoAccount, InvalidAccount, AcquireAccountFailed, RegistrationFailed, NoCallOption, InvalidDestination,
    }

    /**
     * Held in fields so the anonymous listeners can remove themselves once they reach a final
     * state; null while nothing is registered.
     */
    private @Nullable LinphoneListeners.RegistrationListener registrationListener;
    private @Nullable LinphoneListeners.CallStateListener callStateListener;

    private final @NotNull View popupOnView;
    private final @NotNull Activity activity;
    private final @NotNull Context context;
    private final @NotNull CallMakerListener callback;

    /**
     * Set only by a successful SIP account fetch; they stay null when the fetch returns no user or
     * server but a default proxy config exists.
     */
    private @Nullable String localAccount;
    private @Nullable String remoteAccount;
    private @Nullable String selectedAddress;
    private final @NotNull String remote;
    private final @Nullable String displayName;
    /**
     * Used as the domain of the dialled LinphoneAddress and passed to addSipAccount when
     * registering.
     */
    private final @NotNull String server;
    private final @NotNull String TAG;


    public CallMaker(@NotNull Activity activity, @NotNull String remote, @NotNull String server, @Nullable String displayName, @NotNull CallMakerListener callback, @NotNull Context context, @NotNull View popupOnView) {
        this.activity = activity;
        this.remote = remote;
        this.server = server;
        this.displayName = displayName;
        this.callback = callback;
        this.context = context;
        this.popupOnView = popupOnView;
        this.TAG = "CallMaker";
    }

    public final void setSelectedAddress(String selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /**
     * Entry point; the rest of the chain runs from callbacks, so the call may be placed or fail
     * after this returns.
     */
    public final void prepareCall() {
        Log.d(this.TAG, "prepareCall");
        this.checkCellular();
    }

    private final void checkCellular() {
        Log.d(this.TAG, "checkCellular");
        // checkAccount runs only from onProceed, so the account checks wait on the user's answer
        // to the data warning.
        this.checkDataWarning((NetworkUtils.DataWarningCallback)(new NetworkUtils.DataWarningCallback() {
            @Override
            public final void onProceed() {
                CallMaker.this.checkAccount();
            }
        }));
    }

    private final void checkAccount() {
        Log.d(this.TAG, "checkAccount");

        LinphoneCore lc = LinphoneManager.getCore();
        final LinphoneProxyConfig defaultConfig = lc.getDefaultProxyConfig();

        // 3.a
        if (defaultConfig == null && !this.callback.hasAccounts()) {
            callback.onCallFailed(CallFailureReason.NoAccount);
            return;
        }

        // 3.b
        if (!this.callback.hasLocalAccount() && !this.callback.hasLocalAccount()) {
            final AddressText addressText = new AddressText(context, null);
            addressText.setText(remote);
            addressText.setDisplayedName(displayName);
            // Any outgoing call still in init, progress, ringing or early-media state blocks a new
            // one; a toast is shown and nothing is dialled.
            List<LinphoneCall> liveCalls = BroadcastHelper.filterCallsByState(lc, Arrays.asList(
                    LinphoneCall.State.OutgoingInit,
                    LinphoneCall.State.OutgoingProgress,
                    LinphoneCall.State.OutgoingRinging,
                    LinphoneCall.State.OutgoingEarlyMedia
            ));
            if (liveCalls.size() > 0) {
                Toast.makeText(context, context.getString(AppResources3.StringRes.cant_make_call_when_another_call_is_ringing), Toast.LENGTH_LONG).show();
                return;
            }
            LinphoneManager.getInstance().newOutgoingCall(addressText);
            return;
        }

        // 3.c
        SipAccountFetcher.companion.fetchSipAccount(this.context, remote, new SipAccountFetcher.SipAccountListener() {
            @Override
            public void onSuccess(@NotNull String address, @Nullable String sipUser, @Nullable String sipServer) {
                if (defaultConfig != null || (sipUser != null && sipServer != null)) {
                    CallMaker.this.setSelectedAddress(address);
                    CallMaker.this.localAccount = sipUser;
                    CallMaker.this.remoteAccount = sipServer;
                    CallMaker.this.chooseCallType();
                } else {
                    CallMaker.this.callback.onCallFailed(CallFailureReason.AcquireAccountFailed);
                }
            }

            @Override
            public void onFailure() {
                CallMaker.this.callback.onCallFailed(CallFailureReason.AcquireAccountFailed);
            }
        });
    }

    /**
     * Adds the fetched account and waits for its registration before dialling with the given
     * callType. The body runs only when both values are non-null; the callers in this class check
     * that before calling.
     */
    private final void registerAccount(final String sipUser, final String sipServer, final int callType) {
        Log.d(this.TAG, "registerAccount");

        if (sipUser != null && sipServer != null) {
            final LinphoneProxyConfig proxyConfig = LinphoneManager.getInstance().addSipAccount(sipUser, sipServer, server, true);
            if (proxyConfig == null) {
                callback.onCallFailed(CallFailureReason.RegistrationFailed);
                return;
            }
            registrationListener = new LinphoneListeners.RegistrationListener() {
                @Override
                public void onRegistrationChanged(LinphoneProxyConfig config, LinphoneCore.RegistrationState state) {
                    // Linphone reports changes for every proxy config; events for other configs
                    // are ignored.
                    if(!Intrinsics.areEqual(config, proxyConfig))
                        return;

                    // Only RegistrationOk and RegistrationFailed are final here; intermediate
                    // states leave the listener registered. On failure the temporary account is
                    // dropped after the failure is reported.
                    if (Intrinsics.areEqual(state, LinphoneCore.RegistrationState.RegistrationOk)) {
                        LinphoneManager.removeListener(registrationListener);
                        registrationListener = null;
                        dial(callType);
                    } else if (Intrinsics.areEqual(state, LinphoneCore.RegistrationState.RegistrationFailed)) {
                        LinphoneManager.removeListener(registrationListener);
                        registrationListener = null;
                        callback.onCallFailed(CallFailureReason.RegistrationFailed);
                        dropCallAccount();
                    }
                }
            };
            LinphoneManager.addListener(registrationListener);
            return;
        }
    }

    private final void chooseCallType() {
        Log.d(this.TAG, "chooseCallType");
        // Function1 bridge for ChooserDialog: Lambda(1) declares one argument, and the generic
        // invoke casts it to Context and returns Unit.
        final class ChooseCallTypeAction extends Lambda implements Function1 {
            @Override
            public Object invoke(Object receiver) {
                invoke((Context) receiver);
                return Unit.INSTANCE;
            }

            public final void invoke(Context receiver) {
                String[] options = callback.getCallTypes(CallMaker.this);
                // The popup is shown only when there is at least one option and
                // AddressFormatter.shouldShowPopup allows it. Otherwise the call type is -1, so
                // dial treats it as a plain audio call.
                boolean optionsFound = options.length != 0;
                boolean preferPopup = optionsFound && AddressFormatter.shouldShowPopup(context);

                // 4b
                if (!optionsFound || !preferPopup) {
                    // Both fetched values present means the account must be registered first; dial
                    // then runs from the registration listener.
                    if (localAccount != null && remoteAccount != null) {
                        // 5b - register remote and local accounts
                        registerAccount(localAccount, remoteAccount, -1);
                    } else {
                        dial(-1);
                    }
                    return;
                }

                // 4a - prepare popup options
                final PopupMenu popupMenu = new PopupMenu(context, popupOnView);
                int length = options.length;

                for (int i = 0; i < length; ++i) {
                    String option = options[i];
                    popupMenu.getMenu().add((CharSequence) option);
                }

                // 4a - display popup
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        if (localAccount != null && remoteAccount != null) {
                            // 5b - get call type
                            registerAccount(localAccount, remoteAccount, MenuIndex.indexOf(MenuItems.toList(popupMenu.getMenu()), item));
                        } else {
                            dial(MenuIndex.indexOf(MenuItems.toList(popupMenu.getMenu()), item));
                        }

                        return true;
                    }
                });

                popupMenu.show();
            }

            ChooseCallTypeAction() {
                super(1);
            }
        }
        ChooserDialog.show(this.context, (Function1)(new ChooseCallTypeAction()));
    }

    /**
     * An empty formatted address stops here with InvalidDestination. isVideoCall is consulted only
     * for callType above 0, so the no-choice value -1 and the first popup entry 0 always give an
     * audio call. Call failures are rethrown unchanged.
     */
    private final void dial(int callType) {
        Log.d(this.TAG, "dial");

        try {
            String dialURI = this.callback.formatAddress(this.remote, callType);
            boolean invalidDestination = dialURI.isEmpty();
            if (invalidDestination) {
                callback.onCallFailed(CallFailureReason.InvalidDestination);
                return;
            }

            // 5a - determines whether call should be video
            boolean isVideoCall = callType > 0 ? this.callback.isVideoCall(callType) : false;
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            // The server field is the domain and displayName is set on the address;
            // createLinphoneAddress may throw a checked exception, which the catch below rethrows.
            LinphoneAddress linphoneAddress = factory.createLinphoneAddress(dialURI, this.server, (String) null);
            linphoneAddress.setDisplayName(this.displayName);

            // 5a - place the outgoing call
            AddressFormatter.getInstance().placeCall(linphoneAddress, isVideoCall);

            // A state listener is added only when a fetched account was set, because that account
            // is the one to drop after the call.
            if (this.localAccount != null) {
                // setup call state listener for linphone
                callStateListener = new LinphoneListeners.CallStateListener() {
                    @Override
                    public void onCallStateChanged2(LinphoneCall call, LinphoneCall.State state, String message) {
                        LinphoneAddress from = call.getCallLog().getFrom();
                        // Calls are matched by the From user name in the call log, so only calls
                        // placed from the fetched account count.
                        if (!Intrinsics.areEqual(from.getUserName(), localAccount))
                            return;

                        if (Intrinsics.areEqual(state, LinphoneCall.State.Error) || Intrinsics.areEqual(state, LinphoneCall.State.CallEnd)) {
                            LinphoneCore lc = LinphoneManager.getCore();
                            // The account is dropped only when no calls remain; an error on one
                            // call while another is active keeps the account and the listener.
                            if (lc.getCallsNb() == 0) {
                                dropCallAccount();
                                LinphoneManager.removeListener(callStateListener);
                                callStateListener = null;
                            }
                        }
                    }
                };
                // add call state listener to linphone
                LinphoneManager.addListener(callStateListener);
            }
        } catch (Throwable throwable) {
            // sneakyThrow always throws, so this throw is never reached; it only gives the catch
            // block no normal exit.
            throw sneakyThrow(throwable);
        }
    }

    /** Drops the server's call account; the own account is configured again from its settings. */
    private final void dropCallAccount() {
        LinphoneManager.getInstance().clearAllSipAccounts();
        try {
            // A reload failure is only logged, so callers reporting a failure are not interrupted.
            LinphoneManager.getInstance().reloadProxyConfigs();
        } catch (LinphoneCoreException e) {
            Log.e(TAG, "cannot configure the own account again", e);
        }
    }

    private final void checkDataWarning(NetworkUtils.DataWarningCallback proceed) {
        // Passes the roaming and mobile-data message strings and their preference keys to
        // NetworkUtils, which decides when to run proceed.
        NetworkUtils.showDataWarning((Context)this.activity, AppResources3.StringRes.roaming_call, AppResources3.StringRes.data_call, AppResources3.StringRes.pref_roaming_data_for_call, AppResources3.StringRes.pref_mobile_data_for_call, proceed);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable leave a method that declares only a
        // generic T.
        throw (T) thrown;
    }
}
