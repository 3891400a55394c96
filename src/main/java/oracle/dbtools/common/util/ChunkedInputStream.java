package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An {@link InputStream} whose content is produced in chunks, one after the other, by a
 * {@link Chunker}, only as the stream is read. Closing the stream closes the chunker.
 */
public class ChunkedInputStream extends InputStream {
    /**
     * Produces the chunks of the content in order; a chunk may be empty.
     */
    public interface Chunker extends Iterator<byte[]>, Closeable {
    }

    public ChunkedInputStream(final Chunker chunker) {
        this.chunker = chunker;
    }

    @Override
    public int available() {
        return chunk == null ? 0 : chunk.length - offset;
    }

    @Override
    public void close() throws IOException {
        chunker.close();
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Masking maps the byte to 0..255, so a byte of -1 is never mistaken for the end of the
        // stream.
        return chunk[offset++] & 0xff;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // A zero-length read answers 0 without pulling a chunk, even at the end, as InputStream
        // requires.
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // At most the rest of the current chunk is copied, so one read never spans two chunks.
        final int n = Math.min(len, chunk.length - offset);
        System.arraycopy(chunk, offset, b, off, n);
        offset += n;
        return n;
    }

    /* Makes sure unread bytes are at hand, answers false at the end of the content */
    private boolean fill() {
        // This loops rather than testing once because a chunk may be empty. Empty chunks are
        // skipped until bytes or the end of the content turn up.
        while (chunk == null || offset >= chunk.length) {
            if (!chunker.hasNext()) {
                // Dropping the chunk makes available() answer 0 once the end is reached.
                chunk = null;
                return false;
            }
            chunk = chunker.next();
            offset = 0;
        }
        return true;
    }

    private byte[] chunk;
    private final Chunker chunker;
    private int offset;
}
