/*
 * A ContentProvider registered under the contacts authority that answers every query with an empty
 * cursor and accepts no writes: insert gives null, delete and update change 0 rows. Code that
 * reads the phone's contacts then finds an empty list instead of no provider.
 */
package com.welsanor.inteam.calls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import org.robolectric.Robolectric;

/** The phone's contacts provider with no contacts (Robolectric registers none; a phone always has one). */
public class PhoneContacts extends ContentProvider {

    /** Registers the empty provider for this test's app. */
    static void installEmpty() {
        // Must run before the code that queries contacts, or the query has no provider to resolve.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // True tells the framework the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor has the asked columns, or only _ID when none are asked, and always zero rows.
        return new MatrixCursor(projection != null ? projection : new String[] {ContactsContract.Contacts._ID});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
