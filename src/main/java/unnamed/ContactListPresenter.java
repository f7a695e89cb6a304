/*
 * Drives the contact picker from the local contact database. reset and each search change call
 * searchContacts, keep the returned list, and give the view a new ContactListAdapter built over
 * that same list. The presenter is also the adapter's click listener, so a tapped position indexes
 * into the list it last loaded. The chosen contact goes to the result callback as a display name
 * plus a map from each number to its label.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter that lists contacts from the local contact database.
 */
public class ContactListPresenter implements ContactPickerContract.Presenter, ContactPickerFragment.ContactClickListener {

    private static final String TAG = "wm";
    private Context context;
    private final ContactPickerContract.ContactPickerView view;
    private ContactListAdapter adapter;
    private List<ContactDatabase> contacts;
    private ContactResultCallback resultCallback;

    public ContactListPresenter(Context context,
                                ContactPickerContract.ContactPickerView view, ContactResultCallback resultCallback) {
        this.context = context;
        this.view = view;
        // Registers with the view before the callback is stored; ContactPickerFragment then calls
        // reset from onResume.
        this.view.attachPresenter(this);
        this.resultCallback = resultCallback;
    }

    @Override
    public void reset() {
        ContactDatabase db = new ContactDatabase(context);
        // The list is stored even when the view is inactive, so later taps index into this result.
        contacts = db.searchContacts("");
        if (view.isActive()) {
            // An empty first load shows the error and hides the search bar, since there is nothing
            // to filter. A later search that finds nothing still installs an empty adapter
            // instead.
            if (contacts.size() > 0) {
                adapter = new ContactListAdapter(context, contacts, this);
                view.showAdapter(adapter);
                view.showSearchBar();
            } else {
                view.showError(context.getString(AppResources3.StringRes.no_contacts_available));
                view.hideSearchBar();
            }
        }
    }

    @Override
    public void onContactClicked(int index) {
        // index comes from the adapter built over this same list, so it matches as long as
        // contacts has not been replaced since the rows were bound.
        ContactDatabase contact = contacts.get(index);

        String displayName = formatDisplayName(contact);
        Map<String, String> numbers = buildNumberLabels(contact);

        if (view != null) {
            view.hideKeyboard();
        }
        if (resultCallback != null) {
            // This presenter always passes false as the third argument.
            resultCallback.onContactChosen(displayName, numbers, false);
        }
    }

    /**
     * Builds the contact's display name depending on the sort order.
     */
    private String formatDisplayName(ContactDatabase contact) {
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();

        // Uses the same ordering rule as ContactListAdapter.bindContactName, so the returned name
        // matches the row's title.
        int sortOrder = ContactSortOptionsFragment.loadSortOrder(context);

        if (sortOrder == 0) {
            return ((firstName.length() > 0 ? firstName : "") + " " + (lastName.length() > 0 ? lastName : "")).trim();
        } else {
            return ((lastName.length() > 0 ? lastName : "") + " " + (firstName.length() > 0 ? firstName : "")).trim();
        }
    }

    /**
     * Add contact number to a map, along with a label that tells its nature (phone, mobile, other, SMS)
     *
     * @param contact Contact data set
     */
    private Map<String, String> buildNumberLabels(ContactDatabase contact) {
        // Keyed by number, so two fields holding the same number become one entry with the later
        // label; for example, mobile and SMS both "555" leave only the SMS label. HashMap keeps no
        // defined order.
        Map<String, String> numbers = new HashMap<>();

        if (!contact.phoneNumber.isEmpty()) {
            numbers.put(contact.phoneNumber, context.getString(AppResources3.StringRes.contact_view_phone_number));
        }

        if (!contact.mobileNumber.isEmpty()) {
            numbers.put(contact.mobileNumber, context.getString(AppResources3.StringRes.contact_view_mobile_number));
        }

        if (!contact.otherNumber.isEmpty()) {
            numbers.put(contact.otherNumber, context.getString(AppResources3.StringRes.contact_view_other_number));
        }

        if (!contact.smsNumber.isEmpty()) {
            numbers.put(contact.smsNumber, context.getString(AppResources3.StringRes.contact_view_sms_number));
        }
        return numbers;
    }

    @Override
    public void onSearchTextChanged(String query) {
        ContactDatabase db = new ContactDatabase(context);
        // Replaces contacts so later taps index into the filtered list. Unlike reset, an empty
        // result still installs an adapter, and the search bar is left as it is.
        contacts = db.searchContacts(query);
        if (view.isActive()) {
            adapter = new ContactListAdapter(context, contacts, this);
            view.showAdapter(adapter);
        }
    }
}
