/*
 * One routing step, holding its index text, ring settings and voicemail settings. The copy
 * constructor and copy() both build new nested settings objects, through different methods of
 * those classes.
 */
package unnamed;

public class StatusStep implements Cloneable
{
    public String index;

    public SyncSettings ringSettings;

    public VoicemailSettings voicemailSettings;

    public StatusStep()
    {
        index = new String();
        ringSettings = new SyncSettings();
        voicemailSettings = new VoicemailSettings();
    }

    public StatusStep(StatusStep victim)
    {
        index = new String(victim.index);
        ringSettings = new SyncSettings(victim.ringSettings);
        voicemailSettings = new VoicemailSettings(victim.voicemailSettings);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone hands off to copy(), so it returns a new step built field by field rather than
        // Object.clone's shallow copy.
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
