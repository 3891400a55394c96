package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Recipes for copying the content of streams. No stream is closed by these methods: that stays
 * the caller's job.
 */
public abstract class StreamCopy {
    private StreamCopy() {
        /* prevent instantiation */
    }

    /**
     * Copies every byte remaining in the input to the output.
     *
     * @return the number of bytes copied
     */
    public static long drain(final InputStream in, final OutputStream out) throws IOException {
        // The buffer is reused for every read, so each chunk is written before the next read
        // overwrites it.
        final byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        // Only -1 ends the loop. The count is a long, so more than Integer.MAX_VALUE bytes are
        // still counted right.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            count += read;
        }
        // Flushed so buffered bytes reach their target before returning; the stream itself stays
        // open.
        out.flush();
        return count;
    }

    /**
     * Copies every character remaining in the reader to the destination.
     *
     * @return the number of characters copied
     */
    public static long drain(final Reader in, final Appendable out) throws IOException {
        final char[] buffer = new char[BUFFER_SIZE];
        long count = 0;
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            // A StringBuilder takes the char range directly; any other destination gets a
            // CharBuffer view of just the filled part.
            if (out instanceof StringBuilder) {
                ((StringBuilder) out).append(buffer, 0, read);
            } else {
                out.append(java.nio.CharBuffer.wrap(buffer, 0, read));
            }
            count += read;
        }
        return count;
    }

    /**
     * @return a stream with no content.
     */
    public static InputStream emptyStream() {
        // A new stream on each call, since a ByteArrayInputStream keeps its read position.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Reads every byte remaining in the stream and decodes them as UTF-8.
     */
    public static String string(final InputStream in) throws IOException {
        return Text.toString(in.readAllBytes());
    }

    /**
     * Reads every character remaining in the reader.
     */
    public static String string(final Reader in) throws IOException {
        final StringBuilder text = new StringBuilder();
        drain(in, text);
        return text.toString();
    }

    /**
     * @return a stream over the text encoded as UTF-8.
     */
    public static InputStream toInputStream(final String text) {
        return new ByteArrayInputStream(Text.getBytes(text));
    }

    private static final int BUFFER_SIZE = 8192;
}
