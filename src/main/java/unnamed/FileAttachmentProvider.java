/*
 * Parses an attachment extension from the XMPP stream into an AttachmentExtension. It walks
 * pull-parser events until the attachment or enclosing message closes. Each text event is assigned
 * by the name of the most recent start tag. Any exception during parsing makes the method return
 * null instead of propagating.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileAttachmentProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int arg1)
            throws XmlPullParserException, IOException, SmackException {
        try {
            // tag holds the open child element's name. Because it is cleared on every end tag,
            // whitespace text between elements matches no field.
            String tag = "";

            String fileName = null;
            String fileId = "";
            // These defaults remain when an element is absent: fileSize -1, attachmentType -1,
            // thumb false, fileId empty, fileName and fileType null.
            long fileSize = -1;
            String fileType = null;
            boolean thumb = false;
            boolean done = false;
            int attachmentType = -1;
            while (!done) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = "" + parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if ("fid".equals(tag))
                            fileId = parser.getText();
                        else if ("fileName".equals(tag))
                            fileName = parser.getText();
                        else if ("fileSize".equals(tag)) {
                            try {
                                // A non-numeric size is swallowed here, so fileSize keeps -1.
                                fileSize = Long.parseLong(parser.getText());
                            } catch (Throwable ignored) {
                            }
                        } else if ("fileType".equals(tag))
                            fileType = parser.getText();
                        else if ("thumbnail".equals(tag)) {
                            // Both "true" and "1" mark a thumbnail; any other text leaves thumb
                            // false.
                            thumb = (parser.getText().equals("true")
                                    || parser.getText().equals("1"));
                        } else if ("attachmentType".equals(tag)){
                            // A non-numeric value here is not caught locally, so the outer catch
                            // turns it into a null result.
                            attachmentType = Integer.parseInt(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = "" + parser.getName();
                        done = tag.equals("message") || tag.equals("attachment");
                        tag = "";
                        break;
                }
            }

            return new AttachmentExtension(null, fileId, fileName, fileType,
                    fileSize, thumb,attachmentType);
        } catch (Throwable e) {
            return null;
        }
    }
}
