/*
 * Serializes a <kicked> element whose text is the escaped mid, and exposes that mid through
 * getMid. Unlike in KickExtension, the field is private and is set only at construction.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class KickedExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    private String mid;

    public String getMid() {
        return mid;
    }

    public KickedExtension(String mid) {
        this.mid = mid;
    }

    public String toXmlString() {
        return "<kicked xmlns = '" + getNamespace() + "'>" + StringUtils.escapeForXML(mid) + "</kicked>";
    }

    @Override
    public String getElementName() {
        return "kicked";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
