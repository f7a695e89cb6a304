/*
 * Shows a message search screen. onCreate reads an optional list of shared file paths from the
 * launching intent, attaches or reuses a SearchMessagesFragment, and builds a ContactSearchManager
 * that serves as the presenter and also reports search start and clear back to this activity.
 * Every edit of the search box sends the lowercased text to the presenter, and the clear button's
 * visibility follows the started and cleared callbacks. Picking a result opens the conversation
 * activity chosen by the subclass, and the shared files go along when there are any. The presenter
 * is reset in onDestroy.
 */
package com.welsanor.chat.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ChatConversation;
import unnamed.ChatEntry;
import unnamed.ChatMessageStore;
import unnamed.ChatRoom;
import unnamed.ContactSearchManager;
import unnamed.Emptiness;
import android.support.v4.app.FragmentTransaction;
import unnamed.ListItem;
import unnamed.R;
import unnamed.SearchMessagesContract;
import unnamed.SearchMessagesFragment;

public abstract class RootSearchMessagesActivity extends AppCompatActivity
        implements ContactSearchManager.SearchListener {

    /**
     * Container of the clear button. It starts INVISIBLE, and after that only onSearchStarted and
     * onSearchCleared change its visibility.
     */
    private FrameLayout clearContainer;
    private EditText searchEditText;

    /**
     * Assigned in setupSearchFragment during onCreate. Text changes, the clear button and
     * onDestroy all go through it afterwards.
     */
    private SearchMessagesContract.Presenter presenter;

    /**
     * Paths taken from the "filesToBeShared" extra, or null when the launching intent had none.
     * setupSearchFragment and openSearchResult both read it.
     */
    private ArrayList<String> sharedFilePaths = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // check if from share to choose
        Intent intent = getIntent();
        // This must run before setupSearchFragment, because that method passes sharedFilePaths !=
        // null to the presenter. Read any later, the field would still be null and the presenter
        // would always get false.
        sharedFilePaths = intent.getStringArrayListExtra("filesToBeShared");
        // Once the list is held in the field, the extra is removed from the intent, so from here
        // on the field is its only holder in this activity.
        getIntent().removeExtra("filesToBeShared");

        setupSearchFragment();

        clearContainer = findViewById(R.id.flClear);
        searchEditText = findViewById(R.id.edtSearch);
        clearContainer.setVisibility(View.INVISIBLE);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable address) {
                // The text is lowercased before it is handed on, so typing "Ann" queries "ann".
                presenter.onQueryChanged(address.toString().toLowerCase());
            }
        });
        clearContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                presenter.onQueryChanged("");
            }
        });
    }

    /**
     * If a fragment already sits in R.id.container_body, for example after the activity is
     * recreated, it is reused; otherwise a new one is added, so the container never holds two. In
     * both cases a new ContactSearchManager is built around the fragment, with this activity as
     * its listener.
     */
    private void setupSearchFragment() {
        SearchMessagesFragment fragment = (SearchMessagesFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container_body);
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = SearchMessagesFragment.newInstance();
        }
        this.presenter = new ContactSearchManager(getApplication(), fragment, this);

        if (isNewFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_body, fragment);
            transaction.commit();
        }

        // This is true whenever the extra was present. An empty list also counts as true here,
        // while openSearchResult treats an empty list as having no files.
        presenter.onRefreshChanged(sharedFilePaths != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow hides the keyboard first and then acts as back. Every item, home
        // included, is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            AppUtils.hideKeyboard(this);
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(ChatEntry entry) {
        // The entry must be a ChatConversation or the cast throws a ClassCastException. The stored
        // shared paths are passed along with it.
        openSearchResult((ChatConversation) entry, sharedFilePaths);
    }

    /**
     * open the chat window based on the clicked search result
     * (handle both one to one and group)
     *
     * @param conversation - a search conversation entry
     * @param filesToBeShared - files that will be shared (pick from share-to otherwise null)
     */
    public void openSearchResult(ChatConversation conversation, ArrayList<String> filesToBeShared) {
        // A null result opens nothing.
        if (conversation == null) {
            return;
        }
        // The ListItem branch uses item.id as the key, and the ChatRoom branch uses roomId. Any
        // other kind of ChatConversation falls through both branches, and nothing happens.
        if ((conversation instanceof ListItem)) {
            ListItem item = (ListItem) conversation;

            // The message is marked read and written through ChatMessageStore before any launch.
            // This happens even when item.id fails the Emptiness check and no activity starts.
            if (item.message != null) {
                item.message.isRead = true;
                ChatMessageStore.getInstance(this).updateMessage(item.message);
            }

            // start activity
            if (Emptiness.isNotEmpty(item.id)) {
                Intent messageActivity = new Intent(this, getConversationActivityClass());
                messageActivity.putExtra("other_id", item.id);
                if (item.message != null) {
                    // serverName and msg_id are sent only when there is a message, so the
                    // conversation activity can receive other_id alone.
                    messageActivity.putExtra("serverName", item.message.recipient);
                    messageActivity.putExtra("msg_id", item.message.messageId);
                }
                // Files are attached only when the list has at least one entry. With null or an
                // empty list, the conversation starts without them.
                if (filesToBeShared != null && filesToBeShared.size() > 0) {
                    messageActivity.putExtra("filesToBeShared", filesToBeShared);
                    startActivity(messageActivity);
                } else {
                    startActivity(messageActivity);
                }
            }

        } else if ((conversation instanceof ChatRoom)) {
            ChatRoom room = (ChatRoom) conversation;

            if (room.lastMessage != null) {
                room.lastMessage.isRead = true;
                ChatMessageStore.getInstance(this).updateMessage(room.lastMessage);
            }
            // start activity
            if (Emptiness.isNotEmpty(room.roomId)) {
                Intent messageActivity = new Intent(RootSearchMessagesActivity.this,
                        getConversationActivityClass());
                messageActivity.putExtra("other_id", room.roomId);
                // isMUC is set only in this branch, and no serverName extra is sent for rooms.
                messageActivity.putExtra("isMUC", true);
                if (room.lastMessage != null) {
                    messageActivity.putExtra("msg_id", room.lastMessage.messageId);
                }
                // Sharing into a room requires Messaging membership for room.roomId. A member gets
                // the conversation; a non-member gets a long toast and stays on this screen.
                // Without files, the room opens with no membership check.
                if (filesToBeShared != null && filesToBeShared.size() > 0) {
                    messageActivity.putExtra("filesToBeShared", filesToBeShared);
                    //only start the activity if the user is an active group user
                    if (Messaging.getInstance().isMember(RootSearchMessagesActivity.this, room.roomId)) {
                        startActivity(messageActivity);
                    } else {
                        Toast.makeText(RootSearchMessagesActivity.this, AppResources.string.share_to_group_no_access, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startActivity(messageActivity);
                }
            }
        }
    }

    /**
     * Each subclass picks the conversation activity, and both result branches build their intent
     * with it.
     */
    protected abstract Class<? extends RootConversationActivity> getConversationActivityClass();

    @Override
    public void onSearchStarted() {
        clearContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchCleared() {
        clearContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The presenter is reset before super.onDestroy runs.
        presenter.reset();
        super.onDestroy();
    }
}
