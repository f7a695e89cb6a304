/*
 * Drives the contact picker from the device contacts provider. reset and each search change close
 * the previous cursor, open a new one through ApiCompat.queryByIds, and give the view a new
 * CursorContactAdapter over it. The presenter is the adapter's click listener, so a tapped
 * position is loaded from that same cursor and reported to the result callback as the display name
 * and a map from each number to its label. In this presenter, a cursor is closed only right before
 * it is replaced.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter that lists contacts from the device's contacts provider.
 */
public class CursorContactPresenter implements ContactPickerContract.Presenter, ContactPickerFragment.ContactClickListener {

    private static final String TAG = CallPresenterImpl.class.getSimpleName();
    private Context context;
    private final ContactPickerContract.ContactPickerView view;
    private CursorContactAdapter adapter;
    private Cursor cursor;
    private ContactResultCallback resultCallback;

    public CursorContactPresenter(Context context,
                                  ContactPickerContract.ContactPickerView view, ContactResultCallback resultCallback) {
        this.context = context;
        this.view = view;
        this.view.attachPresenter(this);
        this.resultCallback = resultCallback;
    }

    @Override public void reset() {
        // Each reload closes the cursor from the previous query before opening a new one.
        if (cursor != null) {
            cursor.close();
        }
        // The second argument carries the search text; reset passes null for it.
        cursor = ApiCompat.queryByIds(
                context.getContentResolver(),
                null, null);
        if (view.isActive()) {
            // When the first load is empty, the error is shown and the search bar hidden, while
            // the empty cursor stays open and held.
            if (cursor.getCount() > 0) {
                adapter = new CursorContactAdapter(context, cursor, this);
                view.showAdapter(adapter);
                view.showSearchBar();
            } else {
                view.showError(context.getString(AppResources3.StringRes.no_contacts_available));
                view.hideSearchBar();
            }
        }
    }

    @Override public void onContactClicked(int index) {
        // The position indexes the cursor field, which the current adapter was built over at the
        // last reload.
        Contact contact = ApiCompat.loadContact(context, context.getContentResolver(), cursor, index);
        String displayName = contact.getDisplayName();
        Map<String, String> numbers = buildNumberMap(contact);
        if (view != null) {
            view.hideKeyboard();
        }
        if (resultCallback != null) {
            resultCallback.onContactChosen(displayName, numbers, false);
        }
    }

    /**
     * Returns a map of the contact's numbers to their labels.
     */
    private Map<String, String> buildNumberMap(Contact contact) {
        // Entries use the same " <-> " format as in CursorContactAdapter, but none are filtered
        // out. An unknown label is kept as its own text, and a missing one becomes "".
        contact.loadDetails(context.getContentResolver(), context);
        List<String> numbers = contact.getNumbers();
        // Keyed by formatted number, so two entries that format to the same number keep only the
        // later label.
        Map<String, String> map = new HashMap<>();
        for (String pair : numbers) {
            String[] parts = pair.split(" <-> ");
            String number = parts[0];
            String label = "";
            if (parts.length > 1) {
                label = parts[1];
            }
            if (number.startsWith("sip:")) {
                number = number.substring("sip:".length());
            }
            number = AppUtils.formatPhoneNumber(number);

            // Each branch stores the resource string that label just matched, so the stored value
            // equals label.
            if (label.equals(context.getString(AppResources3.StringRes.contact_view_phone_number))) {
                map.put(number, context.getString(AppResources3.StringRes.contact_view_phone_number));
            } else if (label.equals(context.getString(AppResources3.StringRes.contact_view_work_number))) {
                map.put(number, context.getString(AppResources3.StringRes.contact_view_work_number));
            } else if (label.equals(context.getString(AppResources3.StringRes.contact_view_mobile_number))) {
                map.put(number, context.getString(AppResources3.StringRes.contact_view_mobile_number));
            } else if (label.equals(context.getString(AppResources3.StringRes.contact_view_other_number))) {
                map.put(number, context.getString(AppResources3.StringRes.contact_view_other_number));
            } else if (label.equals(context.getString(AppResources3.StringRes.contact_view_sms_number))) {
                map.put(number, context.getString(AppResources3.StringRes.contact_view_sms_number));
            } else {
                map.put(number, label);
            }
        }

        return map;
    }

    @Override public void onSearchTextChanged(String query) {
        if (cursor != null) {
            cursor.close();
        }
        // The cursor is replaced even when the view is inactive.
        cursor = ApiCompat.queryByIds(
                context.getContentResolver(), query,
                null);
        if (view.isActive()) {
            // There is no empty check here. A search with no matches installs an empty adapter and
            // keeps the search bar visible, so the query can still be edited.
            adapter = new CursorContactAdapter(context, cursor, this);
            view.showAdapter(adapter);
        }
    }
}
