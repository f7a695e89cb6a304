/*
 * Parses an avatar element in the given namespace into an AvatarExtension whose time comes from
 * the "time" attribute or, when that attribute is absent, from the current clock in milliseconds.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A provider for the avatar extension element.
 */
public class AvatarExtensionProvider extends ExtensionElementProvider
{
	@Override
	public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException
	{
		long time = 0;

		int eventType = parser.getEventType();

		// require throws unless the parser sits on the avatar start tag in this namespace, so the
		// caller must pass the parser positioned on that tag.
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "avatar");

		boolean finished = false;
		while (!finished)
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					String name = parser.getAttributeValue(null, "time");
					if (name != null)
					{
						// parseLong throws NumberFormatException on a non-numeric value, and
						// nothing here catches it.
						time = Long.parseLong(name);
					}
					else
					{
						time = System.currentTimeMillis();
					}
					break;
				case XmlPullParser.END_TAG:
					// The first end tag of any name stops the loop without advancing, so the
					// parser is left on that end tag.
					finished = true;
					break;
	
				default:
					//Do nothing
			}

			if (!finished)
			{
				eventType = parser.next();
			}
		}

		return new AvatarExtension(time);
	}
}
