/*
 * Serializes a group membership action (invite, leave or kick) as a <group> element. The element
 * carries the lowercased action name, a millisecond time string, one <jid> per member, an optional
 * <msgId> and raw extra content. Each constructor fills a different set of fields; the fields it
 * skips keep their defaults of an empty list and empty strings.
 */
package unnamed;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class GroupExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    private GroupAction action;
    private ArrayList<String> jids = new ArrayList<>();
    private String time;
    private String msgId = "";
    private String content = "";

    public GroupExtension(GroupAction action, String content) {
        this.action = action;
        this.content = content;
        time = "" + System.currentTimeMillis();
    }

    /**
     * Replaces the default list with a fresh one-element list holding the single jid.
     */
    public GroupExtension(GroupAction action, String jid, String msgId) {
        this.action = action;
        jids = new ArrayList<>();
        jids.add(jid);
        this.msgId = msgId;
        time = "" + System.currentTimeMillis();
    }

    /**
     * The caller's list is stored by reference, not copied.
     */
    public GroupExtension(GroupAction action, ArrayList<String> jids) {
        this.action = action;
        this.jids = jids;
        time = "" + System.currentTimeMillis();
    }

    /**
     * Unlike the other constructors, which stamp the current time, this one lets the caller supply
     * the time.
     */
    public GroupExtension(GroupAction action, ArrayList<String> jids, String msgId, long time) {
        this.action = action;
        this.jids = jids;
        this.msgId = msgId;
        this.time = "" + time;
    }

    public String toXmlString() {
        return buildXml(true);
    }

    /**
     * jids and msgId are XML-escaped, but content is appended unescaped. msgId must not be null,
     * since its length decides whether <msgId> appears. For INVITE with jids a and b, an empty
     * msgId and time 5, the output is <group xmlns='...' action='invite'
     * time='5'><jid>a</jid><jid>b</jid></group>.
     */
    public String buildXml(boolean isWithNamespace) {
        String participants = "";
        for (String jid :
                jids) {
            participants += "<jid>" + StringUtils.escapeForXML(jid) + "</jid>";
        }
        String strMsgId = msgId.length() > 0 ? "<msgId>" + StringUtils.escapeForXML(msgId) + "</msgId>" : "";
        return "<group"
                + (isWithNamespace ? " xmlns='" + getNamespace() + "'" : "")
                + " action='" + action.toString().toLowerCase()
                + "' time='" + time
                + "'>" + participants + strMsgId + content + "</group>";
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    /**
     * Returns the stored list itself, so changes made through it show up in later XML.
     */
    public ArrayList<String> getJids() {
        return jids;
    }

    public String getMsgId() {
        return msgId;
    }

    public GroupAction getAction() {
        return action;
    }

    @Override
    public String getElementName() {
        return "group";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public enum GroupAction {INVITE, LEAVE, KICK}
}
