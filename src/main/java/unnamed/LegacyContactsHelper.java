package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Display;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The address-book and device helpers ApiCompat uses from SDK 5 on (ContactsContract): contact
 * intents, name and id lookups, contact cursors and photos, batched contact writes, and the
 * audio and display helpers of the oldest devices. ContactsHelper builds on it for SDK 9 on.
 */
public class LegacyContactsHelper {

    static final String[] CONTACT_COLUMNS = new String[]{ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};

    protected LegacyContactsHelper() {
    }

    /** An intent that runs action (e.g. ACTION_EDIT) on the contact with that id. */
    public static Intent buildIntent(String action, String contactId) {
        Intent intent = new Intent(action);
        if (contactId != null) {
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
        }
        return intent;
    }

    /** Opens the contact with that id for editing, with the SIP address offered as a new entry. */
    public static Intent buildPresenceIntent(int contactId, String sipAddress) {
        Intent intent = new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        intent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, sipAddress);
        return intent;
    }

    /** Display names of the contacts whose name contains constraint. */
    public static List<String> queryNames(String constraint, ContentResolver cr, Context context) {
        List<String> names = new ArrayList<String>();
        Cursor c = queryByIds(cr, constraint, null);
        if (c == null) {
            return names;
        }
        try {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
        } finally {
            c.close();
        }
        return names;
    }

    /** The contacts with the given ids (every contact for null), sorted by name. */
    public static Cursor queryByIds(ContentResolver cr, List<String> ids) {
        return queryByIds(cr, null, ids);
    }

    /**
     * Contacts with a phone number whose name contains nameFilter (any for null or ""), limited to
     * the given ids (any for null), sorted by name.
     */
    static Cursor queryByIds(ContentResolver cr, String nameFilter, List<String> ids) {
        StringBuilder selection = new StringBuilder(ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1");
        List<String> args = new ArrayList<String>();
        if (nameFilter != null && !nameFilter.isEmpty()) {
            selection.append(" AND ").append(ContactsContract.Contacts.DISPLAY_NAME).append(" LIKE ?");
            args.add("%" + nameFilter + "%");
        }
        if (ids != null) {
            selection.append(" AND ").append(ContactsContract.Contacts._ID).append(" IN (");
            for (int i = 0; i < ids.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(ids.get(i));
            }
            selection.append(")");
        }
        return cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_COLUMNS, selection.toString(),
                args.toArray(new String[args.size()]), ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
    }

    /** The contact at position of a cursor from queryByIds, or null when there is none. */
    public static Contact loadContact(Context context, ContentResolver cr, Cursor c, int position) {
        if (c == null || !c.moveToPosition(position)) {
            return null;
        }
        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String photo = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        return new Contact(id, name, photo != null ? Uri.parse(photo) : null, null);
    }

    /** The photo of the contact with that id, or null. */
    public static InputStream openPhoto(ContentResolver cr, String contactId) {
        if (contactId == null) {
            return null;
        }
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
    }

    /** The name of the contact with that id (or lookup key), or null. */
    public static String lookupDisplayName(Context context, ContentResolver cr, String lookupKey) {
        String id = lookupContactId(cr, lookupKey);
        if (id == null) {
            return null;
        }
        Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The id of the contact with that lookup key; a numeric key is taken as the id itself. */
    public static String lookupContactId(ContentResolver cr, String lookupKey) {
        if (lookupKey == null) {
            return null;
        }
        if (lookupKey.matches("\\d+")) {
            return lookupKey;
        }
        Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The display rotation in degrees' index (Surface.ROTATION_*), as old devices report it. */
    @SuppressWarnings("deprecation")
    public static int getDisplayRotation(Display display) {
        return display.getOrientation();
    }

    /** Writes the queued operations to the address book; a failure is logged. */
    public static void applyOperations(Context context, ArrayList<ContentProviderOperation> operationList, String type) {
        applyOperationsWithTag(context, operationList, type, null);
    }

    public static void applyOperationsWithTag(Context context, ArrayList<ContentProviderOperation> operationList,
                                              String type, String tag) {
        if (operationList == null || operationList.isEmpty()) {
            return;
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            Logger2.error(e, "Cannot write contacts of account type " + type + (tag != null ? " (" + tag + ")" : ""));
        }
    }

    /** Queues a new raw contact of account type and name tag, with userName as its name and SIP address. */
    public static void queueOperationsFull(ArrayList<ContentProviderOperation> operationList, String userName,
                                           String type, String tag) {
        int rawContact = operationList.size();
        queueOperations(operationList, type, tag);
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userName)
                .build());
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, userName)
                .build());
    }

    /** Queues a new raw contact of account type and name tag. */
    public static void queueOperations(ArrayList<ContentProviderOperation> operationList, String type, String tag) {
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, tag)
                .build());
    }

    /** Old devices route call audio through the in-call mode. */
    public static void configureAudio(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_IN_CALL);
    }
}
