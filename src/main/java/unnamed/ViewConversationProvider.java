/*
 * Parses a view-conversation extension into a ViewConversationExtension holding a target, a last
 * message id and a group flag. Child text is matched by the latest start-tag name. The parser
 * advances before each event and stops at the view-conversation or enclosing message end tag. Any
 * exception yields null.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewConversationProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException {
        try {
            String target = "";
            String tag = "";
            String lastMsgId = "";
            boolean isGroup = false;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = "" + parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if ("target".equals(tag))
                            target = parser.getText();
                        else if ("lastMsgId".equals(tag))
                            lastMsgId = parser.getText();
                        else if ("isGroup".equals(tag))
                            isGroup = parser.getText().equals("1");
                        break;
                    case XmlPullParser.END_TAG:
                        tag = "" + parser.getName();
                        done = tag.equals("message") || tag.equals("view-conversation");
                        // Clearing tag after each end tag keeps whitespace between elements from
                        // overwriting a field.
                        tag = "";
                        break;
                }
            }
            return new ViewConversationExtension(target, lastMsgId, isGroup);
        } catch (Throwable e) {
            return null;
        }
    }
}
