package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class ResponseBody
        implements Closeable {
    private Charset charset() {
        MediaType contentType = contentType();
        // UTF-8 unless the content type says otherwise
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }

    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedSource source();

    @Override
    public void close() {
        Util.closeQuietly(source());
    }

    public final byte[] bytes()
            throws IOException {
        long contentLength = contentLength();
        // A byte array is int-indexed, so a body above Integer.MAX_VALUE cannot be buffered; -1
        // (unknown length) passes this check.
        if (contentLength > 2147483647L) {
            throw new IOException("Cannot buffer entire body for content length: " + contentLength);
        }

        BufferedSource source = source();
        byte[] bytes;
        try {
            bytes = source.readByteArray();
        } finally {
            // The source is closed even if reading fails.
            Util.closeQuietly(source);
        }
        // A length of -1 is unknown, so only a declared length is checked against the bytes
        // actually read.
        if ((contentLength != -1L) && (contentLength != bytes.length)) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    public final String string()
            throws IOException {
        return new String(bytes(), charset().name());
    }
}
