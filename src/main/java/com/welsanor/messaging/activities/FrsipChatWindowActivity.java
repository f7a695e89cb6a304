/*
 * Runs the screen for one conversation (one-to-one, group room, broadcast to several groups, or
 * either side of a hotline case), while subclasses supply colours, the list adapter, detail
 * screens and call handling. onCreate reads Intent extras, wires views, picks a send listener by
 * chat kind and registers broadcast receivers that onDestroy unregisters. onResume reloads from
 * ChatMessageStore through loadMessages, which posts a UiUpdateTask that builds or refreshes the
 * adapter. Receivers, send paths and history paging all change the shared messages list before
 * asking for a refresh. Attachments pass from startWithPermission through onActivityResult to
 * uploadFile, and accepted screen shares play through LibVLC, with events returning via
 * MessageHandler.
 */
package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.camera.CameraActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.videolan.libvlc.LibVLC;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import unnamed.DomainManager;
import unnamed.ProfileStore;
import unnamed.AppResources;
import unnamed.AttachmentExtension;
import unnamed.AttachmentDownloadTask;
import unnamed.AttachmentUploadTask;
import unnamed.ImageLoader2;
import unnamed.MessageInfoStore;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.FetchablePrefs;
import unnamed.Message2;
import unnamed.ChatRoom;
import unnamed.ChatRoom;
import com.welsanor.messaging.videolan.libvlc.IVideoPlayer;
import unnamed.AvatarUtils;
import android.support.v4.content.ContextCompat;
import unnamed.CreateHotlineCaseTask;
import unnamed.CrosssiteContactManager;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.AppModule;
import unnamed.FeaturePermissions;
import unnamed.FeatureUtil;
import unnamed.FontSizeUtils;
import unnamed.ChatMessageStore;
import unnamed.Participant;
import unnamed.ExtensionMessageFilter;
import unnamed.HotlineExtension;
import unnamed.ImageCache;
import unnamed.ImageHelper;
import unnamed.SipAddressUtils;
import unnamed.Logger;
import unnamed.MessageListAdapter;
import unnamed.ChatMessageManager;
import unnamed.FileUtil;
import unnamed.NetworkUtils2;
import unnamed.OutgoingExtension;
import unnamed.ReplyToExtension;
import unnamed.ScreenSharingExtension;
import unnamed.ScreenSharingSystemMessage;
import unnamed.ScreenSharingUtils;
import unnamed.AccountPrefs;
import unnamed.SpecialPermissionFragment;
import unnamed.StatusBarUtils;
import unnamed.StatusListener;
import unnamed.StorageUtils;
import unnamed.Emptiness;
import unnamed.ReadConversationExtension;
import unnamed.TextFormat;
import unnamed.AppUtils;
import unnamed.ViewConversationExtension;
import com.welsanor.messaging.videolan.libvlc.VlcEventDispatcher;
import com.welsanor.messaging.videolan.libvlc.VlcInitException;
import com.welsanor.messaging.videolan.libvlc.VlcMedia;
import com.welsanor.messaging.videolan.libvlc.VlcMediaList;
import unnamed.XmppConnectionManager;

/**
 * Abstract base activity. It acts as the adapter's SenderNameFormatter through format, as LibVLC's
 * IVideoPlayer through setSurfaceSize, and as the video SurfaceHolder callback. It is also the
 * emoji keyboard's click and backspace target, and both of those edit messageInput. A concrete
 * subclass must supply the colour, adapter, file-provider and detail-activity methods declared
 * abstract below.
 */
