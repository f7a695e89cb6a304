package unnamed;

import org.apache.http.entity.mime.content.StringBody;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A text field of a multipart upload, as text/plain in the given charset (UTF-8 when none is
 * given).
 */
public class StringContentBody extends StringBody {

    public StringContentBody(String text) throws UnsupportedEncodingException {
        this(text, Charset.forName("UTF-8"));
    }

    @SuppressWarnings("deprecation")
    public StringContentBody(String text, Charset charset) throws UnsupportedEncodingException {
        super(text, charset);
    }
}
