/*
 * A single chat message as a plain data holder. Public fields hold text, addressing, media and
 * display flags, and three constructors fill different subsets of them. Identity rests on
 * messageId alone. The media helpers read the attached AttachmentExtension and answer false when
 * none is set.
 */
package unnamed;

import java.util.Date;

public class Message2 {
    /**
     * The string fields start empty and both show flags start true. Constructors that leave them
     * untouched keep these defaults.
     */
    public String body = "";
    public String subject = "";
    public String messageId;
    public String recipient = "";
    public String threadId;
    public boolean isOutgoing;
    public boolean isEncrypted = false;
    public boolean isRead;
    public Date timestamp;
    public SystemMessage encryption;
    public String attachmentUrl = "";
    /**
     * Null when the message has no attachment; isVideo, isImage, isComplete and isPlayable then
     * all answer false.
     */
    public AttachmentExtension mediaInfo;
    public String contentType;
    public int priority;
    public boolean showNotification = true;
    public boolean showTimestamp = true;
    /** True while the chat window plays this voice clip. */
    public boolean isPlaying;

    public HotlineExtension extension;

    /**
     * Set only by the long constructor or by setProgress; otherwise it stays 0.
     */
    private int progress;
    private String extra = "";

    /**
     * Only the id is set. Every other field keeps its default, so timestamp and contentType are
     * null.
     */
    public Message2(final String msgId) {
        messageId = msgId;
    }

    /**
     * Sets contentType but no media; body keeps its empty default.
     */
    public Message2(final String messageId,
                    final boolean isOut,
                    final String threadId,
                    final String recipient,
                    final Date time,
                    final String contentType,
                    final boolean read,
                    final String extra) {
        this.messageId = messageId;
        isOutgoing = isOut;
        isRead = read;
        this.threadId = threadId;
        this.recipient = recipient;
        timestamp = time;
        this.contentType = contentType;
        // Every constructor sets priority to 0, and no method in this class changes it.
        priority = 0;
        this.extra = extra;
    }

    /**
     * Sets media but no contentType, which stays null; body keeps its empty default.
     */
    public Message2(final String messageId,
                    final boolean isOut,
                    final String threadId,
                    final String recipient,
                    final Date time,
                    final AttachmentExtension media,
                    final boolean read,
                    final String extra) {
        this.messageId = messageId;
        isOutgoing = isOut;
        isRead = read;
        this.threadId = threadId;
        this.recipient = recipient;
        timestamp = time;
        priority = 0;
        mediaInfo = media;
        this.extra = extra;
    }

    /**
     * Longer form constructor.
     * @param messageId Message ID.
     * @param isOut True if outgoing.
     * @param threadId Thread ID.
     * @param recipient Recipient.
     * @param time Date sent.
     * @param contentType Content type.
     * @param encryption Encryption type.
     * @param read True if read.
     * @param media Attached media.
     * @param body Body of the message.
     * @param timestamp True if timestamp needs to be shown.
     * @param notification True if this message shows a notification.
     * @param progress Progress, in case it applies.
     * @param extra Extra data.
     */
    public Message2(final String messageId,
                    final boolean isOut,
                    final String threadId,
                    final String recipient,
                    final Date time,
                    final String contentType,
                    final SystemMessage encryption,
                    final boolean read,
                    final AttachmentExtension media,
                    final String body,
                    boolean timestamp,
                    boolean notification,
                    final int progress,
                    final String extra) {
        this.messageId = messageId;
        isOutgoing = isOut;
        isRead = read;
        this.threadId = threadId;
        this.recipient = recipient;
        // The Date goes to the timestamp field. The boolean parameter named timestamp only sets
        // showTimestamp.
        this.timestamp = time;
        this.contentType = contentType;
        priority = 0;
        this.encryption = encryption;
        mediaInfo = media;
        this.body = body;
        this.showTimestamp = timestamp;
        this.showNotification = notification;
        this.progress = progress;
        this.extra = extra;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isVideo() {
        if (mediaInfo == null) {
            return false;
        }
        // Appending "" turns a null fileType into "null", so the check gives false instead of
        // throwing. A fileType of "video/mp4" gives true.
        return (mediaInfo.fileType + "").contains("video");
    }

    public boolean isImage() {
        if (mediaInfo == null) {
            return false;
        }
        // The same test for image types: "image/png" gives true.
        return (mediaInfo.fileType + "").contains("image");
    }

    public boolean isComplete() {
        if (mediaInfo == null) {
            return false;
        }

        // Completion is read straight from the media's thumbnail flag.
        return mediaInfo.thumbnail;
    }

    /**
     * @return True if the attached media has attachment type 1.
     */
    public boolean isPlayable() {
        if (mediaInfo == null) {
            return false;
        }

        return mediaInfo.attachmentType == 1;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        // Only messageId counts. A message with a null id equals no message, and hashCode then
        // gives 0.
        return messageId != null && o instanceof Message2
                && messageId.equals(((Message2) o).messageId);
    }

    @Override
    public int hashCode() {
        return messageId != null ? messageId.hashCode() : 0;
    }

    /**
     * Defines the possible message statuses.
     */
    public enum MessageStatus {
        /**
         * Each status carries a fixed int returned by getValue, from Idle at 0 up to Read at 4.
         */
        Idle(0),
        Sent(1),
        ReceivedByRemote(2),
        Failed(3),
        Read(4);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
