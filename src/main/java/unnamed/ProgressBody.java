/*
 * Writes the multipart body through a wrapper stream that counts bytes as they pass and reports
 * the running total to the listener after every write. Each writeTo call creates a new counter, so
 * a repeated write reports from zero again. The total counts everything written for the entity,
 * including part headers and boundaries.
 */
package unnamed;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart/form-data entity (browser-compatible mode) that reports, while it is written out,
 * how many bytes have been written so far.
 */
@SuppressWarnings("deprecation")
public class ProgressBody extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long progress);
    }

    private final ProgressListener listener;

    public ProgressBody(ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static final class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        /**
         * This is a running total across all writes, so the listener gets 100, then 250 for chunks
         * of 100 and 150 bytes.
         */
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * FilterOutputStream's own bulk write sends bytes one at a time through write(int).
         * Overriding it forwards each chunk whole and reports once per chunk rather than once per
         * byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            if (listener != null) {
                listener.onProgress(transferred);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            if (listener != null) {
                listener.onProgress(transferred);
            }
        }
    }
}
