/*
 * Serializes a hotline message as a <hotline> element, keyed by its hotlineid attribute, whose
 * content is chosen by the numeric flag. buildBody always writes the flag first. Depending on the
 * flag and the student setting, it then adds a student name, a nested attachment without a
 * namespace, or an escaped body. parseState separately maps state strings to HotlineState.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class HotlineExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public String hotlineId;
    public int flag;
    public String body;
    public boolean student;
    public String studentName;
    public String reason;
    public String label;
    public AttachmentExtension attachment;

    public HotlineExtension() {
    }

    public HotlineExtension(String hotlineId, int flag, String body) {
        this.hotlineId = hotlineId;
        this.flag = flag;
        this.body = body;

    }

    public HotlineExtension(String hotlineId, int flag,
                            AttachmentExtension attachment) {
        this.hotlineId = hotlineId;
        this.flag = flag;
        this.attachment = attachment;
    }

    /**
     * flag 3, or flag 0 with student true, adds only the escaped studentName, e.g.
     * <flag>3</flag><student>s1</student>. flag 2, or flag 0 without student, goes on to the
     * attachment or body. Any other flag yields just <flag>n</flag>. When an attachment is
     * present, its XML takes the place of the body element, and the body field is overwritten with
     * a placeholder element as a side effect.
     */
    public String buildBody() {

        String xmlContent = "";
        xmlContent += "<flag>" + flag + "</flag>";
        switch (flag) {
            case 0:
                if (student) {
                    xmlContent += "<student>" + StringUtils.escapeForXML(studentName) + "</student>";
                    return xmlContent;
                }
                break;
            case 2:
                break;
            case 3:
                xmlContent += "<student>" + StringUtils.escapeForXML(studentName) + "</student>";
                return xmlContent;
            default:
                return xmlContent;
        }
        if (attachment != null) {
            xmlContent += attachment.buildXml(false);
            body = "<body>[Attachment]</body>";
        } else {
            xmlContent += "<body>" + StringUtils.escapeForXML(body) + "</body>";
        }
        return xmlContent;
    }

    public String toXmlString() {
        String xmlContent = buildBody();
        return "<hotline xmlns = '" + getNamespace()
                + "' hotlineid ='" + StringUtils.escapeForXML(hotlineId) + "'>" + xmlContent
                + "</hotline>";
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    public enum HotlineState {
        IDLE, NEGOTIATING, HANDLING, CLOSED
    }

    // HotlineStates: {Idle, Negotiating, Handling, Closed}
    public static HotlineState parseState(String state) {
        HotlineState outState = null;

        if (Emptiness.isNotEmpty(state)) {
            if (state.equalsIgnoreCase("idle")) {
                outState = HotlineState.IDLE;
            } else if (state.equalsIgnoreCase("NEGOTIATING")) {
                outState = HotlineState.NEGOTIATING;
            } else if (state.equalsIgnoreCase("HANDLING")) {
                outState = HotlineState.HANDLING;
            } else if (state.equalsIgnoreCase("CLOSED")) {
                outState = HotlineState.CLOSED;
            }
        }
        return outState;
    }

    @Override
    public String getElementName() {
        return "hotline";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