public abstract class FrsipChatWindowActivity extends AppCompatActivity implements MessageListAdapter.SenderNameFormatter, IVideoPlayer, SurfaceHolder.Callback, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * tag
     */
    private static final String TAG = "FrsipChatWindowActivity";

    /**
     * For Screen Sharing
     */
    public View buttonLayout;

    /**
     * Built during field initialisation, before onCreate, so it is bound to the looper of the
     * thread that constructs the activity. playStream registers it with VlcEventDispatcher and
     * releaseVlc removes it. setSurfaceSize also posts size messages to it, so player events and
     * picture sizes both reach the views on that thread.
     */
    final Handler mediaHandler = new MessageHandler(this);
    /**
     * The emoji panel state the user asked for. The global layout listener re-applies it on each
     * layout pass while the keyboard is up, and onResume moves focus off the input when it is set.
     */
    public boolean isContainerVisible;
    /**
     * Filled in onCreate only for hotline chats, from the group chat with id hotlineId. The image
     * chooser, camera, title and new-case task read its roomName and members.
     */
    public ChatRoom hotlineInfo;
    public ChatMessageStore messageStore;
    /**
     * Rebuilt by each loadMessages call. It gathers every loaded message whose mediaInfo is set,
     * whatever the attachment kind.
     */
    public ArrayList<Message2> audioMessages;

    //Screen sharing variables
    public String screenShareId;

    /**
     * Rendering surface for the shared screen. It is hidden unless a share is running and is sized
     * by setVideoSize.
     */
    public SurfaceView videoView;

    /**
     * Layout containing the send button and input text views
     */
    public View sendLayout;
    /**
     * Message RecyclerView with a vertical LinearLayoutManager; the scroll positions used
     * throughout are adapter positions into the messages list.
     */
    public RecyclerView messageList;

    /**
     * Its selected state stands for landscape or full screen. onCreate and onConfigurationChanged
     * set it from the orientation, and fullScreenToggleListener flips it.
     */
    public View fullScreenButton;

    /**
     * Stop button in the screen-share bar; it releases the orientation lock and stops the stream.
     */
    public View stopButton;

    /**
     * The orientation last requested by onCreate or fullScreenToggleListener, kept so the toggle
     * can reapply it.
     */
    public int requestedOrientation;

    /**
     * Fallback source for onActivityResult when a picker result carries no data Uri; every result
     * branch resets it to null.
     */
    public Uri pendingImageUri;

    /**
     * Set in onCreate from LibVLC.getInstance and init. It is null when VlcInitException is
     * thrown, and startScreenShare then shows a toast instead of playing.
     */
    public LibVLC libVlc;

    /**
     * True from startScreenShare until stopStream. onCreate uses its value to show or hide the
     * video view and button bar, and it gates the automatic request from the doStartScreensharing
     * extra.
     */
    public boolean screenSharingActive;

    /**
     * The screen-share request dialog currently open, if any. A new request dismisses it before
     * showing its own, so at most one is on screen.
     */
    public AlertDialog screenShareDialog;

    /**
     * The content view. The global layout listener compares its height with the root view and the
     * visible display frame to tell whether the soft keyboard is up.
     */
    public View rootView;

    /**
     * Last visible adapter position recorded by onScrolled. messageReceiver compares it with the
     * last index to decide whether a fetched log should scroll the list to the end.
     */
    private int lastVisiblePosition = 0;

    /**
     * whether the list should be scrolled to the end once the keyboard is shown
     */
    private boolean shouldScrollToEnd = false;
    /**
     * is keyboard visible
     */
    private boolean keyboardVisible = false;
    /**
     * Title of the contact
     */
    private String contactTitle = "";
    /**
     * Whether or not the user can reply to messages
     */
    private boolean replyEnabled = true;

    /**
     * @param keycode
     *            key code
     * @param event
     *            KeyEvent
     * @return boolean if used or not
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Handle back button to hide the emoji container
        if (keycode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open emoji panel and keeps the screen. Only when the panel is
            // already hidden does it drop the keyboard and finish the activity. Both paths return
            // true, so the system does not also run its own back handling.
            if (containerLayout.getVisibility() == View.VISIBLE) {
                containerLayout.setVisibility(View.GONE);
                isContainerVisible = false;
            } else {
                hideKeyboard();
                finish();
            }

            return true;
        } else {
            return super.onKeyDown(keycode, event);
        }
    }

    private LinearLayout progressLayout;
    /**
     * Pull-to-refresh spinner driven from code. It is on while older messages are fetched and off
     * after loadMessages. It also shows from accepting a screen share until the first video size
     * arrives.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Protected so subclasses can drive it from onCallClicked; this class only finds it.
     */
    protected AVLoadingIndicatorView callLoadingIndicator;

    /**
     * Chat-kind flags read once from the Intent in onCreate. They select the send listener, the
     * info-area action, the title, the chooser's receiver label and which store query loadMessages
     * runs.
     */
    public boolean isMuc;
    public boolean isHotlineAgent;
    public boolean isHotlineStudent;
    public boolean isBroadcasting;
    /**
     * Room ids to broadcast to, copied from the broadcastGroups extra. It stays null when that
     * extra is absent, and onResume marks its first entry as the active chat while broadcasting.
     */
    public ArrayList<String> broadcastGroups;

    /**
     * other id
     */
    public String otherId;
    /**
     * hotlineId
     */
    public String hotlineId;
    /**
     * hotlineFlag
     */
    public int hotlineFlag;
    /**
     * hotline case id
     */
    public String caseId;
    /**
     * server name of the other party
     */
    public String serverName;
    /**
     * keyboard inputManager
     */
    public InputMethodManager inputMethodManager;

    /**
     * Press-and-hold voice recording button. It swaps places with the send button as the input
     * empties or fills, and lockRecordButton disables it for a second after each release.
     */
    private FrameLayout recordAudioContainer;

    private TextView audioTimerView;

    private TextView audioInstructionView;

    /**
     * Drives the mm:ss timer. recordTimerRunnable re-posts itself here every 200 ms until
     * removeCallbacks runs on release, on cancel or when the permission is refused.
     */
    private Handler recordTimerHandler;

    private Runnable recordTimerRunnable;

    private int recordSeconds;

    private int recordMinutes;

    /**
     * Milliseconds since recordStartTime, refreshed by each timer tick. isRecordingLongEnough
     * tests it against 500 ms.
     */
    private long recordElapsedMillis;

    /**
     * Wall-clock start of the current clip, 0 when idle. The first timer tick stamps it, about 200
     * ms after the press.
     */
    private long recordStartTime;

    /**
     * Output path of the clip being recorded. startRecording sets it, and it is reset to an empty
     * string at the end of every gesture or when the permission is missing.
     */
    private String recordingFilePath;

    /**
     * Attachment button. It is hidden when the account may not transfer files and while a voice
     * clip is being recorded.
     */
    private FrameLayout attachmentButtonContainer;
    /**
     * XMPP connection to use
     */
    private XMPPConnection xmppConnection;
    /**
     * View on top of the sendLayout
     */
    private RelativeLayout editorLayout;
    /**
     * container of the emoji keyboard
     */
    public View containerLayout;
    /**
     * title of the activity
     */
    public TextView titleView;

    /**
     * message input text
     */
    private EditText messageInput;

    /**
     * Null until the first UiUpdateTask runs, so the methods that reach it from callbacks check
     * for null first.
     */
    private MessageListAdapter messageAdapter;

    /**
     * Header label with the send time of the topmost visible message. It starts at the current
     * time and onScrolled updates it.
     */
    private TextView messageTimeView;
    private TextView subtitleView;

    private LinearLayoutManager layoutManager;

    /**
     * Main-thread handler created in onCreate. UiUpdateTask and the screen-share dialog are posted
     * here, so callers on other threads only queue UI work.
     */
    public Handler uiHandler;

    public View emojiconsView;

    private View emojiButton;

    private FrameLayout sendButtonContainer;

    /**
     * Message being replied to, or null. setReplyMessage sets it, and the send paths read its id
     * (broadcasts read getExtra instead). clearReply drops it after a text send or once an upload
     * starts.
     */
    private Message2 replyMessage;

    private TextView replySenderView;

    private ImageView replyFileIcon;

    private FrameLayout replyAttachmentContainer;

    private FrameLayout replyFileContainer;

    private ImageView replyThumbnail;

    private ImageView replyFileThumbnail;

    private ImageView replyAvatar;

    private ImageView replyRemoveIcon;

    /**
     * Scroll-to-bottom button. onScrolled shows it whenever the newest row is out of view.
     */
    private FloatingActionButton scrollToBottomFab;

    /**
     * The list the adapter shows. loadMessages replaces the reference with a fresh store query and
     * hands it to the adapter, history paging inserts older pages at the front, and send paths
     * append to the end.
     */
    public ArrayList<Message2> messages;

    /**
     * Group room info for otherId. onResume refreshes it, falling back to the stored room info,
     * and updateSendLayout refreshes it again. Group sends need its chat to be non-null.
     */
    public ChatRoom mucInfo;

    private EmojiconTextView replyBodyView;

    private RelativeLayout replyParent;

    /**
     * Holder of videoView's surface. releaseVlc sets it to null and playStream fetches it again,
     * while setVideoSize uses it to fix the buffer size.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Player used for screen sharing, set by playStream and cleared by releaseVlc. surfaceChanged
     * and stopStream act only while it is non-null.
     */
    private LibVLC vlcPlayer;

    /**
     * Recorder for the clip in progress; it is non-null only between startRecording and
     * stopRecording.
     */
    private MediaRecorder mediaRecorderHolder = null;

    /**
     * Size of the decoded picture last passed to setVideoSize, reapplied on configuration changes.
     * releaseVlc zeroes both fields, which makes setVideoSize return early.
     */
    private int videoWidth;

    private int videoHeight;

    /**
     * Last "too short" toast. It is cancelled before a new one is shown, so repeated short presses
     * do not queue toasts.
     */
    private Toast audioToast;
    private RelativeLayout headerLayout;

    /**
     * Headless fragment that asks for runtime permissions, reused across recreation through its
     * tag by initPermissionFragment. Calls pass a numeric status and optionally a callback that
     * runs on grant.
     */
    private SpecialPermissionFragment permissionFragment;

    /**
     * Id of a message to bring into view, taken from the msg_id extra, or an empty string. The
     * next UiUpdateTask scrolls to it instead of to the end and then empties it, so it acts only
     * once.
     */
    private String pendingMessageId;

    /**
     * Paths passed in through filesToBeShared. The next UiUpdateTask sends each one with sendFile
     * and then clears the list.
     */
    private ArrayList<String> filesToShare;

    /**
     * The single MediaPlayer for voice-clip playback; playAudio releases any previous one before
     * creating a new one.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Index in messages of the clip now playing, or -1. playAudio uses it to stop the previous
     * clip's animation before starting another.
     */
    private int playingPosition = -1;

    private ImageView attachmentIcon;

    private ImageView emoticonIcon;

    private ImageView sendIcon;

    private ImageView recordIcon;

    /**
     * Keeps current keyboard height
     */
    public int keyboardHeight = 0;

    /**
     * For Emotions Handling
     */
    @Override
    public void onEmojiconBackspaceClicked(View view) {
        // Backspace on the emoji keyboard deletes from messageInput, the same field the emoji
        // clicks below insert into.
        EmojiconsFragment.backspace(messageInput);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageInput, emojicon);
    }

    /**
     * Permissions loaded by updatePermissions; they decide whether the attachment button and the
     * send layout appear.
     */
    public FeaturePermissions accountInfo;

    /**
     * Guards showMessageOptions against opening a second text-message menu; popupDismissListener
     * resets it when the menu closes.
     */
    private boolean popupShowing = false;

    /**
     * shows or hides the attachment button and the send layout according to the account's permissions
     */
    private void updatePermissions() {
        // Reloaded on each call, so after a successful login broadcast the buttons follow the
        // refreshed permissions. It must run after onCreate has found attachmentButtonContainer
        // and sendLayout, because it sets their visibility.
        accountInfo = MessageInfoStore.loadPermission(this);
        if (!accountInfo.isFileTransferAllowed()) {
            attachmentButtonContainer.setVisibility(View.GONE);
        } else {
            attachmentButtonContainer.setVisibility(View.VISIBLE);
        }
        if (accountInfo != null && !accountInfo.isTextMessageAllowed()) {
            sendLayout.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showScrollToBottom() {
        scrollToBottomFab.setVisibility(View.VISIBLE);
    }

    private void hideScrollToBottom() {
        scrollToBottomFab.setVisibility(View.GONE);
    }

    private void setRefreshing(final boolean refreshing) {
        // Posted to the refresh layout rather than set directly, so the change runs on the UI
        // thread after the view is attached. History and screen-share callbacks can therefore call
        // this from any thread.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * callback interface for chat history fetching
     */
    interface HistoryCallback {
        /**
         * Receives one page of older messages, or null after a fetch error. hasMoreMessages tells
         * the caller whether reaching the top should fetch again.
         */
        void onMessagesLoaded(List<Message2> messages, boolean hasMoreMessages);
    }

    /**
     * loads older messages from the chat history
     */
    private void loadOlderMessages(final boolean scrollToEnd) {
        // Shows the spinner until the callback turns it off, which also happens after an error.
        setRefreshing(true);
        // Removed during the fetch so that reaching the top again cannot start a second
        // overlapping request. The callback adds it back only when more pages exist.
        messageList.removeOnScrollListener(scrollListener);
        // The anchor is the oldest loaded message id, or an empty string when nothing is loaded
        // yet. For a list whose first item has id m5, the fetch asks for messages before m5.
        fetchHistory(
                messages != null && messages.size() != 0 ?
                        messages.get(0).messageId :
                        "",
                new HistoryCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message2> messages, boolean hasMoreMessages) {
                        // Here messages is the page passed to the callback. It is older than what
                        // the activity's field holds, so it goes in front of it, and the adapter
                        // reads that one list. On a fetch error, fetchHistory passes null with
                        // hasMoreMessages true.
                        if (messages != null) {
                            FrsipChatWindowActivity.this.messages.addAll(0, messages);
                            messageAdapter.updateMessages(FrsipChatWindowActivity.this.messages);
                            if (messages.size() > 0) {
                                // With scrollToEnd the list jumps to the last message of the new
                                // page, which is the one just before the previously oldest
                                // message; a page of 20 lands on position 19. Otherwise the list
                                // scrolls 100 px up from where the prepend left it.
                                if (scrollToEnd) messageList.scrollToPosition(messages.size() - 1);
                                else messageList.scrollBy(0, -100);
                            }
                        }

                        // Paging stays on only while the server reports more history and the list
                        // is not empty. On error hasMoreMessages is true, so the next stop at the
                        // top retries.
                        if (hasMoreMessages && messageAdapter.getItemCount() > 0) {
                            messageList.addOnScrollListener(scrollListener);
                        } else {
                            messageList.removeOnScrollListener(scrollListener);
                        }
                        setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Drives history paging and the header time. firstVisible and lastVisible are refreshed on
     * every scroll, and the paging check reads them once the list stops moving.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int firstVisible;

        private int lastVisible;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // State 0 is RecyclerView.SCROLL_STATE_IDLE. Paging starts only when scrolling has
            // stopped with item 0 in view and FetchablePrefs allows fetching for this user and
            // otherId.
            if (newState == 0 && firstVisible == 0 && FetchablePrefs.isFetchable(FrsipChatWindowActivity.this, ProfileStore.getUserId(FrsipChatWindowActivity.this), otherId)) {
                loadOlderMessages(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            try {
                if (messageAdapter.getMessages().size() > 0) {
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    // The time label follows the topmost visible row. The bounds check skips the
                    // -1 returned when nothing is laid out.
                    int topItem = layoutManager.findFirstVisibleItemPosition();
                    if (topItem > -1 && topItem < messageAdapter.getMessages().size()) {
                        Message2 message = messageAdapter.getMessages().get(topItem);
                        updateMessageTime(message);
                    }
                    // The scroll-to-bottom button shows whenever the last visible row is not the
                    // last message. With 30 messages, row 25 shows it and row 29 hides it.
                    if (lastVisible != messages.size() - 1) {
                        //have more messages down
                        showScrollToBottom();
                    } else {
                        hideScrollToBottom();
                    }
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                }
            } catch (Exception e) {
                // List and layout-manager lookups during quick data changes may throw; the error
                // is logged and this scroll event is dropped.
                Logger.error("Experienced crash in onScrolled. Ignoring " + e.getMessage());
            }
        }
    };

    /**
     * callback method when the popup menu get dismissed
     */
    private PopupMenu.OnDismissListener popupDismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            popupShowing = false;
        }
    };

    /**
     * on creating the activity
     * @param savedInstanceState
     *              passed parameter to save state during instance of this activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached first, so the permission fragment exists before any listener or posted task
        // below calls onStatusChanged on it.
        initPermissionFragment();

        // Read once. When false, neither long-press menu appends the reply entry.
        replyEnabled = !AppModule.isReplyDisabled();

        try {
            // A VlcInitException leaves libVlc null. Screen sharing then only shows an unsupported
            // toast, and the rest of the chat keeps working.
            libVlc = LibVLC.getInstance();
            libVlc.init(this);
        } catch (VlcInitException e) {
            //no libvlc available
            libVlc = null;
            e.printStackTrace();
        }

        uiHandler = new Handler();

        // The layout must be set before any findViewById call below.
        setContentView(AppResources.AlertLayoutIds.chat_window);

        progressLayout = findViewById(AppResources.AlertViewIds.progressLayout);

        refreshLayout = findViewById(AppResources.AlertViewIds.srlMessages);
        // A subclass theme colour of 0 means none, so the spinner falls back to black.
        int colorResId = getThemeColor() == 0 ? android.R.color.black : getThemeColor();

        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, colorResId),
                ContextCompat.getColor(this, colorResId),
                ContextCompat.getColor(this, colorResId)
        );

        titleView = findViewById(AppResources.AlertViewIds.windowHeading);

        View finishButton = findViewById(AppResources.AlertViewIds.ibBack);

        stopButton = findViewById(AppResources.AlertViewIds.stop);
        fullScreenButton = findViewById(AppResources.AlertViewIds.full_screen);
        fullScreenButton.setOnClickListener(
                fullScreenToggleListener
        );

        recordAudioContainer = findViewById(AppResources.AlertViewIds.flRecordAudio);
        audioTimerView = findViewById(AppResources.AlertViewIds.tvAudioTimer);
        audioInstructionView = findViewById(AppResources.AlertViewIds.tvAudioRecordingInstruction);

        recordSeconds = recordMinutes = 0;

        recordElapsedMillis = recordStartTime = 0;

        recordTimerHandler = new Handler();

        recordTimerRunnable = new Runnable() {

            @Override
            public void run() {
                if (recordStartTime == 0) {
                    recordStartTime = System.currentTimeMillis();
                }
                // Minutes are whole elapsed minutes and seconds are the remainder. At 125,400 ms
                // elapsed, 125400/1000/60 = 2 and (125400 % 60000)/1000 = 5.
                recordElapsedMillis = System.currentTimeMillis() - recordStartTime;
                recordMinutes = (int)Math.floor(recordElapsedMillis / 1000 / 60);
                recordSeconds = (int)Math.floor((recordElapsedMillis % (1000 * 60)) / 1000);
                if (recordSeconds == 60) {
                    recordMinutes += 1;
                    recordSeconds = 0;
                }
                // Shown as mm:ss through padNumber, so the example above reads 02:05.
                audioTimerView.setText(padNumber(recordMinutes) +
                        ":" +
                        padNumber(recordSeconds));
                // Re-posting keeps the tick going about every 200 ms until removeCallbacks is
                // called.
                recordTimerHandler.postDelayed(this, 200);
            }
        };

        headerLayout = findViewById(AppResources.AlertViewIds.headerLayout);
        // A header colour of 0 falls back to the dark action bar colour.
        int headerColor = getHeaderColor() == 0 ?
                AppResources.ColorRes.action_bar_holo_dark_theme : getHeaderColor();
        headerLayout.setBackgroundResource(headerColor);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases any orientation lock before stopping, so the screen may rotate freely
                // after sharing ends.
                FrsipChatWindowActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                stopScreenShare();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }
        });

        Intent intent = getIntent();

        messages = new ArrayList<>();
        // Missing extras become empty strings, so later equals, isEmpty and string concatenation
        // on these three fields do not meet null. An empty serverName shows the call button and
        // info area and hides the server subtitle.
        otherId = intent.getStringExtra("other_id");
        if(otherId == null) otherId = "";

        //server name
        serverName = intent.getStringExtra("serverName");
        if(serverName == null) serverName = "";

        //message id to scroll to
        pendingMessageId = intent.getStringExtra("msg_id");
        if(pendingMessageId == null) pendingMessageId = "";

        isMuc = intent.getBooleanExtra("isMUC", false);
        isHotlineAgent = intent.getBooleanExtra("isHotlineAgent", false);
        isHotlineStudent = intent.getBooleanExtra("isHotlineStudent", false);
        isBroadcasting = intent.getBooleanExtra("isBroadcasting", false);

        // May be null when no share is pending. When doStartScreensharing is set,
        // onScreenSharingRequest below carries it as the session id.
        screenShareId = intent.getStringExtra("screenSharingId");

        //the broadcast groups
        String[] groupsToAdd = intent.getStringArrayExtra("broadcastGroups");
        boolean doStartScreensharing = intent.getBooleanExtra("doStartScreensharing", false);

        // Copied element by element into a mutable list; without the extra the field stays null.
        if (groupsToAdd != null) {
            broadcastGroups = new ArrayList<>();
            for (int i = 0; i < groupsToAdd.length; i++) {
                broadcastGroups.add(groupsToAdd[i]);
            }
        }

        hotlineId = intent.getStringExtra("hotlineID");
        caseId = intent.getStringExtra("caseId");
        // -1 when the Intent carries no hotlineFlag.
        hotlineFlag = intent.getIntExtra("hotlineFlag", -1);

        // Student and agent both load the same group chat by hotlineId; other chats leave
        // hotlineInfo null.
        if(isHotlineStudent){
            hotlineInfo = Messaging.getInstance().getGroupChat(this, hotlineId);
        } else if (isHotlineAgent) {
            hotlineInfo = Messaging.getInstance().getGroupChat(this, hotlineId);
        }

        callLoadingIndicator = findViewById(AppResources.AlertViewIds.aviActionCall);
        ImageButton callButton = findViewById(AppResources.AlertViewIds.ibActionCall);
        callButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCallClicked(view);
                    }
                }
        );
        // Calls are offered only in chats that are not groups and whose serverName is empty.
        callButton.setVisibility(isMuc || !serverName.isEmpty() ? View.GONE : View.VISIBLE);

        View flInfo = findViewById(AppResources.AlertViewIds.flInfo);
        // The info area opens a screen by chat kind. A broadcast closes the chat, a group opens
        // the group detail page, and a one-to-one chat opens the contact profile. Hotline chats
        // get no click action.
        if (!isHotlineAgent && !isHotlineStudent) {
            if (isBroadcasting) {

                flInfo.setOnClickListener(finishClickListener);

            } else if (isMuc) {

                flInfo.setOnClickListener(infoClickListener);

            } else {

                flInfo.setOnClickListener(profileClickListener);
            }
        }
        // Hidden whenever serverName is set.
        flInfo.setVisibility(serverName.isEmpty() ? View.VISIBLE : View.GONE);

        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Uploads and broadcast room joins later use the connection stored here.
        setConnection(Messaging.getConnection(this));

        emojiButton = findViewById(AppResources.AlertViewIds.flEmoticon);

        EditText sendText = findViewById(AppResources.AlertViewIds.sendText);
        EditText sendTextPlain = findViewById(AppResources.AlertViewIds.sendTextPlain);

        // Of the two input fields, the emoji-capable sendText is the one used and the plain one
        // stays hidden. inputTextWatcher skips its character-stripping step for this field.
        emojiButton.setVisibility(View.VISIBLE);
        sendText.setVisibility(View.VISIBLE);
        sendTextPlain.setVisibility(View.GONE);

        messageInput = sendText;
        messageInput.addTextChangedListener(inputTextWatcher);
        messageInput.setOnTouchListener(inputTouchListener);
        // Shared store used for loading, inserting, updating and deleting messages of this chat.
        messageStore = ChatMessageStore.getInstance(this);

        if (isMuc) {
            mucInfo = Messaging.getInstance().getRoom(this, otherId);
        }
        messageList = findViewById(AppResources.AlertViewIds.listMessages);

        layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);

        containerLayout = findViewById(AppResources.AlertViewIds.containerLayout);

        emojiButton.setOnClickListener(emojiToggleListener);

        sendButtonContainer = findViewById(AppResources.AlertViewIds.flSend);

        //we change the onclick listener using the flags detected from extras
        if (isBroadcasting) {
            sendButtonContainer.setOnClickListener(broadcastSendListener);
        } else if (isHotlineAgent) {
            sendButtonContainer.setOnClickListener(hotlineAgentSendListener);
        } else if (isHotlineStudent) {
            sendButtonContainer.setOnClickListener(hotlineStudentSendListener);
        } else {
            sendButtonContainer.setOnClickListener(chatSendListener);
        }

        // The input starts empty, so the record button shows instead of send. inputTextWatcher
        // swaps them as text appears or disappears.
        sendButtonContainer.setVisibility(View.GONE);

        recordAudioContainer.setVisibility(View.VISIBLE);
        recordAudioContainer.setOnTouchListener(recordTouchListener);

        attachmentButtonContainer = findViewById(AppResources.AlertViewIds.flAttachment);
        attachmentButtonContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAttachmentPicker();
                    }
                }
        );

        sendLayout = findViewById(AppResources.AlertViewIds.sendLayout);

        messageTimeView = findViewById(AppResources.AlertViewIds.tvMessageTime);
        // Until a message row is scrolled into view, the header shows the current time.
        messageTimeView.setText(AppUtils.formatTime(System.currentTimeMillis()));

        subtitleView = findViewById(AppResources.AlertViewIds.tvSubtitle);

        // The server subtitle appears only when domains are configured and the chat names a
        // server.
        if (!shouldShowSubtitle() || serverName == null || serverName.isEmpty()) {
            subtitleView.setVisibility(View.GONE);
        } else {

            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getString(AppResources.StringResources.on_server, serverName));
        }

        // Subclasses that want a larger font add the current font size setting, in pixels, to the
        // label's text size.
        if (useLargerFont()) {
            messageTimeView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    messageTimeView.getTextSize() + FontSizeUtils.getCurrentFontSize(this)
            );
        }

        // Placed after sendLayout and the attachment button are found, because it sets their
        // visibility.
        updatePermissions();

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        videoView = findViewById(AppResources.AlertViewIds.vlcRenderingView);

        attachmentIcon = findViewById(AppResources.AlertViewIds.ivAttachment);
        emoticonIcon = findViewById(AppResources.AlertViewIds.ivEmoticon);
        sendIcon = findViewById(AppResources.AlertViewIds.ivSend);
        recordIcon = findViewById(AppResources.AlertViewIds.ivRecordAudio);

        // A list background of 0 falls back to the white press-effect drawable.
        int bgResId = getListBackground() == 0 ?
                AppResources.DrawableRes.dark_press_effect_with_white_bg :
                getListBackground();

        messageList.setBackground(
                ContextCompat.getDrawable(this, bgResId)
        );

        replyParent = findViewById(AppResources.AlertViewIds.rlReplyParent);
        editorLayout = findViewById(AppResources.AlertViewIds.rlEditor);
        replyBodyView = findViewById(AppResources.AlertViewIds.tvReplyBody);
        replySenderView = findViewById(AppResources.AlertViewIds.tvReplySender);
        replyFileIcon = findViewById(AppResources.AlertViewIds.ivReplyFileIcon);
        replyAttachmentContainer = findViewById(AppResources.AlertViewIds.flReplyAttachment);
        replyFileContainer = findViewById(AppResources.AlertViewIds.flReplyFile);
        replyThumbnail = findViewById(AppResources.AlertViewIds.ivReplyThumbnail);
        replyFileThumbnail = findViewById(AppResources.AlertViewIds.ivReplyFileThumbnail);
        replyAvatar = findViewById(AppResources.AlertViewIds.ivAvatarReply);
        replyRemoveIcon = findViewById(AppResources.AlertViewIds.ivRemoveReply);
        scrollToBottomFab = findViewById(AppResources.AlertViewIds.fabScrollToBottom);

        // Tints each input icon, the reply remove icon and the scroll button with the subclass
        // theme colour.
        AppUtils.tintDrawable(attachmentIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppUtils.tintDrawable(emoticonIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppUtils.tintDrawable(sendIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppUtils.tintDrawable(recordIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppUtils.tintDrawable(replyRemoveIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppUtils.tintDrawable(scrollToBottomFab.getDrawable(), ContextCompat.getColor(this, getThemeColor()));

        // Starts hidden; onScrolled shows it once the last row is out of view.
        scrollToBottomFab.setVisibility(View.GONE);

        // Keyboard detection. Each layout pass compares the root view height with the content
        // height, and a difference above the max_height_difference resource counts as an open
        // keyboard. The part of the root outside the visible frame, less the status and bar
        // heights, becomes keyboardHeight.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = rootView.getRootView().getHeight();
                int heightDiff = rootHeight - rootView.getHeight();
                Rect r = new Rect();
                //find surface view box
                rootView.getWindowVisibleDisplayFrame(r);
                int maxHeightDifference = getResources().getInteger(AppResources.IntegerRes.max_height_difference);
                if (heightDiff > maxHeightDifference) { // a larger difference means the keyboard is showing
                    keyboardVisible = true;
                    int hiddenHeight = rootHeight - (r.bottom - r.top);
                    // Taken only when the hidden part is plausibly a keyboard: more than the
                    // threshold and under three quarters of the root. With a 2000 px root, an 1100
                    // px visible frame and 60 px for each bar, hidden is 900 (below 1500), and
                    // keyboardHeight becomes 780.
                    if (hiddenHeight > maxHeightDifference && hiddenHeight < rootHeight * 3 / 4) {
                        keyboardHeight = hiddenHeight - StatusBarUtils.getBarHeight(FrsipChatWindowActivity.this) - (int) getResources().getDimension(AppResources.DimenRes.status_bar_height);
                    }
                    // Floors the height at the emoji keyboard dimension, so an unmeasured or small
                    // value still gives the panel a usable size. If that dimension were 600 px, a
                    // measured 400 would become 600.
                    int min = (int) getResources().getDimension(AppResources.DimenRes.emoji_keyboard_height);
                    keyboardHeight = keyboardHeight >= min ? keyboardHeight : min;

                    // Re-applies the requested panel state, because opening the keyboard triggers
                    // a new layout after emojiToggleListener or the touch listener has changed it.
                    if (isContainerVisible) {
                        containerLayout.setVisibility(View.VISIBLE);
                    } else {
                        containerLayout.setVisibility(View.GONE);
                    }

                    // One-shot request from the input touch or the emoji toggle: once the keyboard
                    // has resized the list, scroll to the newest message. It is posted so the
                    // scroll runs after this layout pass, and focus ends back on messageInput so
                    // typing continues.
                    if (shouldScrollToEnd) {

                        if (messageAdapter != null && messageList != null) {
                            messageList.clearFocus();
                            messageList.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageAdapter.getItemCount() != 0) {
                                        messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                                        messageList.requestFocusFromTouch();
                                        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                                    }
                                    messageList.requestFocus();
                                    messageList.clearFocus();
                                    messageInput.requestFocus();
                                }
                            });
                        }

                        shouldScrollToEnd = false;
                    }
                } else {
                    // Read by emojiToggleListener to choose between scrolling at once and leaving
                    // the scroll to this listener.
                    keyboardVisible = false;
                }
            }
        });

        // Full-screen button selection mirrors landscape at start.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            fullScreenButton.setSelected(false);
        else
            fullScreenButton.setSelected(true);

        buttonLayout = findViewById(AppResources.AlertViewIds.buttonLayout);
        // A freshly created activity has screenSharingActive false, so the video view and its
        // buttons start hidden.
        if (!screenSharingActive) {
            videoView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        }
        surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(this);
        // The decor view may not be measured yet. setVideoSize returns early when width times
        // height is at most 1, so this call then only stores the size.
        setVideoSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
        // A share requested through the Intent shows the accept dialog, unless a share is already
        // running.
        if (doStartScreensharing && !screenSharingActive) {
            ScreenSharingExtension screenSharingExtension = new ScreenSharingExtension(screenShareId, ScreenSharingUtils.SharingMode.Streaming);
            onScreenSharingRequest(otherId, screenSharingExtension);
        }

        // Tablets, and phones that start in landscape, are locked to sensor landscape; otherwise
        // the orientation is left to the system.
        if (isTablet() || fullScreenButton.isSelected()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        emojiconsView = findViewById(AppResources.AlertViewIds.emojicons);

        // In a public group the account has not joined, the messaging layout is hidden, so
        // messages can be read but not typed. isRoomJoined checks membership against the stored
        // broadcast list.
        if ((intent.getBooleanExtra("isPublicGroup", false) || (mucInfo != null && mucInfo.type == ChatMessageStore.RoomType.Public.getValue())) && !isRoomJoined(this)) {
            findViewById(AppResources.AlertViewIds.messagingLayout).setVisibility(View.GONE);
        }

        // Files shared into the app. The extra is then removed from the Intent, so a later read of
        // the same Intent does not pick them up again.
        filesToShare = getIntent().getStringArrayListExtra("filesToBeShared");

        getIntent().removeExtra("filesToBeShared");

        //attach service receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.welsanor.messaging.broadcast.message.did.receive")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.welsanor.messaging.chat.log.did.fetch")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(deliveredReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.message.is.delivered")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(receivedByRemoteReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.message.is.received.by.remote")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(readReceiver,
                new IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                loginReceiver,
                new IntentFilter("com.welsanor.messages.msg.im.login.finished")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                attachmentUpdateReceiver,
                new IntentFilter("attachmentUpdate")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadFinishedReceiver,
                new IntentFilter("attachmentDownloadFinished")
        );

        // Enables history paging from the start; loadOlderMessages later removes and re-adds it
        // around fetches.
        messageList.addOnScrollListener(scrollListener);

        // Posted rather than called directly, so the fragment transaction committed in
        // initPermissionFragment can run first. Status 7 is passed through with no callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                permissionFragment.onStatusChanged(7, null);
            }
        });
    }

    /**
     * attaches the permission fragment if it is not attached yet
     * */
    private void initPermissionFragment() {
        // Looks the fragment up by tag first, so a recreated activity reuses the one restored by
        // the fragment manager instead of adding a duplicate.
        permissionFragment = (SpecialPermissionFragment) getSupportFragmentManager().findFragmentByTag(
                SpecialPermissionFragment.getTagName());
        if (permissionFragment == null) {
            permissionFragment = SpecialPermissionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(permissionFragment,
                    SpecialPermissionFragment.getTagName()).commit();
        }
    }

    /**
     * @return boolean if subtitles should show or not
     *
     * convenience method to see if the subtitles field should be shown
     */
    private boolean shouldShowSubtitle() {
        // The subtitle depends on having any domains configured at all.
        return DomainManager.Companion.hasDomains(this);
    }

    public void refreshVisibleItems() {
        // Rebinds only the rows on screen; first 3 and last 8 notify 6 items. Used after a
        // download finishes.
        if (messageAdapter != null && layoutManager != null && messageList != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            messageAdapter.notifyItemRangeChanged(first, last - first + 1);
        }
    }

    /**
     * @param c
     *            context
     * @return whether or not the room of this chat is among the rooms of the account
     */
    private boolean isRoomJoined(Context c){
        // A room counts as joined when an entry of the stored broadcast list has a roomId equal to
        // otherId. An empty list means not joined.
        if(MessageInfoStore.loadBroadcastList(c).size() > 0){
            for(ChatRoom room : MessageInfoStore.loadBroadcastList(c)){
                if(room.roomId.equals(otherId)){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * @return whether or not enough audio was recorded for a valid audio message
     *
     * Convenience method to check if enough audio was recorded for a valid audio message
     */
    private boolean isRecordingLongEnough() {
        // Clips of 500 ms or less are rejected. Elapsed time is counted from the first timer tick,
        // about 200 ms after the press, so a hold of roughly 800 ms is needed to pass.
        return (recordElapsedMillis > 500L);
    }

    /**
     * Disables the record button for a second to prevent quick repeated presses
     */
    private void lockRecordButton() {
        // Disabled for one second after each recording gesture. The 500 ms tick does nothing, and
        // onFinish re-enables the button, so a quick second press cannot start a new clip.
        recordAudioContainer.setEnabled(false);
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                recordAudioContainer.setEnabled(true);
            }
        }.start();
    }

    /**
     * Starts the file chooser
     */
    void openFileChooser() {

        // Request code 1234 makes startWithPermission ask for permission status 0 before
        // launching. onActivityResult then copies the picked file into the app folder.
        Intent galleryIntent = ImageHelper.createFileIntent();
        startWithPermission(Intent.createChooser(galleryIntent, "Select a file"), 1234 );
    }

    /**
     * Starts image selection activity
     */
    private void openImageChooser() {
        // The chooser shows who will receive the images: the broadcast label, the group title, the
        // hotline room name or the contact title set in onResume. Request code 4 launches without
        // a permission step, and onActivityResult expects images and captions extras back.
        Intent intent = new Intent(this, ImageChooserActivity.class);

        String receiver;
        if (isBroadcasting) {
            receiver = getResources().getString(AppResources.StringResources.broadcast_message);
        } else if (isMuc && mucInfo != null) {
            receiver = TextFormat.getConversationTitle(this, mucInfo);
        } else if (isHotlineStudent) {
            receiver = hotlineInfo.roomName;
        } else {
            receiver = contactTitle;
        }

        // Colour extras fall back to the dark action bar colour when the subclass returns 0.
        int themeColorResId = getThemeColor() == 0 ? AppResources.ColorRes.action_bar_holo_dark_theme : getThemeColor();
        int statusResId = getStatusBarColor() == 0 ?
                AppResources.ColorRes.action_bar_holo_dark_theme : getStatusBarColor();

        intent.putExtra("receiver", receiver);
        intent.putExtra("theme.color", themeColorResId);
        intent.putExtra("status.bar.color", statusResId);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderPackage());
        startWithPermission(intent, 4);
    }

    /**
     * Starts Camera Intent
     */
    void openCamera() {
        // Delegates to startCameraActivity, whose result shares the image-chooser handling.
        startCameraActivity();

    }

    /**
     * Starts image capture activity
     */
    void startCameraActivity() {
        // Same extras as openImageChooser. Request code 5 launches without a permission step, and
        // its result is handled by the same branch as code 4.
        Intent intent = new Intent(this, CameraActivity.class);

        String receiver;
        if (isBroadcasting) {
            receiver = getResources().getString(AppResources.StringResources.broadcast_message);
        } else if (isMuc && mucInfo != null) {
            receiver = TextFormat.getConversationTitle(this, mucInfo);
        } else if (isHotlineStudent) {
            receiver = hotlineInfo.roomName;
        } else {
            receiver = contactTitle;
        }

        int themeColorResId = getThemeColor() == 0 ? AppResources.ColorRes.action_bar_holo_dark_theme : getThemeColor();
        int statusResId = getStatusBarColor() == 0 ?
                AppResources.ColorRes.action_bar_holo_dark_theme : getStatusBarColor();

        intent.putExtra("receiver", receiver);
        intent.putExtra("theme.color", themeColorResId);
        intent.putExtra("status.bar.color", statusResId);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderPackage());
        startWithPermission(intent, 5);
    }

    /**
     * Shows video recording activity
     */
    private void recordVideo() {
        // EXTRA_VIDEO_QUALITY 0 asks the recorder for low quality. Nothing happens when no
        // installed app handles the capture intent, and the result comes back under request code
        // 2.
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        if (videoIntent.resolveActivity(getPackageManager()) != null) {
            startWithPermission(videoIntent, 2);
        }
    }

    /**
     * Starts the given intent for a result, asking for the needed permission first where required
     *
     * @param intent
     * @param requestCode
     */
    private void startWithPermission(final Intent intent, final int requestCode) {

        // Every launch first goes through the data-usage warning from NetworkUtils2, and nothing
        // starts unless onProceed runs. Codes 4 and 5 then start at once, 1234 waits for
        // permission status 0, and any other code waits for status 2. A refused permission
        // (onFail) drops the request.
        NetworkUtils2.warnBeforeData(this, new NetworkUtils2.DataWarningCallback() {
            @Override
            public void onProceed() {
                if (requestCode == 4) {
                    startActivityForResult(intent, requestCode);
                } else if (requestCode == 1234) {
                    permissionFragment.onStatusChanged(0,
                            new StatusListener.StatusCallback() {
                                @Override
                                public void onDone() {
                                    startActivityForResult(intent, requestCode);
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                } else if (requestCode == 5) {
                    startActivityForResult(intent, requestCode);
                } else {
                    permissionFragment.onStatusChanged(
                            2,
                            new StatusListener.StatusCallback() {
                                @Override
                                public void onDone() {
                                    startActivityForResult(intent, requestCode);
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                }
            }
        });

    }

    /**
     * hides keyboard on activity
     */
    void hideKeyboard() {
        // HIDE_NOT_ALWAYS leaves a keyboard that the user forced open; messageInput's window token
        // identifies this window.
        inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     *
     * @param requestCode
     *            What request was made
     * @param resultCode
     * @param data
     * handles the results of the file, camera, video and group detail requests
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch resets pendingImageUri, so an old fallback Uri is not carried into the next
        // result.
        switch(requestCode){

            //file chooser
            case 1234:{
                if (resultCode == RESULT_OK) {
                    // Uses the returned data Uri, or pendingImageUri when the result has none.
                    // Inside this case the second argument is true, so sendFile copies the file
                    // into the app folder before uploading.
                    String filePath = StorageUtils.getPath(this,
                            data != null && data.getData() != null
                                    ? data.getData() : pendingImageUri
                    );
                    sendFile(
                            filePath,
                            requestCode == 1234 || requestCode == 2,
                            ""
                    );
                }
                pendingImageUri = null;
                break;
            }

            //video capture
            case 2: {
                if (resultCode == RESULT_OK) {
                    // Same path as the file chooser. The flag is true here too, so the recorded
                    // video is copied into the folder matching its MIME type before upload.
                    String filePath = StorageUtils.getPath(this,
                            data != null && data.getData() != null
                                    ? data.getData() : pendingImageUri
                    );
                    sendFile(
                            filePath,
                            requestCode == 1234 || requestCode == 2,
                            ""
                    );
                }
                pendingImageUri = null;
                break;
            }

            //image chooser
            case 4:
                //camera
            case 5: {
                if (resultCode == RESULT_OK) {
                    // Both pickers return parallel lists, with an image path and its caption at
                    // the same index. sendFiles reads the caption for file i from captions.get(i).
                    ArrayList<String> filePaths = data.getStringArrayListExtra("images");
                    ArrayList<String> captions = data.getStringArrayListExtra("captions");

                    File rootDir = StorageUtils.getImagesDir();
                    ArrayList<File> files = new ArrayList<>();

                    for (String path : filePaths) {
                        File file = new File(path);

                        // copy images into the app directory maintaining the original name of images
                        File imgFile = new File(rootDir, file.getName());
                        int i = 0;
                        while (imgFile.exists()) {
                            String[] splited = file.getName().split("\\.");
                            imgFile = new File(rootDir, splited[0] + "_" + padNumber(++i) + "." + splited[splited.length - 1]);
                        }
                        StorageUtils.copyFile(file, imgFile);
                        // Copies are added to the gallery as well as sent.
                        StorageUtils.addToGallery(this, imgFile);

                        files.add(imgFile);
                    }

                    // Picked images are uploaded with the image/video flag set and the voice-clip
                    // flag off.
                    sendFiles(files, true, false, captions);
                }
                ((MessagingApplication) getApplication()).getImageLoader().clearCache();
                pendingImageUri = null;
                break;
            }

            case 101: {
                // The group detail page, opened by infoClickListener under code 101, answers with
                // 133123 when this chat should close.
                if (resultCode == 133123) {
                    //the group detail page asked to close this chat
                    finish();
                }
                pendingImageUri = null;
                break;
            }

            default:
                pendingImageUri = null;
                break;
        }

    }

    /**
     * @param filePath
     *            path of the file
     * @param sendToServerDirectly
     *            whether the file is copied into the app directory first
     * @param caption
     *            caption of the file
     *
     * actual sending method
     */
    private void sendFile(String filePath, boolean sendToServerDirectly, String caption){
        // Stops silently on a null path or one that ImageHelper rejects.
        if (filePath == null || !ImageHelper.isValidFile(filePath)) {
            return;
        }

        //limit upload file size
        File attachment = new File(filePath);
        // The limit is in MB: 20 unless the data store exists and the account has an upload limit,
        // in which case the stored maximum is used. Sizes become whole MB by integer division, so
        // with a 20 MB limit a 20.9 MB file (20) passes and a 21.0 MB file (21) is refused with a
        // toast.
        int uploadSize = 20;//defaults to 20mb when the sip config has not been fetched
        if(Messaging.getInstance().getDataStore() != null && Messaging.getInstance().hasUploadLimit(this)){
            uploadSize = AccountPrefs.getMaxUploadSize(this);

        }
        if (attachment.length() / 1024 / 1024 > uploadSize) {
            Toast.makeText(this, String.format(getString(AppResources.StringResources.file_too_large), uploadSize), Toast.LENGTH_LONG).show();
            return;
        }

        //prevent .com, .exe, .bat, .cmd from being sent
        if(attachment.getName().endsWith(".com")
            || attachment.getName().endsWith(".exe")
            || attachment.getName().endsWith(".bat")
            || attachment.getName().endsWith(".cmd")){
            // Names ending in .com, .exe, .bat or .cmd are refused with a toast before any copy is
            // made.
            Toast.makeText(this, "Unsupported file type", Toast.LENGTH_LONG).show();
            return;
        }

        File toSend;
        // When copying, the target folder follows the MIME type: video, image, audio, else other
        // files. An unknown MIME type goes to the other-files folder.
        if (sendToServerDirectly) {
            File rootDir;
            if (StorageUtils.getMimeType(attachment) != null && StorageUtils.getMimeType(attachment).contains("video/")) {
                rootDir = StorageUtils.getVideosDir();
            } else if (StorageUtils.getMimeType(attachment) != null && StorageUtils.getMimeType(attachment).contains("image/")) {
                rootDir = StorageUtils.getImagesDir();
            } else if (StorageUtils.getMimeType(attachment) != null && StorageUtils.getMimeType(attachment).contains("audio/")) {
                rootDir = StorageUtils.getAudioDir();
            } else {
                rootDir = StorageUtils.getOtherFilesDir();
            }

            // copy the file into the app directory
            File dest = new File(rootDir, attachment.getName());
            // Same clash rule as the image copies: name_01.ext, name_02.ext and so on until a free
            // name is found.
            int i = 0;
            while (dest.exists()) {
                String[] splited = attachment.getName().split("\\.");
                dest = new File(rootDir, splited[0] + "_" + padNumber(++i) + "." + splited[splited.length - 1]);
            }

            StorageUtils.copyFile(attachment, dest);
            toSend = dest;
        } else {
            toSend = attachment;
        }

        boolean isAudioMessage;
        // Paths containing Images or Videos are added to the gallery and are not treated as audio.
        // Other paths count as voice clips only if they contain Voice Clip. Recorded clips do not
        // pass through here, because recordTouchListener calls uploadFile directly.
        if (!toSend.getAbsolutePath().contains("Images") && !toSend.getAbsolutePath().contains("Videos")) {
            isAudioMessage = toSend.getAbsolutePath().contains("Voice Clip");
        } else {
            StorageUtils.addToGallery(this, toSend);
            isAudioMessage = false;
        }

        // The reply id is taken here, and uploadFile clears the reply afterwards.
        uploadFile(toSend, isImage(toSend), isAudioMessage, replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.messageId : "", caption);
    }

    /**
     *
     * @param file
     *             to check if the file is an image
     * @return
     *              true if the file is an image by its mime type or extension
     */
    private boolean isImage(File file){
        return (StorageUtils.getMimeTypeFromPath(file.getPath()) != null && StorageUtils.getMimeTypeFromPath(file.getPath()).startsWith("image/")) || file.toString().contains(".png") || file.toString().contains(".jpg");
    }

    /**
     * @param files
     *             the files to send
     * @param isImageOrVideo
     *             flag to determine whether the file should be reduced in size
     * @param isVoiceClip
     *             whether the files are voice clips
     * @param captions
     *             caption of each file
     */
    private void sendFiles(ArrayList<File> files, boolean isImageOrVideo, boolean isVoiceClip, ArrayList<String> captions){
        // The reply id is captured once before the loop. uploadFile clears replyMessage after the
        // first file, but every file still carries the same id. captions must have at least as
        // many entries as files.
        String replyTo = replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.messageId : "";
        for (int i=0; i<files.size(); i++) {
            uploadFile(files.get(i), isImageOrVideo, isVoiceClip, replyTo, captions.get(i));
        }

    }

    private void uploadFile(File file, boolean isImageOrVideo, boolean isVoiceClip, String replyTo, String caption){

        // The task gets what it needs to address and record the message: target id, connection,
        // chat-kind flags, room, voice flag (1 for a clip, 0 otherwise), image/video flag, server,
        // reply id and caption.
        AttachmentUploadTask attachmentUpload = new AttachmentUploadTask(file, otherId, xmppConnection,
                this, isMuc, isHotlineStudent, isHotlineAgent, mucInfo, isVoiceClip ? 1 : 0, isImageOrVideo, serverName, replyTo, caption);

        // Runs on the shared thread pool, so several uploads from one pick proceed in parallel
        // rather than one after another.
        attachmentUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The reply tray is cleared as soon as the upload starts, not when it finishes.
        clearReply();
    }

    /**
     * @param connection
     *
     * set connection
     */
    public void setConnection(XMPPConnection connection){
        // Stored for uploads and temporary room joins.
        xmppConnection = connection;
        if(!isBroadcasting && connection != null){
            if(isHotlineAgent) {
                new AndFilter(
                        new ExtensionMessageFilter(
                                hotlineId, otherId
                        ),
                        MessageTypeFilter.NORMAL_OR_CHAT
                );
            }
            AndFilter receivingFilter = isHotlineStudent
                    ? new AndFilter(new ExtensionMessageFilter(hotlineId), MessageTypeFilter.NORMAL_OR_CHAT)
                    : new AndFilter(
                            new FromMatchesFilter(otherId, true),
                            isMuc ? MessageTypeFilter.GROUPCHAT
                                    : MessageTypeFilter.CHAT);

            if(!isHotlineStudent) {
                new OrFilter(receivingFilter, new AndFilter(new FromMatchesFilter(otherId, true), MessageTypeFilter.NORMAL));
            }
        }
    }
    /**
     * method to handle closing the activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Players are released first, then the keyboard is hidden and every local receiver is
        // unregistered, so no broadcast reaches this activity after it is destroyed.
        releaseVlc();
        releaseMediaPlayer();

        hideKeyboard();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadFinishedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receivedByRemoteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    /**
     * proceedure before activity paused
     */
    @Override
    public void onPause() {
        // Leaving the screen stops voice playback and tears down any screen share. Clearing the
        // active chat tells the application no conversation is open, and onResume sets it again.
        releaseMediaPlayer();

        releaseVlc();

        ((MessagingApplication) getApplication()).setActiveChat("");
        super.onPause();
    }

    /**
     * @param message
     *               ChatMessage that was viewed
     *
     * Send XMPP packet that the conversation was viewed up to this message
     */
    public void sendViewConversation(Message2 message) {
        // The receiver JID is otherId at the chat's domain, or at the conference domain for
        // groups. The stanza itself is addressed to the account's own JID and carries the receiver
        // inside the extension; the extension's third argument is true only for a group whose chat
        // is joined.
        String receiverJid = otherId + "@" + DomainManager.Companion.getDomain(this, serverName);

        if (isMuc) {
            receiverJid = otherId + "@" + DomainManager.Companion.getConferenceDomain(this, serverName);
        }

        ViewConversationExtension viewConversationExtension = new ViewConversationExtension(receiverJid, message.messageId, isMuc && mucInfo != null && mucInfo.chat != null);

        Message viewConversationMessage = new Message(Messaging.getInstance().getOwnJid(this), Message.Type.normal);
        viewConversationMessage.addExtension(viewConversationExtension);
        viewConversationMessage.setStanzaId(Messaging.getInstance().generatePacketId(this));

        // No room is passed, so it goes out as a plain stanza.
        XmppConnectionManager.getInstance(this).sendPacket(viewConversationMessage, null);
    }

    /**
     * @param message
     *               ChatMessage that was read
     *
     * Send XMPP packet of message read to the other party
     */
    private void sendReadConversation(Message2 message) {
        // Read markers go only to one-to-one contacts, and only when the subclass enables the
        // feature.
        if (isMuc || !isReadFeatureAvailable()) {
            return;
        }
        Logger.debug("read feature is available. sending ReadConversationPacketExtension..");
        String receiverJid = otherId + "@" + DomainManager.Companion.getDomain(this, serverName);

        ReadConversationExtension readConversationExtension = new ReadConversationExtension(receiverJid, message.messageId, false);

        // Unlike the view marker, this one is addressed to the other party directly.
        Message readConversationMessage = new Message(receiverJid, Message.Type.normal);
        readConversationMessage.addExtension(readConversationExtension);
        readConversationMessage.setStanzaId(Messaging.getInstance().generatePacketId(this));

        XmppConnectionManager.getInstance(this).sendPacket(readConversationMessage, null);
    }

    /**
     * force reset message adapter
     */
    public void refreshMessages() {

        // Default task: update or notify the whole list, then scroll to the end.
        uiHandler.post(new UiUpdateTask());
    }

    /**
     *
     * @param message
     *              the latest message object
     *
     * Update chat based on latest message object
     */
    public void onMessageReceived(Message2 message) {
        // Marks the message read in the store before the UI update is queued, so stored counts
        // treat it as read before the row is drawn.
        if (!message.isRead) {
            message.isRead = true;
            messageStore.updateMessage(message);
        }

        uiHandler.post(new UiUpdateTask(message));

    }

    /**
     * @param scrollToEnd
     *            whether or not to scroll to the end of the list
     *
     * Update chat based on the model that our thread has
     */
    public void refreshMessages(boolean scrollToEnd) {

        // Refreshes without scrolling when false; the receivers use this so status changes do not
        // move the list.
        uiHandler.post(new UiUpdateTask(scrollToEnd));

    }

    /**
     * updates the message list on the ui thread
     */
    class UiUpdateTask implements Runnable {
        Message2 message = null;
        /**
         * Defaults to true, so the no-argument form scrolls to the end.
         */
        boolean scrollToEnd = true;

        /**
         * @param message
         *              the message to add or update
         */
        UiUpdateTask(Message2 message){
            // A task carrying a message always scrolls to the end.
            this.message = message;
            scrollToEnd = true;
        }

        /**
         * Refresh-only task that keeps the default scrollToEnd of true.
         */
        UiUpdateTask() {

        }

        /**
         * @param scrollToEnd
         *            whether or not to scroll all the way to the bottom of the list
         */
        UiUpdateTask(boolean scrollToEnd) {
            this.scrollToEnd = scrollToEnd;
        }

        @Override
        public void run() {
            if (messageAdapter != null) {
                if (message != null) {
                    // With an adapter present the message is not added to messages here; it is
                    // passed to the adapter's updateMessage instead.
                    messageAdapter.updateMessage(message);
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            } else {
                if (message != null) {
                    messages.add(message);
                }
                // Built once over the shared messages list, with this activity as the sender-name
                // formatter and the click handlers routed back to the activity.
                messageAdapter = createMessageAdapter(
                        FrsipChatWindowActivity.this, messages,
                        isMuc, FrsipChatWindowActivity.this,
                        ((MessagingApplication) getApplication()).getImageLoader(),
                        new MessageListAdapter.MessageActionListener() {
                            @Override
                            public void onMessageClick(int position) {
                                onMessageClicked(position);
                            }

                            @Override
                            public void onMessageLongClick(View view, int position) {
                                onMessageLongClicked(view, position);
                            }

                            @Override
                            public void onReplyClick(int position) {
                                // getExtra holds the id of the message this one replies to. The
                                // list is searched with a Message2 built from that id alone, and
                                // an id that is not loaded (-1) leaves the list where it is.
                                String replyId = messages.get(position).getExtra();
                                int id = messages.indexOf(new Message2(replyId));

                                if (id != -1) {
                                    messageList.scrollToPosition(id);
                                }
                            }
                        }
                );

                messageList.setAdapter(messageAdapter);
                // The header time starts at the oldest loaded message.
                if(messages.size() != 0)
                updateMessageTime(messages.get(0));
            }

            // A pending target wins over scrollToEnd, and it is emptied after one attempt whether
            // or not the message was found.
            if(!pendingMessageId.equals("") && pendingMessageId.length() > 0) {
                //scroll to message with id pendingMessageId
                int pendingIndex = messages.indexOf(new Message2(pendingMessageId));
                if (pendingIndex != -1) {
                    messageList.scrollToPosition(pendingIndex);
                }
                pendingMessageId = ""; //clear pending message id
            } else if (scrollToEnd) {

                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            }

            updateSendLayout();

            // Shared files are sent once, because the list is cleared after the first pass.
            if (filesToShare != null && filesToShare.size() > 0) {
                for (String filePath : filesToShare) {
                    sendFile(filePath, true, "");
                }
                filesToShare.clear();
            }
        }
    }

    /**
     * @return the message adapter as seen by the List
     */
    public MessageListAdapter getMessageAdapter() {
        // Falls back to the adapter already attached to the RecyclerView when the field has not
        // been set.
        if (messageAdapter == null) {
            messageAdapter = (MessageListAdapter) messageList.getAdapter();
        }
        return messageAdapter;
    }

    public void onAttachmentUpdated(String messageId) {
        // Nothing to redraw before the adapter exists.
        if (messageAdapter == null) {
            return;
        }

        // The index comes from the adapter's id-to-position map; an id the map does not know
        // redraws position 0.
        int id = 0;
        if (getMessageAdapter().getMessageIndexes().containsKey(messageId)) {
            id = getMessageAdapter().getMessageIndexes().get(messageId);
        }

        getMessageAdapter().notifyItemChanged(id);
    }

    /**
     *
     * @param messageId
     *              the message Id that had its corresponding player clicked
     * @param isPlaying
     *              whether or not to play the media or stop it
     *
     * Starts or stops the audio wave animation of the message
     */
    private void setAudioPlaying(String messageId, boolean isPlaying) {
        // Only a row that is on screen is changed.
        if (messageList == null || messageAdapter == null) {
            return;
        }
        int id = 0;
        if (messageAdapter.getMessageIndexes().containsKey(messageId)) {
            id = messageAdapter.getMessageIndexes().get(messageId);
        }

        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        if (id < first || id > last) {
            return;
        }
        // RecyclerView children are numbered from the first visible row, so adapter position 12
        // with rows 10 to 15 visible is child 2.
        View view = messageList.getChildAt(id - first);
        ImageView icon = view.findViewById(AppResources.AlertViewIds.ivAudioWave);
        int drawableId;
        int stopDrawableId;
        if (messageStore.getMessage(messageId).isOutgoing) {
            drawableId = AppResources.DrawableRes.audio_wave_src;
            stopDrawableId = AppResources.DrawableRes.ic_audio_wave_three;

        } else {
            drawableId = AppResources.DrawableRes.audio_wave_src;
            stopDrawableId = AppResources.DrawableRes.ic_audio_wave_three;
        }
        ImageView playIcon = view.findViewById(AppResources.AlertViewIds.ivFilePicture);
        // The wave image is set as an AnimationDrawable background and started while playing. On
        // stop the animation halts and the static three-bar image replaces it.
        icon.setBackgroundDrawable(getResources().getDrawable(drawableId));

        AnimationDrawable animation = (AnimationDrawable) icon.getBackground();
        if (isPlaying) {
            animation.start();
        } else {
            animation.stop();
            icon.setBackgroundDrawable(getResources().getDrawable(stopDrawableId));
        }
    }

    private void playAudio(final Message2 message, int viewIndex) {
        // Stops the previous clip's flag and animation by index before releasing its player, so
        // only one row shows as playing.
        if (playingPosition != -1) {
            messages.get(playingPosition).isPlaying = false;
            setAudioPlaying(messages.get(playingPosition).messageId, false);
            playingPosition = -1;
        }
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(message.mediaInfo.localFile.getPath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare runs synchronously on the calling thread; an IOException is only logged.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Completion and error both release the player and reset the row, so playingPosition
        // returns to -1 either way; onError returns false.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                releaseMediaPlayer();
                message.isPlaying = false;
                setAudioPlaying(message.messageId, false);
                playingPosition = -1;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                releaseMediaPlayer();
                message.isPlaying = false;
                setAudioPlaying(message.messageId, false);
                playingPosition = -1;
                return false;
            }
        });
        mediaPlayer.start();
        message.isPlaying = true;
        setAudioPlaying(message.messageId, true);
        // Stores the index given by the caller, which onMessageClicked passes as the adapter
        // position.
        playingPosition = viewIndex;
    }

    public void onMessageClicked(int position) {
        // The click is handled in order: a local file (audio toggles playback, anything else opens
        // a viewer), then a cached preview, then a transfer still in progress, and otherwise a
        // download.
        Message2 message = messages.get(position);

        //if message is null or it has no attachment
        if (message == null || message.mediaInfo == null)
            return;

        //if the attached file is present in the phone
        if (message.mediaInfo.localFile != null && message.mediaInfo.localFile.exists()) {

            if (message.isPlayable()) {
                //handle clicking of audio
                if (mediaPlayer != null && mediaPlayer.isPlaying() && message.isPlaying) {
                    mediaPlayer.stop();
                    releaseMediaPlayer();
                    message.isPlaying = false;
                    setAudioPlaying(message.messageId, false);
                    playingPosition = -1;
                } else {
                    playAudio(message, position);
                }
                return;
            }

            try {
                // The file is shared through the subclass's FileProvider with read and write
                // grants. If the stored file type finds no viewer, a MIME type derived from the
                // file is tried before the no-viewer toast.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(this, getFileProviderPackage(), message.mediaInfo.localFile);
                intent.setDataAndType(uri, message.mediaInfo.fileType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
            } catch (Throwable t) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(this, getFileProviderPackage(), message.mediaInfo.localFile);
                    intent.setDataAndType(uri, FileUtil.getMimeType(message.mediaInfo.localFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(intent);
                } catch (Throwable t2) {
                    Toast.makeText(FrsipChatWindowActivity.this, getString(AppResources.StringResources.no_compatible_viewer), Toast.LENGTH_LONG).show();
                }
            }
        }

        //if a file is present in the cache
        else if (message.mediaInfo.previewFile != null && message.mediaInfo.previewFile.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(this, getFileProviderPackage(), message.mediaInfo.previewFile);
                intent.setDataAndType(uri, message.mediaInfo.fileType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
            } catch (Throwable t) {
                Toast.makeText(FrsipChatWindowActivity.this, getString(AppResources.StringResources.no_compatible_viewer), Toast.LENGTH_LONG).show();
            }
        } else if (Messaging.getInstance().getMessageCounts().containsKey(message.messageId)) {
            // the file is still being downloaded/uploaded
            Toast.makeText(FrsipChatWindowActivity.this, "The file is not finished uploading/downloading yet", Toast.LENGTH_LONG).show();
        } else {
            // download the file
            final AttachmentDownloadTask task = new AttachmentDownloadTask(message, false);
            // Downloads start only after the data-usage warning proceeds. The task is created
            // before the dialog so the callback can start it.
            NetworkUtils2.warnBeforeData(FrsipChatWindowActivity.this, new NetworkUtils2.DataWarningCallback() {
                @Override
                public void onProceed() {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    private void releaseMediaPlayer() {
        // Resets, releases and nulls the field, so calling this twice, or with no player, does
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     *
     * @param view
     *              the actual view of the item we clicked
     * @param position
     *              the position of the item that was long clicked
     * @return whether an options menu is shown
     */
    public boolean onMessageLongClicked(View view, int position) {
        final Message2 message = messages.get(position);
        // Messages with encryption set, such as the screen-sharing entries added by
        // sendScreenSharingResponse, get no menu. Returning false leaves the long press
        // unconsumed.
        if (message.encryption != null) {
            return false;
        }
        // if message has no file, do this
        if (message.mediaInfo == null) {

            showMessageOptions(view, message);

            return true;

        }
        showAttachmentOptions(view, message);
        return true;
    }

    /**
     *
     * @param view
     *              the actual view of the item we clicked
     * @param message
     *              the text message that was clicked
     */
    public void showMessageOptions(View view, final Message2 message) {

        // Ignores a long press while a text menu is already open; popupDismissListener clears the
        // flag.
        if (popupShowing) {
            return;
        }

        popupShowing = true;
        PopupMenu popupMenu = new PopupMenu(FrsipChatWindowActivity.this, view);
        popupMenu.setOnDismissListener(popupDismissListener);
        getResources().getStringArray(AppResources.ArrayResources.message_options);
        String[] options;
        // Messages with isOutgoing set get message_options. The others get resend options, except
        // in a public group that has not been joined.
        if (message.isOutgoing) {
            //received messages cannot be resent
            options = getResources().getStringArray(AppResources.ArrayResources.message_options);
        }else{
            if (getIntent().getBooleanExtra("isPublicGroup", false) || (mucInfo != null && mucInfo.type == ChatMessageStore.RoomType.Public.getValue())) {
                //in a public group, resend is only offered when the room is joined
                options = isRoomJoined(this) ? getResources().getStringArray(AppResources.ArrayResources.message_resend_options) : getResources().getStringArray(AppResources.ArrayResources.message_options);
            }else{
                options = getResources().getStringArray(AppResources.ArrayResources.message_resend_options);
            }
        }
        // Menu item ids are list positions, so the switch below depends on the array lengths. 0
        // copies, 1 deletes, 2 resends when the list has four entries and otherwise sets the
        // reply, and 3 sets the reply.
        final ArrayList<String> items = new ArrayList<>(Arrays.asList(options));

        if (replyEnabled) {
            items.add(getString(AppResources.StringResources.reply));
        }
        for (int i = 0; i < items.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, items.get(i));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // Copies the body as plain text to the system clipboard.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message.body);

                        break;
                    case 1:
                        deleteMessage(message);
                        break;
                    case 2:
                        if (items.size() == 4) {
                            // Resend puts the body back in the input and runs the same send
                            // listener that onCreate chose, checking the flags in the same order.
                            messageInput.setText(message.body);
                            //trigger resend
                            View sendButton = findViewById(AppResources.AlertViewIds.flSend);
                            if (isBroadcasting) {

                                broadcastSendListener.onClick(sendButton);

                            } else if (isHotlineAgent) {

                                hotlineAgentSendListener.onClick(sendButton);

                            } else if (isHotlineStudent) {

                                hotlineStudentSendListener.onClick(sendButton);

                            } else {

                                chatSendListener.onClick(sendButton);

                            }
                        } else {
                            //reply
                            setReplyMessage(message);
                        }
                        break;
                    case 3:
                        setReplyMessage(message);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     *
     * @param view
     *              the actual view of the item we clicked
     * @param message
     *              the message with an attachment that was clicked
     */
    public void showAttachmentOptions(View view, final Message2 message) {

        // This menu does not use the popupShowing guard.
        PopupMenu popupMenu = new PopupMenu(FrsipChatWindowActivity.this, view);
        getResources().getStringArray(AppResources.ArrayResources.message_options);

        // A message without isOutgoing whose progress is Failed gets resend options; every other
        // attachment gets delete options.
        String[] options = !message.isOutgoing &&
                message.getProgress() == Message2.MessageStatus.Failed.getValue() ?
                getResources().getStringArray(AppResources.ArrayResources.resend_options) :
                getResources().getStringArray(AppResources.ArrayResources.delete_options);

        // Ids are positions again: 0 deletes, 1 resends when the list has three entries and
        // otherwise sets the reply, and 2 sets the reply.
        final ArrayList<String> items = new ArrayList<>(Arrays.asList(options));

        if (replyEnabled) {
            items.add(getString(AppResources.StringResources.reply));
        }

        for (int i = 0; i < items.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, items.get(i));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        if (items.size() == 3) {
                            if (message.mediaInfo != null) {
                                File file = message.mediaInfo.localFile;
                                // Resending re-uploads the local file with the body as caption.
                                // attachmentType 1 maps back to the voice-clip flag, which
                                // uploadFile turns into 1 again.
                                uploadFile(file, isImage(file), message.mediaInfo.attachmentType == 1,
                                        replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.messageId : "",
                                        message.body);
                            } else {
                                // Without media info the body is sent as text through
                                // chatSendListener, whatever the chat kind.
                                messageInput.setText(message.body);
                                chatSendListener.onClick(findViewById(AppResources.AlertViewIds.flSend));
                            }
                        } else {
                            setReplyMessage(message);
                        }
                        break;
                    case 2:
                        setReplyMessage(message);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     *
     * @param view
     *              the view which displayed the option to call
     *
     * Handles a click on the call button
     */
    public abstract void onCallClicked(View view);

    /**
     * Displays the attachment options
     */
    public void showAttachmentPicker() {
        // List positions map to AttachmentOptionsListener: 0 file, 1 images, 2 camera, 3 video.
        new AlertDialog.Builder(FrsipChatWindowActivity.this)
                .setItems(
                        FrsipChatWindowActivity.this.getResources().getStringArray(
                                AppResources.ArrayResources.attachment_options),
                        new AttachmentOptionsListener())
                .create().show();
    }

    /**
     * Detail screen that the info area of a group chat opens with request code 101.
     */
    public abstract Class<? extends FrsipGroupDetailPageActivity> getGroupDetailActivity();

    /**
     * Profile screen opened for a one-to-one contact, with otherId as the JID extra.
     */
    public abstract Class<? extends Activity> getContactDetailActivity();

    /**
     * Called once, from the first UiUpdateTask, with the shared messages list. The adapter must
     * also provide getMessages, getMessageIndexes, updateMessage, updateMessages and
     * getSenderLabel, which this class calls.
     */
    public abstract MessageListAdapter createMessageAdapter(
            Context context,
            List<Message2> messages,
            boolean isGroupChat,
            MessageListAdapter.SenderNameFormatter senderNameFormatter,
            ImageLoader2 onlineImageLoader,
            MessageListAdapter.MessageActionListener messageActionListener);

    /**
     * When true, the header time label grows by the current font size setting.
     */
    public abstract boolean useLargerFont();

    /**
     * Gates sendReadConversation for one-to-one chats.
     */
    public abstract boolean isReadFeatureAvailable();

    /**
     * Drawable resource for the list background; 0 selects the default.
     */
    public abstract int getListBackground();

    /**
     * Colour resource for icons, spinner and pickers. The spinner and pickers treat 0 as unset and
     * fall back.
     */
    public abstract int getThemeColor();

    /**
     * Background resource for the header; 0 selects the dark action bar colour.
     */
    public abstract int getHeaderColor();

    /**
     * Status bar colour passed to the image chooser and camera; 0 selects the dark action bar
     * colour.
     */
    public abstract int getStatusBarColor();

    /**
     * FileProvider authority used to share attachments with viewers; it is also passed to the
     * chooser activities.
     */
    public abstract String getFileProviderPackage();

    /**
     *
     * @param message
     *              the actual ChatMessage chosen to be deleted
     *
     * handles deletion of the message and all the message's attachment
     */
    private void deleteMessage(final Message2 message) {
        // Messages with an attachment go through a dialog whose checkbox, checked by default, also
        // deletes the file. Plain text is removed at once.
        if (message.mediaInfo != null) {
            View checkboxLayout = getLayoutInflater().inflate(AppResources.AlertLayoutIds.dialog_delete_message, null);
            final CheckBox deleteAttachmentsCheckbox = checkboxLayout.findViewById(AppResources.AlertViewIds.cbDeleteFile);
            deleteAttachmentsCheckbox.setChecked(true);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(checkboxLayout);
            // Set title to dialog
            alertDialogBuilder.setTitle(AppResources.StringResources.deleting_message);
            alertDialogBuilder.setPositiveButton(AppResources.StringResources.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the local file when there is one, removing it from the gallery only
                    // if it lies in the app folder. Otherwise the preview file is removed from the
                    // gallery and deleted.
                    if (deleteAttachmentsCheckbox.isChecked()) {
                        // delete files too
                        if (message.mediaInfo.localFile != null) {
                            if (message.mediaInfo.localFile.getPath().contains(StorageUtils.getAppDirPath())) {
                                StorageUtils.removeFromGallery(FrsipChatWindowActivity.this, message.mediaInfo.localFile);
                            }
                            message.mediaInfo.localFile.delete();
                        } else if (message.mediaInfo.previewFile != null) {
                            StorageUtils.removeFromGallery(FrsipChatWindowActivity.this, message.mediaInfo.previewFile);
                            message.mediaInfo.previewFile.delete();
                        }
                    }

                    // The row leaves the list only when the store delete succeeds; a failure shows
                    // a toast and keeps the row.
                    if (ChatMessageStore.getInstance(getApplicationContext()).deleteMessage(message.messageId)) {
                        messages.remove(message);
                        refreshMessages();
                    } else {
                        Toast.makeText(FrsipChatWindowActivity.this, AppResources.StringResources.error_deleting_message, Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setNegativeButton(AppResources.StringResources.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

            alertDialogBuilder.show();
        } else {
            // Text messages are deleted without confirmation. A failed store delete leaves the
            // list unchanged and shows nothing.
            if (ChatMessageStore.getInstance(this).deleteMessage(message.messageId)) {
                messages.remove(message);
                refreshMessages();
            }
        }
    }

    public void hideSendLayout() {
        // Used by updateSendLayout for group members without send rights.
        sendLayout.setVisibility(View.GONE);
    }

    public void showSendLayout() {
        sendLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
       // Attaches the player to the surface whenever the surface changes. surfaceChanged follows
       // surfaceCreated, so the create callback does no attaching of its own.
       if (vlcPlayer != null)
        vlcPlayer.attachSurface(surfaceHolder.getSurface(), this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    //starts playing the shared screen stream
    void startScreenShare() {
        // Without a working LibVLC the user only gets a toast.
        if(libVlc == null){
            Toast.makeText(this, AppResources.StringResources.does_not_support_viewing_of_screen_sharing, Toast.LENGTH_LONG).show();
            return;
        }
        playStream("https://" + ProfileStore.getServerHost(this) + ":" + 8001 + "/" + screenShareId + "/");
        // Marked active as soon as playback is requested, before any frame arrives.
        screenSharingActive = true;
    }

    //stops the screen share
    void stopScreenShare() {
        // Only stops playback and hides the views; the player itself is released in releaseVlc on
        // pause or destroy.
        stopStream();

    }

    /**
     * @param url
     *              the stream to play
     *
     * Creates the VLC player and starts playing the given stream
     */
    private void playStream(String url) {
        try {
            // The URL is shown in a toast at the bottom of the screen.
            if (url.length() > 0) {
                Toast toast = Toast.makeText(this, url, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
            // The player is configured with no hardware acceleration, OpenSL ES audio, time
            // stretching, RV32 chroma and verbose logging, and LibVLC is then restarted.
            vlcPlayer = LibVLC.getInstance();
            vlcPlayer.setHardwareAcceleration(LibVLC.HW_ACCELERATION_DISABLED);
            vlcPlayer.setSubtitlesEncoding("");
            vlcPlayer.setAout(LibVLC.AOUT_OPENSLES);
            vlcPlayer.setTimeStretching(true);
            vlcPlayer.setChroma("RV32");
            vlcPlayer.setVerboseMode(true);
            LibVLC.restart(this);
            // Registering the handler lets player events reach MessageHandler; releaseVlc removes
            // it.
            VlcEventDispatcher.getInstance().addHandler(mediaHandler);
            surfaceHolder = videoView.getHolder();
            // The surface uses 32-bit RGBX and keeps the screen on while it is shown.
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            surfaceHolder.setKeepScreenOn(true);
            VlcMediaList mediaList = vlcPlayer.getMediaList();
            // The media list is cleared, so index 0 is this stream.
            mediaList.clear();
            mediaList.add(new VlcMedia(vlcPlayer, LibVLC.PathToURI(url)), false);
            vlcPlayer.playIndex(0);
        } catch (Exception e) {
            // Any failure during setup leaves a toast, and the views stay as they were.
            Toast.makeText(this, AppResources.StringResources.error_creating_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops and releases the VLC player
     */
    private void releaseVlc() {
        if (vlcPlayer == null) {
            return;
        }
        // The handler is removed first so no event arrives during teardown; then the player is
        // stopped, detached, its audio closed and destroyed, in that order.
        VlcEventDispatcher.getInstance().removeHandler(mediaHandler);
        vlcPlayer.stop();
        vlcPlayer.detachSurface();
        surfaceHolder = null;
        vlcPlayer.closeAout();
        vlcPlayer.destroy();
        vlcPlayer = null;
        // Zero sizes make a later setVideoSize return early.
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Told by LibVLC (off the main thread) the size of the decoded picture: it goes to
     * mediaHandler as the what == -1 message, which shows the video view at that size.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mediaHandler.sendMessage(mediaHandler.obtainMessage(-1, width, height));
    }

    /**
     * Static handler that holds the activity weakly, so queued player messages do not keep a
     * finished activity alive.
     */
    static class MessageHandler extends Handler {

        //weak references to avoid leaking the context because of handler
        private WeakReference<FrsipChatWindowActivity> activityRef;

        public MessageHandler(FrsipChatWindowActivity activity) {
            activityRef = new WeakReference<FrsipChatWindowActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            FrsipChatWindowActivity activity = activityRef.get();

            // what -1 carries the picture size from setSurfaceSize in arg1 and arg2. It ends the
            // spinner started on accept and shows the video at that size together with its
            // buttons.
            if (msg.what == -1) {
                //set the size of the surface
                activity.setRefreshing(false);
                activity.videoView.setVisibility(View.VISIBLE);
                activity.setVideoSize(msg.arg1, msg.arg2);
                activity.buttonLayout.setVisibility(View.VISIBLE);
                return;
            }
            // player events
            int event = msg.getData().getInt("event");
            if (event != 265) {
                switch (event) {
                    case 260:
                        activity.videoView.setVisibility(View.VISIBLE);
                        return;
                    case 261:
                        activity.stopStream();
                        break;
                    case 262:
                        break;
                    default:
                        return;
                }
                activity.stopStream();
            } else {
                activity.stopStream();
            }
        }

    }

    /**
     * Listener to listen on file attachment options
     *
     */
    class AttachmentOptionsListener implements DialogInterface.OnClickListener {

        /**
         * @param dialog
         * @param which
         *            the index of the option selected in the dialog list
         */
        @SuppressLint("NewApi")
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positions follow the order of the attachment_options array used by
            // showAttachmentPicker.
            switch (which) {
                case 0:
                    openFileChooser();
                    break;
                case 1:
                    openImageChooser();
                    break;
                case 2:
                    openCamera();
                    break;
                case 3:
                    recordVideo();
                    break;
            }
        }
    }

    /**
     * Hides the video views and stops the stream
     */
    public void stopStream() {
        // The player stays allocated after stop; releaseVlc frees it.
        screenSharingActive = false;
        videoView.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        if (vlcPlayer != null) {
            vlcPlayer.stop();
        }
    }

    /**
     * Details the new width and height of the vlc player given its actual width and height
     * @param newWidth
     * @param newHeight
     */
    private void setVideoSize(int newWidth, int newHeight) {
        // Width and height are stored first so a later configuration change can refit them. A
        // product of 1 or less, as with unmeasured or released video, stops here.
        videoWidth = newWidth;
        videoHeight = newHeight;
        if (videoWidth * videoHeight <= 1) return;

        //get the size of the activity
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The decor view may still have the old orientation's size, so its sides are swapped when
        // they disagree with the configuration.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        // Fits the video inside the window, keeping its aspect ratio. A 1280x720 video (1.78) in a
        // 1080x1920 window (0.56) becomes 1080x607, and a 4:3 video in a 1920x1080 window becomes
        // 1440x1080.
        float videoAR = (float) videoWidth / (float) videoHeight;
        float windowAR = (float) w / (float) h;
        if (windowAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        SurfaceHolder holder = surfaceHolder;
        // The surface buffer keeps the decoded size while the view is scaled to the fitted size.
        holder.setFixedSize(videoWidth, videoHeight);
        RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        parameters.width = w;
        parameters.height = h;
        parameters.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // In portrait the video sits under the header. In landscape the BELOW rule is cleared with
        // 0, so the video starts at the top.
        if (isPortrait) {
            parameters.addRule(RelativeLayout.BELOW, AppResources.AlertViewIds.headerLayout);
        } else {
            parameters.addRule(RelativeLayout.BELOW, 0);
        }
        videoView.setLayoutParams(parameters);
        videoView.invalidate();
    }

    /**
     * Runnable posted to uiHandler that shows the accept and decline dialog for one share request,
     * naming the requester by contact name.
     */
    class ScreenShareRequestDialog implements Runnable {
        /**
         * Captures the requester and session at request time, so a later request does not change
         * this dialog.
         */
        public ScreenShareRequestDialog(String requester, String sessionId) {
            this.requesterId = requester;
            this.sessionId = sessionId;
        }

        String requesterId;
        String sessionId;

        @Override
        public void run() {
            String displayMsg = String.format(FrsipChatWindowActivity.this.getString(AppResources.StringResources.has_requested_screen_share),
                    TextFormat.getContactName(FrsipChatWindowActivity.this, requesterId));

            // Replaces any open request dialog, so only the latest session can be answered.
            if (screenShareDialog != null) {
                screenShareDialog.dismiss();
            }

            screenShareDialog = new AlertDialog.Builder(FrsipChatWindowActivity.this)
                    .setMessage(displayMsg)
                    .setPositiveButton(getString(AppResources.StringResources.accept), new ScreenShareAcceptListener(sessionId))
                    .setNegativeButton(getString(AppResources.StringResources.decline), new ScreenShareRejectListener(sessionId)).create();

            screenShareDialog.show();
        }
    }

    /**
     * Accept action for one session, usable as a dialog button or a view click; the view form
     * passes a null dialog.
     */
    class ScreenShareAcceptListener implements DialogInterface.OnClickListener, View.OnClickListener {
        String sessionId;

        ScreenShareAcceptListener(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The spinner stays on until MessageHandler receives the first picture size. Any
            // running share is stopped before the new session id starts playing, and the
            // acceptance is then sent and stored as a system message.
            setRefreshing(true);
            screenShareId = sessionId;
            FrsipChatWindowActivity.this.stopScreenShare();
            FrsipChatWindowActivity.this.startScreenShare();
            sendScreenSharingResponse(sessionId, ScreenSharingUtils.SharingMode.Accepted);
        }

        @Override
        public void onClick(View v) {
            this.onClick(null, -1);
        }

    }

    /**
     * Decline only sends and records the rejection; no player state changes.
     */
    class ScreenShareRejectListener implements DialogInterface.OnClickListener, View.OnClickListener {
        String sessionId;

        ScreenShareRejectListener(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendScreenSharingResponse(sessionId, ScreenSharingUtils.SharingMode.Rejected);
        }


        @Override
        public void onClick(View v) {
            this.onClick(null, -1);
        }

    }

    /**
     * Shows the dialog asking whether to accept a screen share request.
     *
     * @param from
     * @param screenSharingExtension
     *
     */
    public void onScreenSharingRequest(String from, ScreenSharingExtension screenSharingExtension) {
        // Posted so callers off the main thread only queue the dialog. The extension's content is
        // the session id.
        uiHandler.post(new ScreenShareRequestDialog(from, screenSharingExtension.content));
    }

    /**
     * Sends the screen sharing state to the other party and stores it as a message
     *
     * @param sessionId
     * @param mode
     */
    private void sendScreenSharingResponse(String sessionId, ScreenSharingUtils.SharingMode mode) {
        String otherId = this.otherId;
        // This local serverName is derived from the domain of otherId, shadowing the field for the
        // stored record.
        String serverName = DomainManager.Companion.getDomainKey(this, SipAddressUtils.getDomain(this.otherId));

        String from = Messaging.getInstance().getOwnJid(this);
        String id = Messaging.getInstance().generatePacketId(this);
        Message chatMessage;
        // Group chats get a groupchat stanza and others a chat stanza, both addressed to otherId
        // as stored.
        if (isMuc) {
            chatMessage = new Message(otherId, Message.Type.groupchat);
        } else {
            chatMessage = new Message(otherId, Message.Type.chat);
        }

        ScreenSharingExtension screenSharingExtension = new ScreenSharingExtension(sessionId, mode);
        chatMessage.addExtension(screenSharingExtension);
        final Date time = new Date(System.currentTimeMillis());
        chatMessage.setPacketID(id);
        // One-to-one: the stanza asks for a delivery receipt, a copy marked with OutgoingExtension
        // goes to the account's own JID, and then the stanza goes to the contact. A Message2 whose
        // encryption holds the screen-sharing entry is stored and shown.
        if (!isMuc) {
            final Message outboundMessage = new Message(from, Message.Type.chat);
            DeliveryReceiptManager.addDeliveryReceiptRequest(chatMessage);
            outboundMessage.setPacketID(id);
            outboundMessage.addExtension(screenSharingExtension);
            outboundMessage.addExtension(new OutgoingExtension(otherId));
            XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(outboundMessage, null);
            XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(chatMessage, null);
            Message2 message = new Message2(id,
                    false, otherId, serverName, time, "", true, "");
            message.encryption = new ScreenSharingSystemMessage(sessionId, mode);
            messages.add(message);
            messageStore.insertMessage(message);
            refreshMessages();

        } else if (mucInfo != null && mucInfo.chat != null) {
            // Groups need a joined room, and the stanza goes through mucInfo.chat. Without a
            // joined room nothing is sent or stored.
            chatMessage.setFrom(Messaging.getInstance().getNickname(this));
            chatMessage.setPacketID(id);
            XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(chatMessage, mucInfo.chat);
            Message2 message = new Message2(id,
                    false, otherId, serverName, time, "", true, "");

            message.encryption = new ScreenSharingSystemMessage(sessionId, mode);
            messages.add(message);
            messageStore.insertMessage(message);
            refreshMessages();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MessagingApplication) getApplication()).onChatWindowResumed();
        // Group info is reloaded on each resume in case it changed while away, and read from the
        // store if the live lookup returns nothing.
        if (isMuc) {
            //get the latest info in case something has changed
            mucInfo = Messaging.getInstance().getRoom(this, otherId);
            if (mucInfo == null) {
                //refresh from the db
                mucInfo = messageStore.getRoomInfo(otherId);
            }
        }

        // Marks this conversation as the open one. Broadcasts use their first group, so
        // broadcastGroups must be set.
        if (isBroadcasting) {
            ((MessagingApplication) getApplication()).setActiveChat(broadcastGroups.get(0));
        } else {
            //mark this thread as the active thread
            ((MessagingApplication) getApplication()).setActiveChat(otherId);
        }

        // Send rights are rechecked before the messages are reloaded with a scroll to the end.
        updateSendLayout();

        loadMessages(true);
        if (isBroadcasting) {
            titleView.setText(AppResources.StringResources.broadcast_message);

        } else if (isMuc && mucInfo != null) {

            titleView.setText(TextFormat.getConversationTitle(this, mucInfo));

        } else if (isHotlineStudent) {

            titleView.setText(hotlineInfo.roomName);

        } else {

            // The one-to-one title starts as the local display name. For a contact on a non-local
            // domain the name is resolved, and it replaces the title when the listener fires.
            contactTitle = ((MessagingApplication) getApplication()).getDisplayName(otherId);

            titleView.setText(contactTitle);

            if (!DomainManager.Companion.isLocalDomain(this, serverName) && DomainManager.Companion.hasDomains(this)) {
                CrosssiteContactManager.Companion.resolveDisplayName(
                        this,
                        otherId,
                        DomainManager.Companion.getDomain(this, serverName),
                        new CrosssiteContactManager.ExtensionNameListener() {
                            @Override
                            public void onNameResolved(String name) {

                                contactTitle = name;
                                titleView.setText(contactTitle);
                            }
                        }
                );
            }
        }

        // With the emoji panel open, focus goes to the editor layout so the input does not hold
        // it.
        if (isContainerVisible) {
            messageInput.clearFocus();
            editorLayout.requestFocus();
        }
    }

    /**
     * Shows the send layout in a group chat only if the user is a member allowed to send
     */
    private void updateSendLayout() {
        // Broadcast chats return at once, and one-to-one chats change nothing; only group chats
        // are checked.
        if (isBroadcasting) {
            return;
        }
        if (isMuc) {
            mucInfo = Messaging.getInstance().getRoom(this, otherId);
            boolean canSend = false;
            if (mucInfo != null) {
                // The user may send when one member's JID equals the account's and the room is not
                // read-only. An unknown room hides the layout.
                for (Participant member : mucInfo.members) {
                    if (Messaging.getInstance().getJabberId(this).equals(member.vCard.getJabberId())
                            && !Messaging.getInstance().isReadOnly(this, mucInfo)) {
                        canSend = true;
                        break;
                    }
                }
            }
            if (!canSend) {
                hideSendLayout();
            } else {
                showSendLayout();
            }
        }
    }

    /**
     * @param beforeId
     *              the id of the oldest message we have so we can fetch from there
     * @param callback
     *              the callback that will handle the fetched messages
     *
     * Fetches the messages before the given id
     */
    private void fetchHistory(String beforeId, final HistoryCallback callback) {
        // Pages hold 20 messages before beforeId, from the one-to-one log by server or from the
        // group log. Errors become a null page with hasMoreMessages true, so paging stays active.
        ChatMessageManager messageProcessor = ChatMessageManager.getInstance(this);
        if (!isMuc) {
            messageProcessor.fetchChatLog(otherId, beforeId, 20, serverName, false, new ChatMessageManager.PagedChatCallback() {
                @Override
                public void onMessages(List<Message2> messages, boolean hasMoreMessages) {
                    callback.onMessagesLoaded(messages, hasMoreMessages);
                }
                @Override
                public void onError(String message) {
                    callback.onMessagesLoaded(null, true);
                }
            });
        } else {
            messageProcessor.fetchGroupLog(otherId, beforeId, 20, false, new ChatMessageManager.PagedGroupCallback() {
                @Override
                public void onMessages(List<Message2> messages, boolean hasMoreMessages) {
                    callback.onMessagesLoaded(messages, hasMoreMessages);
                }

                @Override
                public void onError(String message) {
                    callback.onMessagesLoaded(null, true);
                }
            });
        }
    }

    /**
     * Service broadcast callback function: login finished event
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a successful login reloads the permissions.
            boolean result = intent.getBooleanExtra("com.welsanor.messages.msg.im.login.finished.result", false);
            if (result) {

                updatePermissions();

            }
        }
    };

    /**
     * Service broadcast callback function: attachment update event
     */
    private BroadcastReceiver attachmentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only the row of the attachment whose id arrives in the extra.
            String packetID = intent.getStringExtra("com.welsanor.hkbu.message.id");
            onAttachmentUpdated(packetID);
        }
    };

    /**
     * Service broadcast callback function: attachment download finished event
     */
    private BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished download redraws all visible rows.
            refreshVisibleItems();
        }
    };

    /**
     * Service broadcast callback function: Chat message delivered event
     */
    private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String packetID = intent.getStringExtra("com.welsanor.hkbu.message.id");
            // Progress only moves forward: a delivery notice sets Sent unless the message is
            // already ReceivedByRemote or Read. Only the first message with that id changes, and
            // the list refreshes without scrolling.
            for (Message2 message : messages) {
                if (message.messageId.equals(packetID)
                        && message.getProgress() != Message2.MessageStatus.ReceivedByRemote.getValue()
                        && message.getProgress() != Message2.MessageStatus.Read.getValue()) {
                    message.setProgress(Message2.MessageStatus.Sent.getValue());
                    break;
                }
            }
            refreshMessages(false);
        }
    };

    /**
     * Service broadcast callback function: Chat message was received by remote
     */
    private BroadcastReceiver receivedByRemoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String packetID = intent.getStringExtra("com.welsanor.hkbu.message.id");
            for (Message2 message : messages) {
                // Sets ReceivedByRemote unless the message is already Read; only the first match
                // changes.
                if (message.messageId.equals(packetID) && message.getProgress() != Message2.MessageStatus.Read.getValue()) {
                    message.setProgress(Message2.MessageStatus.ReceivedByRemote.getValue());
                    break;
                }
            }
            refreshMessages(false);
        }
    };

    /**
     * Service broadcast callback function: Chat message read event
     */
    private BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String otherId = intent.getStringExtra("other_id");
            final String serverName = intent.getStringExtra("serverName");

            // Ignores notices for other chats; both otherId and serverName must match.
            if (!FrsipChatWindowActivity.this.otherId.equals(otherId) || !FrsipChatWindowActivity.this.serverName.equals(serverName)) {
                return;
            }

            for (Message2 message : messages) {
                // Every message with isOutgoing false that has not failed is set to Read in one
                // pass.
                if(message.getProgress() != Message2.MessageStatus.Failed.getValue() && !message.isOutgoing) {
                    message.setProgress(Message2.MessageStatus.Read.getValue());
                }
            }
            refreshMessages(false);
        }
    };

    /**
     * Service broadcast callback function: room leaving event
     */
    private BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            boolean success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
            // Closes the chat when the room that was left successfully is this one.
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id").equals(otherId) && success) {
                finish();
            }
        }
    };

    /**
     * Service broadcast callback function: Chat message received and chat log fetched events
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent == null){
                return;
            }

            // A new message is read back from the store by its id and handed to onMessageReceived,
            // which marks it read and posts a UI update.
            if(intent.getAction().equals("com.welsanor.messaging.broadcast.message.did.receive")){
                String messageId = intent.getStringExtra("com.welsanor.messaging.intent.extra.messageId");
                if(messageId != null) {
                    Message2 message = ChatMessageStore.getInstance(context).getMessage(messageId);
                    if (message != null) {
                        onMessageReceived(message);
                    }
                }
            }else if(intent.getAction().equals("com.welsanor.messaging.chat.log.did.fetch")){
                // A fetched log reloads the chat only for view-conversation fetches, which is the
                // default.
                boolean isViewConversation = intent.getBooleanExtra("com.welsanor.messaging.chat.log.did.fetch.is.view.conversation", true);
                String sender = intent.getStringExtra("com.welsanor.messaging.chat.log.did.fetch.sender");
                String otherId = SipAddressUtils.getUser(sender);
                String serverName = DomainManager.Companion.getDomainKey(context, SipAddressUtils.getDomain(sender));
                if (isViewConversation) {
                    // Scrolls to the end only when the user was already at the last row and the
                    // log belongs to this chat. With 40 messages, a last visible position of 39
                    // scrolls and 30 does not.
                    boolean shouldScroll = lastVisiblePosition ==
                            (messages == null ? 0 : messages.size() - 1) &&
                            FrsipChatWindowActivity.this.otherId.equals(otherId) && FrsipChatWindowActivity.this.serverName.equals(serverName);
                    loadMessages(shouldScroll);
                }
            } else {
                Logger.error("Received Unknown Broadcast");
            }
        }
    };

    /**
     * @param scrollToEnd
     *              whether or not to scroll to the bottom
     *
     * Loads the messages of this chat from the database
     */
    private void loadMessages(boolean scrollToEnd) {

        // List size before the reload.
        int totalMessages = messages.size();
        // Each reload replaces messages with a new list from the store. Hotline agents query by
        // caseId, passing 3; hotline students by hotlineId, passing 1; other chats by otherId and
        // server.
        if(isHotlineAgent) {
            messages = messageStore.getHotlineMessages(3, caseId, serverName);
        } else if (isHotlineStudent) {
            messages = messageStore.getHotlineMessages(1, hotlineId, serverName);
        } else {
            messages = messageStore.getMessages(otherId, serverName);
        }

        audioMessages = new ArrayList<>();

        // Loading marks every unread message read in the store and collects the ones with
        // attachments into audioMessages. The Emptiness check also covers a null list.
        for (int i = 0; Emptiness.isNotEmpty(messages) && i < messages.size(); i++) {
            Message2 chatMessage = messages.get(i);

            if (!chatMessage.isRead) {
                chatMessage.isRead = true;
                messageStore.setMessageRead(chatMessage.messageId, chatMessage.isRead);
            }

            if(chatMessage != null && chatMessage.mediaInfo != null){
                audioMessages.add(chatMessage);
            }
        }

        // Tells other screens that the missed counts changed now that these messages are read.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MessagingBaseActivity.missedChatCountAction));
        // update view
        if (messageAdapter != null) {
            // An existing adapter is pointed at the new list before the UI task runs.
            messageAdapter.updateMessages(messages);
        }
        uiHandler.post(new UiUpdateTask(scrollToEnd));
        setRefreshing(false);

        // An empty chat fetches the first page from the server and scrolls to its end.
        if (messages == null || messages.size() == 0) {
            loadOlderMessages(true);
        }

        if (messages != null && messages.size() > 0) {
            // The newest loaded message is reported as viewed, and as read where allowed.
            sendViewConversation(messages.get(messages.size() - 1));
            sendReadConversation(messages.get(messages.size() - 1));
        }

        if (!scrollToEnd && totalMessages < messages.size()) {
            messages.size();
        }
    }

    /**
     * @param message
     *              the message whose time is shown
     */
    private void updateMessageTime(Message2 message) {
        // Formats the message timestamp for the header label.
        messageTimeView.setText(AppUtils.formatTime(message.getTimestamp().getTime()));
    }

    /**
     * Runnable that finishes the activity when run.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Listener for sending a message to all broadcast groups
     */
    View.OnClickListener broadcastSendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Empty input does nothing, and the text is not trimmed here.
            final String caption = messageInput.getText().toString();
            if (Emptiness.isEmpty(caption)) {
                return;
            }

            messageInput.setText(null);
            // broadcast message/caption to every group
            Message2 msg = broadcastMessage(caption, null);
            if (msg != null) {
                messages.add(msg);
            }
            refreshMessages();
        }
    };

    /**
     * @param body
     *              the text to send
     * @param attachment
     *              the attachment of the message, if any
     * @return the message stored for the last group
     *
     * Sends the text to every broadcast group
     */
    public Message2 broadcastMessage(String body, AttachmentExtension attachment) {
        // With no groups it returns null and sends nothing.
        boolean hasGroups = Emptiness.isNotEmpty(broadcastGroups);
        Message2 result = null;
        if (hasGroups) {
            Date date = new Date(System.currentTimeMillis());
            result = null;
            for (int i = 0; i < broadcastGroups.size(); i++) {
                Message message = new Message();
                message.setStanzaId(Messaging.getInstance().generatePacketId(this));
                message.setBody(body);
                message.setFrom(Messaging.getInstance().getNickname(this));
                message.setType(Message.Type.groupchat);
                String roomId = broadcastGroups.get(i);
                String roomJid = Messaging.getRoomJid(this, roomId);
                ChatRoom room = Messaging.getInstance().getRoom(this, roomId);
                // A room the app has not joined is joined on a background thread with no history
                // and a 120 s timeout, then sent to and left. A failed join is logged and the send
                // still runs. The record for this branch is built but not inserted into the store.
                if (room == null) {
                    // join the room just for sending
                    final MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(roomJid);
                    final DiscussionHistory history = new DiscussionHistory();
                    history.setMaxChars(0);
                    message.setTo(roomJid);
                    final Message roomMessage = message;
                    final String nickname = Messaging.getInstance().getNickname(this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                multiUserChat.join(nickname, null, history, 120000L);
                            } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                            XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(roomMessage, multiUserChat);
                            try {
                                multiUserChat.leave();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Broadcast replies record replyMessage.getExtra, not its id.
                    String replyTo = replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.getExtra() : "";
                    result = new Message2(message.getStanzaId(), false, roomId, serverName, date, message.getBody(), true, replyTo);
                    result.isRead = true;
                    result.mediaInfo = attachment;
                } else {
                    message.setTo(roomJid);
                    XmppConnectionManager.getInstance(this).sendPacket(message, room.chat);
                    String replyTo = replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.getExtra() : "";
                    result = new Message2(message.getStanzaId(), false, roomId, serverName, date, message.getBody(), true, replyTo);
                    result.isRead = true;
                    result.mediaInfo = attachment;
                    // As for group sends from chatSendListener, the stored record's body is set to
                    // the account's JID. setReplyMessage later reads part of a group message's
                    // body for the avatar.
                    result.body = Messaging.getInstance().getJabberId(this);
                    messageStore.insertMessage(result);
                }
            }
        }
        return result;
    }

    /**
     * Text listener for input of message so we can do stuff like visibility when input is empty
     */
    public TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text shows the send button and hides the record button; empty input reverses
            // that.
            if (!s.toString().equals("")) {
                sendButtonContainer.setVisibility(View.VISIBLE);
                recordAudioContainer.setVisibility(View.GONE);
            } else {
                sendButtonContainer.setVisibility(View.GONE);
                recordAudioContainer.setVisibility(View.VISIBLE);
            }
            // The stripping below is skipped for sendText, the field that onCreate uses.
            if (messageInput.getId() == AppResources.AlertViewIds.sendText) return;
            // The listener is removed while the text is replaced, so setText does not re-enter it,
            // and the cursor is put back at the end of the inserted text.
            messageInput.removeTextChangedListener(this);
            String newText =
                    s.toString().replace(
                            "/[\u1f60-\u1f64]|[\u2702-\u27b0]|[\u1f68-\u1f6c]|[\u1f30-\u1f70]{\u2600-\u26ff]/g",
                            "");
            messageInput.setText(newText);
            messageInput.setSelection(start + count);
            messageInput.addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Hides the emoji container when the input is touched
     */
    public View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // On finger up, the emoji panel is hidden and the listener decides whether the list
            // should jump to the end once the keyboard opens.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isContainerVisible = false;

                // Jump when the panel was already hidden, when no keyboard height is known yet, or
                // when the last row is already in view.
                shouldScrollToEnd = (containerLayout.getVisibility() == View.GONE || keyboardHeight == 0)
                        || layoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1;

                containerLayout.setVisibility(View.GONE);
                messageInput.requestFocus();
            }
            // Returns the view's own handling, so the EditText still places the cursor and takes
            // focus.
            return view.onTouchEvent(event);
        }
    };

    /**
     * Toggles the emoji container
     */
    public View.OnClickListener emojiToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Visibility is read before the panel is hidden and the keyboard dropped, so the
            // toggle knows which way to go.
            int visibility = containerLayout.getVisibility();
            containerLayout.setVisibility(View.GONE);
            hideKeyboard();
            if (visibility == View.GONE) {
                // The panel takes the last measured keyboard height; before any measurement it
                // keeps its layout height.
                if (keyboardHeight > 0) {
                    containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight));
                }
                containerLayout.setVisibility(View.VISIBLE);
                isContainerVisible = true;
                // With no keyboard up, the list scrolls to the end now. With one up, the scroll is
                // left to the layout listener and happens only if the last row was in view.
                if (!keyboardVisible) {
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (messageAdapter.getItemCount() != 0) {
                                messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                            }
                        }
                    });
                } else {
                    shouldScrollToEnd = layoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1;
                }
            } else {
                // Closing the panel leaves the keyboard hidden as well.
                isContainerVisible = false;
            }
        }
    };

    /**
     *
     * Listener for sending hotline messages as an agent
     */
    View.OnClickListener hotlineAgentSendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Empty input is ignored, and the text is sent untrimmed.
            final String message = messageInput.getText().toString();
            if (Emptiness.isEmpty(message)) {
                return;
            }
            messageInput.setText(null);
            if(Emptiness.isNotEmpty(message)){
                Date bd = new Date(System.currentTimeMillis());

                // Agent messages carry the hotline id, the case id in reason, the agent's own JID
                // as label and otherId as studentName.
                HotlineExtension mediaMessage = new HotlineExtension(hotlineId, 0, message);
                mediaMessage.reason = caseId;
                mediaMessage.label = Messaging.getInstance().getOwnJid(FrsipChatWindowActivity.this);
                mediaMessage.studentName = otherId;

                String id =  Messaging.getInstance().generatePacketId(FrsipChatWindowActivity.this);
                sendHotlineAgentMessage(id, mediaMessage);

                // The stored copy has a null thread id and an empty server, and it keeps the
                // extension.
                Message2 item = new Message2(id, false, null, "", bd, message, true, "");
                item.extension = mediaMessage;
                messageStore.insertMessage(item);

                messages.add(item);
                refreshMessages();
            }
        }
    };

    /**
     * Listener for sending normal and group chat messages
     */
    View.OnClickListener chatSendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String to = otherId;
            // Text is trimmed, so whitespace-only input sends nothing.
            final String text_body = messageInput.getText().toString().trim();

            if (Emptiness.isEmpty(text_body)) {
                return;
            }
            messageInput.setText(null);

            Logger.debug("Sending text ["+text_body+"] to ["+to+"] isMuc is" + isMuc + " muc is " + mucInfo + " muc.muc is " + (mucInfo == null ? null : mucInfo.chat));

            String fromUserName = Messaging.getInstance().getOwnJid(FrsipChatWindowActivity.this);
            String id = Messaging.getInstance().generatePacketId(FrsipChatWindowActivity.this);
            Date time = new Date(System.currentTimeMillis());
            final Message2 msg;

            //normal chat message
            if (!isMuc) {

                // One-to-one: the contact's JID is otherId at the domain for serverName, and the
                // stanza asks for a delivery receipt. A copy addressed to the account's own JID
                // carries OutgoingExtension with the contact's JID.
                String toJid = to+"@"+DomainManager.Companion.getDomain(FrsipChatWindowActivity.this, serverName);
                Message chatMessage = new Message(toJid, Message.Type.chat);
                chatMessage.setBody(text_body);
                chatMessage.setPacketID(id);
                final Message outboundMessage = new Message(fromUserName, Message.Type.chat);
                DeliveryReceiptRequest.addTo(chatMessage);

                outboundMessage.setPacketID(id);
                outboundMessage.setBody(text_body);
                outboundMessage.addExtension(new OutgoingExtension(toJid));

                // A pending reply adds a ReplyToExtension with the replied message's id to both
                // stanzas.
                String replyTo = "";
                if (replyMessage != null && !replyMessage.messageId.isEmpty()) {
                    String replyToRef = replyMessage.messageId;
                    replyTo = replyToRef;
                    chatMessage.addExtension(new ReplyToExtension(replyToRef));
                    outboundMessage.addExtension(new ReplyToExtension(replyToRef));
                }

                // The self copy goes out before the message to the contact, and both share one
                // packet id.
                XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(outboundMessage, null);
                XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(chatMessage, null);

                msg = new Message2(id,
                        false, to, serverName, time, text_body, true, replyTo);

                messages.add(msg);
                messageStore.insertMessage(msg);
                refreshMessages();
            } else if (mucInfo != null && mucInfo.chat != null) {
                //a group chat message
                String toJid = to+"@"+DomainManager.Companion.getConferenceDomain(FrsipChatWindowActivity.this, serverName);

                // Group: addressed to the room at the conference domain and sent through the
                // joined mucInfo.chat.
                Message chatMessage = new Message(toJid, Message.Type.groupchat);

                String replyTo = "";
                if (replyMessage != null && !replyMessage.messageId.isEmpty()) {
                    String replyToRef = replyMessage.messageId;
                    replyTo = replyToRef;
                    chatMessage.addExtension(new ReplyToExtension(replyToRef));
                }

                chatMessage.setBody(text_body);
                chatMessage.setPacketID(id);
                chatMessage.setFrom(Messaging.getInstance().getNickname(FrsipChatWindowActivity.this));
                chatMessage.setPacketID(id);
                XmppConnectionManager.getInstance(FrsipChatWindowActivity.this).sendPacket(chatMessage, mucInfo.chat);
                Message2 message = new Message2(id,
                        false, to, serverName, time, text_body, true, replyTo);
                // The stored body becomes the account's JID, as for broadcasts.
                message.body = Messaging.getInstance().getJabberId(FrsipChatWindowActivity.this);
                messages.add(message);
                messageStore.insertMessage(message);
                refreshMessages();
                msg = message;
            } else {
                // A group chat without a joined room sends and stores nothing.
                msg = null;
            }

            // View and read markers go out for the just-sent message; read markers only in
            // one-to-one chats.
            if (msg != null) {
                sendViewConversation(msg);
                sendReadConversation(msg);
            }

            // The reply tray is cleared after every send attempt that gets this far.
            clearReply();
        }
    };

    /**
     *
     * Listens for the send button click for student agent chat room
     */
    View.OnClickListener hotlineStudentSendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String message = messageInput.getText().toString();
            if (Emptiness.isEmpty(message)) {
                return;
            }

            messageInput.setText(null);
            if(Emptiness.isNotEmpty(message)){
                Date bd = new Date(System.currentTimeMillis());
                HotlineExtension mediaMessage = new HotlineExtension(hotlineId, 0, message);
                // The flag comes from the stored hotline status and the agent JID from the stored
                // sender; both decide the path taken in sendHotlineStudentMessage.
                mediaMessage.flag = messageStore.getHotlineStatus(hotlineId);

                String agentJid = messageStore.getHotlineSender(hotlineId);

                String id =  Messaging.getInstance().generatePacketId(FrsipChatWindowActivity.this);
                sendHotlineStudentMessage(id, mediaMessage, agentJid);

                // Stored with the agent JID as thread id and an empty server.
                Message2 item = new Message2(id, false, agentJid, "", bd, message, true, "");
                item.extension = mediaMessage;
                messageStore.insertMessage(item);

                messages.add(item);
                refreshMessages();
            }


        }
    };

    /**
     * @param msgServerId
     *              the packet id of the message
     * @param hotlineState
     *              the extension to attach to the message
     * @param jid
     *              the agent to send to
     *
     * Sends a student message to the agent, or creates a new hotline case when there is none
     */
    public void sendHotlineStudentMessage(String msgServerId, HotlineExtension hotlineState, String jid) {
        // With a non-zero flag and a known agent, the message goes straight to the agent with a
        // receipt request, followed by a self copy. Otherwise CreateHotlineCaseTask is started
        // with the hotline members and the extension.
        if (hotlineState.flag != 0 && !Emptiness.isEmpty(jid)) {
            Message sendingMessage = new Message(jid, Message.Type.chat);
            sendingMessage.setPacketID(msgServerId);
            sendingMessage.addExtension(hotlineState);

            DeliveryReceiptManager.addDeliveryReceiptRequest(sendingMessage);
            XmppConnectionManager.getInstance(this).sendPacket(sendingMessage, null);

            Message selfMessage = new Message(Messaging.getInstance().getOwnJid(this), Message.Type.chat);
            selfMessage.addExtension(hotlineState);
            selfMessage.addExtension(new OutgoingExtension(jid));
            XmppConnectionManager.getInstance(this).sendPacket(selfMessage, null);
        } else {
            new CreateHotlineCaseTask(this, hotlineInfo.members, Messaging.getInstance().getOwnJid(this), xmppConnection, hotlineId, hotlineState).execute();
        }
    }

    /**
     * @param hotlineState
     *              the extension to attach to the message
     *
     * Function to send an instance of HotlineState out to the server
     */
    public void sendHotlineAgentMessage(HotlineExtension hotlineState) {
        // Generates a fresh packet id and delegates.
        sendHotlineAgentMessage(Messaging.getInstance().generatePacketId(this), hotlineState);
    }

    /**
     * Sets flag 2 and the agent's own JID as label on the extension before sending, replacing the
     * caller's values for those fields. The message goes to otherId with no receipt request,
     * followed by a self copy carrying OutgoingExtension.
     */
    public void sendHotlineAgentMessage(String msgServerId, HotlineExtension hotlineState) {
        hotlineState.flag = 2;
        hotlineState.label = Messaging.getInstance().getOwnJid(this);

        Message sendingMessage = new Message(otherId, Message.Type.chat);
        sendingMessage.setPacketID(msgServerId);

        sendingMessage.addExtension(hotlineState);
        XmppConnectionManager.getInstance(this).sendPacket(sendingMessage, null);

        Message selfMessage = new Message(Messaging.getInstance().getOwnJid(this), Message.Type.chat);
        selfMessage.addExtension(hotlineState);
        selfMessage.addExtension(new OutgoingExtension(otherId));
        XmppConnectionManager.getInstance(this).sendPacket(selfMessage, null);
    }

    /**
     * Records a voice clip while the record button is held
     */
    View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // Accept area: the touch may stray up to the view's size plus 100 px in each
            // direction. For a 120 px square button the rectangle runs from -220 to 440 in view
            // coordinates, so releasing 300 px to the left cancels.
            int paddingThreshold = 100;
            Rect bounds = new Rect(
                    - (view.getWidth() + paddingThreshold),
                    - (view.getHeight() + paddingThreshold),
                    2 * (view.getWidth() + paddingThreshold),
                    2 * (view.getHeight() + paddingThreshold)
            );
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            switch (action) {

                // Press: hides the attachment button and input, shows the timer and hint, starts
                // the timer 200 ms later and starts recording.
                case MotionEvent.ACTION_DOWN:
                    //show overlay

                    view.setKeepScreenOn(true);

                    attachmentButtonContainer.setVisibility(View.GONE);

                    messageInput.setVisibility(View.GONE);

                    audioTimerView.setVisibility(View.VISIBLE);

                    audioInstructionView.setVisibility(View.VISIBLE);

                    audioInstructionView.setText(getString(AppResources.StringResources.slide_to_cancel));

                    recordTimerHandler.postDelayed(recordTimerRunnable, 200);

                    startRecording();

                    break;
                case MotionEvent.ACTION_UP:
                    //hide overlay

                    view.setKeepScreenOn(false);

                    audioTimerView.setVisibility(View.GONE);

                    audioInstructionView.setVisibility(View.GONE);

                    attachmentButtonContainer.setVisibility(View.VISIBLE);

                    messageInput.setVisibility(View.VISIBLE);

                    // With the permission, the clip is stopped. Released inside the area and
                    // longer than 500 ms, it is uploaded as a voice clip with the current reply
                    // id; otherwise the file is deleted, and a too-short toast replaces any
                    // earlier one.
                    if (FeatureUtil.hasPermission(FrsipChatWindowActivity.this, 3)) {
                        stopRecording();

                        if (bounds.contains((int) x, (int) y) && isRecordingLongEnough()) {
                            uploadFile(new File(recordingFilePath), false, true, replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.messageId : "", "");
                            messageList.scrollToPosition(messages.size() - 1);
                        } else {
                            File fileToDelete = new File(recordingFilePath);
                            fileToDelete.delete();
                            if (!isRecordingLongEnough()) {
                                if (audioToast != null) {
                                    audioToast.cancel();
                                }
                                audioToast = Toast.makeText(FrsipChatWindowActivity.this, AppResources.StringResources.audio_too_short_toast, Toast.LENGTH_SHORT);
                                audioToast.show();
                            }
                        }
                    } else if (Emptiness.isNotEmpty(recordingFilePath)) {
                        // Without the permission, startRecording has already emptied
                        // recordingFilePath, so this upload runs only if a path is still set.
                        uploadFile(new File(recordingFilePath), false, true, replyMessage != null && !replyMessage.messageId.isEmpty() ? replyMessage.messageId : "", "");
                        messageList.scrollToPosition(messages.size() - 1);
                    }

                    // Recording state is reset for the next press.
                    recordingFilePath = "";

                    recordTimerHandler.removeCallbacks(recordTimerRunnable);

                    recordMinutes = recordSeconds = 0;

                    recordElapsedMillis = 0;

                    recordStartTime = 0;

                    audioTimerView.setText("");

                    // The button stays disabled for a second after release.
                    lockRecordButton();

                    messageInput.requestFocus();

                    break;
                case MotionEvent.ACTION_MOVE:
                    //move the info text

                    if (!bounds.contains((int) x, (int) y)) {
                        // The hint switches to release-to-cancel while the finger is outside the
                        // area.
                        audioInstructionView.setText(getString(AppResources.StringResources.release_to_cancel));
                    } else {
                        audioInstructionView.setText(getString(AppResources.StringResources.slide_to_cancel));
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture stops and deletes the clip without uploading and without
                    // locking the button.
                    view.setKeepScreenOn(false);

                    audioTimerView.setVisibility(View.GONE);

                    audioInstructionView.setVisibility(View.GONE);

                    attachmentButtonContainer.setVisibility(View.VISIBLE);

                    messageInput.setVisibility(View.VISIBLE);

                    stopRecording();

                    if (Emptiness.isNotEmpty(recordingFilePath)) {
                        new File(recordingFilePath).delete();
                    }

                    recordingFilePath = "";

                    recordTimerHandler.removeCallbacks(recordTimerRunnable);

                    recordMinutes = recordSeconds = 0;

                    recordElapsedMillis = 0;

                    recordStartTime = 0;

                    audioTimerView.setText("");
                    break;
            }

            // Returns false, leaving the event to the view's own handling.
            return false;
        }
    };

    /**
     * Starts recording a voice clip, or resets the recording ui and asks for the permission
     */
    private void startRecording() {
        if (FeatureUtil.hasPermission(this, 3)) {
            // Clips are written to the audio folder as the current time in milliseconds plus .m4a,
            // encoded as AAC in an MPEG-4 container.
            recordingFilePath = StorageUtils.getAudioDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".m4a";

            mediaRecorderHolder = new MediaRecorder();

            mediaRecorderHolder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorderHolder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaRecorderHolder.setOutputFile(recordingFilePath);

            mediaRecorderHolder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // An IOException from prepare or start only shows a toast. recordingFilePath stays
            // set, and stopRecording still releases the recorder.
            try {
                //initialize recorder
                mediaRecorderHolder.prepare();
                //and start it!
                mediaRecorderHolder.start();
            } catch (IOException e) {
                Toast.makeText(
                        FrsipChatWindowActivity.this,
                        "An error has occured while recording. Please try again.",
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {

            // Without the permission, the recording UI set up by the press is undone, the button
            // is locked for a second, and the permission fragment is asked with status 3.
            recordAudioContainer.setKeepScreenOn(false);

            audioTimerView.setVisibility(View.GONE);

            audioInstructionView.setVisibility(View.GONE);

            attachmentButtonContainer.setVisibility(View.VISIBLE);

            messageInput.setVisibility(View.VISIBLE);

            recordingFilePath = "";

            recordTimerHandler.removeCallbacks(recordTimerRunnable);

            recordSeconds = 0;

            recordMinutes = 0;

            recordElapsedMillis = 0;

            recordStartTime = 0;

            audioTimerView.setText("");
            lockRecordButton();

            messageInput.requestFocus();

            permissionFragment.onStatusChanged(3, null);
        }
    }

    private void stopRecording() {
        if (mediaRecorderHolder != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded, as after a very short
                // press; that error is ignored and the recorder is released in every case.
                mediaRecorderHolder.stop();
            } catch(Throwable e) {

            } finally {
                mediaRecorderHolder.release();
                mediaRecorderHolder = null;
            }
        }
    }

    /**
     * @param num
     *              the number to format
     * @return the number with at least two digits
     */
    public static String padNumber(int num) {
        // Two-digit padding for the timer and the file-name counters: 7 gives 07 and 12 gives 12.
        String result = "";
        if (num >= 10) {
            result = String.valueOf(num);
        } else {
            result = "0" + String.valueOf(num);
        }

        return result;
    }

    /**
     * Replying Feature Functions
     * */

    @Override
    public String format(String jid) {
        // Sender labels come from the application's display-name lookup for the JID.
        return ((MessagingApplication) getApplication()).getDisplayName(jid);
    }

    /**
     *
     * @param message
     *              the ChatMessage to be set as the reply Message
     */
    private void setReplyMessage(Message2 message) {
        replyMessage = message;
        // The attachment file is the local file, else the preview file, and null when there is no
        // attachment.
        File attachment = replyMessage.mediaInfo != null ?
                replyMessage.mediaInfo.localFile != null ?
                        replyMessage.mediaInfo.localFile : replyMessage.mediaInfo.previewFile : null;

        boolean isPlayable = replyMessage.isPlayable() && attachment != null;

        boolean isAttachment = replyMessage.mediaInfo != null;
        boolean isImage = (replyMessage.isImage() || replyMessage.isVideo()) && attachment != null;

        // getSenderLabel needs the adapter, which exists once a message can be long-pressed.
        String displayName = messageAdapter.getSenderLabel(replyMessage);

        replySenderView.setText(displayName);

        String previewText;

        // Preview by kind: images and videos show a thumbnail, playable clips show their label
        // without a thumbnail, other files show a type icon, and text shows its body.
        if (isAttachment) {
            int fileResId;
            if (isImage) {
                previewText = getString(AppResources.StringResources.photo);
                fileResId = AppResources.DrawableRes.ic_photo_reply;

                File thumbnail = replyMessage.mediaInfo.localFile != null ?
                        replyMessage.mediaInfo.localFile : replyMessage.mediaInfo.previewFile;
                if (thumbnail == null) {
                    replyThumbnail.setImageResource(AppResources.DrawableRes.made_no_image);
                } else {
                    ((MessagingApplication) getApplication()).getImageLoader()
                            .displayImage(thumbnail.getPath(), replyThumbnail);
                }

                replyAttachmentContainer.setVisibility(View.VISIBLE);
                replyThumbnail.setVisibility(View.VISIBLE);
                replyFileThumbnail.setVisibility(View.GONE);
                replyFileContainer.setVisibility(View.GONE);
            } else if (isPlayable) {
                // The clip label is attachmentUrl, or a label derived from the local file when
                // that is empty.
                previewText = replyMessage.attachmentUrl;

                if (previewText.isEmpty()) {
                    previewText = StorageUtils.getAudioLabel(this, replyMessage.mediaInfo.localFile);
                }

                fileResId = AppResources.DrawableRes.ic_audio_reply;

                replyAttachmentContainer.setVisibility(View.GONE);
                replyThumbnail.setVisibility(View.GONE);
                replyFileThumbnail.setVisibility(View.GONE);
                replyFileContainer.setVisibility(View.GONE);
            } else {
                previewText = replyMessage.mediaInfo.getFileName();
                fileResId = AppResources.DrawableRes.ic_file_reply;
                int fileThumbnailResId;
                int bgResId;
                // File type codes 0 to 3 pick the audio, video, text and PDF icons; any other code
                // uses the binary icon.
                switch (StorageUtils.getFileType(replyMessage.mediaInfo.getFileName())) {
                    case 0:
                        fileThumbnailResId = AppResources.DrawableRes.ic_attachment_audio;
                        bgResId = AppResources.DrawableRes.circle_attachment_audio_bg;
                        break;
                    case 1:
                        fileThumbnailResId = AppResources.DrawableRes.ic_attachment_video;
                        bgResId = AppResources.DrawableRes.circle_attachment_video_bg;
                        break;
                    case 2:
                        fileThumbnailResId = AppResources.DrawableRes.ic_attachment_text;
                        bgResId = AppResources.DrawableRes.circle_attachment_text_bg;
                        break;
                    case 3:
                        fileThumbnailResId = AppResources.DrawableRes.ic_attachment_pdf;
                        bgResId = AppResources.DrawableRes.circle_attachment_pdf_bg;
                        break;
                    default:
                        fileThumbnailResId = AppResources.DrawableRes.ic_attachment_binary;
                        bgResId = AppResources.DrawableRes.circle_attachment_binary_bg;
                        break;
                }

                replyFileThumbnail.setImageResource(fileThumbnailResId);
                replyFileContainer.setBackground(ContextCompat.getDrawable(FrsipChatWindowActivity.this, bgResId));

                replyAttachmentContainer.setVisibility(View.VISIBLE);
                replyThumbnail.setVisibility(View.GONE);
                replyFileThumbnail.setVisibility(View.VISIBLE);
                replyFileContainer.setVisibility(View.VISIBLE);
            }
            replyFileIcon.setImageResource(fileResId);
            replyFileIcon.setVisibility(View.VISIBLE);
            AppUtils.tintDrawable(replyFileIcon.getDrawable(), ContextCompat.getColor(this, AppResources.ColorRes.more_transparent_black));
        } else {
            previewText = replyMessage.body;
            replyFileIcon.setVisibility(View.GONE);
            replyAttachmentContainer.setVisibility(View.GONE);
            replyFileThumbnail.setVisibility(View.GONE);
            replyFileContainer.setVisibility(View.GONE);
        }

        String userJid = ProfileStore.getUserJid(this);
        // Avatar: for a message with isOutgoing set, the resource part of body in groups or the
        // thread id in one-to-one chats; otherwise the account's own JID.
        String avatarJid = replyMessage.isOutgoing ?
                (isMuc && replyMessage.body != null ?
                        SipAddressUtils.getResource(replyMessage.body): replyMessage.threadId)
                : userJid;

        AvatarUtils.showAvatar(this, replyAvatar, avatarJid, false);

        replyBodyView.setText(previewText);

        // Shows the reply tray above the editor.
        replyParent.setVisibility(View.VISIBLE);

        replySenderView.setVisibility(View.VISIBLE);
        replySenderView.setSelected(true);
    }

    /**
     * Used to unset the replyMessage and hide the reply tray
     */
    private void clearReply() {
        // Called after each send or upload, so a reply applies to one send action.
        replyMessage = null;
        replyParent.setVisibility(View.GONE);
    }

    /**
     *
     * @param view
     *          the remove icon
     *
     * Convenience method to remove the replyMessage
     */
    public void onReplyRemoveClicked(View view) {
        // Takes a View so it fits a click-handler signature.
        clearReply();
    }

    /**
     *
     * @param view
     *          the clicked replyMessage
     *
     * Convenience method to scroll to replyMessage
     */
    public void onReplyMessageClicked(View view) {
        // Scrolls to the replied message if it is loaded; with no reply set it does nothing.
        if(replyMessage == null) {
            return;
        }
        String replyToRef = replyMessage.messageId;

        int id = messages.indexOf(new Message2(replyToRef));

        if (id != -1) {
            messageList.scrollToPosition(id);
        }
    }

    /**
     *
     * @param view
     *          the clicked fab
     */
    public void onScrollToBottomClicked(View view) {
        // Hides the button at once and jumps to the last message; onScrolled shows the button
        // again when the user scrolls up.
        scrollToBottomFab.setVisibility(View.GONE);
        messageList.scrollToPosition(messages.size() - 1);
    }

    public boolean isTablet() {
        // Reads the isTablet boolean resource, which can differ by screen configuration.
        return getResources().getBoolean(AppResources.BoolResources.isTablet);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles a configuration change itself. The video is refitted to
        // the new window, and the full-screen button follows landscape.
        super.onConfigurationChanged(newConfig);

        setVideoSize(videoWidth, videoHeight);

        fullScreenButton.setSelected(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet()) {
            boolean sharing = screenSharingActive;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Hides the keyboard for whichever view has focus; with no focused view nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Listener that handles full screen mode toggling
     */
    public View.OnClickListener fullScreenToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the button. Leaving full screen keeps tablets in landscape, while phones are
            // forced to portrait and then released so the sensor can rotate again; entering full
            // screen locks to sensor landscape.
            boolean isFullScreen = fullScreenButton.isSelected();

            fullScreenButton.setSelected(!isFullScreen);
            if (isFullScreen) {

                if (isTablet()) {

                    FrsipChatWindowActivity.this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    FrsipChatWindowActivity.this.setRequestedOrientation(requestedOrientation);

                } else {

                    FrsipChatWindowActivity.this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    FrsipChatWindowActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    FrsipChatWindowActivity.this.setRequestedOrientation(requestedOrientation);
                }

            } else {

                FrsipChatWindowActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    };

    /**
     * Info-area action for broadcasts: closes the chat.
     */
    public View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        FrsipChatWindowActivity.this.finish();
    }};

    public View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Request code 101 lets onActivityResult close this chat when the detail page answers
            // with 133123.
            Intent intent = new Intent(FrsipChatWindowActivity.this, getGroupDetailActivity());

            intent.putExtra("roomDetailsFor", otherId);

            intent.putExtra("serverName", serverName);

            FrsipChatWindowActivity.this.startActivityForResult(intent, 101);

        }};

    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(FrsipChatWindowActivity.this, getContactDetailActivity());

            // The contact's id is passed under the application's JID extra key.
            intent.putExtra("com.welsanor.messaging.application.MessagingApplication.JID", otherId);

            FrsipChatWindowActivity.this.startActivity(intent);

        }};

    /**
     * Dialog listener that only dismisses the dialog.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
}
