package unnamed;

import java.util.ArrayList;

/**
 * The ring settings of a dial step: how long to ring, whether to screen the call, and which
 * devices ring (desk and soft phones, the mobile, and other numbers). The flags hold "yes" or "no"
 * as the numbering-plan server sends them.
 */
public class SyncSettings implements Cloneable {
    /** Ring time in seconds, as text; empty when not set. */
    public String ringTime;
    public String callScreening;
    public String deskphone;
    public String mobile;
    public ArrayList<String> otherNumbers;

    public SyncSettings() {
        ringTime = new String("");
        callScreening = new String("no");
        deskphone = new String("no");
        mobile = new String("no");
        otherNumbers = new ArrayList<String>();
    }

    /**
     * other and each of its fields must be non-null.
     */
    public SyncSettings(SyncSettings other) {
        ringTime = new String(other.ringTime);
        callScreening = new String(other.callScreening);
        deskphone = new String(other.deskphone);
        mobile = new String(other.mobile);
        otherNumbers = new ArrayList<String>(other.otherNumbers);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public SyncSettings copy() {
        return new SyncSettings(this);
    }
}
