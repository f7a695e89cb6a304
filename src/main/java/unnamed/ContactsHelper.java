package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.List;

/**
 * The address-book helpers ApiCompat uses from SDK 9 on. They read and write the same
 * ContactsContract tables as LegacyContactsHelper; the contact cursor also takes a name filter.
 */
public class ContactsHelper extends LegacyContactsHelper {

    private ContactsHelper() {
    }

    /** Contacts whose name contains nameFilter (any for null), limited to ids (any for null). */
    public static Cursor queryByIds(ContentResolver cr, String nameFilter, List<String> ids) {
        return LegacyContactsHelper.queryByIds(cr, nameFilter, ids);
    }
}
