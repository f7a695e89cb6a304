/*
 * Parses an outgoing extension into an OutgoingExtension holding the last text seen inside it. It
 * advances before each event and stops only at an end tag named outgoing, so other end tags do not
 * end it.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutgoingProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        String idTo = null;
        while (!done) {
            int eventType = parser.next();
            // getName returns null for text events, so tag becomes "null" there. Only end-tag
            // names are compared.
            String tag = "" + parser.getName();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    try {
                        idTo = parser.getText();
                    } catch (Throwable ignored) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    done = tag.equals("outgoing");
                    break;
            }
        }

        return new OutgoingExtension(idTo);
    }
}
