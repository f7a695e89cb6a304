/*
 * Carries a body inside a reply-to element; toXML and toString give the namespaced XML through
 * buildXml(true), and buildXml(false) gives the same element without xmlns.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ReplyToExtension implements ExtensionElement {
    private String body;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public ReplyToExtension(String body) {
        this.body = body;
    }

    public String buildXml() {
        return buildXml(true);
    }

    /**
     * With body Hi <all> and addNameSpace false, the result is <reply-to>Hi
     * &lt;all&gt;</reply-to>; true adds the xmlns attribute to the opening tag only.
     */
    public String buildXml(boolean addNameSpace) {
        return "<" + getElementName() + (addNameSpace ? (" xmlns='" + getNamespace() + "'") : "")
                + ">" + escapeXml(body) + "</" + getElementName() + ">";
    }

    /**
     * Entity-escapes the five XML-special characters; a null body becomes the text null.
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
    public String toString() {
        return buildXml();
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getElementName() {
        return "reply-to";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
