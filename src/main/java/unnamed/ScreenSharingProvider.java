/*
 * Parses a screensharing extension into a ScreenSharingExtension with the element's text content
 * and its state attribute. Parsing must start on the screensharing start tag and stops at the
 * first end tag of any name.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenSharingProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
        String state = "";
        boolean done = false;
        String content = "";
        int eventType = parser.getEventType();

        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "screensharing");


        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Every start tag seen overwrites state. A nested child without a state
                    // attribute therefore sets it to null.
                    state = parser.getAttributeValue(null, "state");
                    break;
                case XmlPullParser.TEXT:
                    try {
                        // Read errors are swallowed, so content keeps its previous value, empty by
                        // default.
                        content = parser.getText();
                    } catch (Throwable ignored) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    done = true;
                    break;
            }
            if (!done) eventType = parser.next();
        }

        return new ScreenSharingExtension(content, state);
    }
}
