package unnamed;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * One named field of a multipart/form-data upload (a ProgressBody).
 */
public class ContentPart extends FormBodyPart {

    @SuppressWarnings("deprecation")
    public ContentPart(String name, ContentBody body) {
        super(name, body);
    }
}
