/*
 * Callbacks that each receive a WebSocketManager: one on start, one per text message, one with
 * commands as string maps.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface CommandListener {
    void onStart(WebSocketManager manager) throws JSONException;

    void onMessage(WebSocketManager manager, String message) throws JSONException;

    void onCommands(
            WebSocketManager manager,
            List<? extends Map<String, String>> commands
    );
}
