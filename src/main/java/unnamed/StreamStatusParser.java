/*
 * Maps a status string to a StreamStatus, ignoring case, so "STREAMING" gives Streaming.
 */
package unnamed;

public class StreamStatusParser {
    public enum StreamStatus
    {
        Streaming,
        Accepted,
        Rejected,
    }

    public static StreamStatus parseStreamStatus(String status) {
        if (status != null) {
            if (status.equalsIgnoreCase("streaming")) {
                return StreamStatus.Streaming;
            }
            else if (status.equalsIgnoreCase("Accepted")) {
                return StreamStatus.Accepted;
            }
            else if (status.equalsIgnoreCase("Rejected")) {
                return StreamStatus.Rejected;
            }
        }
        // Null input, or any other text such as "pending", gives null rather than a default
        // status.
        return null;
    }
}
