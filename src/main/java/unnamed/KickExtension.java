/*
 * Serializes a <kick> element whose text is the escaped mid.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class KickExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public String mid;

    public KickExtension(String mid) {
        this.mid = mid;
    }

    /**
     * For mid m1 the output is <kick xmlns = '...'>m1</kick>.
     */
    public String toXmlString() {
        return "<kick xmlns = '" + getNamespace() + "'>" + StringUtils.escapeForXML(mid) + "</kick>";
    }

    @Override
    public String getElementName() {
        return "kick";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
