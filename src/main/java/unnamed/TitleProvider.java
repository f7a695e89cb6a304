/*
 * Parses a title extension into a TitleExtension with its text and a time string. Parsing must
 * start on the title start tag and stops at the first end tag of any name.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TitleProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
        String title = "";
        String time = "";
        boolean done = false;
        int eventType = parser.getEventType();

        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "title");


        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // A missing time attribute falls back to the current device time in
                    // milliseconds, written as a decimal string.
                    time = parser.getAttributeValue(null, "time") != null ? parser.getAttributeValue(null, "time") : "" + System.currentTimeMillis();
                    break;
                case XmlPullParser.TEXT:
                    try {
                        // Read errors are ignored, so title keeps its previous value, empty by
                        // default.
                        title = parser.getText();
                    } catch (Throwable ignored) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    done = true;
                    break;
            }
            if (!done) eventType = parser.next();
        }

        return new TitleExtension(title, time);
    }
}
