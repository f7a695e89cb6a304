/*
 * Describes one file attachment and serializes it as an <attachment> XML element for Smack
 * packets. The toXML, toString and toXmlString methods all lead to buildXml. buildXml writes only
 * the identifying fields: id, name, size, type, thumbnail flag and attachment type. The file
 * handles, HTTP client and transfer progress fields travel with the object but are never written
 * to the XML.
 */
package unnamed;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class AttachmentExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public DefaultHttpClient httpClient;
    public File previewFile;
    public File localFile;
    public String fileId;
    public String fileName;
    public String fileType;
    public long fileSize;
    public boolean thumbnail;
    public int attachmentType;
    /**
     * The constructor sets resumeOffset to -1; no other shown code changes it.
     */
    public long resumeOffset, bytesTransferred;
    public boolean paused, finished;


    public void setFile(File file) {
        this.previewFile = file;
    }

    public AttachmentExtension(File file, String fileId, String fileName,
                               String mimeType, long fileSize, boolean thumbnail, int attachmentType) {

        // The given file becomes localFile. previewFile stays null until setFile is called.
        this.localFile = file;
        this.resumeOffset = -1;
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.fileType = mimeType;
        this.thumbnail = thumbnail;
        this.attachmentType = attachmentType;
    }

    public String getFileName() {
        return fileName;
    }

    public String toXmlString() {
        return buildXml(true);
    }

    /**
     * Pass false to leave out the xmlns attribute when the element is nested in another extension,
     * as HotlineExtension does. fileId and fileType are escaped, and fileName is passed through
     * Decryptor.transform before escaping, so the wire name may differ from what getFileName
     * returns. Numbers go in as they are: fileSize 2048 with thumbnail true yields
     * <fileSize>2048</fileSize> and <thumbnail>1</thumbnail>.
     */
    public String buildXml(boolean isWithNamespace) {
        return "<attachment"
                + (isWithNamespace ? " xmlns='" + getNamespace() + "'" : "")
                + ">"
                + "<fid>" + StringUtils.escapeForXML(fileId) + "</fid>"
                + "<fileName>" + StringUtils.escapeForXML(Decryptor.transform(fileName)) + "</fileName>"
                + "<fileSize>" + fileSize + "</fileSize>"
                + "<fileType>" + StringUtils.escapeForXML(fileType) + "</fileType>"
                + "<thumbnail>" + (thumbnail ? 1 : 0) + "</thumbnail>"
                + "<attachmentType>" + attachmentType + "</attachmentType>"
                + "</attachment>";
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    @Override
    public String getElementName() {
        return "attachment";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
