/*
 * Parses a block element into a BlockExtension that holds the "blockedmid" attribute and the
 * element's text, passed as the user name. The text stays an empty string when the element has
 * none.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockExtensionProvider extends ExtensionElementProvider
{
	@Override
	public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException
	{
		String username = "";
		String blockedMid = "";

		int eventType = parser.getEventType();

		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "block");

		boolean finished = false;
		while (!finished)
		{
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
				// Every start tag overwrites blockedMid, and getAttributeValue gives null when the
				// attribute is missing.
				blockedMid = parser.getAttributeValue(null, "blockedmid");
				break;
			case XmlPullParser.TEXT:
				try
				{
					// Each text event replaces the earlier value, so only the last text chunk
					// before the first end tag is kept.
					username = parser.getText();
				}
				catch (Throwable e)
				{
					// keep the previous text
				}
				break;
			case XmlPullParser.END_TAG:
				// Any end tag finishes parsing and leaves the parser positioned on it.
				finished = true;
				break;

			default:
			}

			if (!finished)
			{
				eventType = parser.next();
			}
		}

		return new BlockExtension(blockedMid, username);
	}

}
