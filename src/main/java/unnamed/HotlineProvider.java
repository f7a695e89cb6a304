/*
 * Parses a hotline extension into a HotlineExtension. It reads the hotlineid attribute from the
 * opening element and the flag, student and body child text. A nested attachment element is handed
 * to a new FileAttachmentProvider. Parsing stops at the hotline end tag.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HotlineProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int arg1)
            throws XmlPullParserException, IOException, SmackException {

        HotlineExtension hotlineExtension = new HotlineExtension();
        boolean done = false;
        int eventType = parser.getEventType();
        String tag = "";
        // Parsing must start on the hotline start tag in the expected namespace, or require
        // throws.
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "hotline");
        tag = "" + parser.getName();
        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("hotline".equals(tag))
                        hotlineExtension.hotlineId = parser.getAttributeValue(null, "hotlineid");
                    else if ("attachment".equals(tag))
                        hotlineExtension.attachment = (AttachmentExtension) new FileAttachmentProvider().parse(parser);
                    break;
                case XmlPullParser.TEXT:
                    if (tag.equals("flag"))
                        hotlineExtension.flag = Integer.parseInt(parser.getText());
                    else if (tag.equals("student"))
                        hotlineExtension.studentName = parser.getText();
                    else if (tag.equals("body"))
                        hotlineExtension.body = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if (tag.equals("hotline"))
                        done = true;
                    // Clearing tag keeps text that follows a closed child from being assigned to
                    // it.
                    tag = "";
                    break;
            }
            if (!done) eventType = parser.next();
        }

        return hotlineExtension;
    }
}
