/*
 * Shows a group chat's detail screen (name, avatar and participant list) and lets the user rename
 * the group, change its avatar, invite, leave, delete, and act on single members. onCreate binds
 * views and listeners, reads the room id from the intent and finishes when the messaging layer has
 * no such group. onResume reloads the room through loadGroupData, decides which controls show from
 * the room type and the admin flag, and registers a leave-result receiver that onPause
 * unregisters. Renames, member removal and admin promotion first send a server API request; after
 * a success response the code sends an XMPP message, updates ChatMessageStore and reloads the
 * list. The room, participants list, adapter and the admin and self-in-list flags are shared state
 * rewritten by loadGroupData and moveSelfToTop, and list positions index participants directly.
 */
package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppModule;
import unnamed.AppResources;
import unnamed.AppResources.AlertLayoutIds;
import unnamed.AppResources.AlertViewIds;
import unnamed.AppResources.ArrayResources;
import unnamed.AppResources.BoolResources;
import unnamed.AppResources.DrawableRes;
import unnamed.AppResources.StringResources;
import unnamed.ChatMessageStore;
import unnamed.ChatMessageStore.RoomType;
import unnamed.ChatRoom;
import unnamed.CommandExtension;
import unnamed.CommandExtension.CommandType;
import unnamed.ChosenFile;
import unnamed.ConversationNotifyTask;
import unnamed.AvatarUploadTask;
import unnamed.DomainManager;
import com.android.volley.NetworkResponse;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.GroupOccupantAdapter;
import unnamed.ImApiRequest;
import unnamed.ImApiRequest.ImApiRequestErrorHandler;
import unnamed.ImApiRequest.ImApiRequestType;
import unnamed.ImApiRequest.ImApiResponseLogger;
import unnamed.ImageChooser;
import unnamed.ImageChooserListener;
import unnamed.ImageHelper;
import unnamed.KickExtension;
import unnamed.KickedExtension;
import unnamed.TitleExtension;
import unnamed.MessageInfoStore;
import unnamed.Participant;
import unnamed.AvatarUtils;
import unnamed.FileUtil;
import unnamed.FileUtil;
import unnamed.TextFormat;
import unnamed.Emptiness;
import unnamed.XmppConnectionManager;
import unnamed.Logger2;
import android.support.v4.content.LocalBroadcastManager;
import com.android.volley.VolleyError;
import unnamed.StatusListener.StatusCallback;
import unnamed.SpecialPermissionFragment;

/**
 * Abstract screen whose subclasses supply the invite and detail activities and the header color;
 * it also receives emoji picks and backspaces from the emoji panel, which edit the group name
 * field.
 */
