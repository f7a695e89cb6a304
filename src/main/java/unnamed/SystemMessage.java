package unnamed;

/**
 * The text of a chat event shown in the conversation instead of a message (a member added or
 * removed, a new group name or picture, a blocked message, a screen share). getKey gives a
 * "Type:value" string that the subclasses' string constructors read back.
 */
public abstract class SystemMessage {

    public abstract String getText();

    public abstract String getKey();

    /** The text in the conversation. */
    public String getDisplayText() {
        return getText();
    }

    /** The text in conversation lists and search results. */
    public String getPreviewText() {
        return getText();
    }

    public String toHumanReadable() {
        return getText();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
