package unnamed;

/**
 * Screen sharing between chat peers: the states a screensharing element carries (written as the
 * lowercased name of a SharingMode).
 */
public final class ScreenSharingUtils {

    public enum SharingMode {
        /** The sender offers (or is running) a stream. */
        Streaming,
        /** The receiver accepted the offered stream. */
        Accepted,
        /** The receiver declined the offered stream. */
        Rejected,
        /** The sender ended the stream. */
        Stopped
    }

    private ScreenSharingUtils() {
    }

    /**
     * The mode named by a state attribute, ignoring case; null when the text names no mode.
     */
    public static SharingMode parseStreamStatus(String state) {
        if (state == null) {
            return null;
        }
        for (SharingMode mode : SharingMode.values()) {
            if (mode.name().equalsIgnoreCase(state.trim())) {
                return mode;
            }
        }
        return null;
    }
}
