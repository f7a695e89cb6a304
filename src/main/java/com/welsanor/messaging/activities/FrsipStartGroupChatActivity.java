/*
 * Lets the user pick contacts from a searchable list, name a group, optionally choose an avatar,
 * and then create the group. Tapping the done button sends a GroupCreate API request. When that
 * succeeds, the response handler creates and joins a multi-user chat room, sends invitations,
 * saves the room locally and opens the chat window. The selectedContacts list is the shared state:
 * onItemClick adds to it, the chip views built by refreshSelectedContacts remove from it, and the
 * create handler reads it, while the adapter's selected-id set is kept in step. Subclasses supply
 * the contact search, the chat window class and the header colour. onCreate must run before any
 * listener fires, because the listeners rely on the views and connection it sets up.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ContactsAdapter;
import unnamed.AvatarUploadTask;
import unnamed.ChatMessageStore;
import unnamed.GroupExtension;
import unnamed.MucExtension;
import unnamed.ChatRoom;
import unnamed.ContactEntry;
import unnamed.Participant;
import unnamed.ImApiRequest;
import unnamed.AvatarUtils;
import unnamed.BitmapUtils;
import unnamed.FileUtil;
import unnamed.MessageIdGenerator;
import unnamed.Emptiness;
import unnamed.ChosenFile;
import unnamed.ImageChooserListener;
import unnamed.ImageChooser;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import unnamed.SipAddressUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import unnamed.StatusListener;
import unnamed.SpecialPermissionFragment;
import unnamed.AppModule;

/**
 * Abstract class - Group Chat activity - Allows the user to search a user and
 * add the user to a group.
 */
