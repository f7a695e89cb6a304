package unnamed;

/**
 * A screen share started or stopped in the conversation; the event's content is its text.
 */
public class ScreenSharingSystemMessage extends SystemMessage {
    private final String content;
    private final ScreenSharingUtils.SharingMode state;

    public ScreenSharingSystemMessage(String content, ScreenSharingUtils.SharingMode state) {
        this.content = content;
        this.state = state;
    }

    public ScreenSharingUtils.SharingMode getState() {
        return state;
    }

    @Override
    public String getText() {
        return content;
    }

    @Override
    public String getKey() {
        return "ScreenSharingSystemMessage:" + content;
    }
}
