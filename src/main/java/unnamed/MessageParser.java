/*
 * Parses one XMPP message stanza from an XML string, using a namespace-aware pull parser and
 * Smack's packet parser. It returns null when the first event is not an element.
 */
package unnamed;

import java.io.IOException;
import java.io.StringReader;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Message XML parser
 */
public class MessageParser {

    public static Message parseMessage(String xml) throws IOException, SmackException, XmlPullParserException {
        StringReader reader = new StringReader(xml);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        Message toBeReturned = null;
        // Null is returned unless the first event after the document start is a start tag; in that
        // case Smack parses from that element and its children.
        if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
            if (parser.next() == XmlPullParser.START_TAG) {
                Logger2.debug("Before parse the message with parser:" + parser, new Object[0]);
                // The cast assumes the parsed stanza is a Message.
                toBeReturned = (Message) PacketParserUtils.parseMessage(parser);
                Logger2.debug("After parse the message with result:" + toBeReturned, new Object[0]);
            }
        }

        return toBeReturned;
    }

}
