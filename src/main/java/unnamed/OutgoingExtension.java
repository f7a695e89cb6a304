/*
 * Wraps one content string in an outgoing element with a fixed namespace so it can be attached to
 * a Smack stanza; toXML returns buildXml, which escapes the content first.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class OutgoingExtension implements PacketExtension {
    public String content;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public OutgoingExtension(String content) {
        this.content = content;
    }

    public String buildXml() {
        return "<" + getElementName() + " xmlns='" + getNamespace() + "'>"
                + escapeXml(content) + "</" + getElementName() + ">";
    }

    /**
     * Escapes &, <, >, " and ' as entities, so Tom & Jerry becomes Tom &amp; Jerry; a null content
     * becomes the text null through String.valueOf.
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
        return "outgoing";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

}
