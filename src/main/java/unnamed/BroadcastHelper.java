package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers around calls, addresses and contacts that the call screens share: finding calls of the
 * core by state or call id, reading a call's state, looking a caller up among the phone's contacts
 * (its name and photo), showing such a photo, and sending an in-app broadcast.
 */
public final class BroadcastHelper {

    private BroadcastHelper() {
    }

    // ---- calls ----

    /** The calls of the core, in the core's order; empty without a core. */
    public static List<LinphoneCall> getCalls(LinphoneCore core) {
        List<LinphoneCall> calls = new ArrayList<>();
        if (core != null) {
            LinphoneCall[] all = core.getCalls();
            if (all != null) {
                calls.addAll(Arrays.asList(all));
            }
        }
        return calls;
    }

    /** The calls of the core whose state is one of states. */
    public static List<LinphoneCall> getCallsInStates(LinphoneCore core, Collection<LinphoneCall.State> states) {
        List<LinphoneCall> result = new ArrayList<>();
        for (LinphoneCall call : getCalls(core)) {
            if (states.contains(call.getState())) {
                result.add(call);
            }
        }
        return result;
    }

    public static List<LinphoneCall> filterCallsByState(LinphoneCore core, Collection<LinphoneCall.State> states) {
        return getCallsInStates(core, states);
    }

    /** The call with this SIP call id, or null. */
    public static LinphoneCall findCall(LinphoneCore core, String callId) {
        if (callId == null) {
            return null;
        }
        for (LinphoneCall call : getCalls(core)) {
            if (call.getCallLog() != null && callId.equals(call.getCallLog().getCallId())) {
                return call;
            }
        }
        return null;
    }

    public static LinphoneCall findCallById(LinphoneCore core, String callId) {
        return findCall(core, callId);
    }

    /**
     * The calls that a call with this call id can be joined to: every other call of the core, in
     * the core's order.
     */
    public static List<LinphoneCall> findCallsByCallId(LinphoneCore core, String callId) {
        List<LinphoneCall> others = new ArrayList<>();
        for (LinphoneCall call : getCalls(core)) {
            if (call.getCallLog() == null || callId == null || !callId.equals(call.getCallLog().getCallId())) {
                others.add(call);
            }
        }
        return others;
    }

    public static boolean isIncoming(LinphoneCall call) {
        return call != null && call.getDirection() == CallDirection.Incoming;
    }

    /** Held by either side. */
    public static boolean isPaused(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCall.State state = call.getState();
        return state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote
                || state == LinphoneCall.State.Pausing;
    }

    /** Answered and sending media. */
    public static boolean isActive(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCall.State state = call.getState();
        return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning;
    }

    /** Established (answered and not ended), so its media, video among it, can be changed. */
    public static boolean isVideoCapable(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        switch (call.getState()) {
            case Connected:
            case StreamsRunning:
            case Pausing:
            case Paused:
            case PausedByRemote:
            case Resuming:
            case CallUpdating:
            case CallUpdatedByRemote:
                return true;
            default:
                return false;
        }
    }

    /** Asks the core to re-offer the call with video on or off. */
    public static void setVideoEnabled(LinphoneCall call, boolean enabled) {
        LinphoneCore core = LinphoneManager.getCore();
        if (call == null || core == null) {
            return;
        }
        LinphoneCallParams params = call.getCurrentParamsCopy();
        if (params == null) {
            return;
        }
        params.setVideoEnabled(enabled);
        core.updateCall(call, params);
    }

    /** Wi-Fi, Ethernet or a 3G-or-better mobile connection. */
    public static boolean isHighBandwidth(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    // ---- addresses ----

    /** "sip:100@host" or "100@host"; a plain number is not one. */
    public static boolean isSipAddress(String address) {
        return address != null && (address.startsWith("sip:") || address.startsWith("sips:") || address.contains("@"));
    }

    /** The user part of a SIP address: "sip:100@host;transport=tcp" gives "100". */
    public static String extractDisplayName(String sipUri) {
        if (sipUri == null) {
            return null;
        }
        String user = sipUri;
        int colon = user.indexOf(':');
        if (user.startsWith("sip") && colon >= 0) {
            user = user.substring(colon + 1);
        }
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }

    /** "user@domain", for addresses on another domain than the user's own. */
    public static String getFullAddress(LinphoneAddress address) {
        return address.getUserName() + "@" + address.getDomain();
    }

    public static String getDisplayUsername(LinphoneAddress address) {
        return getFullAddress(address);
    }

    // ---- phone contacts ----

    /**
     * Finds the phone contact with this address (its user part as a phone number, or user@domain
     * as a SIP address), sets the contact's name as the address's display name and returns the
     * contact's photo URI (null when there is no contact, no photo or no permission).
     */
    public static Uri lookupContact(Context context, LinphoneAddress address, ContentResolver resolver) {
        if (address == null || resolver == null) {
            return null;
        }
        String user = address.getUserName();
        String[] found = null;
        if (user != null && !user.isEmpty()) {
            found = query(resolver, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null);
        }
        if (found == null && user != null && address.getDomain() != null) {
            String sipAddress = user + "@" + address.getDomain();
            String selection = ContactsContract.Data.MIMETYPE + "=? AND ("
                    + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=? OR "
                    + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=?)";
            found = query(resolver, ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_URI}, selection,
                    new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sipAddress, "sip:" + sipAddress});
        }
        if (found == null) {
            return null;
        }
        if (found[0] != null && !found[0].isEmpty()) {
            address.setDisplayName(found[0]);
        }
        return found[1] != null ? Uri.parse(found[1]) : null;
    }

    public static Uri resolveContactName(Context context, LinphoneAddress address, ContentResolver resolver) {
        return lookupContact(context, address, resolver);
    }

    public static Uri findPictureUri(Context context, LinphoneAddress address, ContentResolver resolver) {
        return lookupContact(context, address, resolver);
    }

    public static Uri findContactPictureUri(Context context, LinphoneAddress address, ContentResolver resolver) {
        return lookupContact(context, address, resolver);
    }

    public static Uri lookupPhotoUri(Context context, LinphoneAddress address, ContentResolver resolver) {
        return lookupContact(context, address, resolver);
    }

    public static Uri lookupContactUri(Context context, LinphoneAddress address, ContentResolver resolver) {
        return lookupContact(context, address, resolver);
    }

    /** The first row's two columns, or null when nothing matches or the query is refused. */
    private static String[] query(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new String[]{cursor.getString(0), cursor.getString(1)};
            }
            return null;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger2.warn("Contact lookup not possible: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ---- pictures ----

    /** Shows the picture at uri, or the default drawable when there is none or it can't be read. */
    public static void setImageFromUri(Context context, ImageView view, Uri uri, int defaultRes) {
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
            } catch (IOException | SecurityException e) {
                Logger2.warn("Unable to read picture " + uri + ": " + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // nothing was left to read
                    }
                }
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(defaultRes);
        }
    }

    public static void showPhoto(Context context, ImageView view, Uri uri, int defaultRes) {
        setImageFromUri(context, view, uri, defaultRes);
    }

    public static void loadPicture(Context context, ImageView view, Uri uri, int defaultRes) {
        setImageFromUri(context, view, uri, defaultRes);
    }

    public static void loadPhotoInto(Context context, ImageView view, Uri uri, int defaultRes) {
        setImageFromUri(context, view, uri, defaultRes);
    }

    // ---- broadcasts ----

    /** Sends an in-app (local) broadcast of this action with the extras, if any. */
    public static void send(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
