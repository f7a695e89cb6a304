package com.welsanor.inteam.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the contacts tests share: waiting on the main looper and reading the shown lists. */
final class ContactsFlow {
    private ContactsFlow() {
    }

    /** Runs the main looper until {@code condition} holds (20 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
            // the phone's clock runs on meanwhile: messages posted with a delay come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        throw new AssertionError("timed out");
    }

    /** The phone's contacts provider, empty (Robolectric registers none): no device contacts. */
    public static class EmptyDeviceContacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                             String[] args, String sortOrder) {
            return new android.database.MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void installDeviceContacts() {
        org.robolectric.Robolectric.setupContentProvider(EmptyDeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** The phone's contacts provider over an in-memory SQLite copy of its contacts and data tables. */
    public static class DeviceContacts extends EmptyDeviceContacts {
        static final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                             String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("data")) {
                return db.query("data", projection, selection, args, null, null, sortOrder);
            }
            return path.size() > 1 ? db.query("contacts", projection, "_id = ?", new String[] {path.get(1)}, null, null, null)
                    : db.query("contacts", projection, selection, args, null, null, sortOrder);
        }
    }

    /** Installs the phone's contacts provider holding the given name and mobile number pairs. */
    static void installDeviceContacts(String... namesAndNumbers) {
        DeviceContacts.db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name, photo_uri, has_phone_number)");
        DeviceContacts.db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype, data1, data2, data7, data9)");
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            DeviceContacts.db.execSQL("INSERT INTO contacts (display_name, has_phone_number) VALUES (?, 1)", new Object[] {namesAndNumbers[i]});
            DeviceContacts.db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (last_insert_rowid(), ?, ?, ?)",
                    new Object[] {android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, namesAndNumbers[i + 1],
                            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        }
        org.robolectric.Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles (R.id.tvTitle) of the rows of the list {@code listId} shown in {@code activity}. */
    static List<String> titles(Activity activity, int listId) {
        RecyclerView rv = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }
}
