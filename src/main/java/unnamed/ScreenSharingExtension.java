/*
 * Serializes a screensharing element whose state attribute holds a lowercased SharingMode and
 * whose text is the escaped content. The second constructor converts a state string through
 * ScreenSharingUtils.parseStreamStatus, so both constructors store a SharingMode in state, which
 * toXML reads through buildXml.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class ScreenSharingExtension implements PacketExtension {
    public String content;
    public ScreenSharingUtils.SharingMode state;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public ScreenSharingExtension(String content, ScreenSharingUtils.SharingMode state) {
        this.content = content;
        this.state = state;
    }

    public ScreenSharingExtension(String content, String state) {
        this.content = content;
        this.state = ScreenSharingUtils.parseStreamStatus(state);
    }

    /**
     * state must be non-null here, since toString is called on it; the result is lowercased before
     * it is placed in the attribute, and it is not escaped.
     */
    public String buildXml() {
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' state ='"
                + state.toString().toLowerCase() + "'>" + escapeXml(content) + "</" + getElementName() + ">";
    }

    /**
     * Escapes &, <, >, " and ' as entities; a null content becomes the text null.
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
        return "screensharing";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
