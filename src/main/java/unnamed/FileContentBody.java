package unnamed;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

/**
 * A file field of a multipart upload (a ProgressBody), sent under the file's own name with the
 * given MIME type (application/octet-stream when none is given).
 */
public class FileContentBody extends FileBody {

    public FileContentBody(File file) {
        super(file);
    }

    @SuppressWarnings("deprecation")
    public FileContentBody(File file, String mimeType) {
        super(file, mimeType);
    }
}
