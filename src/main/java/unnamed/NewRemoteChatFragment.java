/*
 * Searches contacts on other domains and starts a chat with a tapped result, inside a
 * FrsipStartOneToOneChatActivity host. onActivityCreated themes the search bar, binds an adapter
 * over the remoteResults list and wires two listeners. A click on the search frame clears the
 * results and starts a lookup for the typed text across every known domain except the account's
 * own. Results arrive one at a time through a callback and are appended to the shared list. A
 * generation counter lets only callbacks from the latest search add rows.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppResources.AlertLayoutIds;
import unnamed.AppResources.AlertViewIds;

public class NewRemoteChatFragment extends BaseFragment2 {

  private RelativeLayout searchBarLayout;
  private ListView searchList;
  private EditText searchText;
  private FrameLayout searchFrame;

  /**
   * Backing list shared with remoteResultAdapter; it is changed in place, so every change needs
   * notifyDataSetChanged.
   */
  private ArrayList<ExtensionIdentity> remoteResults = new ArrayList<>();
  private CrossSiteContactsAdapter remoteResultAdapter;
  /**
   * Counts started searches; each lookup captures its own value to spot later searches.
   */
  private int searchGeneration;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(AlertLayoutIds.fragment_new_remote_chat_fragment,
        container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    searchBarLayout = (RelativeLayout) getView().findViewById(AlertViewIds.rlSearchBar);
    searchList = (ListView) getView().findViewById(AlertViewIds.lvSearch);
    searchText = (EditText) getView().findViewById(AlertViewIds.searchText);
    searchFrame = (FrameLayout) getView().findViewById(AlertViewIds.flSearch);


    int themeBackground = AppResources.ColorRes.action_bar_holo_dark_theme;
    if (getStartChatActivity().getHeaderBackground() != 0) {
      themeBackground = getStartChatActivity().getHeaderBackground();
    }

    searchBarLayout.setBackgroundResource(themeBackground);
    // The adapter is bound once to the same list instance, which is never replaced.
    remoteResultAdapter = new CrossSiteContactsAdapter(getActivity(), remoteResults);
    searchList.setAdapter(remoteResultAdapter);

    searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ExtensionIdentity contactEntry = (ExtensionIdentity) parent.getItemAtPosition(position);

        //Ask the activity whether to invite the user to the chat or to open up a new window
        if (!((FrsipStartOneToOneChatActivity) getActivity()).inviteContact(new ContactEntry(contactEntry))) {
          // if it was not a conference go ahead and send them to the chat window.
          Intent i = new Intent(getActivity(), getStartChatActivity().getChatWindowClass());
          i.putExtra("other_id", contactEntry.getExtension());
          // Sends the domain key that DomainManager maps from the contact's domain, so the chat
          // window knows which server the extension belongs to.
          i.putExtra("serverName",
              DomainManager.companion.getDomainKey(getActivity(),
                  contactEntry.domain));

          startActivity(i);
          getActivity().finish();
        }
      }
    });

    searchFrame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Old rows are cleared before the new lookup starts, so results from the previous search
        // disappear at once.
        remoteResults.clear();
        remoteResultAdapter.notifyDataSetChanged();
        searchRemoteContacts(searchText.getText().toString());
      }
    });
  }

  private FrsipStartOneToOneChatActivity getStartChatActivity() {
    return ((FrsipStartOneToOneChatActivity) getActivity());
  }

  private void searchRemoteContacts(String key) {
    // Example: a first search captures 1 and a second captures 2; a late callback from the first
    // then sees 1 != 2 and is dropped.
    final int generation = ++searchGeneration;
    HashMap<String, String> ids = new HashMap<>();
    Context context = getActivity();
    ArrayList<String> otherDomainKeys = DomainManager.companion.getDomainValues(context);
    for (String domainKey : otherDomainKeys) {
      // The account's own domain is skipped, so only other domains are queried.
      if (domainKey.equals(AccountPrefs.getDomain(context))) {
        continue;
      }

      // Every domain key gets the same search text; repeated keys collapse into one map entry.
      ids.put(domainKey, key);
    }

    CrosssiteContactManager.Companion.lookupContacts(context, ids,
        new CrosssiteContactManager.ContactListener() {
          @Override
          public void onContactResolved(ExtensionIdentity contact) {
            // Drops contacts from any search that is no longer the latest one.
            if (generation != searchGeneration) {
              return;
            }

            // Contacts with an empty extension are not shown.
            if (contact.extension.isEmpty()) {
              return;
            }

            // Each resolved contact is appended and the list is refreshed one row at a time as
            // callbacks arrive.
            remoteResults.add(contact);
            remoteResultAdapter.notifyDataSetChanged();
          }
        });
  }
}
