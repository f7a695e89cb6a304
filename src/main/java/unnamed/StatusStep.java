package unnamed;

/**
 * Both the copy constructor and copy() build new ring and voicemail settings objects rather than
 * sharing those of the source step.
 */
public class StatusStep implements Cloneable
{
    public String index;

    public SyncSettings ringSettings;

    public CodedLabel voicemailSettings;

    public StatusStep()
    {
        index = new String();
        ringSettings = new SyncSettings();
        voicemailSettings = new CodedLabel();
    }

    public StatusStep(StatusStep victim)
    {
        index = new String(victim.index);
        ringSettings = new SyncSettings(victim.ringSettings);
        voicemailSettings = new CodedLabel(victim.voicemailSettings);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public StatusStep copy()
    {
        StatusStep result = new StatusStep();
        result.index = new String(index);
        result.ringSettings = ringSettings.copy();
        result.voicemailSettings = voicemailSettings.copy();
        return result;
    }

    @Override
    public String toString() { return "" + index;}
}
