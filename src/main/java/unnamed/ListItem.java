package unnamed;

/**
 * A one-to-one conversation row of the conversation list and of the message search: the peer's
 * id, the last (or the matching) message and the number of unread messages from the peer.
 */
public class ListItem implements ChatConversation {
    public String id;
    public Message2 message;
    public int unreadCount;
    /** The peer's display name when known (a contact); otherwise the id is shown. */
    public String title;

    public ListItem(String id, Message2 message, int unreadCount) {
        this.id = id;
        this.message = message;
        this.unreadCount = unreadCount;
    }

    public String getTitle() {
        return Emptiness.isNotEmpty(title) ? title : id;
    }

    /** The server (tenant) of the peer, as stored on the message. */
    public String getSubtitle() {
        return message == null ? null : message.recipient;
    }
}
