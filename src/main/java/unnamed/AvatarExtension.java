/*
 * Serializes an avatar notice as an <avatar> element whose time attribute carries a millisecond
 * stamp and whose text is always the literal 1.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class AvatarExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public long time;

    public AvatarExtension(long time) {
        this.time = time;
    }

    /**
     * The stamp is taken when the object is built, not when it is sent.
     */
    public AvatarExtension() {
        this.time = System.currentTimeMillis();
    }

    public String toXmlString() {
        return buildXml(true);
    }

    /**
     * With isWithNamespace true and time 42 this gives <avatar xmlns='...' time='42'>1</avatar>;
     * false drops the xmlns attribute.
     */
    public String buildXml(boolean isWithNamespace) {
        return "<avatar"
                + (isWithNamespace ? " xmlns='" + getNamespace() + "'" : "")
                + " time='" + time + "'>1</avatar>";
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    @Override
    public String getElementName() {
        return "avatar";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
