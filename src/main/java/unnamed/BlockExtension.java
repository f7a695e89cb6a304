/*
 * Serializes a <block> element that names a blocked id in its blockedmid attribute and takes
 * caller-supplied content as its body.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class BlockExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public String blockedMid;
    public String content;

    public BlockExtension(String blockedMid, String content) {
        this.blockedMid = blockedMid;
        this.content = content;
    }

    public String toXmlString() {
        // blockedMid is XML-escaped but content is inserted as is, so content must already be
        // valid XML text.
        return "<block xmlns = '" + getNamespace() + "' blockedmid ='" + StringUtils.escapeForXML(blockedMid) + "'>" + content + "</block>";
    }

    @Override
    public String getElementName() {
        return "block";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
