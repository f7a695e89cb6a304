package unnamed;

import java.util.ArrayList;

/**
 * Flags are "yes"/"no" strings. A new rule starts with ringing off, voicemail, mobile and
 * editable on, and no steps.
 */
public class StatusRoutingRule implements Cloneable {
    public String name;

    public String ringEnabled;
    public String voicemailEnabled;
    public String mobileEnabled;
    public String editable;

    public ArrayList<StatusStep> steps;

    public StatusRoutingRule()
    {
        name = new String("");
        ringEnabled = new String("no"); //default false
        voicemailEnabled = new String("yes");
        mobileEnabled = new String("yes");
        editable = new String("yes");
        steps = new ArrayList<StatusStep>();
    }

    @Override
    public String toString() { return name; }
}
