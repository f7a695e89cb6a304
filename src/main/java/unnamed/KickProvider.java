/*
 * Parses a kick extension into a KickExtension carrying the text inside the kick element. Parsing
 * must start on the kick start tag. It keeps the latest text event and stops at the first end tag
 * of any name.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KickProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        String mid = "";
        int eventType = parser.getEventType();

        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "kick");
        String tag = "" + parser.getName();

        while (!done) {
            switch (eventType) {
                case XmlPullParser.TEXT:
                    // Any exception while reading text is swallowed, so mid keeps its previous
                    // value, empty by default.
                    try {
                        mid = parser.getText();
                    } catch (Throwable ignored) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    done = true;
                    break;
            }
            if (!done) eventType = parser.next();
        }

        return new KickExtension(mid);
    }
}
