package unnamed;

/**
 * The voicemail part of a status step: whether the step goes to voicemail ("yes" or "no", as the
 * numbering-plan server sends it) and which greeting plays ("", "busy" or "unavailable").
 */
public class VoicemailSettings implements Cloneable {
    public String enabled;
    public String greeting;

    public VoicemailSettings() {
        enabled = new String("no");
        greeting = new String("");
    }

    /**
     * other and both of its fields must be non-null.
     */
    public VoicemailSettings(VoicemailSettings other) {
        enabled = new String(other.enabled);
        greeting = new String(other.greeting);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public VoicemailSettings copy() {
        return new VoicemailSettings(this);
    }
}
