package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The phonebook of the user's organisation, kept in memory for the contact screens and the call
 * screens' name lookups.
 *
 * It is loaded from the server: with feature four from the numbering-plan server ("getContact"
 * over the legacy protocol, read by ContactFeedParser), otherwise from the IM server's phonebook
 * (PhonebookService, a JSON list whose entries carry the server's field names). A load
 * replaces the list as a whole, sorts it and refreshes the screens that show it. The server's
 * command channel asks for a reload when the phonebook changes.
 */
public final class ContactsRegistry {

    private static ContactsRegistry instance;

    private final Context context;
    private volatile List<ContactDetails2> contacts = Collections.emptyList();
    private boolean loading;
    private boolean loaded;

    private ContactsRegistry(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ContactsRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsRegistry(context);
        }
        return instance;
    }

    /** The phonebook as last loaded; empty until a load succeeds. The list may be sorted in place. */
    public List<ContactDetails2> getContacts(Context context) {
        return contacts;
    }

    /**
     * Loads the phonebook after a sign-in, when asked to (force), or when none has been loaded
     * yet in this process.
     */
    public void syncPhonebook(Context context, boolean userSignedIn, boolean force) {
        if (userSignedIn || force || !loaded) {
            reload(context, force, AppModule.isFeatureFour());
        }
    }

    /**
     * Loads the phonebook again from the server that holds it (see the class comment). A load
     * already running is not repeated unless force is set.
     */
    public void reload(Context context, boolean force, boolean featureFour) {
        synchronized (this) {
            if (loading && !force) {
                return;
            }
            loading = true;
        }
        if (featureFour) {
            loadFromNumberingPlan(context);
        } else {
            loadFromImServer(context);
        }
    }

    private void loadFromNumberingPlan(Context context) {
        ServerClient client = new ServerClient(context, ProfileStore.getAddress(context),
                String.valueOf(ServerClient.DEFAULT_PORT), ProfileStore.getUsername(context),
                ProfileStore.getPassword(context));
        client.requestText("getContact", "", new ServerClient.TextCallback() {
            @Override
            public void onTextResult(String text) {
                List parsed = null;
                try {
                    parsed = new ContactFeedParser().parse(new StringReader(text));
                } catch (Exception e) {
                    Logger2.error("Phonebook reply not readable: " + e);
                }
                List<ContactDetails2> result = new ArrayList<ContactDetails2>();
                if (parsed != null) {
                    for (Object item : parsed) {
                        if (item instanceof ContactDetails2) {
                            result.add((ContactDetails2) item);
                        }
                    }
                }
                finish(parsed != null ? result : null);
            }

            @Override
            public void onError(String errorMessage) {
                Logger2.error("Phonebook not loaded: " + errorMessage);
                finish(null);
            }
        });
    }

    private void loadFromImServer(Context context) {
        PhonebookService.fetchPhonebook(context, new PhonebookService.PhonebookCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                storeRecords(context, response);
                finish(readList(response));
            }

            @Override
            public void onFailure(String msg) {
                Logger2.error("Phonebook not loaded: " + msg);
                finish(null);
            }
        });
    }

    /** A failed load (null) keeps the list that is there. */
    private void finish(List<ContactDetails2> result) {
        synchronized (this) {
            loading = false;
            if (result == null) {
                return;
            }
            contacts = result;
            loaded = true;
        }
        LinphoneManager.sortContacts(context);
        LinphoneManager.postContactRefresh();
    }

    /**
     * The IM server's records go into the phonebook table that the contact screens read
     * (ContactDatabase), each field under the column SelectedContact stores it in; the table then
     * holds the list's records only.
     */
    static void storeRecords(Context context, JSONObject response) {
        JSONArray list = response != null && response.optBoolean("success", false) ? response.optJSONArray("list") : null;
        if (list == null) {
            return;
        }
        SQLiteDatabase db = new ContactDatabase(context).getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("contacts", null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null || item.optString("id", "").isEmpty()) {
                    continue;
                }
                ContentValues values = new ContentValues();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (ContactFeedParser.isContactField(key)) {
                        values.put(ContactFeedParser.normalizeFieldName(key), item.optString(key, ""));
                    }
                }
                db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The entries of a reply {success: true, list: [...]} ("data" is read as well), or null when
     * the reply is not a success.
     */
    static List<ContactDetails2> readList(JSONObject response) {
        if (response == null || !response.optBoolean("success", false)) {
            return null;
        }
        JSONArray list = response.optJSONArray("list");
        if (list == null) {
            list = response.optJSONArray("data");
        }
        List<ContactDetails2> result = new ArrayList<ContactDetails2>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ContactDetails2 contact = new ContactDetails2();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                setField(contact, ContactFeedParser.normalizeFieldName(key), item.optString(key, ""));
            }
            result.add(contact);
        }
        return result;
    }

    /**
     * Stores one field, named as ContactFeedParser.normalizeFieldName gives it, under the same
     * property as ContactFeedParser does for the feed's tag of that field.
     */
    static void setField(ContactDetails2 contact, String name, String value) {
        switch (name) {
            case "id": contact.setPhotoUri(value); break;
            case "firstname": contact.setFirstName(value); break;
            case "lastname": contact.setLastName(value); break;
            case "FirstNamePronunciation": contact.setRingtone(value); break;
            case "LastNamePronunciation": contact.setGroupName(value); break;
            case "othername": contact.setPhone(value); break;
            case "nametitle": contact.setEmail(value); break;
            case "company": contact.setStreet(value); break;
            case "department": contact.setCity(value); break;
            case "jobtitle": contact.setRegion(value); break;
            case "PhoneNumber": contact.setPostalCode(value); break;
            case "MobileNumber": contact.setCountry(value); break;
            case "OtherNumber": contact.setCompany(value); break;
            case "fax": contact.setNote(value); break;
            case "email": contact.setWebsite(value); break;
            case "location": contact.setBirthday(value); break;
            case "recordtype": contact.setNickname(value); break;
            case "recordowner": contact.setSipAddress(value); break;
            default: break;
        }
    }
}
