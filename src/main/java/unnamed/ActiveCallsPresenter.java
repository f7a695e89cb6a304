/*
 * Presents the calls of one account in the contact picker and reports a chosen call back as a
 * contact. reset() reloads the call list and gives the view either a new adapter or an error
 * message. Clicks index into that same list, so reset() must run before any click. Search is not
 * offered: the bar is hidden and text changes are ignored.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Picker presenter for the active call picker.
 */

public class ActiveCallsPresenter implements ContactPickerContract.Presenter, ContactPickerFragment.ContactClickListener {
    private static final String TAG = "vt";
    private final ContactPickerContract.ContactPickerView view;
    private Context context;
    private ActiveCallAdapter adapter;
    private LinphoneCore core;
    private String accountAddress;
    private List<LinphoneCall> calls;
    private ContactPickerContract.Presenter.ContactResultCallback callback;

    public ActiveCallsPresenter(Context context, ContactPickerContract.ContactPickerView view,
                                LinphoneCore core, String accountAddress,
                                ContactPickerContract.Presenter.ContactResultCallback callback) {
        this.context = context;
        this.view = view;
        // The view receives this presenter before the core, account and callback fields are set.
        view.attachPresenter(this);
        this.core = core;
        this.accountAddress = accountAddress;
        this.callback = callback;
    }

    @Override
    public void reset() {
        calls = CallListHelper.getCallsForAccount(core, accountAddress);

        if (view.isActive()) {
            if (calls.size() > 0) {
                adapter = new ActiveCallAdapter(context, calls, this);
                view.showAdapter(adapter);
            } else {
                view.showError(context.getString(R.string.no_active_calls));
            }
            // Runs whether or not any calls were found.
            view.hideSearchBar();
        }
    }

    @Override
    public void onSearchTextChanged(String text) {
        // Not supported.
    }

    @Override
    public void onContactClicked(int position) {
        // the selected call item in the active call picker
        LinphoneCall call = calls.get(position);
        String displayName = CallUtils.getDisplayName(context, call);
        String address = call.getRemoteAddress().getUserName();

        Map<String, String> numbers = new HashMap<>();
        // The remote user name is the only key, mapped to an empty string, so the callback always
        // gets a one-entry map.
        numbers.put(address, "");

        if (view != null)
            view.hideKeyboard();

        // The final argument is true here, while the call history picker passes false.
        if (callback != null)
            callback.onContactChosen(displayName, numbers, true);
    }

}
