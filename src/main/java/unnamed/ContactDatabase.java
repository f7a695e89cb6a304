package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The phonebook: one row of the "contacts" table (columns named as ContactFeedParser normalises
 * the server's fields) and the helper that reads and writes that table. A new instance is an
 * empty contact bound to the database; the finders return filled instances. Rows a user creates
 * carry recordType "User" and the user as recordOwner.
 */
public class ContactDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "contacts";

    /** "new" while the editor creates a contact, "edit" while it edits SelectedContact's one. */
    public static String lastSyncToken = "";
    /** A number handed to the editor of a new contact ("" when none). */
    public static String lastSyncStamp = "";
    /** The employeeType of students (university directory entries). */
    public static String studentType = "Student";

    /** Told when this contact is saved or deleted. */
    public interface ContactChangeListener {
        void onContactChanged(ContactDatabase contact);
    }

    private final Context context;
    public ContactChangeListener listener;
    /** The helper whose connection this contact reads and writes through (itself unless loaded by a finder). */
    private ContactDatabase store = this;

    public String contactId;
    private String firstName = "";
    private String lastName = "";
    private String fullName = "";
    public String firstNamePronunciation = "";
    public String lastNamePronunciation = "";
    public String imUser = "";
    public String otherName = "";
    public String nameTitle = "";
    public String company = "";
    public String department = "";
    public String jobTitle = "";
    public String phoneNumber = "";
    public String mobileNumber = "";
    public String otherNumber = "";
    public String smsNumber = "";
    public String fax = "";
    public String email = "";
    public String location = "";
    public String recordType = "";
    public String recordOwner = "";
    public String employeeType = "";
    public String faculty = "";
    public String uchatDepartment = "";
    public String studyProgramme = "";
    public String studyYear = "";
    public String studyLevel = "";

    public ContactDatabase(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id TEXT PRIMARY KEY, firstname TEXT, lastname TEXT, "
                + "fullname TEXT, FirstNamePronunciation TEXT, LastNamePronunciation TEXT, imUser TEXT, othername TEXT, "
                + "nametitle TEXT, company TEXT, department TEXT, jobtitle TEXT, PhoneNumber TEXT, MobileNumber TEXT, "
                + "OtherNumber TEXT, SMSNumber TEXT, fax TEXT, email TEXT, location TEXT, recordtype TEXT, "
                + "recordowner TEXT, employeetype TEXT, faculty TEXT, uchatdepartment TEXT, studyprogramme TEXT, "
                + "studyyear TEXT, studylevel TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName != null ? firstName : "";
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName != null ? lastName : "";
    }

    /** The full name the directory gives, "" when it gives none (then first and last are used). */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName != null ? fullName : "";
    }

    /** True for a contact the current user created (not a directory entry). */
    public boolean isOwnRecord() {
        return "User".equalsIgnoreCase(recordType)
                && recordOwner != null && recordOwner.equals(ProfileStore.getUsername(context));
    }

    /** The name shown for the contact: the full name, else first and last in the sort order set. */
    @Override
    public String toString() {
        if (!fullName.isEmpty()) {
            return fullName;
        }
        String name = ContactSortOptionsFragment.loadSortOrder(context) == 0
                ? firstName + " " + lastName : lastName + " " + firstName;
        return name.trim();
    }

    // Writing

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("id", contactId);
        values.put("firstname", firstName);
        values.put("lastname", lastName);
        values.put("fullname", fullName);
        values.put("FirstNamePronunciation", firstNamePronunciation);
        values.put("LastNamePronunciation", lastNamePronunciation);
        values.put("imUser", imUser);
        values.put("othername", otherName);
        values.put("nametitle", nameTitle);
        values.put("company", company);
        values.put("department", department);
        values.put("jobtitle", jobTitle);
        values.put("PhoneNumber", phoneNumber);
        values.put("MobileNumber", mobileNumber);
        values.put("OtherNumber", otherNumber);
        values.put("SMSNumber", smsNumber);
        values.put("fax", fax);
        values.put("email", email);
        values.put("location", location);
        values.put("recordtype", recordType);
        values.put("recordowner", recordOwner);
        values.put("employeetype", employeeType);
        values.put("faculty", faculty);
        values.put("uchatdepartment", uchatDepartment);
        values.put("studyprogramme", studyProgramme);
        values.put("studyyear", studyYear);
        values.put("studylevel", studyLevel);
        return values;
    }

    /** Adds the contact (a new id when it has none); true when the row was written. */
    public boolean insert() {
        if (contactId == null || contactId.isEmpty()) {
            contactId = UUID.randomUUID().toString();
        }
        boolean inserted = store.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(),
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
        notifyChanged(inserted);
        return inserted;
    }

    /** Rewrites the row with this contact's id; true when a row matched. */
    public boolean update() {
        if (contactId == null) {
            return false;
        }
        boolean updated = store.getWritableDatabase().update(TABLE, toValues(), "id = ?", new String[]{contactId}) > 0;
        notifyChanged(updated);
        return updated;
    }

    /** Removes the row with this contact's id; true when a row matched. */
    public boolean delete() {
        if (contactId == null) {
            return false;
        }
        boolean deleted = store.getWritableDatabase().delete(TABLE, "id = ?", new String[]{contactId}) > 0;
        notifyChanged(deleted);
        return deleted;
    }

    private void notifyChanged(boolean changed) {
        if (changed && listener != null) {
            listener.onContactChanged(this);
        }
    }

    // Reading

    private ContactDatabase fromCursor(Cursor c) {
        ContactDatabase contact = new ContactDatabase(context);
        contact.store = store;
        contact.contactId = text(c, "id");
        contact.firstName = text(c, "firstname");
        contact.lastName = text(c, "lastname");
        contact.fullName = text(c, "fullname");
        contact.firstNamePronunciation = text(c, "FirstNamePronunciation");
        contact.lastNamePronunciation = text(c, "LastNamePronunciation");
        contact.imUser = text(c, "imUser");
        contact.otherName = text(c, "othername");
        contact.nameTitle = text(c, "nametitle");
        contact.company = text(c, "company");
        contact.department = text(c, "department");
        contact.jobTitle = text(c, "jobtitle");
        contact.phoneNumber = text(c, "PhoneNumber");
        contact.mobileNumber = text(c, "MobileNumber");
        contact.otherNumber = text(c, "OtherNumber");
        contact.smsNumber = text(c, "SMSNumber");
        contact.fax = text(c, "fax");
        contact.email = text(c, "email");
        contact.location = text(c, "location");
        contact.recordType = text(c, "recordtype");
        contact.recordOwner = text(c, "recordowner");
        contact.employeeType = text(c, "employeetype");
        contact.faculty = text(c, "faculty");
        contact.uchatDepartment = text(c, "uchatdepartment");
        contact.studyProgramme = text(c, "studyprogramme");
        contact.studyYear = text(c, "studyyear");
        contact.studyLevel = text(c, "studylevel");
        return contact;
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        String value = index >= 0 ? c.getString(index) : null;
        return value != null ? value : "";
    }

    private ArrayList<ContactDatabase> query(String selection, String[] args) {
        ArrayList<ContactDatabase> result = new ArrayList<ContactDatabase>();
        Cursor c = store.getReadableDatabase().query(TABLE, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public ContactDatabase findById(String id) {
        List<ContactDatabase> found = query("id = ?", new String[]{id});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The contact whose IM user is the given one, else the first whose phone, mobile, other or SMS
     * number is it (a caller's extension or number); null when none matches.
     */
    public ContactDatabase findByImUser(String user) {
        if (user == null || user.isEmpty()) {
            return null;
        }
        List<ContactDatabase> found = query("imUser = ?", new String[]{user});
        if (found.isEmpty()) {
            found = query("PhoneNumber = ? OR MobileNumber = ? OR OtherNumber = ? OR SMSNumber = ?",
                    new String[]{user, user, user, user});
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** The name of the contact findByImUser finds, else null. */
    public String findDisplayName(String user) {
        ContactDatabase contact = findByImUser(user);
        if (contact == null) {
            return null;
        }
        String name = contact.toString();
        return name.isEmpty() ? null : name;
    }

    /**
     * Contacts whose name, company or a number contains query (every contact for ""), sorted by
     * name in the sort order set.
     */
    public ArrayList<ContactDatabase> searchContacts(String query) {
        String like = "%" + (query != null ? query : "") + "%";
        ArrayList<ContactDatabase> result = query("firstname LIKE ? OR lastname LIKE ? OR fullname LIKE ? OR company LIKE ? "
                + "OR PhoneNumber LIKE ? OR MobileNumber LIKE ? OR OtherNumber LIKE ? OR SMSNumber LIKE ?",
                new String[]{like, like, like, like, like, like, like, like});
        Collections.sort(result, new Comparator<ContactDatabase>() {
            @Override
            public int compare(ContactDatabase a, ContactDatabase b) {
                return a.toString().compareToIgnoreCase(b.toString());
            }
        });
        return result;
    }

    /** Contacts that have an IM user and match query, as chat address book entries. */
    public ArrayList<ContactEntry> searchIms(String query) {
        ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
        for (ContactDatabase contact : searchContacts(query)) {
            if (contact.imUser == null || contact.imUser.isEmpty()) {
                continue;
            }
            int at = contact.imUser.indexOf('@');
            String domain = at >= 0 ? contact.imUser.substring(at + 1) : ProfileStore.getAddress(context);
            // the chat screens read the IM user as the entry's display name (other_id, member jids)
            entries.add(new ContactEntry(contact.imUser, domain, contact.imUser));
        }
        return entries;
    }
}
