/*
 * Reads an input stream to its end and returns every byte read as one array; the stream is left
 * open for the caller to close.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Utility class for reading an InputStream fully
 */
public class StreamUtil
{
    public static byte[] readAll(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        // read returns -1 only at end of stream, and each chunk may be shorter than the 4096-byte
        // buffer, so only n bytes are copied.
        while (-1 != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
