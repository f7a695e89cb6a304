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

import com.welsanor.inc.inteam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.RootMainActivity;

/**
 * The contacts tab: the phonebook (ContactDatabase) as a searchable list. A click makes the
 * contact current and opens its detail screen (SelectedContact); "add" opens the editor for a
 * new contact and "sort" the name-order options. The static fields carry the contact screens'
 * shared state: the current and selected contact, whether the editor's changes are saved, and
 * whether the list must be reloaded when it shows again.
 */
public class CallState extends BaseFragment2 implements ContactPickerFragment.ContactClickListener {

    /** Reloads the list of the contacts tab. */
    public interface ContactsListener {
        void refresh();
    }

    /** The contacts tab while its view exists, else null. */
    public static CallState instance;
    /** Told when a contact is added, changed or deleted; the contacts tab while it shows. */
    public static ContactsListener contactsListener;
    /** The contact the detail screen shows. */
    public static ContactDatabase current;
    /** The contact the editor last saved or is about to delete. */
    public static ContactDatabase selectedContact;
    /** False while the editor has changes not saved. */
    public static boolean saved = true;
    /** Set by the editor once the contact is written. */
    public static boolean contactSaved;
    /** The editor holds a new contact (not an edit). */
    public static boolean isNewContact;
    public static boolean isEditing;
    /** The editor updates the contact it was opened for (else it adds one). */
    public static boolean editMode;
    /** The list changed (a contact added, edited or deleted) and must be reloaded. */
    public static boolean listChanged;
    /** The name order changed and the list must be redrawn. */
    public static boolean refreshNeeded;
    /** Reload when the tab shows again (set when the app comes back to the main screen). */
    public static boolean refreshOnResume;
    /** The contacts tab shows the phonebook (else the phone's contacts). */
    public static boolean isCorporate = true;
    /** The contact detail screen was opened from a one-to-one chat, or from a group. */
    public static boolean inOneToOne;
    public static boolean inGroup;

    /** The search that runs shortly after the user stops typing, if one is waiting. */
    public TimerTask pendingTask;
    private final Timer searchTimer = new Timer("contact search");

    private EditText searchField;
    private TextView errorView;
    private RecyclerView listView;
    private List<ContactDatabase> contacts = new ArrayList<ContactDatabase>();
    private android.database.Cursor cursor;

    private final ContactsListener listReloader = new ContactsListener() {
        @Override
        public void refresh() {
            listChanged = true;
            if (isAdded()) {
                reload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        View root = getRootView();
        instance = this;
        searchField = (EditText) root.findViewById(R.id.edtSearch);
        errorView = (TextView) root.findViewById(R.id.tvError);
        listView = (RecyclerView) root.findViewById(R.id.rvContacts);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        root.findViewById(R.id.addContactButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDatabase.lastSyncToken = "new";
                ContactDatabase.lastSyncStamp = "";
                isNewContact = true;
                editMode = false;
                contactSaved = false;
                showScreen(ActivityTarget.FRSIPCONTACTEDIT);
            }
        });
        root.findViewById(R.id.contactOptionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(ActivityTarget.FRSIPCONTACTOPTIONS);
            }
        });
        // The contact types of the corporate directory's own spinner: "Corporate search" (2) opens it.
        android.widget.Spinner types = (android.widget.Spinner) root.findViewById(R.id.spinContactTypes);
        types.setAdapter(new android.widget.ArrayAdapter<String>(getContext(), R.layout.spinner_title,
                getResources().getStringArray(R.array.contact_types_with_corporate)));
        types.setSelection(isCorporate ? 0 : 1, false);
        types.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 2) {
                    showScreen(ActivityTarget.CONTACTS_CORP);
                } else {
                    isCorporate = pos == 0;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleSearch();
            }
        });
        reload();
    }

    @Override
    public void onResume2() {
        contactsListener = listReloader;
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).selectContactsTab();
        }
        if (listChanged || refreshNeeded || refreshOnResume) {
            reload();
        }
    }

    @Override
    public void onPause2() {
        if (contactsListener == listReloader) {
            contactsListener = null;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        searchTimer.cancel();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    /** Reloads the list, e.g. after the SIP friends (presence) changed. */
    public void refreshFriends() {
        if (isAdded()) {
            reload();
        }
    }

    private void scheduleSearch() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                if (pendingTask == this) {
                    pendingTask = null;
                }
                View root = getView();
                if (root != null) {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                reload();
                            }
                        }
                    });
                }
            }
        };
        searchTimer.schedule(pendingTask, 300);
    }

    private void reload() {
        listChanged = false;
        refreshNeeded = false;
        refreshOnResume = false;
        String query = searchField != null ? searchField.getText().toString().trim() : "";
        if (isCorporate) {
            contacts = new ContactDatabase(getContext()).searchContacts(query);
            listView.setAdapter(new ContactListAdapter(getContext(), contacts, this));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            cursor = ApiCompat.queryByIds(getContext().getContentResolver(), query, null);
            listView.setAdapter(new CursorContactAdapter(getContext(), cursor, this));
        }
        if (listView.getAdapter().getItemCount() == 0) {
            errorView.setText(R.string.no_contacts_available);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContactClicked(int position) {
        if (!isCorporate) {
            ((RootMainActivity) getActivity()).showContactDetail(ApiCompat.loadContact(getContext(), getContext().getContentResolver(), cursor, position), false);
            return;
        }
        if (position < 0 || position >= contacts.size()) {
            return;
        }
        current = contacts.get(position);
        selectedContact = current;
        showScreen(ActivityTarget.FRSIPCONTACTDETAIL);
    }

    private void showScreen(ActivityTarget target) {
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).showFragment(target, null);
        }
    }
}
