/*
 * Builds the XML for a muc element that carries a join or leave action, a jid and an optional
 * message id, for attaching to a Smack stanza. toXML delegates to buildXml, which escapes each
 * text value through escapeXml and joins it with the fixed element name and namespace.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class MucExtension implements PacketExtension {
    public enum MucAction {
        JOIN, LEAVE
    }

    /**
     * Written lowercased into the action attribute, so JOIN becomes join.
     */
    public MucExtension.MucAction action;
    public String jid;
    public String msgId;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public MucExtension(MucExtension.MucAction action, String jid, String msgId) {
        this.action = action;
        this.jid = jid;
        this.msgId = msgId;
    }

    public String buildXml() {
        String jidXml = "<jid>" + escapeXml(jid) + "</jid>";
        String idXml = "";
        // msgId must be non-null here; an empty msgId leaves out the msgId child, while the jid
        // child is always written.
        if (msgId.length() > 0) {
            idXml = "<msgId>" + escapeXml(msgId) + "</msgId>";
        }
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' action= '"
                + (action == null ? null : action.toString().toLowerCase()) + "'>" + jidXml + idXml
                + "</" + getElementName() + ">";
    }

    /**
     * Replaces &, <, >, " and ' with entities, so a<b becomes a&lt;b.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getElementName() {
        return "muc";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
