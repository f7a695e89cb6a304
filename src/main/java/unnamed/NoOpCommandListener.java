/*
 * CommandListener that ignores every event and only checks that its arguments are not null;
 * subclasses can override just the callbacks they need.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import kotlin.jvm.internal.Intrinsics;

public class NoOpCommandListener implements CommandListener {
    @Override
    public void onStart(WebSocketManager manager) throws JSONException {
        // checkParameterIsNotNull throws when the argument is null, so even this empty handler
        // rejects a null manager.
        Intrinsics.checkParameterIsNotNull(manager, "manager");
    }

    @Override
    public void onMessage(WebSocketManager manager, String message) throws JSONException {
        Intrinsics.checkParameterIsNotNull(manager, "manager");
        Intrinsics.checkParameterIsNotNull(message, "message");
    }

    @Override
    public void onCommands(
            WebSocketManager manager,
            List<? extends Map<String, String>> commands
    ) {
        Intrinsics.checkParameterIsNotNull(manager, "manager");
        Intrinsics.checkParameterIsNotNull(commands, "commands");
    }
}
