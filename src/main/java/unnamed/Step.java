package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a step within a routing flow.
 */
public class Step {
    /**
     * Position of this step in its routing flow; it is the only field the base JSON carries.
     */
    private int index;

    public Step(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return step index in JSON format
     */
    protected JSONObject createBaseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", getIndex());
        return jsonObject;
    }
}
