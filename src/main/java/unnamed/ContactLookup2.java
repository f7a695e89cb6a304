/*
 * Checks whether an address belongs to a phone contact by querying the platform contacts provider.
 * exists tries a phone-number lookup on the user part first, then falls back to a SIP-address
 * search on user@domain. Both searches go through hasRow, which turns a missing permission or a
 * rejected query into no match.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.linphone.core.LinphoneAddress;

/**
 * Looks an address up among the phone's contacts: a contact matches when one of its phone numbers
 * is the address's user part, or one of its SIP addresses is the address (user@domain). Without
 * the contacts permission nothing matches.
 */
public class ContactLookup2 {

    private final Context context;
    private final LinphoneAddress address;
    private final ContentResolver resolver;

    public ContactLookup2(Context context, LinphoneAddress address, ContentResolver resolver) {
        this.context = context;
        this.address = address;
        this.resolver = resolver;
    }

    /** True when some phone contact has this address. */
    public boolean exists() {
        if (address == null) {
            return false;
        }
        String user = address.getUserName();
        // A null or empty user skips the phone lookup. For an empty user the SIP search below
        // still runs, on "@" plus the domain.
        if (user != null && !user.isEmpty() && hasPhoneNumber(user)) {
            return true;
        }
        // Example: user "1001" and domain "host" are searched as "1001@host" and as
        // "sip:1001@host", so a stored value matches with or without the sip: prefix.
        return user != null && address.getDomain() != null
                && hasSipAddress(user + "@" + address.getDomain());
    }

    private boolean hasPhoneNumber(String number) {
        // Uri.encode keeps characters such as '+' or '#' inside one path segment. PhoneLookup
        // compares numbers by the platform's own matching rules, not by exact text.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return hasRow(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null);
    }

    private boolean hasSipAddress(String sipAddress) {
        String selection = ContactsContract.Data.MIMETYPE + "=? AND ("
                + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=? OR "
                + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=?)";
        String[] args = {ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sipAddress, "sip:" + sipAddress};
        return hasRow(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID}, selection, args);
    }

    /**
     * A SecurityException or IllegalArgumentException becomes false, so exists answers no rather
     * than throwing. The cursor is closed on every path, including after getCount.
     */
    private boolean hasRow(Uri uri, String[] projection, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, selection, args, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger2.warn("Contact lookup not possible: " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
