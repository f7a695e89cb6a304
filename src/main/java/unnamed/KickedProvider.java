/*
 * Parses a kicked extension into a KickedExtension holding the element's text content.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KickedProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        String mid = "";
        int eventType = parser.getEventType();

        // Parsing requires the kicked start tag in the expected namespace. The loop handles that
        // current event first and only then advances.
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "kicked");

        while (!done) {
            switch (eventType) {
                case XmlPullParser.TEXT:
                    mid = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    // The first end tag of any name ends parsing. mid then holds the last text
                    // event seen, or stays empty if there was none.
                    done = true;
                    break;
            }
            if (!done) eventType = parser.next();
        }

        return new KickedExtension(mid);
    }
}
