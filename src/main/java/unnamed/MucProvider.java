/*
 * Parses a muc join or leave extension into a MucExtension with the action, one member JID and the
 * last message id. Parsing starts on the muc start tag and takes the action from its attribute. It
 * then reads jid and msgId child text until the muc or enclosing message closes.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MucProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int arg1)
            throws XmlPullParserException, IOException, SmackException {

        MucExtension.MucAction action = null;

        boolean done = false;
        int eventType = parser.getEventType();

        String jid = "";
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "muc");
        String tag = "";
        String lastmsgId = "";
        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("muc")) {
                        String attributeValue = parser.getAttributeValue(null, "action");
                        // Only a non-empty action equal to "join", ignoring case, gives JOIN. A
                        // missing, empty or other value gives LEAVE.
                        action = Emptiness.isNotEmpty(attributeValue) && attributeValue.equalsIgnoreCase("join") ? MucExtension.MucAction.JOIN : MucExtension.MucAction.LEAVE;
                    }
                    tag = "" + parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    try {
                        // If several jid or msgId elements appear, the last one of each is kept.
                        // Read errors are swallowed.
                        if ("jid".equals(tag))
                            jid = parser.getText();
                        else if ("msgId".equals(tag))
                            lastmsgId = parser.getText();
                    } catch (Throwable ignored) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = "" + parser.getName();
                    done = tag.equals("message") || tag.equals("muc");
                    tag = "";
                    break;
            }

            // The current start tag is handled before the first advance.
            if (!done) eventType = parser.next();
        }
        return new MucExtension(action, jid, lastmsgId);
    }
}
