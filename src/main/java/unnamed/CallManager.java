package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.welsanor.call.transfer.TransferCallActivity;

import java.util.HashMap;
import java.util.Map;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * The app's view of its SIP calls: placing a call, the state questions the call screens and the
 * notification ask, the display name of the other party, the wall-clock start of the current
 * call (or conference), and the transfers in progress. One instance serves as call tracker and
 * as start-time source.
 */
public final class CallManager {
    /** Request code of the transfer screen when it is opened for a result. */
    public static final int TRANSFER_REQUEST_CODE = 5;

    private static final CallManager instance = new CallManager();

    private LinphoneCall currentCall;
    private long callStartTime;
    /** Call id of a call being transferred, to "from:" or "to:" and the call id of the other call. */
    private final Map<String, String> transferTargets = new HashMap<String, String>();

    /** Resizes the local video preview. */
    public interface VideoSizeListener {
        void onSizeChanged(int width, int height);
    }

    private CallManager() {
    }

    public static CallManager getInstance() {
        return instance;
    }

    /** Tracks the start of the current call and the transfers (the same instance). */
    public static CallManager getCallTracker() {
        return instance;
    }

    /** Tells when the current call or conference started (the same instance). */
    public static CallManager getCallStartListener() {
        return instance;
    }

    // Placing calls

    /**
     * Invites address, with video when asked for. Throws when the core cannot place the call.
     */
    public void placeCall(LinphoneAddress address, boolean video) throws LinphoneCoreException {
        LinphoneCore core = LinphoneManager.getCore();
        if (core == null) {
            throw new LinphoneCoreException("No core to place the call");
        }
        LinphoneCallParams params = core.createCallParams(null);
        params.setVideoEnabled(video);
        LinphoneCall call = core.inviteAddressWithParams(address, params);
        if (call == null) {
            throw new LinphoneCoreException("Could not place call to " + address.asStringUriOnly());
        }
        setCurrentCall(call);
    }

