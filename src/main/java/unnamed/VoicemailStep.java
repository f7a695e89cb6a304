/*
 * A routing step that sends the call to voicemail with a chosen greeting. The greeting is an index
 * into two parallel arrays: readable labels for the detailed JSON and one-letter codes for the
 * step parameter.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe a voicemail step in a routing flow.
 */
public class VoicemailStep extends Step {
    /**
     * Labels and codes share positions, so both arrays must keep the same order for the two JSON
     * forms to agree.
     */
    public static final String[] greetingLabels = new String[] { "Busy", "Unavailable", "None" };
    public static final String[] greetingCodes = new String[] { "b", "u", "s" };

    /**
     * Must be 0 to 2; other values throw ArrayIndexOutOfBoundsException in both JSON methods.
     * Example: 1 gives "Unavailable" and "{SELFVM},u".
     */
    private int greeting;

    public VoicemailStep(VoicemailStep voicemailStep) {
        super(voicemailStep.getIndex());
        setGreeting(voicemailStep.getGreeting());
    }

    public VoicemailStep(int index) {
        super(index);
    }

    public VoicemailStep(int index, int greeting) {
        super(index);
        this.greeting = greeting;
    }

    public int getGreeting() {
        return greeting;
    }

    public void setGreeting(int greeting) {
        this.greeting = greeting;
    }

    public JSONObject toDetailedJson() throws JSONException {
        JSONObject jsonObject = createBaseJson();
        JSONObject detailsJson = new JSONObject();
        JSONObject vmJson = new JSONObject();
        vmJson.put("greeting", greetingLabels[getGreeting()]);
        detailsJson.put("vm", vmJson);
        jsonObject.put("details", detailsJson);
        return jsonObject;
    }

    /**
     * @return step type, app and parameter in JSON format
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("step_type", "voicemail");
        jsonObject.put("app", "Voicemail");
        jsonObject.put("parameter", "{SELFVM}," + greetingCodes[getGreeting()]);
        return jsonObject;
    }
}
