/*
 * Parses a reply-to extension into a ReplyToExtension holding the last text event before the
 * reply-to or enclosing message end tag. Any exception during parsing returns null instead.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReplyToProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1)
            throws XmlPullParserException, IOException {
        try {
            boolean done = false;
            String replyTo = "";
            while (!done) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        // Text is taken regardless of the enclosing element, so with child
                        // elements the last text segment is kept.
                        replyTo = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        String tag = "" + parser.getName();
                        done = tag.equals("message") || tag.equals("reply-to");
                        break;
                }
            }
            return new ReplyToExtension(replyTo);
        } catch (Throwable e) {
            return null;
        }
    }
}
