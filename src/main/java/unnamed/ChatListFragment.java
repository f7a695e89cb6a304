package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.activities.FrsipShareToActivity;
import com.welsanor.messaging.activities.FrsipStartGroupChatActivity;
import com.welsanor.messaging.activities.FrsipStartOneToOneChatActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppResources.AlertLayoutIds;
import unnamed.AppResources.AlertViewIds;
import unnamed.AppResources.ArrayResources;
import unnamed.AppResources.ColorRes;
import unnamed.AppResources.StringResources;

/**
 * Fragment to hold a list of chat rooms.
 *
 * @see BaseFragment2
 */
public abstract class ChatListFragment extends BaseChatListFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Replaced by a new instance on every loadChats(), so handlers always act on the adapter
   * currently set on chatsList.
   */
  ChatListAdapter adapter;
  ListView chatsList;
  View rootView;
  ChatMessageStore chatManager;
  View newChatButton;
  private RelativeLayout headerLayout;
  private ImageButton searchButton;
  private RelativeLayout shareSearchLayout;
  /**
   * Set by onItemLongClick and read by deleteChatListener when an option is picked; cleared to
   * null once a chat has been deleted.
   */
  private ChatEntry selectedChat;
  private Snackbar fetchingSnackbar;
  private ImageView backButton;

  /**
   * The index matches the items built in onItemLongClick: 0 is clear conversation, 1 is exit
   * group. Index 1 is only offered for a ChatRoom.
   */
  DialogInterface.OnClickListener deleteChatListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == 0) {
        if (selectedChat != null && selectedChat instanceof ListItem) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(StringResources.delete_group)
              .setMessage(StringResources.delete_group_message)
              .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .setPositiveButton(StringResources.clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // One-to-one messages are deleted by the contact id together with the recipient
                  // taken from the entry's message.
                  chatManager.deleteMessagesFrom(((ListItem) selectedChat).id, ((ListItem) selectedChat).message.recipient);
                  adapter.removeChat(selectedChat);
                  adapter.notifyDataSetChanged();
                  // The selection is cleared only after the adapter has dropped the entry, and the
                  // subclass is told through onSelectionCleared().
                  selectedChat = null;
                  onSelectionCleared();
                }
              });
          builder.create().show();
        } else if (selectedChat != null && selectedChat instanceof ChatRoom) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(StringResources.delete_group)
              .setMessage(StringResources.delete_group_message)
              .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .setPositiveButton(StringResources.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The room is looked up again by roomId and passed to both the messaging service
                  // and the store. The notification setting is switched off using the list entry
                  // itself.
                  ChatRoom room = Messaging.getInstance().getGroupChat(getActivity(), ((ChatRoom) selectedChat).roomId);
                  ((MessagingApplication) getActivity().getApplication()).getMessagingService().removeRoom(room);
                  Messaging.getInstance().setGroupNotification(getActivity(), (ChatRoom) selectedChat, false);
                  ChatMessageStore.getInstance(getActivity()).deleteRoomAndMessages(room);
                  adapter.removeChat(selectedChat);
                  adapter.notifyDataSetChanged();
                  selectedChat = null;
                  onSelectionCleared();
                }
              });
          builder.create().show();
        }
      } else if (which == 1 && selectedChat instanceof ChatRoom) {
        ChatRoom room = Messaging.getInstance().getGroupChat(getActivity(), ((ChatRoom) selectedChat).roomId);
        ((MessagingApplication) getActivity().getApplication()).getMessagingService().showLeaveGroupDialog(getActivity(), room, "");
      }
    }
  };
  /**
   * Offers new chat, new group chat and new broadcast list. With no saved broadcast lists the
   * array is cut to its first two entries, so index 2 is never offered. The order must stay in
   * step with the switch in chatOptionsListener.
   */
  View.OnClickListener optionsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String[] options = getResources().getStringArray(ArrayResources.chat_list_options);
      if (MessageInfoStore.loadBroadcastList(getActivity()).size() == 0) {
        options = new String[]{options[0], options[1]};
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setItems(options, chatOptionsListener);
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  };
  DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss(); // Dismiss the dialog after user makes a choice from options
    }
  };
  DialogInterface.OnClickListener chatOptionsListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss(); // Dismiss the dialog after user makes a choice from options
      // Case 2 can only be picked when at least one broadcast list exists.
      switch (which) {
        case 0: // New chat
          Intent i1 = new Intent(getActivity(), getOneToOneChatActivity());
          startActivity(i1);
          break;
        case 1: // New Group Chat
          Intent i2 = new Intent(getActivity(), getGroupChatActivity());
          startActivity(i2);
          break;
        case 2: // New Broadcast List
          Intent i3 = new Intent(getActivity(), getBroadcastListActivity());
          startActivity(i3);
          break;
      }
    }
  };
  /**
   * Broadcast receiver that receives log changed broadcasts for any new messages received.
   */
  private BroadcastReceiver logReceiver = new BroadcastReceiver() {
    // Rebuilds the whole list. It is registered in onResume and unregistered in onPause, so it
    // only runs while the fragment is resumed.
    @Override
    public void onReceive(Context arg0, Intent intent) {
      if (intent != null && (
          intent.getAction().equals("com.welsanor.messaging.chat.log.did.fetch") ||
              intent.getAction().equals("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_LOAD_MORE_MESSAGES"))) {
        loadChats();
      }
    }
  };
  private BroadcastReceiver fetchingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // This action string must match the filter registered in onResume character for character,
      // including its spelling.
      if (intent != null && intent.getAction()
          .equals("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES")) {
        // A missing extra counts as false, which hides the snackbar.
        boolean isFetching = intent
            .getBooleanExtra("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_EXTRA", false);
        showFetchingSnackbar(isFetching);
      }
    }
  };
  /**
   * Broadcast receiver used to receive broadcasts that the avatar has been updated
   * and requires to the UI should be refreshed.
   */
  private BroadcastReceiver avatarReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction()
          .equals("com.welsanor.broadcast.avatar.did.update")) {
        // An avatar change only needs the rows redrawn, not the list rebuilt.
        adapter.notifyDataSetChanged();
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflator, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated without a parent, so the layout attributes on the XML root are not applied.
    rootView = inflator.inflate(AlertLayoutIds.chat_list_fragment, null);
    chatsList = (ListView) rootView.findViewById(AlertViewIds.chatsList);
    chatsList.setOnItemClickListener(this);
    chatsList.setOnItemLongClickListener(this);

    int themeBackground = getBackgroundTheme();
    headerLayout = (RelativeLayout) rootView.findViewById(AlertViewIds.rlHeader);
    // A theme of 0 means none was given; the header then falls back to the dark holo action bar
    // color.
    if (getBackgroundTheme() == 0) {
      themeBackground = ColorRes.action_bar_holo_dark_theme;
    }
    headerLayout
        .setBackground(ContextCompat.getDrawable(getActivity(), themeBackground));

    newChatButton = rootView.findViewById(AlertViewIds.buttonTwo);
    searchButton = (ImageButton) rootView.findViewById(AlertViewIds.btnSearch);
    shareSearchLayout = (RelativeLayout) rootView
        .findViewById(AlertViewIds.rlShareToSearch);
    // Final so the click listeners below can capture it. It may be null, which hides the search
    // button in the normal list.
    final Intent shareIntent = createShareIntent();

    backButton = (ImageView) rootView.findViewById(AlertViewIds.ibBack);
    // Share-to mode hides new chat and search and shows the share search row. That row forwards
    // the activity's pending files.
    if (getActivity() instanceof FrsipShareToActivity) {
      ((TextView) rootView.findViewById(AlertViewIds.windowHeading))
          .setText(getString(StringResources.share_to));
      newChatButton.setVisibility(View.GONE);
      searchButton.setVisibility(View.GONE);
      shareSearchLayout.setVisibility(View.VISIBLE);

      rootView.findViewById(AlertViewIds.vShareToSearchClick).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shareIntent.putExtra("filesToBeShared", ((FrsipShareToActivity) getActivity()).getPendingFiles());
          startActivity(shareIntent);
        }
      });
    } else {
      // The "chat.list.type.key" argument overrides the subclass default. In loadChats, 0 shows
      // everything; 1 shows one-to-one chats plus one summary row each for private and public
      // groups; 2 shows only private groups and 3 only public groups.
      int chatListType = getChatListType();
      Bundle extras = getArguments();
      if (extras != null) {
        chatListType = extras.getInt("chat.list.type.key", getChatListType());
      }

      TextView heading = (TextView) rootView.findViewById(AlertViewIds.windowHeading);
      // Only the group-only lists (2 and 3) show a back button.
      if (chatListType == 2) {
        heading.setText(getString(StringResources.private_group));
        backButton.setVisibility(View.VISIBLE);
      } else if (chatListType == 3) {
        heading.setText(getString(StringResources.public_group));
        backButton.setVisibility(View.VISIBLE);
      } else {
        heading.setText(getString(StringResources.button_chat));
        backButton.setVisibility(View.GONE);
      }

      newChatButton.setVisibility(View.VISIBLE);
      newChatButton.setOnClickListener(optionsClickListener);

      shareSearchLayout.setVisibility(View.GONE);

      if (shareIntent == null) {
        searchButton.setVisibility(View.GONE);
        searchButton.setOnClickListener(null);
      } else {
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            startActivity(shareIntent);
          }
        });
      }
    }

    // Set after both branches. In share-to mode the button is hidden, so it cannot be clicked
    // there.
    newChatButton.setOnClickListener(optionsClickListener);

    chatManager = ChatMessageStore.getInstance(getActivity().getApplicationContext());
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().onBackPressed();
      }
    });
    return rootView;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
    ChatEntry chat = this.adapter.getChat(position);
    if (chat != null && chat instanceof ChatConversation) {
      String[] items;
      if (chat instanceof ListItem) {
        // only clear conversation
        items = new String[]{getString(StringResources.clear_conversation)};
      } else {
        ChatRoom chatRoom = (ChatRoom) chat;
        // Exit group is offered only when Messaging knows the room and its group notification is
        // off. The item order fixes the indices read in deleteChatListener.
        if (Messaging.getInstance().getGroupChat(getActivity(), chatRoom.roomId) == null ||
            Messaging.getInstance().isGroupNotificationOn(getActivity(), chatRoom)) {
          items = new String[]{getString(StringResources.clear_conversation)};
        } else {
          items = new String[]{getString(StringResources.clear_conversation),
              getString(StringResources.exit_group)};
        }
      }
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setItems(items, deleteChatListener)
          .create();
      dialog.show();
      // Set after show(). The listener runs only on a later click, so the selection is in place
      // before it is read.
      selectedChat = chat;
      return true;
    }

    return false;
  }

  /**
   * Loads the chats and messages to the interface
   */
  private void loadChats() {
    int chatListType = getChatListType();
    Bundle extras = getArguments();
    if (extras != null) {
      chatListType = extras.getInt("chat.list.type.key", getChatListType());
    }
    ArrayList<? extends ChatConversation> allChats = chatManager.getConversations();

    ArrayList<ChatEntry> list = new ArrayList<>();
    // add the one to one chats
    if (chatListType == 1
        || chatListType == 0) {
      for (int i = 0; Emptiness.isNotEmpty(allChats) && i < allChats.size(); i++) {
        list.add((ChatConversation) allChats.get(i));
      }
    }

    // Add private group chats
    List<ChatRoom> privateChats = chatManager.getPrivateRoomsWithActivity();
    // A group header row, or the group rooms themselves, appear only when at least one room of
    // that kind has activity. The private row counts unread messages with false and the public row
    // with true.
    if (privateChats.size() > 0) {
      if (chatListType == 1) {
        MediaPayload media = new MediaPayload();
        media.setUnreadCount(ChatMessageStore.getInstance(getActivity()).countUnreadGroupMessages(false));
        list.add(media);
      } else if (chatListType == 2
          || chatListType == 0) {
        list.addAll(privateChats);
      }
    }

    // Add public group chats
    List<ChatRoom> publicChats = chatManager.getPublicRoomsWithActivity();
    if (publicChats.size() > 0) {
      if (chatListType == 1) {
        ThreadPayload threadPayload = new ThreadPayload();
        threadPayload.setUnreadCount(ChatMessageStore.getInstance(getActivity()).countUnreadGroupMessages(true));
        list.add(threadPayload);
      } else if (chatListType == 3
          || chatListType == 0) {
        list.addAll(publicChats);
      }
    }

    // Conversations, rooms and header rows are all sorted together by
    // ChatMessageStore.DateComparator.
    Collections.sort(list, new ChatMessageStore.DateComparator());

    // adjust listview
    int lastItemToShow = 0;
    int top = 0;
    // True on the first load, when no adapter is set yet; the position is restored only when this
    // is false. Example: first visible row 5 with its top at -40 px gives setSelectionFromTop(5,
    // -40), so the list does not jump.
    boolean reloading = chatsList.getAdapter() == null;
    if (!reloading) {
      // get the position of the listview
      lastItemToShow = chatsList.getFirstVisiblePosition();
      View firstChildInList = chatsList.getChildAt(0);
      if (firstChildInList != null) {
        top = firstChildInList.getTop();
      }
    }
    adapter = new ChatListAdapter(Messaging.getInstance().getApplication(), list, this);
    chatsList.setAdapter(adapter);
    // adjust the listview position
    if (!reloading) {
      chatsList.setSelectionFromTop(lastItemToShow, top);
    }
  }

  protected abstract Intent createShareIntent();

  protected abstract Class<? extends FrsipStartOneToOneChatActivity> getOneToOneChatActivity();

  protected abstract Class<? extends FrsipStartGroupChatActivity> getGroupChatActivity();

  protected abstract int getChatListType();

  @Override
  public void onResume() {
    super.onResume();

    // The list is loaded before the receivers are registered; a broadcast sent in between is not
    // received.
    loadChats();

    if (((MessagingApplication) getActivity().getApplication()).getMessagingService() != null){
      ((MessagingApplication) getActivity().getApplication()).getMessagingService().refresh();
    }
    // A fetch may have started while the receivers were unregistered, so the current state is read
    // directly.
    if (ChatMessageManager.getInstance(getActivity()).isFetching()) {
      showFetchingSnackbar(true);
    }

    IntentFilter logFilter = new IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_LOAD_MORE_MESSAGES");
    logFilter.addAction("com.welsanor.messaging.chat.log.did.fetch");
    // Each registration here must be undone in onPause; registering twice would deliver each
    // broadcast twice.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logReceiver, logFilter);

    IntentFilter fetchingFilter = new IntentFilter("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fetchingReceiver, fetchingFilter);

    IntentFilter filter = new IntentFilter("com.welsanor.broadcast.avatar.did.update");
    LocalBroadcastManager.getInstance(getContext())
        .registerReceiver(avatarReceiver, filter);

    logUnreadMessages();
  }

  /**
   * Writes every unread message to the log. A null list is logged as no unread messages.
   */
  private void logUnreadMessages() {
    ArrayList<Message2> unread = ChatMessageStore.getInstance(getActivity()).getUnreadMessages();
    if (unread == null) {
      Logger2.log("no unread messages");
      return;
    }
    Logger2.log("======= TOTAL UNREAD MESSAGES = " + unread.size());
    for (int i = 0; i < unread.size(); i++) {
      Message2 message = unread.get(i);
      Logger2.log("****** unread message: " + message.messageId + " ******");
      Logger2.log("body = " + message.contentType);
      Logger2.log("toFrom = " + message.threadId);
      Logger2.log("mucActualSender = " + message.body);
      Logger2.log("dateTime = " + message.timestamp);
      Logger2.log("messageState = " + message.getProgress());
      Logger2.log("canPreview = " + message.isComplete());
      Logger2.log(
          "fileAttachmentPacketExtension == null = " + (message.mediaInfo == null));
      if (message.mediaInfo != null) {
        Logger2.log("fileAttachmentPacketExtension.fileName = " + message.mediaInfo.fileName);
      }
      Logger2.log("isAudioFile = " + message.isPlayable());
      Logger2.log("isImage = " + message.isImage());
      Logger2.log("isVideo = " + message.isVideo());
      Logger2.log("isPlaying = " + message.isEncrypted);
      Logger2.log("isRead = " + message.isRead);
      Logger2.log("isIncoming = " + message.isOutgoing);
      Logger2.log("shouldShowNotification = " + message.showTimestamp);
      Logger2.log("withTone = " + message.showNotification);
      Logger2.log("mSystemMessage == null = " + (message.encryption == null));
      if (message.encryption != null)
        Logger2.log(
            "mSystemMessage.toHumanReadable() = " + message.encryption.toHumanReadable());
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    ChatEntry item = this.adapter.getChat(position);
    if (item == null) {
      return;
    }

    // ThreadPayload is the public group summary row and MediaPayload the private one, as built in
    // loadChats. In share-to mode the pending files go along with the chat.
    if (item instanceof ChatConversation) {
      // remove unread badge
      ChatConversation chat = (ChatConversation) item;
      openChat(chat,
          getActivity() instanceof FrsipShareToActivity ? ((FrsipShareToActivity) getActivity())
              .getPendingFiles() : null);
    } else if (item instanceof ThreadPayload) {
      onPublicHeaderClick();
    } else if (item instanceof MediaPayload) {
      onPrivateHeaderClick();
    } else if (item instanceof ReceiptPayload) {
      // do nothing
    } else if (item instanceof GroupPayload) {
      // do nothing
    }
  }

  protected abstract void onPrivateHeaderClick();

  protected abstract void onPublicHeaderClick();

  /**
   * Marks the last message read and saves it before opening the chat window. Files are attached
   * only when the list is non-empty.
   */
  public void openChat(ChatConversation item, ArrayList<String> filesBeingShared) {
    if (item != null) {
      if (item instanceof ListItem) {
        ListItem listItem = (ListItem) item;
        if (listItem.message != null) {
          listItem.message.isRead = true;
          ChatMessageStore.getInstance(getActivity()).updateMessage(listItem.message);
        }
        //open chat
        if (Emptiness.isNotEmpty(listItem.id)) {
          Intent i = new Intent(getActivity(), getChatWindowActivity());
          i.putExtra("other_id", listItem.id);
          i.putExtra("serverName", listItem.message.recipient);
          if (filesBeingShared != null && filesBeingShared.size() > 0) {
            i.putExtra("filesToBeShared", filesBeingShared);
          }
          startActivity(i);
        } else {
          Toast.makeText(getActivity(), "Can't open this one to one chat!", Toast.LENGTH_SHORT).show();
          Logger2.log("Can't open one to one chat");
          Logger2.log("jid = " + listItem.id);
          Logger2.log("message = " + listItem.message.contentType);
        }
      } else if (item instanceof ChatRoom) {
        ChatRoom room = (ChatRoom) item;
        if (room.lastMessage != null) {
          room.lastMessage.isRead = true;
          ChatMessageStore.getInstance(getActivity()).updateMessage(room.lastMessage);
        }
        if (Emptiness.isNotEmpty(room.roomId)) {
          Intent i = new Intent(getActivity(), getChatWindowActivity());
          i.putExtra("other_id", room.roomId);
          i.putExtra("isMUC", true);
          // A room without a last message opens with an empty server name.
          i.putExtra("serverName",
              room.lastMessage == null ? "" : room.lastMessage.recipient);
          if (filesBeingShared != null && filesBeingShared.size() > 0) {
            i.putExtra("filesToBeShared", filesBeingShared);
            // Sharing files into a group needs group access; without it a toast is shown and the
            // chat is not opened. Without files the chat opens regardless.
            if (!Messaging.getInstance().hasGroupAccess(getActivity(), room.roomId)) {
              Toast.makeText(getActivity(), StringResources.share_to_group_no_access,
                  Toast.LENGTH_LONG).show();
            } else {
              startActivity(i);
            }
          } else {
            startActivity(i);
          }
        } else {
          Toast.makeText(getActivity(), "Can't open this group chat!", Toast.LENGTH_SHORT).show();
          Logger2.log("Can't open chatroom");
          Logger2.log("room name = " + room.roomName);
          Logger2.log("room id = " + room.roomId);
          Logger2.log("message = " + room.lastMessage.contentType);
        }
      }
    }

  }

  protected abstract Class<? extends FrsipBroadcastListActivity> getBroadcastListActivity();

  /**
   * The snackbar is created once, on first call while a view exists. If it is called before that,
   * the request is dropped. It is indefinite, so it stays until a call with false.
   */
  public void showFetchingSnackbar(boolean show) {
    if (fetchingSnackbar == null && getView() != null) {
      fetchingSnackbar = Snackbar.make(getView(), StringResources.fetching_messages_please_wait, Snackbar.LENGTH_INDEFINITE);
      ((Snackbar.SnackbarLayout) fetchingSnackbar.getView()).addView(new ProgressBar(getActivity()));
    }
    if (fetchingSnackbar != null) {
      if (show) {
        fetchingSnackbar.show();
      } else {
        fetchingSnackbar.dismiss();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Mirrors the registrations in onResume.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fetchingReceiver);
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(avatarReceiver);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (fetchingSnackbar != null && fetchingSnackbar.isShown()) {
      fetchingSnackbar.dismiss();
    }
  }

  protected abstract void onSelectionCleared();
}
