package unnamed;

/**
 * The state that the summary rows of the conversation list share: how many unread messages the
 * row stands for.
 */
public class ProgressHolder implements ChatEntry {
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
