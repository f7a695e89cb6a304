/*
 * Holds one address-book contact by its id, with its name, photo URI and a photo bitmap passed in
 * by the caller, and reads everything else from ContactsContract through a ContentResolver.
 * loadDetails fills only the phone numbers, and only once. refresh re-reads the display name, the
 * phonetic name, the phone rows and the SIP and e-mail data rows, replacing both lists each time.
 * Until either has run, the list getters hand back empty lists. Every query closes its cursor in a
 * finally block and returns nothing when the resolver gives back no cursor.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book. Its numbers and addresses are read on demand (refresh,
 * loadDetails) and kept as "value &lt;-&gt; label" strings, the label being one of the app's
 * contact_view_* strings (phone, work, mobile, other, SMS number, email) or the SIP label.
 * Serializable, so it travels in a fragment's arguments (the photo bitmap does not).
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private String name;
    private String phoneticName;
    /**
     * Kept as a String so that serializing the contact does not need the Uri to be serializable;
     * getPhotoUri parses it back on each call.
     */
    private String photoUri;
    /**
     * Transient, so a deserialized copy has no bitmap and callers must fall back to the photo URI.
     */
    private transient Bitmap photo;
    /**
     * Null until refresh runs; numbers is null until loadDetails or refresh runs.
     */
    private List<String> numbersOrAddresses;
    private List<String> numbers;

    public Contact(String id, String name, Uri photoUri, Bitmap photo) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri != null ? photoUri.toString() : null;
        this.photo = photo;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public Uri getPhotoUri() {
        return photoUri != null ? Uri.parse(photoUri) : null;
    }

    public Bitmap getPhotoBitmap() {
        return photo;
    }

    /** The key the contact is looked up by in the address book (its id). */
    public String getContactUri() {
        return id;
    }

    /** Numbers, SIP and e-mail addresses, as read by the last refresh. */
    public List<String> getNumbersOrAddresses() {
        // When nothing has been read, a new empty list is returned on each call, so anything added
        // to it is lost.
        return numbersOrAddresses != null ? numbersOrAddresses : new ArrayList<String>();
    }

    /** Phone numbers, as read by the last loadDetails or refresh. */
    public List<String> getNumbers() {
        return numbers != null ? numbers : new ArrayList<String>();
    }

    /** Reads the numbers once; later calls keep what was read. */
    public void loadDetails(ContentResolver resolver, Context context) {
        // Any list read before counts as loaded, even an empty one, so a later call never queries
        // again; refresh is the way to re-read.
        if (numbers == null) {
            numbers = readNumbers(resolver, context);
        }
    }

    /** Reads the name, phonetic name, numbers and addresses again. */
    public void refresh(ContentResolver resolver, Context context) {
        String displayName = ApiCompat.lookupDisplayName(context, resolver, id);
        // A failed lookup leaves the name given to the constructor in place.
        if (displayName != null) {
            name = displayName;
        }
        phoneticName = readPhoneticName(resolver);
        numbers = readNumbers(resolver, context);
        // A copy, so adding the addresses leaves the numbers list holding phone numbers only.
        List<String> all = new ArrayList<String>(numbers);
        all.addAll(readAddresses(resolver, context));
        numbersOrAddresses = all;
    }

    private String readPhoneticName(ContentResolver resolver) {
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first structured-name row of the contact is used.
            if (c.moveToFirst()) {
                String given = c.getString(0);
                String family = c.getString(1);
                // With given "Ken" and family null, this builds "Ken " and trims it to "Ken"; if
                // both are null the result is "", which is returned as null.
                String phonetic = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
                return phonetic.isEmpty() ? null : phonetic;
            }
            return null;
        } finally {
            c.close();
        }
    }

    private List<String> readNumbers(ContentResolver resolver, Context context) {
        List<String> result = new ArrayList<String>();
        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                // Column 0 is the number and column 1 is the phone type, so a mobile row with
                // number "555 1234" becomes "555 1234 <-> " followed by the mobile label.
                result.add(c.getString(0) + " <-> " + numberLabel(context, c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Work and work-mobile share the work label, home and main share the phone label, MMS gets the
     * SMS label, and every other type, custom ones included, gets the other label.
     */
    private static String numberLabel(Context context, int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return context.getString(AppResources3.StringRes.contact_view_mobile_number);
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return context.getString(AppResources3.StringRes.contact_view_work_number);
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return context.getString(AppResources3.StringRes.contact_view_phone_number);
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return context.getString(AppResources3.StringRes.contact_view_sms_number);
            default:
                return context.getString(AppResources3.StringRes.contact_view_other_number);
        }
    }

    private List<String> readAddresses(ContentResolver resolver, Context context) {
        List<String> result = new ArrayList<String>();
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ? AND (" + ContactsContract.Data.MIMETYPE + " = ? OR "
                        + ContactsContract.Data.MIMETYPE + " = ?)",
                new String[]{id, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                String value = c.getString(1);
                // The query admits only SIP and e-mail rows, so any row whose MIME type is not
                // e-mail is treated as SIP.
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    result.add(value + " <-> " + context.getString(AppResources3.StringRes.contact_view_email));
                } else {
                    // The value is prefixed only when it lacks the "sip:" prefix: "1001" becomes
                    // "sip:1001 <-> SIP", while "sip:1001" is kept as it is.
                    result.add((value.startsWith("sip:") ? value : "sip:" + value) + " <-> SIP");
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public String toString() {
        // A contact with no name prints as "" rather than "null".
        return name != null ? name : "";
    }
}
