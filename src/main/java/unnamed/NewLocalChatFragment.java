/*
 * Shows a searchable list of local contacts inside a FrsipStartOneToOneChatActivity host and
 * starts a chat with the tapped contact. onActivityCreated finds the widgets, themes the search
 * bar, fills the list for an empty query and rebinds a new ContactsAdapter on every text change. A
 * tap asks the host to invite the contact; if the host declines, the fragment opens the host's
 * chat window for that contact and finishes the host.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;

import unnamed.AppResources.AlertLayoutIds;
import unnamed.AppResources.AlertViewIds;

public class NewLocalChatFragment extends BaseFragment2 {

  private RelativeLayout searchBarLayout;
  private ListView searchList;
  private EditText searchText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(AlertLayoutIds.fragment_new_local_chat_fragment,
        container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    searchBarLayout = (RelativeLayout) getView().findViewById(AlertViewIds.rlSearchBar);
    searchList = (ListView) getView().findViewById(AlertViewIds.lvSearch);
    searchText = (EditText) getView().findViewById(AlertViewIds.searchText);

    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke builds a new adapter from contacts loaded for the whole current text and
        // the host's current participant ids, instead of updating the old adapter.
        ContactsAdapter adapter = new ContactsAdapter(getActivity(),
            getStartChatActivity().loadContacts(String.valueOf(s)),
            getStartChatActivity().getParticipantIds());
        searchList.setAdapter(adapter);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    int themeBackground = AppResources.ColorRes.action_bar_holo_dark_theme;
    // A header background of 0 means the host supplied none, so the default dark action bar color
    // stays.
    if (getStartChatActivity().getHeaderBackground() != 0) {
      themeBackground = getStartChatActivity().getHeaderBackground();
    }

    searchBarLayout.setBackgroundResource(themeBackground);
    // Fills the list before any typing by loading contacts for the empty query.
    ContactsAdapter adapter = new ContactsAdapter(getActivity(), getStartChatActivity().loadContacts(""),
        getStartChatActivity().getParticipantIds());
    searchList.setAdapter(adapter);

    searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactEntry contactEntry = (ContactEntry) parent.getItemAtPosition(position);
        ContactsAdapter contactsAdapter = (ContactsAdapter) parent.getAdapter();
        // Tapping a contact whose display name is already among the adapter's selected entries
        // does nothing.
        if (contactsAdapter.getSelectedJidsRaw().contains(contactEntry.getDisplayName())) {
          return;
        }

        //Ask the activity whether to invite the user to the chat or to open up a new window
        if (!((FrsipStartOneToOneChatActivity) getActivity()).inviteContact(contactEntry)) {
          // if it was not a conference go ahead and send them to the chat window.
          Intent i = new Intent(getActivity(), getStartChatActivity().getChatWindowClass());
          i.putExtra("other_id", contactEntry.getDisplayName());
          // The local path sends an empty server name, while the remote fragment sends a domain
          // key.
          i.putExtra("serverName", "");

          startActivity(i);
          getActivity().finish();
        }
      }
    });
  }

  /**
   * Throws ClassCastException if the fragment is hosted by any other activity type.
   */
  private FrsipStartOneToOneChatActivity getStartChatActivity() {
    return ((FrsipStartOneToOneChatActivity) getActivity());
  }
}
