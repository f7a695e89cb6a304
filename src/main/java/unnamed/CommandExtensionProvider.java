/*
 * Parses a command element into a CommandExtension built from its "type" attribute, converted by
 * CommandExtension.parseType, and its text body. The loop walks events until the closing command
 * tag, so child elements are passed over.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandExtensionProvider extends ExtensionElementProvider
{
	@Override
	public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException
	{
		int eventType = parser.getEventType();

		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "command");

		boolean finished = false;
		
		// Both stay null when the element has no type attribute or no text. In the first case
		// parseType is handed null.
		CommandExtension.CommandType type = null;
		String body = null;
		
		while (!finished)
		{
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
				// Only the command tag itself sets the type, and start tags of children are
				// ignored.
				if (parser.getName().equals("command"))
				{
					type = CommandExtension.parseType(parser.getAttributeValue(null, "type"));
				}
				break;
			case XmlPullParser.TEXT:
				try
				{
					// Each text event overwrites body, so with children the last text chunk before
					// the closing tag wins.
					body = parser.getText();
				}
				catch (Throwable e)
				{
					// keep the previous body
				}
				break;				
			case XmlPullParser.END_TAG:
				// Only the matching command end tag ends the loop, and children's end tags are
				// skipped.
				finished = parser.getName().equals("command");
				break;

			default:
			}

			if (!finished)
			{
				eventType = parser.next();
			}
		}

		return new CommandExtension(type, body);
	}
}