public abstract class FrsipGroupDetailPageActivity extends FragmentActivity implements
		OnItemClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Request code matched in onActivityResult for a picked image, whose resolved file path is
	 * handed to ImageHelper.processImage.
	 */
	public static int IMAGE_REQUEST_CODE = 23423;
	public XMPPConnection xmppConnection;
	public String ownJid;
	public String roomId;
	/**
	 * onCreate overwrites this default with the "serverName" intent extra, and the value is passed
	 * to DomainManager whenever a room or member address is built.
	 */
	public String serverName = "";
	/**
	 * Replaced by loadGroupData, removeMember and makeAdmin; when the messaging layer has no live
	 * chat it can be the stored copy from ChatMessageStore.
	 */
	public ChatRoom room;
	public EmojiconEditText groupNameEdit;
	public View editGroupNameButton;
	public View saveGroupNameButton;
	public View emoticonShowButton;
	public FrameLayout emojiconContainer;
	public View groupNameLabelOnPress;
	public ImageView groupNameLabel;

	private TextView participantsLabel;
	public View leaveGroupButton;
    public View deleteGroupButton;
	public View destroyGroupButton;
	public ListView occupantsList;
	public Drawable iconDrawable;
	/**
	 * Recomputed by moveSelfToTop from the user's own participant entry; it selects the member
	 * options in onItemClick and the controls shown in onResume.
	 */
	boolean isCurrentUserAdmin;
	/**
	 * Set to true by moveSelfToTop when the user's own entry is found; no code here sets it back
	 * to false, so once true it stays true for this activity.
	 */
	boolean selfInList;
	GroupOccupantAdapter occupantAdapter;
	/**
	 * Backs the adapter and is indexed by onItemClick positions, so its order must match what the
	 * list shows; the user's own entry sits at index 0 when selfInList is true.
	 */
	public ArrayList<Participant> participants = new ArrayList<>();

	private View buttonTwo;
	private RelativeLayout headerLayout;
	/**
	 * Set by onResume for IM rooms only; for other room types it keeps its earlier value, which
	 * starts as false.
	 */
	private boolean buttonTwoVisible = false;
	private boolean imAdminFlag = false;
	/**
	 * Holds the new name after the server confirmed a rename; saveGroupNameChange treats the empty
	 * value as "no rename to verify".
	 */
	private String pendingGroupName = "";

	private ImageChooser imageChooser;
	private SpecialPermissionFragment permissionFragment;

	@Override
	public void onBackPressed() {
		// An open emoji panel is closed first, so that back press does not leave the screen.
		if (emojiconContainer.getVisibility() == View.VISIBLE) {
			emojiconContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	public void setGroupImage(Bitmap bitmap){
		// the avatar still loading from onResume would otherwise replace the new one
		Picasso.with(this).cancelRequest(groupNameLabel);
		groupNameLabel.setImageBitmap(bitmap);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == 0) {
			// nothing to handle for the invite screen
		} else if (reqCode == IMAGE_REQUEST_CODE) {
			// The returned Intent is read only on RESULT_OK; a cancelled pick does nothing.
			if (resCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				String filePath = FileUtil.getPathFromUri(this, selectedImage);
				if (filePath != null) {
					ImageHelper.processImage(filePath);
				}
			}
		} else if ((reqCode == 294 || reqCode == 291) && resCode == RESULT_OK) {
			if (imageChooser != null) {
				imageChooser.onActivityResult(reqCode, data);
			}
		}
	}

	public void loadGroupData() {
		// Prefers the messaging layer's live group chat and falls back to the room stored in
		// ChatMessageStore.
		room = Messaging.getInstance().getGroupChat(this, roomId);
		if (room == null) {
			room = ChatMessageStore.getInstance(this).getRoomInfo(roomId);
			// The stored copy also lists the user; the first entry whose JID matches the bare JID
			// is removed from room.members before the list is built.
			for (int i = 0; i < room.members.size(); i++) {
				Participant participant = room.members.get(i);
				if (participant != null
						&& participant.vCard.getJabberId().equals(
						Messaging.getInstance().getBareJid(this))) {
					room.members.remove(i);
					break;
				}
			}
		}
		// A new list is used so that moveSelfToTop reorders this list and not room.members itself.
		participants = new ArrayList<>(room.members);
		// Public rooms show no participant count.
		if (room.type != RoomType.Public.getValue()) {
			participantsLabel
					.setText(getString(AppResources.StringResources.group_participants) + " ("
							+ participants.size() + ")");
		}
		// Runs before the adapter is created so that the user's entry is at position 0, which
		// onItemClick relies on.
		moveSelfToTop();
		occupantAdapter = new GroupOccupantAdapter(this, participants);
		occupantsList
				.setAdapter(occupantAdapter);
	}

	/**
	 * Moves the user's own entry to the front and reads its isSelected flag as the admin state.
	 * Example: [A, B, me] with me.isSelected true becomes [me, A, B] and isCurrentUserAdmin
	 * becomes true. Without a match, the order is unchanged and the flag stays false.
	 */
	public void moveSelfToTop() {
		isCurrentUserAdmin = false;
		// With no room or an empty list the user counts as non-admin.
		if (room != null && Emptiness.isNotEmpty(participants)) {
			for (int i = 0; i < participants.size(); i++) {
				Participant participant = participants.get(i);
				if (participant.vCard != null
						&& participant.vCard.getJabberId().equals(ownJid)) {
					participants.remove(i);
					participants.add(0, participant);
					selfInList = true;
					isCurrentUserAdmin = participant.isSelected;
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadGroupData();
		if (occupantAdapter != null) {
			occupantAdapter.notifyDataSetChanged();
		}

		if (room != null) {
			groupNameEdit.setText(TextFormat.getConversationTitle(this, room));
		}

		// Public rooms allow renaming only when the room is in the stored broadcast list; private
		// rooms allow it only for admins; IM rooms allow anyone to rename, show invite only to
		// admins, and show leave only when group notification is off. Other room types get none of
		// these.
		boolean allowGroupRename = false;
		boolean showLeaveButton = false;
		if (room.type == RoomType.Public.getValue()) {
			if (MessageInfoStore.loadBroadcastList(this).size() > 0) {
				for (ChatRoom chatRoom : MessageInfoStore.loadBroadcastList(this)) {
					// Broadcast rooms are matched by roomId.
					if (chatRoom.roomId.equals(room.roomId)) {
						allowGroupRename = true;
						break;
					}
				}
			}
		} else if (room.type == RoomType.Private.getValue()) {
			allowGroupRename = isCurrentUserAdmin;
		} else if (room.type == RoomType.IM.getValue()) {
			allowGroupRename = true;
			buttonTwoVisible = isCurrentUserAdmin; //invite users
			imAdminFlag = isCurrentUserAdmin;
			showLeaveButton  = !(Messaging.getInstance().isGroupNotificationOn(this, room));

		}
		if (allowGroupRename) {
			editGroupNameButton.setVisibility(View.VISIBLE);
			groupNameLabelOnPress.setEnabled(true);
		} else {
			editGroupNameButton.setVisibility(View.GONE);
			groupNameLabelOnPress.setEnabled(false);
		}

		if (buttonTwoVisible) {
			buttonTwo.setVisibility(View.VISIBLE);
		} else {
			buttonTwo.setVisibility(View.GONE);
		}

		if (showLeaveButton) {
			leaveGroupButton.setVisibility(View.VISIBLE);
		} else {
			leaveGroupButton.setVisibility(View.GONE);
		}
		
		// The destroy button is hidden on every resume.
		destroyGroupButton.setVisibility(View.GONE);

		// Without a live group chat, or with the user not in the list, invite, rename and leave
		// are hidden, and the avatar label loses its click handler so no avatar change can start.
		if (Messaging.getInstance().getGroupChat(this, roomId) == null || !selfInList) {
			buttonTwo.setVisibility(View.GONE);
			editGroupNameButton.setVisibility(View.GONE);
			groupNameLabelOnPress.setOnClickListener(null);
			leaveGroupButton.setVisibility(View.GONE);
		}


		// Group avatar
		AvatarUtils.showAvatarWithSize(this, groupNameLabel, roomId, AppResources.DrawableRes.messaging_icon_04, true);
		// Registered on each resume and unregistered in onPause, so each registration has a
		// matching unregistration.
		LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver,
				new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));
	}

	/**
	 * Reacts only to broadcasts for this roomId. On success it sets result code 133123, the same
	 * code the delete path sets, and closes the screen; otherwise it shows the toast built in
	 * onCreate. A missing success extra counts as failure.
	 */
	private BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
			String newRoomId = intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
			if (newRoomId.equals(roomId)) {
				if (success) {
					FrsipGroupDetailPageActivity.this.setResult(133123);
					finish();
				} else {
					leaveFailedToast.show();
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so a confirmed rename is checked whenever the screen goes to the
		// background.
		saveGroupNameChange();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
	}

	/**
	 * Checks that both the messaging cache and the stored room hold the confirmed name. Example:
	 * pending "Team", cache "Team", DB "Old" makes room.roomName "Team" and writes room to the
	 * store. pendingGroupName is not cleared, so later pauses repeat the check.
	 */
	private void saveGroupNameChange() {
		Logger2.debug("No change group name happened");
		if (!pendingGroupName.isEmpty()){
			Logger2.debug("change group name happened");
			ChatRoom updatedRoom = Messaging.getInstance().getGroupChat(this, roomId);
			ChatRoom localRoom = ChatMessageStore.getInstance(this).getRoomInfo(roomId);
			// A room left or deleted meanwhile is no longer stored, and there is no name to save.
			if (updatedRoom == null || localRoom == null) return;

			if (updatedRoom.roomName.equals(pendingGroupName) && localRoom.roomName.equals(pendingGroupName)) {
				Logger2.debug("Group name was already successfully updated. No need to do anything");
			} else {
				Logger2.debug("Group name wasn't updated successfully..... same with cache? "
						+ updatedRoom.roomName.equals(pendingGroupName) + ", same with DB? " + localRoom.roomName.equals(pendingGroupName));

				room.roomName = pendingGroupName;
				ChatMessageStore.getInstance(this).updateRoom(room);
			}
		}
	}

	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The permission fragment is attached first; the avatar label's click handler depends on
		// it.
		initPermissionFragment();
		setContentView(AlertLayoutIds.activity_group_detail_page);
        leaveGroupButton = findViewById(AlertViewIds.leaveGroup);
		leaveGroupButton.setOnClickListener(leaveClickListener);
        deleteGroupButton = findViewById(AlertViewIds.deleteGroup);
        deleteGroupButton.setOnClickListener(deleteClickListener);
		destroyGroupButton = findViewById(AlertViewIds.destroyGroup);
		destroyGroupButton.setOnClickListener(destroyClickListener);
		xmppConnection = Messaging.getConnection(this);
		ownJid = Messaging.getInstance().getUsernameFromJid(this);
		groupNameLabel = (ImageView) findViewById(AlertViewIds.group_name_label);
		groupNameLabelOnPress = findViewById(AlertViewIds.group_name_label_on_press);
		groupNameLabelOnPress.setOnClickListener(groupNameLabelClickListener);


		Intent intent = getIntent();
		// The caller has to supply the room id under "roomDetailsFor"; room lookup and all
		// requests use it.
		roomId = intent.getStringExtra("roomDetailsFor");
		serverName = intent.getStringExtra("serverName");

		room = Messaging.getInstance().getGroupChat(this, roomId);

		emojiconContainer = (FrameLayout) findViewById(AlertViewIds.flEmojicon);
		emoticonShowButton = findViewById(AlertViewIds.emoticonShow);
		emoticonShowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiconContainer.getVisibility() == View.GONE) {
					emojiconContainer.setVisibility(View.VISIBLE);
					FrsipChatWindowActivity.hideSoftKeyboard(FrsipGroupDetailPageActivity.this);
				} else {
					emojiconContainer.setVisibility(View.GONE);
				}
			}
		});
		
		headerLayout = (RelativeLayout) findViewById(AlertViewIds.headerLayout);
		// A theme color of 0 falls back to the dark action bar color.
		int color = getThemeColor() == 0 ? AppResources.ColorRes.action_bar_holo_dark_theme : getThemeColor();
		headerLayout.setBackgroundResource(color);
		participantsLabel = (TextView) findViewById(AlertViewIds.tvParticipants);
		
		saveGroupNameButton = findViewById(AlertViewIds.edit_save_group_name);
		saveGroupNameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Display mode is restored before the name is checked, so an unchanged name still
				// ends editing.
				saveGroupNameButton.setVisibility(View.GONE);
				emoticonShowButton.setVisibility(View.GONE);
				editGroupNameButton.setVisibility(View.VISIBLE);
				groupNameEdit.setEnabled(false);

                if (!isTablet()) {
                    // For the case of mobile phone
					groupNameLabel.setVisibility(View.VISIBLE);
                }

				Logger2.debug("Changing group name..");

				final String newName = groupNameEdit.getText().toString();
				// A request is sent only for a non-empty name that differs from the current title.
				// room.roomName takes the new value at once, while the stored room is renamed only
				// after success.
				if (Emptiness.isNotEmpty(newName)
						&& !newName.equals(TextFormat.getConversationTitle(FrsipGroupDetailPageActivity.this, room))) {
					room.roomName = newName;

					HashMap<String, String> args = new HashMap<>();
					args.put("unique_id", room.roomId);

					HashMap<String, String> reqData = new HashMap<>();
					reqData.put("name", room.roomName);

					// args carries the room id and reqData the new name for the GroupNameUpdate
					// request.
					ImApiRequestType requestType = ImApiRequestType.GroupNameUpdate;
					ImApiRequest imApiRequest = new ImApiRequest(Messaging.getInstance()
							.getServerConfig(), requestType, reqData, args,
							new ImApiResponseLogger(requestType) {
								@Override
								public void onResponse(JSONObject response) {
									super.onResponse(response);
									try {
										boolean success = response.getBoolean("success");
										// On success the name is recorded for saveGroupNameChange,
										// a groupchat message with a TitleExtension goes to the
										// room's conference address, and the stored room is
										// renamed. A false result does nothing, and a response
										// without "success" is only printed.
										if (success) {
											Logger2.debug("Changing group name SUCCESSFUL");
											pendingGroupName = newName;
											String to = DomainManager.companion.toConferenceAddress(FrsipGroupDetailPageActivity.this, room.roomId, serverName);
											Message message = new Message(to, Message.Type.groupchat);
											String id = Messaging.getInstance().generateId(FrsipGroupDetailPageActivity.this);
											message.setPacketID(id);
											message.addExtension(new TitleExtension(room.roomName));

											XmppConnectionManager.getInstance(FrsipGroupDetailPageActivity.this).sendPacket(message, room.chat);
											ChatMessageStore.getInstance(FrsipGroupDetailPageActivity.this).renameRoom(room.roomId, newName);
											Toast.makeText(FrsipGroupDetailPageActivity.this, getString(StringResources.name_update_notify), Toast.LENGTH_LONG).show();
										}
									} catch (JSONException exc) {
										exc.printStackTrace();
									}
								}
							}, new ImApiRequestErrorHandler(FrsipGroupDetailPageActivity.this,
							requestType) {
								@Override
								public void onErrorResponse(VolleyError error) {
									// A failure is only logged; room.roomName keeps the typed
									// value set before the request.
									super.onErrorResponse(error);
									NetworkResponse errorDetail = error.networkResponse;
									Logger2.debug("Changing group name unsuccessful." +
											" reason " + error.getMessage());
								}
							});
					Messaging.getInstance().getServerConfig().addRequest(imApiRequest);
				}
				// The emoji panel is closed whether or not a request was sent.
				emojiconContainer.setVisibility(View.GONE);
			}
		});

		editGroupNameButton = findViewById(AlertViewIds.edit_group_name);
		editGroupNameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Switches to editing: save and emoji buttons show, the field becomes editable and
				// the keyboard opens. On phones the avatar is hidden until save restores it.
				saveGroupNameButton.setVisibility(View.VISIBLE);
				emoticonShowButton.setVisibility(View.VISIBLE);
				editGroupNameButton.setVisibility(View.GONE);
				groupNameEdit.setEnabled(true);
				groupNameEdit.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(groupNameEdit, InputMethodManager.SHOW_IMPLICIT);
                if (!isTablet()) {
					groupNameLabel.setVisibility(View.GONE);
                }
			}
		});

		// Only a room known to the messaging layer is shown; otherwise the activity finishes and
		// the rest of the setup is skipped.
		if (room == null) {
			finish();
			return;
		}
		
		// The first list is built from a copy of room.members and reordered before any adapter
		// exists.
		participants = new ArrayList<>(room.members);
		moveSelfToTop();
		
		iconDrawable = getResources().getDrawable(DrawableRes.messaging_icon_05);
		View backButton = findViewById(AlertViewIds.ibBack);
		
		groupNameEdit = (EmojiconEditText) findViewById(AlertViewIds.groupName);
		groupNameEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiconContainer.setVisibility(View.GONE);
			}
		});
		groupNameEdit.setText(TextFormat.getConversationTitle(this, room));
		occupantsList = (ListView) findViewById(AlertViewIds.groupOccupants);
		occupantsList.setOnItemClickListener(this);

		// Public rooms hide the list from non-admins and set no adapter here.
		if (room != null && room.type == RoomType.Public.getValue() && !isCurrentUserAdmin) {
			occupantsList.setVisibility(View.GONE);
		} else if (room != null) {
			if (room.type != RoomType.Public.getValue()) {
				participantsLabel
						.setText(getString(AppResources.StringResources.group_participants) + " ("
								+ participants.size() + ")");
			}

			occupantAdapter = new GroupOccupantAdapter(this, participants);
			occupantsList.setAdapter(occupantAdapter);
		}
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buttonTwo = findViewById(AlertViewIds.buttonTwo);
		buttonTwo.setOnClickListener(inviteClickListener);

		// Built once and reused by leaveRoomReceiver. It exists before onResume registers the
		// receiver.
		leaveFailedToast = Toast.makeText(this, "Failed to leave room", Toast.LENGTH_SHORT);
	}

	private void initPermissionFragment(){
		// Reuses a fragment already attached under the same tag, so only one is added.
		permissionFragment = (SpecialPermissionFragment) getSupportFragmentManager().findFragmentByTag(SpecialPermissionFragment.getTagName());
		if (permissionFragment == null) {
			permissionFragment = SpecialPermissionFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(permissionFragment, SpecialPermissionFragment.getTagName()).commit();
		}
	}

	public boolean isTablet() {
		return getResources().getBoolean(BoolResources.isTablet);
	}
	/**
	 * Activity class opened to invite new members to this group.
	 */
    protected abstract Class<? extends FrsipStartOneToOneChatActivity> getInviteActivityClass();

	/**
	 * Activity class opened to view a participant's details.
	 */
    protected abstract Class<? extends FrsipOneToOneDetailPageActivity> getDetailActivityClass();

	/**
	 * Background resource of the header; 0 uses the default dark action bar color.
	 */
	protected abstract int getThemeColor();
	
	/**
	 * Opens the invite screen for this group.
	 */
	View.OnClickListener inviteClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Started with request code 0, which onActivityResult ignores.
			Intent intent = new Intent(FrsipGroupDetailPageActivity.this,
					getInviteActivityClass());
			intent.putExtra("invitingTo", roomId);
			startActivityForResult(intent, 0);

		}
	};
	private Toast leaveFailedToast;

	public OnClickListener groupNameLabelClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The image options dialog opens only when the permission fragment reports done; a
			// failure does nothing.
			permissionFragment.onStatusChanged(1, new StatusCallback() {
				@Override
				public void onDone() {
					AlertDialog optionChooserDialog = new AlertDialog.Builder(
							FrsipGroupDetailPageActivity.this).setItems(
							getResources()
									.getStringArray(ArrayResources.image_options),
							imageOptionListener).create();
					optionChooserDialog.show();
				}

				@Override
				public void onFail() {

				}
			});
		}
	};

	ImageChooserListener imageChooserListener = new ImageChooserListener() {
		@Override
		public void onImageChosen(final ChosenFile chosenFile) {
			// The upload task is started from the UI thread, whatever thread delivers the
			// callback, and runs on the thread pool with the room id so the file becomes this
			// group's avatar.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AvatarUploadTask(FrsipGroupDetailPageActivity.this, chosenFile,
							"image/jpeg", true, roomId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		@Override
		public void onError(String reason) {
			Logger2.error("Error: " + reason);
		}
	};

    public DialogInterface.OnClickListener imageOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Item 0 uses chooser code 294 and any other item uses 291. These codes route the
            // result through onActivityResult back to the chooser created here, which replaces any
            // earlier one.
            dialog.dismiss();
            // chooser request codes, also checked in onActivityResult
            int chooser_type = 291;
            switch (which) {
                case 0:
                    chooser_type = 294;
                    break;
                default:
                    break;
            }
            imageChooser = new ImageChooser(FrsipGroupDetailPageActivity.this,
                    chooser_type, getString(StringResources.app_name) + FileUtil.getUploadedAvatarsPath(), false, AppModule.getFileProviderPackage());
            imageChooser.setListener(imageChooserListener);
            // A failure to start the chooser is only printed; the dialog is already dismissed.
            try {
                imageChooser.chooseImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
	/**
	 * The outcome is not handled here; leaveRoomReceiver closes the screen when a matching leave
	 * broadcast reports success.
	 */
	public OnClickListener leaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((MessagingApplication) getApplication()).getMessagingService()
					.showLeaveGroupDialog(FrsipGroupDetailPageActivity.this, room, serverName);
		}
	};

	public OnClickListener destroyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The task gets the room and this activity; onResume keeps the button that triggers it
			// hidden.
			ConversationNotifyTask task = new ConversationNotifyTask(FrsipGroupDetailPageActivity.this, room, FrsipGroupDetailPageActivity.this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

    /**
     * Confirmation dialog. On confirm the room is removed from the messaging service, the room and
     * its messages are deleted from the store, and the screen closes with the same result code as
     * a successful leave.
     */
    public OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    FrsipGroupDetailPageActivity.this);
            alertDialogBuilder.setTitle(StringResources.delete_group)
                    .setPositiveButton(StringResources.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((MessagingApplication) getApplication()).getMessagingService().removeRoom(room);
                            ChatMessageStore.getInstance(FrsipGroupDetailPageActivity.this).deleteRoomAndMessages(room);
                            setResult(133123);
                            finish();
                        }
					});


			LayoutInflater layoutInflater = getLayoutInflater();
			final View alert = layoutInflater.inflate(AlertLayoutIds.alert_dialog_layout, null);
			alertDialogBuilder.setView(alert);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			// The message view is part of the inflated layout, so it is looked up from that view
			// and filled after the dialog is shown.
			TextView tvMessage = (TextView) alert.findViewById(AlertViewIds.tvAlertDialogMessage);
			tvMessage.setText(StringResources.delete_group_message);


        }
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the user's own entry when selfInList is true, and no options are offered
		// for it.
		if (selfInList && position == 0) {
			return;
		}

		// Without a live group chat no member options are offered.
		if (Messaging.getInstance().getGroupChat(this, roomId) == null)
			return;

		final Participant p = participants.get(position);
		int optionsRes = 0;
		boolean participantIsSelected = p.isSelected;
		// Admins see participant_info_no_admin for members already marked admin and
		// participant_info_admin for others; non-admins see participant_info. Each array's item
		// order must match the switch below: 0 opens details, 1 removes, 2 promotes.
		if (isCurrentUserAdmin && participantIsSelected) {
			optionsRes = AppResources.ArrayResources.participant_info_no_admin;
		} else if (isCurrentUserAdmin) {

			optionsRes = AppResources.ArrayResources.participant_info_admin;
		}  else {
			optionsRes = AppResources.ArrayResources.participant_info;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				FrsipGroupDetailPageActivity.this);
		alertDialogBuilder.setTitle(p.vCard.getJabberId()).setItems(optionsRes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(FrsipGroupDetailPageActivity.this,
									getDetailActivityClass());
							// The detail screen reads the member's JID from this extra key.
							intent.putExtra("com.welsanor.messaging.application.MessagingApplication.JID", p.vCard.getJabberId());
							startActivity(intent);
							break;
						case 1:
							removeMember(p);
							break;
						case 2:
							makeAdmin(p);
							break;
						}
					}
				});

		alertDialogBuilder.show();
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Emoji panel input goes to the group name field.
		EmojiconsFragment.input(groupNameEdit, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(groupNameEdit);
	}

	/**
	 * Reloads the live room and asks the server to remove the member. On success with a live chat
	 * it notifies the room with a KickExtension, drops the first matching member locally, saves
	 * the room, sends the removed user a KickedExtension with the group address, and reloads the
	 * list.
	 */
	private void removeMember(final Participant selectedParticipant) {
		room = Messaging.getInstance().getGroupChat(FrsipGroupDetailPageActivity.this,
				roomId);

		HashMap<String, String> args = new HashMap<>();
		args.put("unique_id", room.roomId);
		args.put("username", selectedParticipant.vCard.getJabberId());

		ImApiRequestType requestType = ImApiRequestType.GroupMemberRemove;
		ImApiRequest imApiRequest = new ImApiRequest(Messaging.getInstance().getServerConfig(),
				requestType, null, args, new ImApiResponseLogger(requestType) {
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				try {
					boolean success = response.getBoolean("success");
					// Without a live chat nothing is sent and nothing changes locally, even after
					// server success.
					if (success && room != null && room.chat != null) {
						String to = DomainManager.companion.toAddress(FrsipGroupDetailPageActivity.this,
								selectedParticipant.vCard.getJabberId(), serverName);
						String groupAddress = DomainManager.companion.toConferenceAddress(FrsipGroupDetailPageActivity.this,
								room.roomId, serverName);
						Message message = new Message(groupAddress, Type.groupchat);
						KickExtension kick = new KickExtension(to);
						message.addExtension(kick);
						message.setPacketID(Messaging.getInstance().generateId(
								FrsipGroupDetailPageActivity.this));
						XmppConnectionManager.getInstance(FrsipGroupDetailPageActivity.this).sendPacket(message, room.chat);
						for (int i = 0; i < room.members.size(); i++) {
							Participant occupant = room.members.get(i);
							if (occupant != null
									&& occupant.vCard.getJabberId().equals(
									selectedParticipant.vCard.getJabberId())) {
								room.members.remove(i);
								break;
							}
						}
						ChatMessageStore.getInstance(FrsipGroupDetailPageActivity.this).updateRoom(room);

						// Sent as a normal message to the member's own address, with no room chat
						// passed to sendPacket.
						Message kickMessage = new Message(to, Type.normal);
						KickedExtension kicked = new KickedExtension(groupAddress);
						kickMessage.addExtension(kicked);
						kickMessage.setPacketID(Messaging.getInstance().generateId(
								FrsipGroupDetailPageActivity.this));
						XmppConnectionManager.getInstance(FrsipGroupDetailPageActivity.this).sendPacket(kickMessage, null);
						// The reload runs only when an adapter exists, that is, when the list was
						// set up.
						if (occupantAdapter != null) {

							loadGroupData();
						}
					}
				} catch (JSONException exc) {
					exc.printStackTrace();
				}
			}
		}, new ImApiRequestErrorHandler(FrsipGroupDetailPageActivity.this, requestType) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				NetworkResponse errorDetail = error.networkResponse;

			}
		});

		Messaging.getInstance().getServerConfig().addRequest(imApiRequest);
	}

	/**
	 * Reloads the live room and asks the server to promote the member. On success it sends an
	 * UPDATE_GROUP command to the room, marks the member admin through isSelected, saves the room
	 * and reloads the list.
	 */
	private void makeAdmin(final Participant selectedParticipant) {
		room = Messaging.getInstance().getGroupChat(FrsipGroupDetailPageActivity.this,
				roomId);

		HashMap<String, String> args = new HashMap<>();
		args.put("unique_id", room.roomId);
		args.put("username", selectedParticipant.vCard.getJabberId());

		ImApiRequestType requestType = ImApiRequestType.GroupMemberToAdmin;
		ImApiRequest imApiRequest = new ImApiRequest(Messaging.getInstance().getServerConfig(),
				requestType, null, args, new ImApiResponseLogger(requestType) {
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				try {
					boolean success = response.getBoolean("success");
					if (success) {
						if (room != null && room.chat != null && participants != null) {
							String groupAddress = DomainManager.companion.toConferenceAddress(FrsipGroupDetailPageActivity.this,
									room.roomId, serverName);
							Message message = new Message(groupAddress,
									Type.groupchat);
							CommandExtension commandExtension = new CommandExtension(
									CommandType.UPDATE_GROUP, null);
							message.addExtension(commandExtension);
							XmppConnectionManager.getInstance(FrsipGroupDetailPageActivity.this).sendPacket(message, room.chat);
							// The loop does not stop at the first match, so every entry with this
							// JID is marked.
							for (int i = 0; i < room.members.size(); i++) {
								if (room.members.get(i).vCard.getJabberId().equals(
										selectedParticipant.vCard.getJabberId())) {
									room.members.get(i).isSelected = true;
								}
							}
							ChatMessageStore.getInstance(FrsipGroupDetailPageActivity.this).updateRoom(room);
							if (occupantAdapter != null) {
								loadGroupData();
							}
						} else {
							Logger2.error("ChatRoom does not have MUC");
						}
					}
				} catch (JSONException exc) {
					exc.printStackTrace();
				}
			}
		}, new ImApiRequestErrorHandler(FrsipGroupDetailPageActivity.this, requestType) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				NetworkResponse errorDetail = error.networkResponse;

			}
		});

		Messaging.getInstance().getServerConfig().addRequest(imApiRequest);
	}
}