public abstract class FrsipStartGroupChatActivity extends FragmentActivity
		implements AdapterView.OnItemClickListener, EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Request codes passed to ImageChooser; onActivityResult sends only these two codes, and only
	 * with RESULT_OK, back to the picker.
	 */
	public static final int SELECT_FROM_FILE = 294;
	public static final int SELECT_FROM_CAMERA = 291;
	public XMPPConnection xmppConnection;
	public int selectionMode = 1;
	public int selectedCount = 0;
	/**
	 * Contacts picked so far, in tap order; at least two are needed before a group can be created.
	 */
	private ArrayList<ContactEntry> selectedContacts = new ArrayList<ContactEntry>();
	private InputMethodManager inputMethodManager;
	public EditText searchEditText, groupNameEditText;
	public ViewGroup selectedContactsContainer;
	public TextView searchResultText, windowHeadingText;
	public ListView searchListView;
	public LayoutInflater layoutInflater;
	public Drawable defaultIcon;
	private RelativeLayout headerLayout, searchLayout;
	private SpecialPermissionFragment contactsFragment;

	public FrameLayout emojiconContainer;
	public View emoticonButton, nameLayout;
	private LinearLayout groupAvatarLayout;
	private ImageView groupAvatarImageView;
	/**
	 * Set by imagePickerCallback; when it is non-null at create time, the image is uploaded under
	 * the new group's unique id.
	 */
	private ChosenFile avatarImageFile;
	private ImageChooser imagePicker;
	private Handler mainHandler;

	public View.OnClickListener createGroupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The name is not trimmed, so a name made only of spaces passes this check.
			String groupName = groupNameEditText.getText() == null ? null
					: groupNameEditText.getText().toString();
			if (groupName == null || groupName.length() == 0) {
				showMessageRes(AppResources.StringResources.please_enter_group_name);
				return;
			}

			// Two other participants are the minimum; with one selected contact the user only gets
			// a message.
			if (!Emptiness.isNotEmpty(selectedContacts)
					|| selectedContacts.size() < 2) {
				showMessageRes(AppResources.StringResources.atleast_two_other_participant);
				return;
			}
			// Detaching the listener means a second tap cannot start a second create request. It
			// is reattached, with a message to the user, when the request fails, the server refuses
			// the group or its room cannot be opened.
			v.setOnClickListener(null);
			// The same id serves as the upload target, the API unique_id, the local room id and
			// the key the chat window is opened with.
			String uniqueId = MessageIdGenerator
					.generateMessageId(FrsipStartGroupChatActivity.this, xmppConnection);

			// The upload starts on the thread pool before the create request is sent, and nothing
			// waits for it, so it runs even if group creation later fails.
			if (avatarImageFile != null) {
				AvatarUploadTask task = new AvatarUploadTask(
						FrsipStartGroupChatActivity.this, avatarImageFile,
						"image/jpeg", true, null);
				task.setTarget(uniqueId);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[0]);
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("unique_id", uniqueId);
			params.put("name", groupName);

			// The member list is a JSON array of user ids followed by the user's domain; see
			// buildMemberJson.
			params.put("member",
					buildMemberJson(FrsipStartGroupChatActivity.this,
							selectedContacts));

			params.put("owner",
					Messaging.getInstance().getUserId(
							FrsipStartGroupChatActivity.this));

			final ImApiRequest.ImApiRequestType requestType = ImApiRequest.ImApiRequestType.GroupCreate;
			ImApiRequest request = new ImApiRequest(
					Messaging.getInstance().getRequestQueue(),
					requestType,
					params,
					null,

					new ImApiRequest.ImApiResponseLogger(requestType) {
						@Override
						public void onResponse(JSONObject response) {
							super.onResponse(response);
							try {
								// If success is false, the activity stays open; the user is told
								// below and the create button is reattached.
								if (response.getBoolean("success")) {
									// The room JID is derived from the unique id, so the room on
									// the chat server matches the group the API just created.
									final String roomId = Messaging.toRoomJid(FrsipStartGroupChatActivity.this,
											uniqueId);
									MultiUserChat chat = MultiUserChatManager
											.getInstanceFor(
													xmppConnection)
											.getMultiUserChat(roomId);
									final MultiUserChat finalChat = chat;
									chat.create(Messaging.getInstance().getNickname(
											FrsipStartGroupChatActivity.this));
									// Submitting an empty form of type submit accepts the room's
									// default configuration, which makes the new room usable
									// without further setup.
									final Form form = new Form(new DataForm(
											DataForm.Type.submit));
									chat.sendConfigurationForm(form);
									chat.join(Messaging.getInstance().getNickname(
											FrsipStartGroupChatActivity.this));
									// invite others
									Message configMessage = new Message(
											roomId, Message.Type.groupchat);
									// This packet id of the room-wide invite is repeated in each
									// direct invite and in the join notification below.
									final String packetId = Messaging.getInstance()
											.generatePacketId(FrsipStartGroupChatActivity.this);
									configMessage.setPacketID(packetId);
									ArrayList<String> users = new ArrayList<String>();
									for (ContactEntry entry : selectedContacts) {
										// The user's own JID is left out, so the room invite lists
										// only the other members.
										if (!Messaging.toJid(
												FrsipStartGroupChatActivity.this,
												entry.getUserId()).equals(
												Messaging.getInstance().getUserJid(
														FrsipStartGroupChatActivity.this))) {
											users.add(Messaging.toJid(
													FrsipStartGroupChatActivity.this,
													entry.getUserId()));
										}
									}
									configMessage
											.addExtension(new GroupExtension(
													GroupExtension.GroupAction.INVITE, users));
									xmppConnection.sendPacket(configMessage);

									// Each selected contact also gets a direct normal-type message
									// carrying the room id, again skipping the user's own JID.
									for (int i = 0; i < selectedContacts.size(); i++) {
										Participant participant = Messaging.toParticipant(
												FrsipStartGroupChatActivity.this,
												selectedContacts.get(i));
										String recipient = Messaging.toJid(
												FrsipStartGroupChatActivity.this,
												participant.vCard
														.getJabberId());
										if (!recipient
												.equals(Messaging.getInstance().getUserJid(
														FrsipStartGroupChatActivity.this))) {
											Message msg = new Message(
													recipient,
													Message.Type.normal);
											msg.setPacketID(Messaging.getInstance()
													.generatePacketId(FrsipStartGroupChatActivity.this));
											GroupExtension groupInvite = new GroupExtension(
													GroupExtension.GroupAction.INVITE,
													roomId, packetId);
											msg.addExtension(groupInvite);
											xmppConnection.sendPacket(msg);
										}
									}

									// The join notification is addressed to the user's own JID,
									// which appears to let the user's other sessions know about
									// the room.
									String mucId = Messaging.getInstance().getUserJid(
											FrsipStartGroupChatActivity.this);
									Message joinNotification = new Message(
											mucId, Message.Type.normal);
									joinNotification
											.setPacketID(Messaging.getInstance()
													.generatePacketId(FrsipStartGroupChatActivity.this));
									joinNotification.addExtension(new MucExtension(
											MucExtension.MucAction.JOIN, roomId, packetId));
									xmppConnection.sendPacket(joinNotification);

									// Local member list: every selected contact, with the user
									// appended below as a selected participant.
									ArrayList<Participant> participants = new ArrayList<Participant>();
									for (ContactEntry entry : selectedContacts) {
										participants
												.add(Messaging.toParticipant(
														FrsipStartGroupChatActivity.this,
														entry));
									}

									ChatMessageStore store = ChatMessageStore
											.getInstance(FrsipStartGroupChatActivity.this);
									ChatRoom group = new ChatRoom();
									group.roomId = uniqueId;
									group.roomName = groupName;
									group.members = participants;
									// If the store has no participant record for the user, a
									// minimal one is built whose vCard holds only the user id as
									// its Jabber id.
									Participant self = store.getParticipant(
											Messaging.getInstance().getUserJid(
													FrsipStartGroupChatActivity.this));
									if (self != null)
										self.isSelected = true;
									else {
										String jidToSave = Messaging.getInstance()
												.getUserId(FrsipStartGroupChatActivity.this);
										self = new Participant();
										self.isSelected = true;
										self.vCard = new VCard();
										self.vCard
												.setJabberId(jidToSave);
									}
									group.members.add(self);

									group.type = ChatMessageStore.RoomType.IM
											.getValue();
									group.chat = finalChat;

									// The room is stored under the unique id, not the full room
									// JID; the multi-user chat map below uses the same key.
									store.updateRoom(group);

									Messaging.getInstance().getMultiUserChats()
											.put(group.roomId, finalChat);

									Intent showChatIntent = new Intent(
											FrsipStartGroupChatActivity.this,
											getChatWindowClass());
									// other_id carries the unique id, and isMUC tells the chat
									// window to treat it as a group room.
									showChatIntent.putExtra("other_id",
											uniqueId);
									showChatIntent.putExtra("isMUC", true);
									startActivity(showChatIntent);

									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (SmackException.NoResponseException e) {
								e.printStackTrace();
							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
							} catch (XMPPException.XMPPErrorException e) {
								e.printStackTrace();
							} catch (SmackException e) {
								e.printStackTrace();
							}
							// Unless the chat window was opened (and this form finished), the user
							// is told and the create button works again.
							if (!isFinishing()) {
								showMessageRes(AppResources.StringResources.group_create_failed);
								v.setOnClickListener(createGroupClickListener);
							}
						}

					},
					new ImApiRequest.ImApiRequestErrorHandler(
							FrsipStartGroupChatActivity.this
									.getApplicationContext(), requestType) {
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							NetworkResponse detail = error.networkResponse;
							showMessageRes(AppResources.StringResources.group_create_failed);
							v.setOnClickListener(createGroupClickListener);
						}
					});

			// The request is queued here, and the listener stays detached until one of the two
			// callbacks above runs.
			Messaging.getInstance().getRequestQueue().addRequest(request);

		}

	};

	/**
	 * Returns the contacts matching the given search text
	 */
	public abstract ArrayList<ContactEntry> searchContacts(String key);

	public abstract Class<? extends FrsipChatWindowActivity> getChatWindowClass();

	/**
	 * Resolves a string resource and shows it in the same modal dialog as showMessage.
	 */
	public void showMessageRes(int messageId) {
		showMessage(getString(messageId));
	}

	public void showMessage(String message) {

		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
				this).create();
		// The dialog cannot be cancelled, so only its OK button closes it.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setButton(getString(AppResources.StringResources.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The permission fragment is attached before the layout is set, so avatarClickListener can
        // reach it later.
        initFragment();

		if (((MessagingApplication) getApplication()).isLandscapeMode())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		layoutInflater = LayoutInflater.from(this);
		defaultIcon = getResources().getDrawable(
				AppResources.DrawableRes.messaging_icon_05);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(AppResources.AlertLayoutIds.activity_start_group_chat);
		headerLayout = (RelativeLayout) findViewById(AppResources.AlertViewIds.headerLayout);
		searchLayout = (RelativeLayout) findViewById(AppResources.AlertViewIds.rlSearch);

		// A header theme of 0 falls back to the dark action-bar colour; any other value is used as
		// the colour resource for both the header and the search bar.
		int color = getHeaderTheme() == 0 ? AppResources.ColorRes.action_bar_holo_dark_theme
				: getHeaderTheme();
		headerLayout.setBackgroundResource(color);
		searchLayout.setBackgroundResource(color);
		final View backButton = findViewById(AppResources.AlertViewIds.ibBack);
		nameLayout = findViewById(AppResources.AlertViewIds.nameLayout);
		emojiconContainer = (FrameLayout) findViewById(AppResources.AlertViewIds.flEmojicon);

		emoticonButton = findViewById(AppResources.AlertViewIds.emoticonShow);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing the panel hides the soft keyboard first and moves focus to the group
				// name, so picked emoji are typed into it.
				if (emojiconContainer.getVisibility() == View.GONE) {
					FrsipChatWindowActivity
							.hideSoftKeyboard(FrsipStartGroupChatActivity.this);
					emojiconContainer.setVisibility(View.VISIBLE);
					groupNameEditText.requestFocus();
				} else
					emojiconContainer.setVisibility(View.GONE);
			}
		});

		groupAvatarLayout = (LinearLayout) findViewById(AppResources.AlertViewIds.groupAvatarLayout);
		groupAvatarLayout.setOnClickListener(avatarClickListener);
		groupAvatarImageView = (ImageView) findViewById(AppResources.AlertViewIds.groupAvatarImageView);

		/*
		 * Contacts excluded from the list
		 */
		final ArrayList<String> sipIds = new ArrayList<String>();
		// The user's own id is passed to every adapter as the list of ids to exclude.
		sipIds.add(Messaging.getInstance().getUserId(this));
		searchEditText = (EditText) findViewById(AppResources.AlertViewIds.searchText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Each keystroke replaces the adapter with a new one built from the search result
				// for the current text and the excluded ids.
				ContactsAdapter contactsAdapter = new ContactsAdapter(
						FrsipStartGroupChatActivity.this, searchContacts("" + s),
						sipIds);
				searchListView.setAdapter(contactsAdapter);
			}

		});
		searchResultText = (TextView) findViewById(AppResources.AlertViewIds.tvSearchResult);
		groupNameEditText = (EditText) findViewById(AppResources.AlertViewIds.groupName);
		groupNameEditText.requestFocus();
		groupNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving or tapping the group name field closes the emoji panel, so the panel and
				// the keyboard are not shown together.
				if (!hasFocus) {
					emojiconContainer.setVisibility(View.GONE);
				}
			}
		});
		groupNameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiconContainer.setVisibility(View.GONE);
			}
		});
		xmppConnection = Messaging.getConnection(this);
		selectedContactsContainer = (ViewGroup) findViewById(AppResources.AlertViewIds.addedContacts);
		windowHeadingText = (TextView) findViewById(AppResources.AlertViewIds.windowHeading);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}

		});
		final View doneButton = findViewById(AppResources.AlertViewIds.buttonTwo);
		// The done button starts with the create listener; the handler detaches and reattaches it
		// around each request.
		doneButton.setOnClickListener(createGroupClickListener);
		searchListView = (ListView) findViewById(AppResources.AlertViewIds.lvSearch);
		// An empty search string fills the list when the screen opens.
		ArrayList<ContactEntry> searchResults = searchContacts("");
		ContactsAdapter contactsAdapter = new ContactsAdapter(this,
				searchResults, sipIds);
		searchListView.setAdapter(contactsAdapter);
		searchListView.setOnItemClickListener(this);

		mainHandler = new Handler();
	}

	/**
	 * The fragment is looked up by tag first, so a recreated activity reuses the one already
	 * attached instead of adding a second.
	 */
	private void initFragment() {
		contactsFragment = (SpecialPermissionFragment) getSupportFragmentManager()
				.findFragmentByTag(SpecialPermissionFragment.getTagName());
		if (contactsFragment == null) {
			contactsFragment = SpecialPermissionFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(contactsFragment, SpecialPermissionFragment.getTagName())
					.commit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results for other request codes, and cancelled picks for these two codes, go to the
		// superclass; only successful picks reach the image chooser.
		if ((requestCode != SELECT_FROM_FILE && requestCode != SELECT_FROM_CAMERA)
				|| resultCode != Activity.RESULT_OK)
			super.onActivityResult(requestCode, resultCode, data);
		else {
			if (imagePicker != null) {
				imagePicker.onActivityResult(requestCode, data);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ContactEntry entry = (ContactEntry) parent
				.getItemAtPosition(position);
		// Taps on ids the adapter reports through getSelectedJidsRaw are ignored and leave the
		// chips unchanged.
		if (((ContactsAdapter) parent.getAdapter())
				.getSelectedJidsRaw().contains(entry.getUserId()))
			return;

		boolean addToList = true;
		// Entries are compared by user id, so tapping a contact a second time does not add a
		// duplicate.
		for (int i = 0; Emptiness.isNotEmpty(selectedContacts)
				&& i < selectedContacts.size(); i++) {
			ContactEntry selectedEntry = selectedContacts.get(i);
			if (entry.getUserId().equals(selectedEntry.getUserId())) {
				addToList = false;
				break;
			}
		}
		// The user's own JID is rejected only when the list already holds at least one contact.
		if (addToList
				&& (selectedContacts.size() < 1 || !Messaging.toJid(this,
						entry.getUserId()).equals(Messaging.getInstance().getUserJid(this)))) // no
																				// need
																				// to
																				// add
																				// self
																				// in
																				// group
		{
			selectedContacts.add(entry);
			((ContactsAdapter) searchListView.getAdapter())
					.getSelectedJids().add(entry.getUserId());
			((ContactsAdapter) searchListView.getAdapter())
					.notifyDataSetChanged();
		}

		// The chips are rebuilt even when nothing was added, so they always mirror
		// selectedContacts.
		refreshSelectedContacts();

	}

	public void refreshSelectedContacts() {
		// All chips are rebuilt from scratch, one per selected contact, in list order.
		selectedContactsContainer.removeAllViews();
		for (int i = 0; Emptiness.isNotEmpty(selectedContacts)
				&& i < selectedContacts.size(); i++) {
			View selectedContactEntry = layoutInflater.inflate(
					AppResources.AlertLayoutIds.group_chat_selected_contact, null);
			ImageView selectedContactPicture = (ImageView) selectedContactEntry
					.findViewById(AppResources.AlertViewIds.selectedContactPicture);
			TextView selectedContactName = (TextView) selectedContactEntry
					.findViewById(AppResources.AlertViewIds.tvName);
			AvatarUtils.showAvatar(this, selectedContactPicture, Messaging.toJid(
					this, selectedContacts.get(i).getUserId()), false);

			selectedContactName.setText(((MessagingApplication) getApplication())
					.getDisplayName(selectedContacts.get(i).getUserId()));

			final String jid = selectedContacts.get(i).getUserId();
			// The index captured here stays valid because each removal calls
			// refreshSelectedContacts again, which renumbers every chip; for example, removing
			// index 0 of three makes the old index 2 become index 1.
			final int position = i;

			selectedContactPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedContacts.remove(position);
					((ContactsAdapter) searchListView.getAdapter())
							.getSelectedJids().remove(jid);
					((ContactsAdapter) searchListView.getAdapter())
							.notifyDataSetChanged();
					refreshSelectedContacts();
				}
			});

			selectedContactsContainer.addView(selectedContactEntry);
		}

	}

	protected abstract int getHeaderTheme();

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Emoji input and backspace act on the group name field only, not on the search field.
		EmojiconsFragment.backspace(groupNameEditText);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(groupNameEditText, emojicon);
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open emoji panel, and only the next one leaves the
		// screen.
		if (emojiconContainer.getVisibility() == View.VISIBLE)
			emojiconContainer.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	private DialogInterface.OnClickListener imageOptionsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Item 0 of the option list picks from a file and item 1 uses the camera; any other
			// index also falls back to the camera.
			int request = SELECT_FROM_CAMERA;
			switch (which) {
			case 0:
				request = SELECT_FROM_FILE;
				break;
			case 1:
				request = SELECT_FROM_CAMERA;
				break;
			default:
				break;
			}
			// A new chooser replaces any earlier one, so onActivityResult forwards results to the
			// one started most recently.
			imagePicker = new ImageChooser(
					FrsipStartGroupChatActivity.this,
					request,
					getString(AppResources.StringResources.app_name) + FileUtil
							.getUploadedAvatarsPath(), false, AppModule
							.getFileProviderPackage());
			imagePicker.setListener(imagePickerCallback);

			// If the chooser cannot start, the error is only logged and no dialog appears.
			try {
				imagePicker.chooseImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public View.OnClickListener avatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The image options are shown only after the permission fragment reports onDone;
			// onFail leaves the screen as it is.
			contactsFragment.onStatusChanged(1, new StatusListener.StatusCallback() {

                @Override
                public void onDone() {
                    new AlertDialog.Builder(FrsipStartGroupChatActivity.this)
                            .setItems(
                                    FrsipStartGroupChatActivity.this.getResources().getStringArray(
                                            AppResources.ArrayResources.image_options),
                                    FrsipStartGroupChatActivity.this.imageOptionsListener)
                            .create().show();
                }

                @Override
                public void onFail() {

                }
            });
        }
	};

	private Runnable updateAvatarRunnable = new Runnable() {
		@Override
		public void run() {
			// The image is reloaded from the chosen file's path into the avatar view.
			File file = new File(avatarImageFile.getPath());

			Bitmap bitmap = BitmapUtils.loadRotatedBitmap(file, 0, 0);
			groupAvatarImageView.setImageBitmap(bitmap);
		}
	};
	private ImageChooserListener imagePickerCallback = new ImageChooserListener() {
		@Override
		public void onImageChosen(ChosenFile chosenFile) {
			avatarImageFile = chosenFile;
			// The view update is posted through mainHandler, which was created in onCreate, so it
			// runs on the main thread whatever thread delivers this callback.
			mainHandler.post(updateAvatarRunnable);
		}

		@Override
		public void onError(final String error) {
			// Picker errors are shown in a dialog on the UI thread; avatarImageFile keeps its
			// previous value.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new android.app.AlertDialog.Builder(FrsipStartGroupChatActivity.this)
							.setMessage(error)
							.setNeutralButton(AppResources.StringResources.ok, null)
							.create()
							.show();
				}
			});
		}
	};

	/**
	 * Builds the Json representation of the participants
	 */
	public static String buildMemberJson(Context context,
			ArrayList<ContactEntry> participants) {
		// For an empty or missing list the method returns null, and the create handler has already
		// required two contacts before calling it.
		if (Emptiness.isNotEmpty(participants)) {
			JSONArray memberArray = new JSONArray();
			for (int i = 0; i < participants.size(); i++) {
				memberArray.put(participants.get(i).getUserId());
			}
			// The user's domain is appended after the ids; for contacts "a" and "b" the result is
			// ["a","b",<domain>], where <domain> is the domain of the user's JID.
			memberArray.put(SipAddressUtils
					.getDomain(Messaging.getInstance().getUserJid(context)));

			return memberArray.toString();
		}

		return null;
	}

}
