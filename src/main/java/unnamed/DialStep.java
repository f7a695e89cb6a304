/*
 * Holds the settings of one dial step in a routing flow: ring time, call screening, which device
 * groups ring, an extra number, and the ring-all and simultaneous flags. These settings are
 * rendered as display text (ring time, ringing targets) and as a detailed JSON with yes/no values
 * nested under details.dial. They also go into a step JSON whose parameter packs them into one
 * fixed-position comma list. The copy constructor copies the index and all seven fields, so
 * changing a copy leaves the source step as it was.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a dial step in a routing flow.
 */
public class DialStep extends Step {
    /**
     * Passed as text to the ring_secs strings and written unchanged as the first parameter field
     * and as ringTime in the detailed JSON.
     */
    private int ringTime;
    private boolean callScreening;
    private boolean mobile;
    private boolean deskAndSoftphone;
    private boolean ringAllDevices;
    private String otherNumber;
    private boolean ringSimultaneously;

    public DialStep(DialStep dialStep) {
        super(dialStep.getIndex());
        setRingTime(dialStep.getRingTime());
        setCallScreening(dialStep.getCallScreening());
        setMobile(dialStep.getMobile());
        setDeskAndSoftphone(dialStep.getDeskAndSoftphone());
        setRingAllDevices(dialStep.getRingAllDevices());
        setOtherNumber(dialStep.getOtherNumber());
        setRingSimultaneously(dialStep.getRingSimultaneously());
    }

    public DialStep(int index) {
        super(index);
    }

    public DialStep(int index, int ringTime, boolean callScreening, boolean mobile,
                    boolean deskAndSoftphone, String otherNumber) {
        super(index);
        this.ringTime = ringTime;
        this.callScreening = callScreening;
        this.mobile = mobile;
        this.deskAndSoftphone = deskAndSoftphone;
        this.otherNumber = otherNumber;
        // This form turns both ring flags off; the eight-argument constructor is the one that sets
        // them.
        this.ringAllDevices = false;
        this.ringSimultaneously = false;
    }

    public DialStep(int index, int ringTime, boolean callScreening, boolean mobile,
                    boolean deskAndSoftphone, boolean ringAllDevices, String otherNumber,
                    boolean ringSimultaneously) {
        super(index);
        this.ringTime = ringTime;
        this.callScreening = callScreening;
        this.mobile = mobile;
        this.deskAndSoftphone = deskAndSoftphone;
        this.otherNumber = otherNumber;
        this.ringAllDevices = ringAllDevices;
        this.ringSimultaneously = ringSimultaneously;
    }

    public int getRingTime() {
        return ringTime;
    }

    public void setRingTime(int ringTime) {
        this.ringTime = ringTime;
    }

    public boolean getCallScreening() {
        return callScreening;
    }

    public void setCallScreening(boolean callScreening) {
        this.callScreening = callScreening;
    }

    public boolean getMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public boolean getDeskAndSoftphone() {
        return deskAndSoftphone;
    }

    public void setDeskAndSoftphone(boolean deskAndSoftphone) {
        this.deskAndSoftphone = deskAndSoftphone;
    }

    public boolean getRingAllDevices() {
        return ringAllDevices;
    }

    public void setRingAllDevices(boolean ringAllDevices) {
        this.ringAllDevices = ringAllDevices;
    }

    public String getOtherNumber() {
        return otherNumber;
    }

    public void setOtherNumber(String otherNumber) {
        this.otherNumber = otherNumber;
    }

    public boolean getRingSimultaneously() {
        return ringSimultaneously;
    }

    public void setRingSimultaneously(boolean ringSimultaneously) {
        this.ringSimultaneously = ringSimultaneously;
    }

    public String describeRingTime(Context context) {
        // With screening on, the string that mentions call screening is used; either way the ring
        // time is passed in as text.
        if (getCallScreening()) {
            return context.getResources().getString(ResourceIds.StringIds.ring_secs_with_call_screening, "" + getRingTime());
        } else {
            return context.getResources().getString(ResourceIds.StringIds.ring_secs, "" + getRingTime());
        }
    }

    /**
     * @return description of number group
     */
    public String describeDial(Context context) {
        // Entries are joined with the comma string only between entries. Example: mobile off, desk
        // on and other number "100" give the desk text, the comma, then "100". With nothing
        // selected the result is empty.
        String groupDescription = "";
        if (getMobile()) {
            groupDescription += context.getString(ResourceIds.StringIds.mobile);
        }
        if (getDeskAndSoftphone()) {
            if (getMobile()) {
                groupDescription += context.getString(ResourceIds.StringIds.comma);
            }
            groupDescription += context.getString(ResourceIds.StringIds.deskphone);
        }
        // A null or empty other number is left out entirely, along with its comma.
        if (getOtherNumber() != null && !getOtherNumber().isEmpty()) {
            if (getMobile() || getDeskAndSoftphone()) {
                groupDescription += context.getString(ResourceIds.StringIds.comma);
            }
            groupDescription += getOtherNumber();
        }
        return groupDescription;
    }

    public JSONObject toDetailedJson() throws JSONException {
        JSONObject jsonObject = createBaseJson();
        JSONObject detailsJson = new JSONObject();
        JSONObject dialJson = new JSONObject();
        // Only ring time, the three yes/no settings and the optional number appear here;
        // ringAllDevices and ringSimultaneously are not written.
        dialJson.put("ringTime", getRingTime());
        dialJson.put("callScreening", getCallScreening() ? "yes" : "no");
        dialJson.put("mobile", getMobile() ? "yes" : "no");
        dialJson.put("deskAndSoft", getDeskAndSoftphone() ? "yes" : "no");
        // otherNum is omitted, not written empty, when there is no number.
        if (getOtherNumber() != null && !getOtherNumber().isEmpty()) {
            dialJson.put("otherNum", getOtherNumber());
        }
        detailsJson.put("dial", dialJson);
        jsonObject.put("details", detailsJson);
        return jsonObject;
    }

    /**
     * @return step type, app and comma separated parameter in JSON format
     */
    public JSONObject toStepJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("step_type", "dial");
        jsonObject.put("app", "Dial");
        // The parameter has twelve comma-separated positions, kept even when empty: ring time,
        // simultaneous flag, screening flag, a fixed 0, mobile flag, empty, other number, empty,
        // {SELFEXT} when desk and softphone ring, empty, empty, ring-all flag. Example: ring time
        // 20, screening and mobile on, number "100", desk on, other flags off gives
        // "20,0,1,0,1,,100,,{SELFEXT},,,0".
        String parameter = getRingTime() + ",";
        parameter += (getRingSimultaneously() ? "1" : "0") + ",";
        parameter += (getCallScreening() ? "1" : "0") + ",0,";
        parameter += (getMobile() ? "1" : "0") + ",";
        parameter += ",";
        // The trailing ",," closes field seven and leaves field eight empty.
        parameter += (getOtherNumber() != null && !getOtherNumber().isEmpty() ? getOtherNumber() : "") + ",,";
        parameter += (getDeskAndSoftphone() ? "{SELFEXT}" : "") + ",";
        parameter += ",";
        parameter += ",";
        parameter += (getRingAllDevices() ? "1" : "0");
        jsonObject.put("parameter", parameter);
        return jsonObject;
    }
}
