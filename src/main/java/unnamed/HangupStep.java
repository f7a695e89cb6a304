/*
 * A routing step that ends the call; its JSON carries only step_type and app, with no index or
 * parameter, and copying keeps just the index.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class HangupStep extends Step {

    public HangupStep(int index) {
        super(index);
    }

    public HangupStep(HangupStep oldDisconnectStep) {
        this(oldDisconnectStep.getIndex());
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("step_type", "hangup");
        jsonObject.put("app", "Hangup");
        return jsonObject;
    }
}
