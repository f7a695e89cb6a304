package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.messaging.common.Messaging;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.support.v4.content.ContextCompat;

/**
 * The {@link RecyclerView.Adapter} implementation used to display the
 * messages of a chat.
 */
public abstract class MessageListAdapter extends
        RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private SenderNameFormatter senderNameFormatter;
    private ImageLoader2 imageLoader;
    private ChatMessageStore messageStore;
    private MessageActionListener actionListener;
    /**
     * The constructor always replaces this empty list, so its value is never seen once the adapter
     * exists.
     */
    List<Message2> messages = Collections.emptyList();
    /**
     * Maps each message ID to its position in messages. It is filled by the constructor,
     * updateMessages, prependMessages and addMessage.
     */
    private Map<String, Integer> messageIndexes;
    private boolean isGroupChat;

    /**
     * Default MessageListAdapter constructor.
     *
     * @param context the environment the widget is running in, through which
     *                it can access resources and other system facilities
     * @param messages the full list of messages
     * @param imageLoader the image loader used to display images
     * @param actionListener the action listener to be used to respond to UI
     *                       actions
     */
    public MessageListAdapter(Context context, List<Message2> messages,
            boolean isGroupChat, SenderNameFormatter senderNameFormatter,
            ImageLoader2 imageLoader, MessageActionListener actionListener) {
        // The list is stored by reference, not copied. prependMessages and addMessage modify it in
        // place, so it must support add and addAll. If two messages share an ID, the index map
        // keeps the later position.
        this.context = context;
        this.senderNameFormatter = senderNameFormatter;
        this.inflater = LayoutInflater.from(this.context);
        this.messages = messages;
        this.messageStore = ChatMessageStore.getInstance(this.context);
        this.messageIndexes = new HashMap<>();
        for (int i = 0; i < messages.size(); i++)
            this.messageIndexes.put(messages.get(i).messageId, i);
        this.imageLoader = imageLoader;
        this.isGroupChat = isGroupChat;
        this.actionListener = actionListener;
    }

    /**
     * Sets the full list of messages.
     *
     * @param messages the messages
     */
    public void updateMessages(List<Message2> messages) {
        this.messages = messages;
        for (int i = 0; i < messages.size(); i++)
            messageIndexes.put(messages.get(i).messageId, i);
    }

    /**
     * Gets the current list of messages.
     *
     * @return the current list of messages
     */
    public List<Message2> getMessages() {
        return messages;
    }

    /**
     * Gets the index of each message in the list according to its ID.
     *
     * @return the indexes of the messages
     */
    public Map<String, Integer> getMessageIndexes() {
        return messageIndexes;
    }

    /**
     * Adds a list of messages to the beginning of the list of messages.
     *
     * @param messages the list of messages
     */
    public void prependMessages(List<Message2> messages) {
        // Here messages is the parameter, not the field. The new items keep their given order
        // ahead of the existing ones, and every existing item moves down by their count;
        // prepending 3 to a list of 10 puts the old first item at index 3.
        this.messages.addAll(0, messages);
        for (int i = 0; i < this.messages.size(); i++)
            messageIndexes.put(this.messages.get(i).messageId, i);
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Convenience method to add a {@link Message2} object to the
     * current list of messages displayed by the {@link RecyclerView}, if it
     * is not already in the list.
     *
     * @param message the message to be added.
     */
    public void updateMessage(Message2 message) {
        // A listed message is replaced by the new copy (same id) and rebound; another is added.
        Integer index = messageIndexes.get(message.messageId);
        if (index != null && index < messages.size() && message.equals(messages.get(index))) {
            messages.set(index, message);
            notifyItemChanged(index);
        } else {
            addMessage(message);
        }
    }

    /**
     * Adds the message to the end of the list unless one with its id is listed already.
     */
    public void addMessage(Message2 message) {
        // This is a linear scan by ID, so a message whose ID is already listed is ignored. Every
        // listed message must have a non-null messageId, or equals throws.
        boolean isAdded = false;
        for (Message2 message1 : messages) {
            if (message1.messageId.equals(message.messageId)) {
                isAdded = true;
                break;
            }
        }

        if (!isAdded) {
            messages.add(message);
            // The index is read after the add, so it is the new last position.
            messageIndexes.put(message.messageId, messages.size() - 1);
            notifyItemInserted(messages.size() - 1);
        }
    }

    /**
     * Delegates to the public createMessageViewHolder, which subclasses may override.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    /**
     * Creates a new {@link MessageViewHolder} from the messages list.
     *
     * @param parent the parent group view
     * @param viewType the type of the view
     * @return a new {@link MessageViewHolder}
     */
    public MessageViewHolder createMessageViewHolder(ViewGroup parent,
            int viewType) {
        // Every row uses this one layout whatever the viewType, and holders are recycled between
        // rows. So each bind path has to set the visibility, text, padding and layout params of
        // every view it touches. A value left unset keeps whatever the previous row wrote.
        View view = inflater.inflate(
                AppResources.AlertLayoutIds.messages_list_adapter, parent,
                false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        bindMessage(holder, position);
    }

    /**
     * Binds the message view with the according {@link Message2}
     * found at the element at the index.
     *
     * @param holder the view holder to bind the message to
     * @param position the position of the message
     */
    public void bindMessage(final MessageViewHolder holder, int position) {
        // position must be a valid index into the current messages list.
        final Message2 message = messages.get(position);

        // Set the selectable press effect
        Drawable pressEffect = ContextCompat.getDrawable(context,
                getPressEffectRes() == 0 ?
                        AppResources.DrawableRes.dark_press_effect_with_white_bg :
                        getPressEffectRes());
        // The background is set on every bind because the holder may have been used for another
        // row.
        holder.parentLayout.setBackground(pressEffect);

        // Bind the system message or the actual message bubble
        if (message.encryption != null)
            bindMessageInfo(holder, message, position);
        else
            bindMessageBubble(holder, message, position);
    }

    /**
     * A message with non-null encryption is drawn as a centered system line, showing only its date
     * header and label.
     */
    private void bindMessageInfo(MessageViewHolder holder, Message2 message,
            int position) {
        bindTime(holder.timeText, message, position);
        bindSystemMessage(holder, message);
    }

    /**
     * In this adapter a message with isOutgoing set is drawn as the other party's. Its avatar and
     * formatted sender name are shown and no delivery status is added. The getMy* resources apply
     * to these messages and the getOther* resources to the rest. Keep that pairing in step across
     * every bind method.
     */
    private void bindMessageBubble(MessageViewHolder holder, Message2 message,
            int position) {
        File file = null;
        if (message.mediaInfo != null) {
            if (message.mediaInfo.localFile != null) {
                file = message.mediaInfo.localFile;
            } else if (message.mediaInfo.previewFile != null) {
                file = message.mediaInfo.previewFile;
            }
        }

        boolean isAudio = message.isPlayable() && file != null;
        boolean hasAttachment = message.mediaInfo != null;
        boolean isImage = (message.isImage() || message.isComplete()) &&
                file != null;
        // A non-empty extra marks this message as a reply; bindReply uses it to look up the
        // original message.
        boolean hasReply = !message.getExtra().isEmpty();

        // Bind the common views between attachments / replies
        bindTime(holder.timeText, message, position);
        bindSenderName(holder.senderText, message);
        bindAvatar(holder, message);
        bindBubbleLayout(holder, message, position);
        bindStatusText(holder, message);

        // Bind the background to set the according position on screen
        if (message.isOutgoing) {
            holder.bubbleFrame.setGravity(Gravity.START);
            holder.bodyText.setLinkTextColor(ContextCompat.getColor(context,
                    AppResources.ColorRes.hyperlink_color));
        } else {
            holder.bubbleFrame.setGravity(Gravity.END);
            holder.bodyText.setLinkTextColor(ContextCompat.getColor(context,
                    android.R.color.white));
        }

        // Image is checked before audio, and both need a resolved file. An attachment with neither
        // a local nor a preview file falls through to the generic file view. bindProgress runs
        // after the type-specific bind because it overrides the progressLayout and downloadFrame
        // visibility those methods set.
        if (hasAttachment) {
            if (isImage) // Image attachment
                bindImageMessage(holder, message);
            else if (isAudio) // Audio attachment
                bindAudioMessage(holder, message);
            else // Other file attachment
                bindFileMessage(holder, message);

            // Bind the download progress
            bindProgress(holder, message);
        } else {
            bindTextMessage(holder, message);
        }

        // A recycled holder may have shown a reply before, so every reply view is hidden
        // explicitly here.
        if (hasReply) {
            bindReply(holder, message);
        } else {
            // Don't show the reply header
            holder.replyParent.setVisibility(View.GONE);
            holder.replySenderHackText.setVisibility(View.GONE);
            holder.replySenderText.setVisibility(View.GONE);
            holder.replyBodyHackText.setVisibility(View.GONE);
            holder.replyFileHackText.setVisibility(View.GONE);
        }
    }

    private void bindReply(MessageViewHolder holder, Message2 message) {
        // Set the reply background
        if (message.isOutgoing) {
            holder.replyParent.setBackground(ContextCompat.getDrawable(context,
                    AppResources.DrawableRes.reply_message_bg));
        } else {
            holder.replyParent.setBackground(ContextCompat.getDrawable(context,
                    AppResources.DrawableRes.reply_message_bg_local));
        }

        // Bind the relevant reply content to the UI
        Message2 replyMessage = messageStore.getMessage(message.getExtra());
        // getExtra holds the ID of the replied-to message. When the store has no message with that
        // ID, the "not available" frame is shown instead of the reply content.
        if (replyMessage != null) {
            File file = null;
            // If the reply has an attached file grab the file
            if (replyMessage.mediaInfo != null) {
                if (replyMessage.mediaInfo.localFile != null) {
                    file = replyMessage.mediaInfo.localFile;
                } else if (replyMessage.mediaInfo.previewFile != null) {
                    file = replyMessage.mediaInfo.previewFile;
                }
            }

            // Store the temporary reply variables
            boolean isAudio = replyMessage.isPlayable() && file != null;
            boolean hasAttachment = replyMessage.mediaInfo != null;
            boolean isImage = (replyMessage.isImage() ||
                    replyMessage.isComplete()) && file != null;

            // Get the reply sender name
            String senderName = getSenderLabel(replyMessage);

            // Store the reply variables
            String body; // The inner body of the reply message

            // Stores the reply attachment icon
            int drawableRes;

            // Bind the sender of the reply
            holder.replySenderText.setText(senderName);
            holder.replySenderHackText.setText(senderName);

            if (hasAttachment) {
                if (isImage) { // Image attachment
                    body = context.getString(AppResources.StringResources.photo);
                    drawableRes = AppResources.DrawableRes.ic_photo_reply;

                    File image = null;
                    if (replyMessage.mediaInfo.localFile != null) {
                        image = replyMessage.mediaInfo.localFile;
                    } else if (replyMessage.mediaInfo.previewFile != null){
                        image = replyMessage.mediaInfo.previewFile;
                    }

                    if (image == null) {
                        holder.replyThumbnailImage.setImageResource(
                                AppResources.DrawableRes.made_no_image);
                    } else {
                        String uri = image.getPath();
                        imageLoader.displayImage(uri,
                                holder.replyThumbnailImage);
                    }

                    // Setup the image attachment views
                    holder.replyAttachmentFrame.setVisibility(View.VISIBLE);
                    holder.replyThumbnailImage.setVisibility(View.VISIBLE);
                    holder.replyFileThumbnailImage.setVisibility(View.GONE);
                    holder.replyFileFrame.setVisibility(View.GONE);
                    holder.replyFileHackText.setVisibility(View.INVISIBLE);
                } else if (isAudio) { // Audio attachment
                    // Use the stored audio duration as the body
                    body = replyMessage.attachmentUrl;
                    // An empty stored duration is recomputed from the local file for display only.
                    // Unlike in bindAudioMessage, the result is not saved.
                    if (body.isEmpty()) { // Try and extract audio duration
                        String lengthText = FileUtil.getAudioDuration(context,
                                replyMessage.mediaInfo.localFile);
                        body = lengthText;
                    }
                    drawableRes = AppResources.DrawableRes.ic_audio_reply;

                    // Setup the audio attachment view
                    holder.replyAttachmentFrame.setVisibility(View.GONE);
                    holder.replyThumbnailImage.setVisibility(View.GONE);
                    holder.replyFileThumbnailImage.setVisibility(View.GONE);
                    holder.replyFileFrame.setVisibility(View.GONE);
                    holder.replyFileHackText.setVisibility(View.GONE);
                } else { // Other attachments
                    body = replyMessage.mediaInfo.getFileName();
                    drawableRes = AppResources.DrawableRes.ic_file_reply;

                    // Get the file type specific icon and background according
                    // to the file name
                    int iconRes;
                    int backgroundRes;
                    // The same file type codes as in bindFileMessage apply here, with circle
                    // backgrounds instead of rounded ones.
                    switch(FileUtil.getFileType(
                            replyMessage.mediaInfo.getFileName())) {
                        case 0:
                            iconRes = AppResources.DrawableRes.
                                    ic_attachment_audio;
                            backgroundRes = AppResources.DrawableRes.
                                    circle_attachment_audio_bg;
                            break;
                        case 1:
                            iconRes = AppResources.DrawableRes.
                                    ic_attachment_video;
                            backgroundRes = AppResources.DrawableRes.
                                    circle_attachment_video_bg;
                            break;
                        case 2:
                            iconRes = AppResources.DrawableRes.
                                    ic_attachment_text;
                            backgroundRes = AppResources.DrawableRes.
                                    circle_attachment_text_bg;
                            break;
                        case 3:
                            iconRes = AppResources.DrawableRes.
                                    ic_attachment_pdf;
                            backgroundRes = AppResources.DrawableRes.
                                    circle_attachment_pdf_bg;
                            break;
                        default:
                            iconRes = AppResources.DrawableRes.
                                    ic_attachment_binary;
                            backgroundRes = AppResources.DrawableRes.
                                    circle_attachment_binary_bg;
                            break;
                    }

                    // Set the icon in the attachment
                    holder.replyFileThumbnailImage.setImageResource(iconRes);

                    // Set the background
                    holder.replyFileFrame.setBackground(
                            ContextCompat.getDrawable(context, backgroundRes));

                    // Setup other attachment views
                    holder.replyAttachmentFrame.setVisibility(View.VISIBLE);
                    holder.replyThumbnailImage.setVisibility(View.GONE);
                    holder.replyFileThumbnailImage.setVisibility(View.VISIBLE);
                    holder.replyFileFrame.setVisibility(View.VISIBLE);
                    holder.replyFileHackText.setVisibility(View.INVISIBLE);
                }

                // Setup the reply icon
                holder.replyFileIconImage.setImageResource(drawableRes);
                holder.replyFileIconImage.setVisibility(View.VISIBLE);

                // Setup the reply icon tint color
                Drawable rawDrawable =
                        holder.replyFileIconImage.getDrawable();
                AppUtils.tintDrawable(rawDrawable,
                        ContextCompat.getColor(context,
                                AppResources.ColorRes.
                                        more_transparent_black));
            } else { // No attachment in reply
                // contentType carries the message text throughout this adapter; here it becomes
                // the reply's preview line.
                body = replyMessage.contentType;

                // Setup the views
                holder.replyFileIconImage.setVisibility(View.GONE);
                holder.replyAttachmentFrame.setVisibility(View.GONE);
                holder.replyFileFrame.setVisibility(View.GONE);
                holder.replyFileHackText.setVisibility(View.GONE);
                holder.replyFileThumbnailImage.setVisibility(View.GONE);
            }

            // Setup the avatar image
            String myJid = ProfileStore.getUsername(context);
            String avatarJid = myJid;
            if (replyMessage.isOutgoing) { // Remote reply
                if (DomainManager.
                        Companion.isLocalDomain(context, replyMessage.recipient)) {
                    // Local recipients
                    if (isGroupChat && replyMessage.body != null) {
                        avatarJid = replyMessage.body;
                    } else {
                        avatarJid = replyMessage.threadId;
                    }
                } else {
                    // External recipients
                    if (isGroupChat && replyMessage.body != null) {
                        avatarJid = replyMessage.body + "@" +
                                DomainManager.
                                        Companion.getConferenceDomain(context, replyMessage.recipient);
                    } else {
                        avatarJid = replyMessage.threadId + "@" +
                                DomainManager.
                                        Companion.getDomain(context, replyMessage.recipient);
                    }
                }
            }
            AvatarUtils.showAvatar(context, holder.replyAvatarImage, avatarJid,
                    false);

            // Bind the reply body
            holder.replyFileHackText.setText(body);
            holder.replyBodyText.setText(body);
            holder.replyBodyHackText.setText(body);

            // Show the reply attachment
            holder.replyLayout.setVisibility(View.VISIBLE);
            holder.noReplyFrame.setVisibility(View.GONE);
        } else {
            // The replied message is not available, bind the existing reply
            // bubble with no reply frame
            // Show the not available header
            holder.replyLayout.setVisibility(View.GONE);
            holder.noReplyFrame.setVisibility(View.VISIBLE);

            // Set the placeholder avatar
            holder.replyAvatarImage.setImageResource(
                    AppResources.DrawableRes.messaging_icon_04);

            // Hide the thumbnail
            holder.replyThumbnailImage.setVisibility(View.GONE);

            // Hide the file thumbnail
            holder.replyFileThumbnailImage.setVisibility(View.GONE);

            // Set the not available message
            holder.replyBodyHackText.setText(AppResources
                    .StringResources.message_not_available);
        }

        // Show the main part of the reply
        holder.replyParent.setVisibility(View.VISIBLE);
        // replySenderHackText gets the same treatment as the body copies: it holds the sender name
        // but stays INVISIBLE, keeping its space in the layout.
        holder.replySenderHackText.setVisibility(View.INVISIBLE);


        holder.replySenderText.setVisibility(View.VISIBLE);
        // setSelected(true) is what lets a TextView whose ellipsize is set to marquee start
        // scrolling.
        holder.replySenderText.setSelected(true);
        holder.replyBodyHackText.setVisibility(View.INVISIBLE);
    }

    private void bindImageMessage(MessageViewHolder holder, Message2 message) {
        File image = null;
        if (message.mediaInfo.localFile != null) {
            image = message.mediaInfo.localFile;
        } else if (message.mediaInfo.previewFile != null) {
            image = message.mediaInfo.previewFile;
        }

        if (image == null) {
            holder.thumbnailImage.setImageResource(AppResources.
                    DrawableRes.made_no_image);
        } else {
            String uri = image.getPath();
            imageLoader.displayImage(uri, holder.thumbnailImage);
        }

        // 5.0 and above only
        if (Build.VERSION.SDK_INT >= 21) {
            // Clip the image via an outline path
            holder.thumbnailImage.setClipToOutline(true);
        }

        // Bind the message pseudo content
        if (message.contentType == null || message.contentType.isEmpty() ||
                message.contentType.equalsIgnoreCase("[attachment]")) {
            // Don't show the text body if it's attachment
            holder.normalMessageLayout.setVisibility(View.GONE);
            // With no caption (contentType null, empty, or "[attachment]" in any letter case), the
            // time moves to imageStatusText, which is shown over the image.
            holder.statusText.setVisibility(View.GONE);
            holder.imageStatusText.setVisibility(View.VISIBLE);
        } else {
            holder.bodyText.setText(message.contentType);

            // Set the message body color
            int bodyTextColor = android.R.color.black;
            if (message.isOutgoing) {
                bodyTextColor = getMyTextColorRes() != 0 ?
                        getMyTextColorRes() : android.R.color.black;
            } else {
                bodyTextColor = getOtherTextColorRes() != 0 ?
                        getOtherTextColorRes() : android.R.color.black;
            }
            holder.bodyText.setTextColor(context.getResources().
                    getColor(bodyTextColor));

            // Show both the body and the status text
            holder.normalMessageLayout.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.imageStatusText.setVisibility(View.GONE);
        }

        // Hide other attachment layouts
        holder.progressLayout.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.GONE);
        holder.downloadFrame.setVisibility(View.GONE);

        // Show the image frame
        holder.imageFileFrame.setVisibility(View.VISIBLE);
    }

    /**
     * For audio messages, attachmentUrl holds the duration text. When it is empty, the duration is
     * read from the local file, written back into this message object and persisted, so later
     * binds skip the lookup. If the lookup returns an empty string again, both the lookup and the
     * store write repeat on every bind.
     */
    private void bindAudioMessage(MessageViewHolder holder,
            Message2 message) {
        if (message.attachmentUrl.equals("")) {
            String length = FileUtil.
                    getAudioDuration(context, message.
                            mediaInfo.localFile);
            message.attachmentUrl = length;
            messageStore.updateMessage(message);
        }

        // The audio wave animation and its idle frame
        int attachmentBackgroundRes, attachmentAudioRes;
        attachmentBackgroundRes = AppResources.
                DrawableRes.audio_wave_src;
        attachmentAudioRes = AppResources.DrawableRes.
                ic_audio_wave_three;

        holder.audioNameText.setText(message.attachmentUrl);
        holder.filePictureFrame.setVisibility(View.GONE);

        // The drawable set here is read back below and cast to AnimationDrawable, so
        // audio_wave_src has to be an animation-list resource; any other drawable makes that cast
        // throw ClassCastException.
        holder.audioWaveImage.setBackgroundDrawable(context
                .getResources().getDrawable(
                        attachmentBackgroundRes));

        AnimationDrawable zeroToThreeAnimation = (AnimationDrawable)
                holder.audioWaveImage
                        .getBackground();

        // The wave is stopped before its state is chosen. With isEncrypted it runs; otherwise the
        // still frame replaces the animation entirely.
        zeroToThreeAnimation.stop();

        if (message.isEncrypted) {
            zeroToThreeAnimation.start();
        } else {
            zeroToThreeAnimation.stop();

            Drawable d = context.
                    getResources().getDrawable(
                            attachmentAudioRes);
            holder.audioWaveImage
                    .setBackgroundDrawable(d);
        }

        holder.audioWaveImage
                .setVisibility(View.VISIBLE);

        int audioWaveColor = ContextCompat.getColor(
                context,
                AppResources.
                        ColorRes.
                        seven_five_percent_transparent_black);

        holder.audioNameText.setTextColor(audioWaveColor);

        // Set the audio attachment background
        int color = getAttachmentBackgroundRes() == 0 ?
                android.R.color.transparent :
                getAttachmentBackgroundRes();

        Drawable backgroundDrawable =
                ContextCompat.getDrawable(context, color);
        holder.fileLayout
                .setBackground(backgroundDrawable);

        // This gives 5dp on every side. At density 1.5 that is 7.5px, and the int cast truncates
        // it to 7.
        int padding =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5,
                        context.getResources().
                                getDisplayMetrics());

        holder.fileLayout.setPadding(padding, padding,
                padding, padding);

        holder.normalMessageLayout.setVisibility(View.GONE);
        holder.imageFileFrame.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.VISIBLE);
        holder.downloadFrame.setVisibility(View.GONE);
        holder.fileNameText.setVisibility(View.GONE);
        holder.fileSizeText.setVisibility(View.GONE);
        holder.audioNameText.setVisibility(View.VISIBLE);

        holder.statusText.setVisibility(View.VISIBLE);
        holder.imageStatusText.setVisibility(View.GONE);
    }

    private void bindFileMessage(MessageViewHolder holder,
            Message2 message) {
        holder.fileSizeText.setText(""
                + TextFormat
                .formatFileSize(
                        message.mediaInfo.fileSize,
                        false));
        holder.fileNameText
                .setText(message.mediaInfo.getFileName());

        // Based upon the file type, specify
        // the icon to be displayed and its
        // background
        int filePictureRes, roundBgRes;
        // getFileType codes map the same way as in the switch in bindReply. Codes 0 to 3 pick the
        // audio, video, text and pdf icons, and anything else picks the binary one. Only the
        // background shape differs: rounded here, circle in the reply. Keep both switches in step.
        switch (FileUtil.getFileType(message.mediaInfo
                .getFileName())) {
            case 0:
                filePictureRes = AppResources.
                        DrawableRes.ic_attachment_audio;
                roundBgRes = AppResources.
                        DrawableRes.rounded_attachment_audio_bg;
                break;
            case 1:
                filePictureRes = AppResources.
                        DrawableRes.ic_attachment_video;
                roundBgRes = AppResources.
                        DrawableRes.rounded_attachment_video_bg;
                break;
            case 2:
                filePictureRes = AppResources.
                        DrawableRes.ic_attachment_text;
                roundBgRes = AppResources.
                        DrawableRes.rounded_attachment_text_bg;
                break;
            case 3:
                filePictureRes = AppResources.
                        DrawableRes.ic_attachment_pdf;
                roundBgRes = AppResources.
                        DrawableRes.rounded_attachment_pdf_bg;
                break;
            default:
                filePictureRes = AppResources.
                        DrawableRes.ic_attachment_binary;
                roundBgRes = AppResources.
                        DrawableRes.rounded_attachment_binary_bg;
                break;
        }

        holder.filePictureImage
                .setImageDrawable(ContextCompat.
                        getDrawable(context, filePictureRes));
        holder.filePictureFrame
                .setBackground(ContextCompat.
                        getDrawable(context, roundBgRes));

        holder.filePictureFrame
                .setVisibility(View.VISIBLE);
        holder.audioWaveImage
                .setVisibility(View.GONE);

        // Only the end padding is set here, while the audio path sets all four sides. Since
        // fileLayout is shared between both paths, each one writes every side so that nothing
        // carries over between rows.
        int padding =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        7,
                        context.getResources().
                                getDisplayMetrics());

        holder.fileLayout
                .setPadding(0, 0, padding, 0);

        // Modify the file name and size
        // color
        int fileNameTextColor = android.R.color
                .black;
        if (message.isOutgoing) {
            fileNameTextColor = getMyTextColorRes()
                    != 0 ?
                    getMyTextColorRes() : android.R.color.black;
        } else {
            fileNameTextColor =
                    getOtherTextColorRes() != 0 ?
                            getOtherTextColorRes()
                            : android.R.color.black;
        }

        holder.fileNameText.setTextColor(
                ContextCompat.getColor(context,
                        fileNameTextColor));

        holder.fileSizeText.setTextColor(
                ContextCompat.getColor(context,
                        fileNameTextColor));

        // Bind the message pseudo content
        if (message.contentType == null ||
                message.contentType.isEmpty() ||
                message.contentType.equalsIgnoreCase("[attachment]")) {
            // Don't show the text body if it's attachment
            holder.normalMessageLayout.setVisibility(View.GONE);
        } else {
            holder.bodyText.setText(message.contentType);

            // Set the message body color
            int bodyTextColor = android.R.color.black;
            if (message.isOutgoing) {
                bodyTextColor = getMyTextColorRes() != 0 ?
                        getMyTextColorRes() : android.R.color.black;
            } else {
                bodyTextColor = getOtherTextColorRes() != 0 ?
                        getOtherTextColorRes() : android.R.color.black;
            }
            holder.bodyText.setTextColor(context.getResources().
                    getColor(bodyTextColor));

            // Show the text body
            holder.normalMessageLayout.setVisibility(View.VISIBLE);
        }

        holder.imageFileFrame
                .setVisibility(View.GONE);

        holder.audioNameText
                .setVisibility(View.GONE);

        holder.fileLayout.setVisibility(
                View.VISIBLE);

        holder.fileNameText
                .setVisibility(View.VISIBLE);
        holder.fileSizeText
                .setVisibility(View.VISIBLE);

        holder.statusText
                .setVisibility(View.VISIBLE);
        holder.imageStatusText
                .setVisibility(View.GONE);

        int attachmentBackgroundRes = getAttachmentBackgroundRes() ==
                0 ? android.R.color.transparent : getAttachmentBackgroundRes();
        Drawable attachmentBackgroundDrawable =
                ContextCompat.getDrawable(context, attachmentBackgroundRes);

        holder.fileLayout.setBackground(attachmentBackgroundDrawable);

        // Offer the download while the file is not stored locally
        if (message.mediaInfo.localFile == null
                || !message.mediaInfo.localFile
                .exists()) {
            holder.downloadFrame
                    .setVisibility(View.VISIBLE);
        } else {
            holder.downloadFrame
                    .setVisibility(View.GONE);
        }
    }

    /**
     * An entry for the message ID in the shared counts map marks a transfer in progress. Its value
     * goes straight into the progress bar, so it has to lie within the bar's range. While the
     * entry is present, the download button stays hidden even if bindFileMessage has just shown
     * it.
     */
    private void bindProgress(MessageViewHolder holder, Message2 message) {
        Map<String, Integer> messageCounts = Messaging.getInstance()
                .getMessageCounts();

        if (messageCounts.containsKey(message.messageId)) {
            holder.progressLayout
                    .setVisibility(View.VISIBLE);
            holder.fileProgressBar
                    .setProgress(messageCounts
                            .get(message.messageId));
            holder.downloadFrame
                    .setVisibility(View.GONE);
        } else {
            holder.progressLayout
                    .setVisibility(View.GONE);
        }
    }

    /**
     * A recycled holder may have shown an attachment, so every attachment view is hidden here.
     * Text messages never go through bindProgress.
     */
    private void bindTextMessage(MessageViewHolder holder, Message2 message) {
        holder.bodyText
                .setText(message.contentType);

        // Set the message body color
        int bodyTextColor = android.R.color.black;
        if (message.isOutgoing) {
            bodyTextColor = getMyTextColorRes() != 0 ?
                    getMyTextColorRes() : android.R.color.black;
        } else {
            bodyTextColor = getOtherTextColorRes() != 0 ?
                    getOtherTextColorRes() : android.R.color.black;
        }
        holder.bodyText.setTextColor(context.getResources().
                getColor(bodyTextColor));

        holder.normalMessageLayout
                .setVisibility(View.VISIBLE);
        holder.imageFileFrame
                .setVisibility(View.GONE);
        holder.fileLayout
                .setVisibility(View.GONE);
        holder.progressLayout
                .setVisibility(View.GONE);
        holder.downloadFrame
                .setVisibility(View.GONE);
        holder.statusText
                .setVisibility(View.VISIBLE);
        holder.imageStatusText
                .setVisibility(View.GONE);
    }

    private boolean bindSystemMessage(MessageViewHolder holder, Message2 message) {
        if (message.encryption != null) {
            // Center the message
            holder.parentLayout.setGravity(Gravity.CENTER);

            holder.bubble.setVisibility(View.GONE);
            holder.senderText.setVisibility(View.GONE);

            // And show a message label in the center
            holder.systemMessageLayout
                    .setVisibility(View.VISIBLE);

            // The encryption's display text is used when Emptiness.isEmpty reports no
            // contentType.
            holder.systemBodyText.setText(Emptiness.isEmpty(message.contentType) ?
                    message.encryption.getDisplayText() : message.contentType);

            return true;
        }
        return false;
    }

    /**
     * A fresh params object is built on every bind so that the RIGHT_OF or LEFT_OF rule from a
     * previous row cannot linger. failedImageParam, by contrast, is the view's existing params
     * object. Margins written to it persist into later binds of the same holder.
     */
    private void bindBubbleLayout(MessageViewHolder holder, Message2 message,
            int position) {
        // Setup the message bubble layout parameters
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams failedImageParam =
                (RelativeLayout.LayoutParams) holder.failedStatusImage.getLayoutParams();

        // Show the bubble
        holder.bubble.setVisibility(View.VISIBLE);

        // Hide the system message label
        holder.systemMessageLayout.setVisibility(View.GONE);

        // Setup the size of the margins between bubbles
        int outerMargin =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40,
                        context.getResources().
                                getDisplayMetrics());
        // Together with the 40dp outerMargin above, these become 80px and 10px at density 2.0.
        int innerMargin =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5,
                        context.getResources().
                                getDisplayMetrics());

        if (message.isOutgoing) {
            // Set the background and gravity of the message
            holder.parentLayout.setGravity(Gravity.LEFT);

            int messageBubbleBackgroundRes = getMyBubbleBackgroundRes() ==
                    0 ? AppResources.DrawableRes.message_bubble_default_bg :
                    getMyBubbleBackgroundRes();

            // Add layout parameters for outgoing stacks
            holder.bubbleFrame.setBackgroundResource(messageBubbleBackgroundRes);
            // The bubble is placed relative to flFromIndicator, the frame that bindAvatar sizes
            // and aligns. Both methods have to agree on that view's ID and on which side it sits.
            layoutParams.addRule(RelativeLayout.RIGHT_OF,
                    AppResources.AlertViewIds.flFromIndicator);
            layoutParams.rightMargin = outerMargin;

            failedImageParam.rightMargin = 0;
        } else {
            // Set the gravity of the layout
            holder.parentLayout.setGravity(Gravity.RIGHT);

            // Add layout parameters for incoming stacks
            layoutParams.addRule(RelativeLayout.LEFT_OF,
                    AppResources.AlertViewIds.flFromIndicator);

            // A failed message without isOutgoing gives the 40dp outer margin to the failed icon
            // and keeps only 5dp on the bubble.
            if (message.getProgress() ==
                    Message2.MessageStatus.Failed.getValue()) {
                layoutParams.leftMargin = innerMargin;
                failedImageParam.leftMargin = outerMargin;
            } else {
                layoutParams.leftMargin = outerMargin;

                failedImageParam.leftMargin = 0;
            }


            int messageBubbleBackgroundRes = getOtherBubbleBackgroundRes
                    () == 0 ?
                    AppResources.DrawableRes.message_bubble_default_bg :
                    getOtherBubbleBackgroundRes();
            holder.bubbleFrame.setBackgroundResource(messageBubbleBackgroundRes);
        }

        // Set background dimensions
        int height =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        30,
                        context.getResources().
                                getDisplayMetrics());
        holder.bubbleFrame.setMinimumHeight(height);

        // Set the views layout parameters
        layoutParams.topMargin = innerMargin;
        holder.bubbleFrame.setLayoutParams(layoutParams);

        holder.failedStatusImage.setLayoutParams(failedImageParam);

        // The 10dp bottom padding goes on the last row only. Other rows are reset to 0, because
        // the holder may have been the last row earlier.
        int padding =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        context.getResources().
                                getDisplayMetrics());

        // Add padding to last element
        if (position == messages.size() - 1) {
            // Add padding if last message
            holder.bubble.setPadding(0, 0, 0, padding);
        } else {
            // Else don't do padding
            holder.bubble.setPadding(0, 0, 0, 0);
        }
    }

    public void bindStatusText(MessageViewHolder holder, Message2 message) {
        // The result of formatTime is cast to String. It has to be a String at runtime, or this
        // line throws ClassCastException.
        String time = (String) TextFormat.formatTime(message.getTimestamp());

        if (message.isOutgoing) {
            holder.statusText.setText(time);
            holder.imageStatusText.setText(time);
            holder.statusText.setTextColor(ContextCompat.getColor(context,
                    AppResources.ColorRes.more_transparent_black));

            holder.failedStatusImage.setVisibility(View.GONE);
        } else {
            // Only messages without isOutgoing get a suffix: " • " plus the label for Failed,
            // ReceivedByRemote, Sent or Read. Any other progress value leaves just the time, e.g.
            // "<time> • <sent label>" versus "<time>".
            String status = "";
            if (message.getProgress() ==
                    Message2.MessageStatus.Failed.getValue()) {
                status = " • " + context.getString(AppResources.
                        StringResources.message_status_faled);
            } else if (message.getProgress() ==
                    Message2.MessageStatus.ReceivedByRemote.getValue()) {
                status = " • " + context.getString(AppResources.StringResources.
                        message_status_delivered);
            } else if (message.getProgress() ==
                    Message2.MessageStatus.Sent.getValue()) {
                status = " • " + context.getString(AppResources.StringResources.
                        message_status_sent);
            } else if (message.getProgress() ==
                    Message2.MessageStatus.Read.getValue()) {
                status = " • " + context.getString(AppResources.StringResources.
                        read_state);
            }

            if (message.getProgress() ==
                    Message2.MessageStatus.Failed.getValue()) {
                holder.failedStatusImage.setVisibility(View.VISIBLE);
            } else {
                holder.failedStatusImage.setVisibility(View.GONE);
            }

            holder.statusText.setText(time + status);
            holder.imageStatusText.setText(time + status);
            holder.statusText.setTextColor(ContextCompat.getColor(context,
                    AppResources.ColorRes.less_transparent_white));
        }

        // Setup the text layout parameters
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams textLayoutParams =
                (LinearLayout.LayoutParams) holder.statusText.getLayoutParams();
        LinearLayout.LayoutParams attachmentLayoutParams =
                (LinearLayout.LayoutParams) holder.fileLayout.getLayoutParams();

        int statusMargin =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        context.getResources().
                                getDisplayMetrics());
        // The bottom margin of 15 is in pixels, not dp, unlike the side margins. At density 3.0
        // the sides become 30px while the bottom stays 15px. The paddings of 15 below are raw
        // pixels too.
        textLayoutParams.setMargins(statusMargin, 0, statusMargin, 15);
        parentParams.setMargins(statusMargin, 0, statusMargin, 0);

        // Adjust the padding when the sender name is shown in group chats
        if (message.isOutgoing && isGroupChat) {
            holder.normalMessageLayout.setPadding(0, 0, 0, 0);
            holder.senderText.setPadding(0, 15, 0, 0);
        } else {
            holder.normalMessageLayout.setPadding(0, 15, 0, 0);
            holder.senderText.setPadding(0, 0, 0, 0);
        }

        // Set the new layout parameters
        holder.normalMessageLayout.setLayoutParams(parentParams);
        holder.senderText.setLayoutParams(parentParams);
        holder.statusText.setLayoutParams(textLayoutParams);
        // Uses integer halves for the vertical padding: 30px at density 3.0 gives 15px top and
        // bottom.
        holder.imageStatusText.setPadding(statusMargin, statusMargin / 2,
                statusMargin, statusMargin / 2);
    }

    /**
     * A date header shows on the first row and whenever the day differs from the previous row.
     * This relies on messages being in time order: a message at 23:59 followed by one at 00:01 the
     * next day puts a header above the second.
     */
    private void bindTime(TextView timeText, Message2 message, int position) {
        if (position == 0 ||
                !AppUtils.isSameDay(message.getTimestamp(),
                        messages.get(position - 1).getTimestamp())) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(AppUtils.formatDate(message.getTimestamp().
                    getTime()));
        } else {
            timeText.setVisibility(View.GONE);
        }
    }

    private void bindSenderName(TextView senderText, Message2 message) {
        // The sender name is shown only for isOutgoing messages in group chats. Its top padding is
        // set in bindStatusText.
        if (message.isOutgoing && isGroupChat) {
            senderText.setGravity(Gravity.START);
            senderText.setText(getSenderLabel(message));
            senderText.setVisibility(View.VISIBLE);
        } else {
            senderText.setVisibility(View.GONE);
        }
    }

    private void bindAvatar(MessageViewHolder holder, Message2 message) {
        int avatarWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30,
                context.getResources().getDisplayMetrics());
        int arrowWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                9,
                context.getResources().getDisplayMetrics());
        int arrowHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                context.getResources().getDisplayMetrics());
        // The indicator frame shares the avatar's 30dp height, and the arrow is centered inside
        // it. With both views aligned to the parent bottom, the arrow sits level with the middle
        // of the avatar.
        RelativeLayout.LayoutParams avatarLayoutParams =
                new RelativeLayout.LayoutParams(avatarWidth,
                        avatarWidth);
        FrameLayout.LayoutParams arrowLayoutParams =
                new FrameLayout.LayoutParams(arrowWidth,
                        arrowHeight);
        RelativeLayout.LayoutParams frameLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                        .WRAP_CONTENT, avatarWidth);

        // Specify the margin between the frame and the bubble
        int frameBubbleMargin =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10,
                        context.getResources().
                                getDisplayMetrics());

        TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                context.getResources().
                        getDisplayMetrics());

        // Draw the arrow image
        Drawable arrow = null;

        if (message.isOutgoing) { // Remote message
            // Specify the avatar at the start
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // Specify the frame to the right of the avatar
            frameLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                    holder.avatarImage.getId());
            // -2 is in pixels. It lets the bubble, which is placed beside this frame, overlap it
            // by 2px.
            frameLayoutParams.rightMargin = -2;
            frameLayoutParams.leftMargin = frameBubbleMargin;

            // A getRemoteIndicatorRes value of 0 selects the default indicator.
            arrow = context.getResources().getDrawable(getRemoteIndicatorRes
                    () == 0 ? AppResources.DrawableRes
                    .ic_message_from_indicator_remote : getRemoteIndicatorRes
                    ());

            // Show the avatar
            holder.avatarImage
                    .setVisibility(View.VISIBLE);
        } else { // Local message
            // Specify the avatar at the end
            avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Specify the frame at the end once more
            frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            frameLayoutParams.leftMargin = -2;
            frameLayoutParams.rightMargin = frameBubbleMargin;

            arrow = context.getResources().getDrawable(AppResources.DrawableRes.
                    ic_message_from_indicator_local);
            // The value from getLocalIndicatorTintRes is used without the 0 fallback the other
            // resource getters get, so it must return a real color resource.
            AppUtils.tintDrawable(arrow, ContextCompat.getColor(context,
                    getLocalIndicatorTintRes()));

            // Hide the avatar
            holder.avatarImage.setVisibility(View.GONE);
        }

        // Align the frame in the center of the avatar
        arrowLayoutParams.gravity = Gravity.CENTER;

        // Align the frame and the avatar at the bottom
        avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Set the avatar layout parameters
        holder.avatarImage
                .setLayoutParams(avatarLayoutParams);

        // The same ID rule is used for the reply avatar in bindReply. The own name is kept when
        // isOutgoing is not set, even though the avatar view is then hidden.
        String myJid = ProfileStore.getUsername(context);
        String avatarJid = myJid;
        if (message.isOutgoing) { // Remote message
            if (DomainManager.
                    Companion.isLocalDomain(context, message.recipient)) {
                // Local recipients
                if (isGroupChat && message.body != null) {
                    avatarJid = message.body;
                } else {
                    avatarJid = message.threadId;
                }
            } else {
                // External recipients
                if (isGroupChat && message.body != null) {
                    avatarJid = message.body + "@" +
                            DomainManager.
                                    Companion.getConferenceDomain(context, message.recipient);
                } else {
                    avatarJid = message.threadId + "@" +
                            DomainManager.
                                    Companion.getDomain(context, message.recipient);
                }
            }
        }
        AvatarUtils.showAvatar(context, holder.avatarImage, avatarJid,
                false);

        // Set the frame layout parameters
        holder.fromIndicatorFrame.
                setLayoutParams(frameLayoutParams);

        // Set the arrow layout parameters and drawable
        holder.fromIndicatorImage.
                setLayoutParams(arrowLayoutParams);
        holder.fromIndicatorImage.setImageDrawable(
                arrow);
    }

    /**
     * Gets the sender name of the message, or the "me" label.
     *
     * @param message the message
     * @return the correct sender name
     */
    public String getSenderLabel(Message2 message) {
        // The "me" label is used unless isOutgoing is set. In that case the formatter receives
        // body in a group chat and threadId otherwise. Unlike the avatar ID, no domain is
        // appended.
        String senderLabel = context.getString(AppResources.
                StringResources.me);

        if (message.isOutgoing) {
            String jid;

            if (isGroupChat && message.body != null) {
                jid = message.body;
            } else {
                jid = message.threadId;
            }
            senderLabel = senderNameFormatter.format(jid);
        }

        return senderLabel;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Gets the drawable resource of the press effect background.
     *
     * @return the drawable resource
     */
    protected abstract int getPressEffectRes();

    /**
     * Gets the drawable resource of the background of outgoing message.
     *
     * @return the drawable resource
     */
    protected abstract int getMyBubbleBackgroundRes();

    /**
     * Gets the drawable resource of the background of the attachment.
     *
     * @return the drawable resource
     */
    protected abstract int getAttachmentBackgroundRes();

    /**
     * Gets the color resource of the text color for outgoing messages.
     *
     * @return the color resource
     */
    protected abstract int getMyTextColorRes();

    /**
     * Gets the color resource of the text color for incoming messages.
     *
     * @return the color resource
     */
    protected abstract int getOtherTextColorRes();

    /**
     * Gets the drawable resource of the remote message indicator.
     *
     * @return the drawable resource
     */
    protected abstract int getRemoteIndicatorRes();

    /**
     * Gets the drawable resource of the background of the incoming message.
     *
     * @return the drawable resource
     */
    protected abstract int getOtherBubbleBackgroundRes();

    /**
     * Gets the tint color resource of the local message indicator.
     *
     * @return the color resource
     */
    protected abstract int getLocalIndicatorTintRes();


    /**
     * Gets whether the messages displayed by this adapter is in a large text
     * mode.
     *
     * @return true if large text is enabled, false otherwise
     */
    protected abstract boolean isLargeTextEnabled();

    /**
     * The listener used to respond to user interaction with the displayed
     * messages.
     */
    public interface MessageActionListener {
        /**
         * Notifies the listener that a message has been long-clicked.
         *
         * @param bubble the bubble of the long-clicked message
         * @param position the index of the element within the
         *             {@link RecyclerView}
         */
        void onMessageLongClick(View bubble, int position);

        /**
         * Notifies the listener that a message has been clicked.
         *
         * @param position the position of the message clicked
         */
        void onMessageClick(int position);

        /**
         * Notifies the listener that the reply of the bubble on the position
         * was pressed.
         *
         * @param position the position forwarded by the bubble
         */
        void onReplyClick(int position);

    }

    /**
     * An interface used to format the name of the sender for a particular
     * message.
     */
    public interface SenderNameFormatter {
        /**
         * Formats the sender ID into a readable format according to a
         * custom implementation.
         *
         * @param senderId the jid of the sender
         * @return the sender name
         */
        String format(String senderId);
    }

    /**
     * An object keeping references to the multiple views contained in the
     * layout of the message.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout, bubbleFrame, messageLayout,
                normalMessageLayout, fileLayout, progressLayout,
                systemMessageLayout, replyLayout;
        FrameLayout imageFileFrame, noReplyFrame, downloadFrame,
                fromIndicatorFrame, filePictureFrame, replyAttachmentFrame,
                replyFileFrame;
        EmojiconTextView senderText, timeText, bodyText, replyBodyText,
                replyBodyHackText, replyFileHackText, systemBodyText;
        TextView replySenderText, replySenderHackText, statusText,
                imageStatusText, fileNameText, audioNameText, fileSizeText;
        RelativeLayout bubble, replyParent;
        ImageView thumbnailImage, fromIndicatorImage, avatarImage,
                filePictureImage, failedStatusImage, replyFileIconImage,
                replyThumbnailImage, replyFileThumbnailImage,
                replyAvatarImage, audioWaveImage;
        ProgressBar fileProgressBar;

        /**
         * Each view is looked up once per holder. The casts fix the view types the layout must
         * use; for example flBubble has to be a LinearLayout and llImageFile a FrameLayout,
         * whatever their ID prefixes suggest.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);

            // Get the parent layout
            parentLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llParentMessage);

            // Store the message bubble
            bubble = (RelativeLayout) itemView.findViewById(
                    AppResources.AlertViewIds.rlBubble);

            // Store the reply parent view
            replyParent = (RelativeLayout) itemView.findViewById(
                    AppResources.AlertViewIds.rlReplyParent);

            // Store the message reply
            replyLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llReply);
            noReplyFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flNoReplyMessage);

            // Store the round bubble frame
            bubbleFrame = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flBubble);

            // Store the alert layouts
            downloadFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flDownload);
            messageLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llMessage);
            normalMessageLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llNormalMessage);
            imageFileFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llImageFile);
            fileLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llFile);
            progressLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llProgress);
            systemMessageLayout = (LinearLayout) itemView.findViewById(
                    AppResources.AlertViewIds.llSystemMessage);

            // Store the message sender name
            senderText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvMessageSender);

            // Store the time
            this.timeText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvMessageTime);

            // Store the message status text
            statusText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvMessageStatusIndicator);

            // Store the image status text
            imageStatusText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvImageStatusIndicator);

            // Store the incoming message indicator
            fromIndicatorImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivFromIndicator);
            fromIndicatorFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flFromIndicator);

            // Store the avatar image view
            avatarImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivAvatar);

            // Store the message body
            bodyText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvBody);

            // Store the reply body
            replyBodyText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvReplyBody);

            // Store the reply sender name
            replySenderText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvReplySender);

            replySenderHackText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvReplySenderHack);

            // Store the reply body
            replyBodyHackText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvBodyReplyHack);

            // Store the reply file label
            replyFileHackText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvReplyFileHack);


            // Store the system message text
            systemBodyText = (EmojiconTextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvSystemMessageBody);

            // Store the image thumbnail preview
            thumbnailImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivThumbnail);

            // Store the file picture image
            filePictureImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivFilePicture);

            // Store the failed status image
            failedStatusImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivFailedStatus);

            // Store the reply attachment icon
            replyFileIconImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivReplyFileIcon);

            // Store the file picture frame
            filePictureFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flFilePicture);

            // Store the reply thumbnail
            replyThumbnailImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivReplyThumbnail);

            // Store the reply file thumbnail
            replyFileThumbnailImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivReplyFileThumbnail);

            // Store the reply avatar
            replyAvatarImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivAvatarReply);

            // Store the reply attachment frame
            replyAttachmentFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flReplyAttachment);

            // Store the reply file frame
            replyFileFrame = (FrameLayout) itemView.findViewById(
                    AppResources.AlertViewIds.flReplyFile);

            // Store the audio wave image
            audioWaveImage = (ImageView) itemView.findViewById(
                    AppResources.AlertViewIds.ivAudioWave);


            // Store the filename
            fileNameText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvFileName);

            // Store the audio wave name
            audioNameText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvAudioName);

            // Store the filesize
            fileSizeText = (TextView) itemView.findViewById(
                    AppResources.AlertViewIds.tvFileSize);

            // Store the file progress
            fileProgressBar = (ProgressBar) itemView.findViewById(
                    AppResources.AlertViewIds.pbFileProgress);

            // Register callbacks
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onMessageClick(getAdapterPosition());
                }
            });

            parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actionListener.onMessageLongClick(
                            bubbleFrame, getAdapterPosition());
                    // Returning false leaves the long click unconsumed, so the view may still
                    // deliver a regular click on release.
                    return false;
                }
            });

            // Apply the large text mode to the view
            if (isLargeTextEnabled()) {
                // Text sizes are raised once, when the holder is created, not on each bind.
                // scaleSize is added in pixels to the current pixel size: a 42px body with
                // scaleSize 6 becomes 48px, and its emoji size becomes 63px. Holders created
                // before large text was switched on keep their old sizes.
                int scaleSize = FontSizeUtils.getCurrentFontSize(context);

                senderText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        senderText.getTextSize() + scaleSize);
                // getTextSize is read after setTextSize, so the emoji size follows the enlarged
                // text plus 15px.
                senderText.setEmojiconSize((int) (senderText.getTextSize() + 15));
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        timeText.getTextSize() + scaleSize);
                bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        bodyText.getTextSize() + scaleSize);
                bodyText.setEmojiconSize((int) (bodyText.getTextSize() + 15));
                systemBodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        systemBodyText.getTextSize() + scaleSize);
                systemBodyText.setEmojiconSize((int) (
                        systemBodyText.getTextSize() + 15));
                fileNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        fileNameText.getTextSize() + scaleSize);
                fileSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        fileSizeText.getTextSize() + scaleSize);
                audioNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        audioNameText.getTextSize() + scaleSize);
            }

            replyParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onReplyClick(getAdapterPosition());
                }
            });
        }
    }
}
