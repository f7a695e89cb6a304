/*
 * Serializes a view-conversation element with target, lastMsgId and an isGroup flag as children,
 * in that order. Only the constructor sets the fields; toXML and toString both return
 * buildXml(true), which adds the xmlns attribute, and buildXml(false) leaves it out.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;

/*
<view-conversation>
    <target></target>
    <lastMsgId></lastMsgId>
    <isGroup></isGroup>
</view-conversation>
*/
public class ViewConversationExtension implements ExtensionElement {
    private String target;
    private String lastMsgId;
    private boolean isGroup;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public ViewConversationExtension(String target, String lastMsgId, boolean isGroup) {
        this.target = target;
        this.lastMsgId = lastMsgId;
        this.isGroup = isGroup;
    }

    public String buildXml() {
        return buildXml(true);
    }

    /**
     * Values are escaped and isGroup is written as 1 or 0; with target room&1, lastMsgId 7,
     * isGroup true and no namespace, this gives
     * <view-conversation><target>room&amp;1</target><lastMsgId>7</lastMsgId><isGroup>1</isGroup></view-conversation>.
     */
    public String buildXml(boolean addNameSpace) {
        return "<" + getElementName() + (addNameSpace ? (" xmlns='" + getNamespace() + "'") : "") + ">" +
                "<target>" + escapeXml(target) + "</" + "target>" +
                "<lastMsgId>" + escapeXml(lastMsgId) + "</lastMsgId>" +
                "<isGroup>" + (isGroup ? "1" : "0") + "</isGroup>" +
                "</" + getElementName() + ">";
    }

    /**
     * Entity-escapes &, <, >, " and '; a null target or lastMsgId becomes the text null.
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

    /**
     * Returns the raw, unescaped value passed to the constructor.
     */
    public String getLastMsgId() {
        return lastMsgId;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String getElementName() {
        return "view-conversation";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
