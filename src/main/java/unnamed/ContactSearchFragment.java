/*
 * Fills the contact form from its arguments. On save, it turns the form's text into a batch of
 * contacts-provider operations that SaveContactTask applies off the main thread. The task's result
 * comes back through onSaved, which clears the saving flag, records the outcome in
 * CallState.contactSaved and passes it to onSaveFinished, so a pending navigation is carried out
 * or dropped. An existing contact is changed through its first raw contact, and a contact with no
 * raw contact found is created anew. The form remembers the number it opened with, so a save
 * replaces that phone row instead of adding another.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.inc.inteam.R;

import org.linphone.RootMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's editor of a phone-book contact (ActivityTarget.EDIT_CONTACT): first name,
 * last name and one number or SIP address. It opens with the arguments "Contact" (the contact to
 * change) and "NewSipAdress" (a number or address to put in). save() writes the contact to the
 * device's phone book on a background task, then the main screen goes back to the contact list.
 */
public abstract class ContactSearchFragment extends ContactFormFragment {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText numberField;
    /**
     * The contact being edited, or null when the form creates a new one. Its id chooses the update
     * path in the task.
     */
    private Contact contact;
    /** The number the form started with, the row that a save of an existing contact changes. */
    private String originalNumber = "";
    /**
     * True from the start of a save task until onSaved; any save asked for in that time is
     * ignored.
     */
    private boolean saving;

    /** The colour resource of the form's buttons. */
    protected abstract int getThemeColor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_contact_editor, container, false);
        firstNameField = (EditText) view.findViewById(R.id.firstNameField);
        lastNameField = (EditText) view.findViewById(R.id.lastNameField);
        numberField = (EditText) view.findViewById(R.id.phoneNumberField);
        TextView cancelButton = (TextView) view.findViewById(R.id.editorCancelButton);
        TextView saveButton = (TextView) view.findViewById(R.id.contactSaveButton);
        int color = ContextCompat.getColor(inflater.getContext(), getThemeColor());
        cancelButton.setTextColor(color);
        saveButton.setTextColor(color);

        Bundle args = getArguments();
        if (args != null) {
            contact = (Contact) args.getSerializable("Contact");
            if (contact != null) {
                String fullName = contact.getFullName() != null ? contact.getFullName() : "";
                // The name splits at the first space: "Anna Maria Lee" gives first name "Anna" and
                // last name "Maria Lee". A name without a space goes wholly into the first name.
                int space = fullName.indexOf(' ');
                firstNameField.setText(space < 0 ? fullName : fullName.substring(0, space));
                lastNameField.setText(space < 0 ? "" : fullName.substring(space + 1));
                List<String> numbers = contact.getNumbersOrAddresses();
                if (numbers != null && !numbers.isEmpty()) {
                    // Only the contact's first number or address is shown and edited; its other
                    // entries are left untouched by a save.
                    originalNumber = numbers.get(0);
                    numberField.setText(originalNumber);
                }
            }
            // A new address replaces the shown number but not originalNumber, so saving an
            // existing contact rewrites its old first number with the new address.
            Object newAddress = args.get("NewSipAdress");
            if (newAddress != null) {
                numberField.setText(newAddress.toString());
            }
        }
        // The form counts as unsaved until it is saved or left with cancel.
        CallState.contactSaved = false;

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by cancel counts as saved, and the main activity forgets this form
                // before going back.
                CallState.contactSaved = true;
                if (getActivity() instanceof RootMainActivity) {
                    ((RootMainActivity) getActivity()).currentFragment = null;
                }
                getNavigator().goBack();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void save() {
        // While a task runs, save returns at once. A saveAndNavigate call in that time still
        // stores its target, so the running task's onSaveFinished carries it out.
        if (saving) {
            return;
        }
        String firstName = Decryptor.decrypt(firstNameField.getText().toString());
        String lastName = Decryptor.decrypt(lastNameField.getText().toString());
        String number = Decryptor.decrypt(numberField.getText().toString());
        // A form with neither name is refused before any write; an empty number is allowed.
        // onSaveFinished(false) drops a pending navigation, so the user stays on the form.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            Toast.makeText(getActivity(), R.string.message_contact_no_name, Toast.LENGTH_SHORT).show();
            onSaveFinished(false);
            return;
        }
        saving = true;
        // The application context lets the task reach the content resolver without holding the
        // activity. A null id sends the task down the insert path.
        new SaveContactTask(getActivity().getApplicationContext(), contact != null ? contact.getId() : null,
                firstName, lastName, number, originalNumber).execute();
    }

    private void onSaved(boolean success) {
        saving = false;
        CallState.contactSaved = success;
        // The task can end after the fragment has left its activity. The flags above are still
        // reset, but no toast or navigation follows.
        if (!isAdded()) {
            return;
        }
        if (!success) {
            Toast.makeText(getActivity(), R.string.message_contact_not_saved, Toast.LENGTH_SHORT).show();
        }
        // onSaveFinished runs first. Afterwards the list is shown only while the main activity
        // still has this form as its current fragment.
        onSaveFinished(success);
        // Without a navigation asked for through saveAndNavigate, a saved form returns to the list.
        if (success && getActivity() instanceof RootMainActivity
                && ((RootMainActivity) getActivity()).currentFragment == this) {
            ((RootMainActivity) getActivity()).currentFragment = null;
            getNavigator().showContacts();
        }
    }

    /** Writes the contact to the phone book: a new raw contact, or the name and number of one. */
    private class SaveContactTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String contactId;
        private final String firstName;
        private final String lastName;
        private final String number;
        private final String oldNumber;

        SaveContactTask(Context context, String contactId, String firstName, String lastName, String number, String oldNumber) {
            this.context = context;
            this.contactId = contactId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.number = number;
            this.oldNumber = oldNumber;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ContentResolver resolver = context.getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            try {
                // An id with no raw contact found falls back to creating a new contact, just as a
                // new form does.
                String rawContactId = contactId != null ? findRawContactId(resolver, contactId) : null;
                if (rawContactId == null) {
                    // The raw contact is inserted with no account. The data rows below take its id
                    // from the result of this first operation (back reference 0).
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                            .build());
                    // An empty number adds no phone row; a given number is stored as a mobile
                    // number.
                    if (!number.isEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build());
                    }
                } else {
                    // Only the structured-name row of that raw contact is updated.
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[]{rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                            .build());
                    // Example: a form opened with 111 and saved with 222 rewrites the 111 row to
                    // 222. A form opened without a number inserts a typed number as a new mobile
                    // row. An emptied field leaves the stored number as it is.
                    if (!number.isEmpty() && !oldNumber.isEmpty()) {
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND "
                                                + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                                        new String[]{rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, oldNumber})
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                .build());
                    } else if (!number.isEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build());
                    }
                }
                // The operations are applied together in one batch. Any exception from the lookup
                // or the batch is logged and reported as false.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                return true;
            } catch (Exception e) {
                Logger2.error("Saving the contact failed: " + e);
                return false;
            }
        }

        /**
         * Returns the first raw contact of the aggregate contact id, or null when it has none or
         * the query returns no cursor.
         */
        private String findRawContactId(ContentResolver resolver, String id) {
            Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{id}, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Runs on the main thread, where onSaved may show toasts and navigate.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            onSaved(success);
        }
    }
}
