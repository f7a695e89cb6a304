/*
 * Parses a read-conversation status element into a ReadConversationExtension with a target, a last
 * message id and a group flag. Element names come from ReadConversationExtension's companion keys,
 * so parser and extension share one naming source. The parser advances before reading each event.
 * It stops at that element's end or at an enclosing message end.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageStatusProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int arg1) {
        try {
            String target = "";
            boolean done = false;
            String tag = "";
            String lastMsgId = "";
            boolean isGroup = false;

            while (!done) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = "" + parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (ReadConversationExtension.Companion.getTargetKey().equals(tag))
                            target = parser.getText();
                        else if (ReadConversationExtension.Companion.getLastMsgIdKey().equals(tag))
                            lastMsgId = parser.getText();
                        else if (ReadConversationExtension.Companion.getIsGroupKey().equals(tag))
                            isGroup = parser.getText().equals("1");
                        break;
                    case XmlPullParser.END_TAG:
                        tag = "" + parser.getName();
                        done = tag.equals("message") || tag.equals(ReadConversationExtension.Companion.getElementNameKey());
                        // Clearing tag after each end tag keeps whitespace between elements from
                        // overwriting a field.
                        tag = "";
                        break;
                }
            }
            return new ReadConversationExtension(target, lastMsgId, isGroup);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
