package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;

/**
 * Helpers over the calls of a LinphoneCore: lists by state, conference membership, the states a
 * call row shows, the contact photo of the remote party, and the SIP events passed on to the app
 * as local broadcasts. Every list is a new one; a null core gives an empty list.
 */
public final class CallUtils {

    /** A call stays on the list of the call screen while paused when it is marked visible. */
    private static final Set<LinphoneCall> visibleCalls = Collections.synchronizedSet(new HashSet<LinphoneCall>());
    /** Calls whose media has been running at least once (StreamsRunning seen). */
    private static final Set<LinphoneCall> establishedCalls = Collections.synchronizedSet(new HashSet<LinphoneCall>());

    private CallUtils() {
    }

    public static List<LinphoneCall> getAllCalls(LinphoneCore core) {
        if (core == null || core.getCalls() == null) {
            return new ArrayList<LinphoneCall>();
        }
        return new ArrayList<LinphoneCall>(Arrays.asList(core.getCalls()));
    }

    public static List<LinphoneCall> getCallsInStates(LinphoneCore core, Collection<LinphoneCall.State> states) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getAllCalls(core)) {
            if (states.contains(call.getState())) {
                result.add(call);
            }
        }
        return result;
    }

    /** Calls that are up and not on hold: connected, media running or being updated. */
    public static List<LinphoneCall> getActiveCalls(LinphoneCore core) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getAllCalls(core)) {
            if (isCallActive(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** Calls past setup, held or not. */
    public static List<LinphoneCall> getConnectedCalls(LinphoneCore core) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getAllCalls(core)) {
            if (CallManager.isCallConnected(call)) {
                result.add(call);
            }
        }
        return result;
    }

    public static List<LinphoneCall> getRingingCalls(LinphoneCore core) {
        return getCallsInStates(core, Arrays.asList(LinphoneCall.State.IncomingReceived,
                LinphoneCall.State.CallIncomingEarlyMedia));
    }

    /** The calls that take part in the local conference. */
    public static List<LinphoneCall> getConferenceCalls(LinphoneCore core) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getAllCalls(core)) {
            if (call.isInConference()) {
                result.add(call);
            }
        }
        return result;
    }

    /** The conference participants that are still connected. */
    public static List<LinphoneCall> getConferenceMembers(LinphoneCore core) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : getConferenceCalls(core)) {
            if (!CallManager.isCallEnded(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /** The call whose remote address (with or without "sip:") is the given one, else null. */
    public static LinphoneCall findCallByAddress(LinphoneCore core, String address) {
        if (address == null) {
            return null;
        }
        String wanted = stripScheme(address.trim());
        for (LinphoneCall call : getAllCalls(core)) {
            LinphoneAddress remote = call.getRemoteAddress();
            if (remote != null && stripScheme(remote.asStringUriOnly()).equals(wanted)) {
                return call;
            }
        }
        return null;
    }

    private static String stripScheme(String address) {
        return address.startsWith("sip:") ? address.substring(4) : address;
    }

    public static boolean isCallActive(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCall.State state = call.getState();
        return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning
                || state == LinphoneCall.State.CallUpdatedByRemote;
    }

    public static boolean isCallVideo(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCallParams params = call.getCurrentParamsCopy();
        return params != null && params.getVideoEnabled();
    }

    /** A call whose audio codec is a Dolby one; such calls cannot be merged into a conference. */
    public static boolean isDolbyCall(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCallParams params = call.getCurrentParamsCopy();
        PayloadType codec = params != null ? params.getUsedAudioCodec() : null;
        return codec != null && codec.getMime() != null && codec.getMime().toLowerCase().contains("dolby");
    }

    public static void setCallVisible(LinphoneCall call, boolean visible) {
        if (call == null) {
            return;
        }
        if (visible) {
            visibleCalls.add(call);
        } else {
            visibleCalls.remove(call);
        }
    }

    public static boolean isCallVisible(LinphoneCall call) {
        return call != null && visibleCalls.contains(call);
    }

    /** Notes that the call's media runs, so it counts as established from now on. */
    public static void markStreamsRunning(LinphoneCall call) {
        if (call != null) {
            establishedCalls.add(call);
            visibleCalls.remove(call);
        }
    }

    public static boolean hasStreamsRun(LinphoneCall call) {
        return call != null && establishedCalls.contains(call);
    }

    // States a call row shows

    public static boolean isOutgoingInProgress(LinphoneCall call) {
        return CallManager.isOutgoingCalling(call) || CallManager.isRegistering(call);
    }

    public static boolean isIncomingRinging(LinphoneCall call) {
        return CallManager.isIncomingRinging(call);
    }

    public static boolean isConnecting(LinphoneCall call) {
        return call != null && call.getState() == LinphoneCall.State.Connected;
    }

    public static boolean isRunning(LinphoneCall call) {
        return call != null && call.getState() == LinphoneCall.State.StreamsRunning;
    }

    public static boolean isEnded(LinphoneCall call) {
        return CallManager.isCallEnded(call);
    }

    /** The remote party as "name (user)" when a name is known, else as its address. */
    public static String getAddressText(Context context, LinphoneCall call) {
        if (call == null || call.getRemoteAddress() == null) {
            return "";
        }
        LinphoneAddress remote = call.getRemoteAddress();
        String name = CallManager.getDisplayName(context, call);
        String user = remote.getUserName();
        if (name != null && user != null && !name.equals(user)) {
            return name + " (" + user + ")";
        }
        return getDisplayAddress(remote);
    }

    public static String getDisplayName(Context context, LinphoneCall call) {
        return CallManager.getDisplayName(context, call);
    }

    /** The address without the "sip:" scheme and without parameters, e.g. "1002@pbx.example". */
    public static String getDisplayAddress(LinphoneAddress address) {
        if (address == null) {
            return "";
        }
        String uri = stripScheme(address.asStringUriOnly());
        int params = uri.indexOf(';');
        return params >= 0 ? uri.substring(0, params) : uri;
    }

    /** The photo of the phone contact whose number is the remote user, or null. */
    public static Uri getContactPhotoUri(Context context, LinphoneAddress address, ContentResolver resolver) {
        if (address == null || address.getUserName() == null) {
            return null;
        }
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address.getUserName()));
        Cursor cursor = null;
        try {
            cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(0);
                return photo != null ? Uri.parse(photo) : null;
            }
        } catch (RuntimeException e) {
            Logger2.warn(e, "Contact photo lookup failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Shows the picture at uri in view, or the fallback drawable when it cannot be read. */
    public static void setContactPhoto(Context context, ImageView view, Uri uri, int fallbackResId) {
        if (uri != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                Bitmap bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            } catch (Exception e) {
                Logger2.warn(e, "Cannot read contact photo " + uri);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        view.setImageResource(fallbackResId);
    }

    /** Passes a SIP event (by its event name) on to the app as a local broadcast. */
    public static void sendCallEvent(Context context, String eventName, Bundle extras) {
        Intent intent = new Intent(eventName);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
