/*
 * Presents the device call history in the contact picker and reports a chosen entry as a contact.
 * reset() builds the list in two steps, loading owner entries and then passing them through the
 * call log manager. It then shows either an adapter or an error. Clicks index into that list, so
 * reset() must come first; searching is not supported.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHistoryPresenter implements ContactPickerContract.Presenter, ContactPickerFragment.ContactClickListener {
    private static final String TAG = "vv";
    private final ContactPickerContract.ContactPickerView view;
    private Context context;
    private CallHistoryAdapter adapter;
    private List<CallLogEntry> history;
    private ContactPickerContract.Presenter.ContactResultCallback callback;

    public CallHistoryPresenter(Context context, ContactPickerContract.ContactPickerView view,
                                ContactPickerContract.Presenter.ContactResultCallback callback) {
        this.context = context;
        this.view = view;
        view.attachPresenter(this);
        this.callback = callback;
    }

    @Override
    public void reset() {
        // The AppModule feature flag is passed straight through to the entry query.
        List<CallLogEntry> entries = CallLogEntry.getEntriesForOwner(context, AppModule.isFeatureFour());
        history = CallLogManager.Companion.getCallLogsForOwner(context, entries);

        if (view.isActive()) {
            if (history.size() > 0) {
                adapter = new CallHistoryAdapter(context, history, this);
                view.showAdapter(adapter);
            } else {
                view.showError(context.getString(R.string.no_call_history));
            }
            // Hidden whether the list is empty or not.
            view.hideSearchBar();
        }
    }

    @Override
    public void onSearchTextChanged(String text) {
        // Nothing for now
    }

    @Override
    public void onContactClicked(int position) {
        CallLogEntry entry = history.get(position);
        String displayName = entry.getDisplayName();
        String address = entry.getAddress();

        Map<String, String> numbers = new HashMap<>();
        // The address becomes the single key with an empty value; unlike the active call picker,
        // the last callback argument is false.
        numbers.put(address, "");

        if (view != null)
            view.hideKeyboard();

        if (callback != null)
            callback.onContactChosen(displayName, numbers, false);
    }
}
