/*
 * Parses a group membership extension, either an invite or a leave, into a GroupExtension. The
 * result holds the action, the listed member JIDs, the last message id and a timestamp. Parsing
 * starts on the current group start tag and reads its attributes. It then collects jid and msgId
 * child text until the group or enclosing message closes.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupMembershipProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int arg1)
            throws XmlPullParserException, IOException, SmackException {
        long time = 0;
        GroupExtension.GroupAction action = GroupExtension.GroupAction.INVITE;

        boolean done = false;
        int eventType = parser.getEventType();

        ArrayList<String> jidArray = new ArrayList<String>();
        // The parser must already sit on the group start tag in the expected namespace, or require
        // throws.
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "group");
        String tag = "";
        String lastmsgId = "";
        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("group")) {
                        time = Long.parseLong(parser.getAttributeValue(null, "time"));
                        // Any action value other than INVITE's name, compared ignoring case, is
                        // read as LEAVE.
                        action = parser.getAttributeValue(null, "action").equalsIgnoreCase(GroupExtension.GroupAction.INVITE.toString()) ? GroupExtension.GroupAction.INVITE : GroupExtension.GroupAction.LEAVE;
                    }
                    tag = "" + parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // Each jid element adds one entry, so repeated JIDs are kept in document
                    // order.
                    if ("jid".equals(tag))
                        jidArray.add(parser.getText());
                    else if ("msgId".equals(tag))
                        lastmsgId = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    tag = "" + parser.getName();
                    done = tag.equals("message") || tag.equals("group");
                    tag = "";
                    break;
            }

            // The first pass handles the current start tag without advancing. The parser advances
            // only while the element is still open.
            if (!done) eventType = parser.next();
        }
        return new GroupExtension(action, jidArray, lastmsgId, time);
    }
}
