/*
 * Fragment that shows the picker: a search field above a RecyclerView of contacts, with an error
 * text shown in place of the list when the presenter reports none. Views are looked up in
 * onActivityCreated. From then on, each edit of the search field goes to the presenter, and
 * onResume asks the presenter to reset. The presenter drives the fragment through showAdapter and
 * showError, which switch visibility between the list and the error text, and through the search
 * bar and keyboard calls. With a null presenter, search and resume do nothing.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.view.ViewCompat;

/**
 * Renders contacts.
 */

public class ContactPickerFragment extends BaseFragment2 implements ContactPickerContract.ContactPickerView {

    protected RecyclerView contactsList;

    private EditText searchInput;
    private RecyclerView.Adapter adapter;
    private TextView errorText;
    protected ContactPickerContract.Presenter presenter;

    /**
     * Receives the presenter from its constructor.
     */
    @Override
    public void attachPresenter(ContactPickerContract.Presenter presenter) {
        // Delegates to setPresenter, the only place the field is written.
        setPresenter((ContactPickerContract.Presenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources3.LayoutRes.fragment_contact_picker, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        searchInput = (EditText) getView().findViewById(AppResources3.IdRes.edtSearch);
        errorText = (TextView) getView().findViewById(AppResources3.IdRes.tvError);
        contactsList = (RecyclerView) getView().findViewById(AppResources3.IdRes.rvContacts);
        // A layout manager must be set before any adapter can lay out rows; this one stacks them
        // vertically.
        contactsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // ViewCompat does nothing on platform versions without elevation.
        ViewCompat.setElevation(searchInput, 1f);
        // The watcher is added only after the views are found, so a search it triggers finds
        // contactsList and errorText already set.
        searchInput.addTextChangedListener(searchWatcher);
    }

    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        // Only this callback acts. It sends the field's whole current text, not just the edited
        // part, so each keystroke starts a full new search.
        @Override
        public void afterTextChanged(Editable editable) {
            if (presenter != null) {
                presenter.onSearchTextChanged(searchInput.getText().toString());
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded guards getActivity, which can be null when the hint changes before the fragment
        // is attached.
        if (isAdded() && isVisibleToUser) {
            AppUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // Reloads on every resume so the list reflects contacts changed while the screen was
            // away.
            presenter.reset();
        }
    }

    @Override
    public void showError(String error) {
        // The adapter is dropped both here and from the RecyclerView, so no old rows remain behind
        // the error text.
        this.adapter = null;
        contactsList.setAdapter(null);
        contactsList.setVisibility(View.GONE);
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAdapter(RecyclerView.Adapter adapter) {
        // Each call replaces the adapter outright. The presenters build a new adapter per search,
        // so no notify calls are needed.
        this.adapter = adapter;
        contactsList.setAdapter(this.adapter);
        contactsList.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void showSearchBar() {
        searchInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchBar() {
        searchInput.setVisibility(View.GONE);
    }

    @Override
    public void hideKeyboard() {
        AppUtils.hideKeyboard(getActivity());
    }

    public void setPresenter(ContactPickerContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Interface for receiving contact selection events
     */
    public interface ContactClickListener {

        /**
         * Called when a contact is clicked.
         * @param position Position of contact in the list
         */
        void onContactClicked(int position);
    }
}