    public void setCurrentCall(LinphoneCall call) {
        this.currentCall = call;
    }

    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    /** True while the last call placed or answered has not ended. */
    public boolean hasCall() {
        return currentCall != null && !isCallEnded(currentCall);
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    /** The wall-clock start (ms) of the current call or conference; 0 when none runs. */
    public long getStartTime() {
        return callStartTime;
    }

    // Transfers

    /** Opens the transfer screen for call; from an activity it answers with its result. */
    public void startTransfer(Context context, LinphoneCall call) {
        if (call == null || call.getCallLog() == null) {
            return;
        }
        Intent intent = new Intent(context, TransferCallActivity.class);
        intent.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", call.getCallLog().getCallId());
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, TRANSFER_REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Marks callId as being transferred; target is "from:" or "to:" and the other call's call id. */
    public void setTransferTarget(String callId, String target) {
        synchronized (transferTargets) {
            transferTargets.put(callId, target);
        }
    }

    public void clearTransfer(String callId) {
        synchronized (transferTargets) {
            transferTargets.remove(callId);
        }
    }

    public boolean hasPendingTransfer(String callId) {
        synchronized (transferTargets) {
            return callId != null && transferTargets.containsKey(callId);
        }
    }

    public String getTransferTarget(String callId) {
        synchronized (transferTargets) {
            String target = transferTargets.get(callId);
            return target != null ? target : "";
        }
    }

    // States

    private static LinphoneCall.State stateOf(LinphoneCall call) {
        return call != null ? call.getState() : null;
    }

    /** Ringing here (RootService's notification and call view read the states in turn). */
    public static boolean isIncoming(LinphoneCall call) {
        return isIncomingRinging(call);
    }

    /** Calling out, not yet ringing at the other end. */
    public static boolean isOutgoing(LinphoneCall call) {
        return isOutgoingCalling(call);
    }

    /** Outgoing and not yet answered by the network: "calling". */
    public static boolean isOutgoingCalling(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress;
    }

    /** Outgoing and ringing at the other end (with or without early media). */
    public static boolean isRegistering(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == LinphoneCall.State.OutgoingRinging || state == LinphoneCall.State.OutgoingEarlyMedia;
    }

    public static boolean isIncomingRinging(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.CallIncomingEarlyMedia;
    }

    /** Answered and talking: connected or with media running. */
    public static boolean isConnected(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning;
    }

    /** Past setup and not ended, held or not. */
    public static boolean isCallConnected(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning
                || state == LinphoneCall.State.Paused || state == LinphoneCall.State.Pausing
                || state == LinphoneCall.State.PausedByRemote || state == LinphoneCall.State.Resuming
                || state == LinphoneCall.State.CallUpdatedByRemote;
    }

    public static boolean isCallEnded(LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        return state == null || state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error
                || state == LinphoneCall.State.CallReleased;
    }

    /** Ended, or refused before it was answered. */
    public static boolean isCallFinished(LinphoneCall call) {
        return isCallEnded(call);
    }

    /** Paused by either side, or a conference member while the conference is left. */
    public static boolean isCallPaused(LinphoneCore core, LinphoneCall call) {
        LinphoneCall.State state = stateOf(call);
        if (state == LinphoneCall.State.Paused || state == LinphoneCall.State.Pausing
                || state == LinphoneCall.State.PausedByRemote) {
            return true;
        }
        return call != null && core != null && call.isInConference() && !core.isInConference();
    }

    public static boolean isOnHold(LinphoneCore core, LinphoneCall call) {
        return isCallPaused(core, call);
    }

    /** True while the SIP core has any call. */
    public static boolean hasActiveCall(Context context) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        return core != null && core.getCallsNb() > 0;
    }

    /** True while the phone has a GSM call ringing or off hook. */
    public static boolean isGsmCallActive(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    // Names

    public static String getDisplayName(Context context, LinphoneCall call) {
        return call != null ? getDisplayName(context, call.getRemoteAddress()) : "";
    }

    /** The address's display name, else the name of the contact with that user, else the user. */
    public static String getDisplayName(Context context, LinphoneAddress address) {
        if (address == null) {
            return "";
        }
        String name = address.getDisplayName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String user = address.getUserName();
        if (user == null) {
            return address.asStringUriOnly();
        }
        if (context != null) {
            String contactName = new ContactDatabase(context).findDisplayName(user);
            if (contactName != null && !contactName.isEmpty()) {
                return contactName;
            }
        }
        return user;
    }

    /** A one-line summary of a finished call for the history: "from -> to, 42 s". */
    public static String getCallDetails(Context context, LinphoneCallLog log) {
        if (log == null) {
            return "";
        }
        String from = log.getFrom() != null ? log.getFrom().asStringUriOnly() : "";
        String to = log.getTo() != null ? log.getTo().asStringUriOnly() : "";
        return from + " -> " + to + ", " + log.getCallDuration() + " s";
    }

    // Video

    /**
     * Sizes the local preview to fit in maxWidth x maxHeight at the camera's 4:3 shape, upright
     * when the display is in portrait (keepRotation) or turned with the display otherwise.
     */
    public static void setupVideoPreview(WindowManager windowManager, LinphoneCore core, int maxWidth, int maxHeight,
                                         boolean keepRotation, VideoSizeListener listener) {
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if (core != null) {
            core.setDeviceRotation(portrait ? 0 : (rotation == Surface.ROTATION_90 ? 90 : 270));
        }
        int ratioWidth = 4;
        int ratioHeight = 3;
        if (portrait && keepRotation) {
            ratioWidth = 3;
            ratioHeight = 4;
        }
        int width = maxWidth;
        int height = maxWidth * ratioHeight / ratioWidth;
        if (height > maxHeight) {
            height = maxHeight;
            width = maxHeight * ratioWidth / ratioHeight;
        }
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }
}
