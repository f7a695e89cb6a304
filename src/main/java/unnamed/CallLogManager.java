package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's call history: one row per call (CallLogEntry), kept in a SQLite database of its own
 * and filed under the account it belongs to (its owner), so that each account sees its own calls.
 * The SIP core adds a row when a call ends; the history screens read, filter and delete them.
 * Entries come back newest first.
 */
public final class CallLogManager {

    static final String DATABASE_NAME = "call_logs.db";
    static final int DATABASE_VERSION = 1;
    static final String TABLE = "call_logs";

    static final String COLUMN_ID = "call_id";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_OWNER = "owner";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_FROM_ADDRESS = "from_address";
    static final String COLUMN_FROM_NAME = "from_name";
    static final String COLUMN_FROM_DOMAIN = "from_domain";
    static final String COLUMN_TO_ADDRESS = "to_address";
    static final String COLUMN_TO_NAME = "to_name";
    static final String COLUMN_TO_DOMAIN = "to_domain";
    static final String COLUMN_DIRECTION = "direction";
    static final String COLUMN_STATUS = "status";
    static final String COLUMN_DATE = "date";
    static final String COLUMN_DETAILS = "details";

    static final String STATUS_MISSED = "Missed";

    public static final Companion Companion = new Companion();

    private CallLogManager() {
    }

    public static final class Companion {
        private DatabaseHelper helper;

        private Companion() {
        }

        /**
         * Stores a finished call. Returns false when the entry is null, has no call id, or a call
         * with that id is already stored.
         */
        public synchronized boolean insertCallLog(Context context, CallLogEntry entry) {
            if (entry == null || entry.getId() == null || entry.getId().isEmpty()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, entry.getId());
            values.put(COLUMN_TIMESTAMP, entry.getTimestamp());
            values.put(COLUMN_OWNER, entry.getOwnerKey());
            values.put(COLUMN_DURATION, entry.getDuration());
            values.put(COLUMN_FROM_ADDRESS, entry.getFromAddress());
            values.put(COLUMN_FROM_NAME, entry.getFromDisplayName());
            values.put(COLUMN_FROM_DOMAIN, entry.getFromDomain());
            values.put(COLUMN_TO_ADDRESS, entry.getToAddress());
            values.put(COLUMN_TO_NAME, entry.getToDisplayName());
            values.put(COLUMN_TO_DOMAIN, entry.getToDomain());
            values.put(COLUMN_DIRECTION, entry.getDirection());
            values.put(COLUMN_STATUS, entry.getStatus());
            values.put(COLUMN_DATE, entry.getStartDate());
            values.put(COLUMN_DETAILS, entry.getDetails());
            long row = database(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            return row != -1;
        }

        /**
         * The owner's calls, newest first: at most limit of them (no limit when limit is 0 or
         * less), only the missed ones when missedOnly is set.
         */
        public synchronized ArrayList<CallLogEntry> loadCallLogs(Context context, String owner, int limit, boolean missedOnly) {
            String selection = COLUMN_OWNER + " = ?";
            String[] args;
            if (missedOnly) {
                selection += " AND " + COLUMN_STATUS + " = ?";
                args = new String[]{owner == null ? "" : owner, STATUS_MISSED};
            } else {
                args = new String[]{owner == null ? "" : owner};
            }
            String orderBy = COLUMN_TIMESTAMP + " DESC";
            String limitClause = limit > 0 ? String.valueOf(limit) : null;
            ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
            Cursor cursor = database(context).query(TABLE, null, selection, args, null, null, orderBy, limitClause);
            try {
                while (cursor.moveToNext()) {
                    entries.add(readEntry(cursor));
                }
            } finally {
                cursor.close();
            }
            return entries;
        }

        /**
         * The entries to offer as recent calls: the first (newest) entry of each other party, in
         * the order given.
         */
        public List<CallLogEntry> getCallLogsForOwner(Context context, List<CallLogEntry> entries) {
            List<CallLogEntry> recent = new ArrayList<CallLogEntry>();
            if (entries == null) {
                return recent;
            }
            Set<String> seen = new LinkedHashSet<String>();
            for (CallLogEntry entry : entries) {
                if (entry != null && seen.add(entry.getNumber())) {
                    recent.add(entry);
                }
            }
            return recent;
        }

        /** Deletes one call. */
        public synchronized void deleteCallLog(Context context, String id) {
            database(context).delete(TABLE, COLUMN_ID + " = ?", new String[]{id == null ? "" : id});
        }

        /** Deletes all calls of the owner. */
        public synchronized void deleteCallLogsForOwner(Context context, String owner) {
            database(context).delete(TABLE, COLUMN_OWNER + " = ?", new String[]{owner == null ? "" : owner});
        }

        /**
         * Closes the database, which the next call opens again from the given context. The
         * application and the SIP service call it when they start, so that the stored calls are
         * read afresh by the process that starts.
         */
        public synchronized void resetCallLogs(Context context) {
            if (helper != null) {
                helper.close();
                helper = null;
            }
        }

        private SQLiteDatabase database(Context context) {
            if (helper == null) {
                helper = new DatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return helper.getWritableDatabase();
        }

        private static CallLogEntry readEntry(Cursor cursor) {
            return new CallLogEntry(
                    string(cursor, COLUMN_ID),
                    String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))),
                    string(cursor, COLUMN_OWNER),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION)),
                    string(cursor, COLUMN_FROM_ADDRESS),
                    string(cursor, COLUMN_FROM_NAME),
                    string(cursor, COLUMN_FROM_DOMAIN),
                    string(cursor, COLUMN_TO_ADDRESS),
                    string(cursor, COLUMN_TO_NAME),
                    string(cursor, COLUMN_TO_DOMAIN),
                    string(cursor, COLUMN_DIRECTION),
                    string(cursor, COLUMN_STATUS),
                    string(cursor, COLUMN_DATE),
                    string(cursor, COLUMN_DETAILS));
        }

        private static String string(Cursor cursor, String column) {
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_OWNER + " TEXT NOT NULL DEFAULT '', "
                    + COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_FROM_ADDRESS + " TEXT, "
                    + COLUMN_FROM_NAME + " TEXT, "
                    + COLUMN_FROM_DOMAIN + " TEXT, "
                    + COLUMN_TO_ADDRESS + " TEXT, "
                    + COLUMN_TO_NAME + " TEXT, "
                    + COLUMN_TO_DOMAIN + " TEXT, "
                    + COLUMN_DIRECTION + " TEXT, "
                    + COLUMN_STATUS + " TEXT, "
                    + COLUMN_DATE + " TEXT, "
                    + COLUMN_DETAILS + " TEXT)");
            db.execSQL("CREATE INDEX " + TABLE + "_owner ON " + TABLE + " (" + COLUMN_OWNER + ", " + COLUMN_TIMESTAMP + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
