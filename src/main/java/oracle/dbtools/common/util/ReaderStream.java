package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * An {@link InputStream} that yields the characters of a {@link Reader} encoded in a charset,
 * encoding them as they are read. Closing the stream closes the reader.
 */
public final class ReaderStream extends InputStream {
    private ReaderStream(final Reader reader, final Charset charset) {
        this.reader = reader;
        this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.chars = CharBuffer.allocate(BUFFER_SIZE);
        // Both buffers start flipped, that is empty for reading, which fill() relies on to encode
        // before the first byte is read.
        this.chars.flip();
        // When the bytes fill up, encode stops with overflow and the chars it left stay in chars
        // for the next round.
        this.bytes = ByteBuffer.allocate(BUFFER_SIZE * 4);
        this.bytes.flip();
    }

    /**
     * @return a stream yielding the reader's characters encoded in the charset.
     */
    public static InputStream stream(final Reader reader, final Charset charset) {
        return new ReaderStream(reader, charset);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return bytes.get() & 0xff;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        final int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    /* Makes sure some encoded bytes are ready, answers false at the end of the content */
    private boolean fill() throws IOException {
        // Loops because one round can yield no bytes, for example when the reader gave no chars or
        // only half of a surrogate pair.
        while (!bytes.hasRemaining()) {
            if (finished) {
                return false;
            }
            // compact keeps chars left over from the last encode, the read appends after them, and
            // flip makes them all readable again.
            chars.compact();
            final int read = eof ? -1 : reader.read(chars);
            chars.flip();
            if (read == -1) {
                eof = true;
            }
            bytes.clear();
            // Passing eof as the end of input makes the encoder handle a trailing lone surrogate
            // only at the real end of the content.
            final CoderResult result = encoder.encode(chars, bytes, eof);
            if (result.isError()) {
                result.throwException();
            }
            // The encoder is flushed only once every char is encoded; finished then stops any
            // further read of the reader.
            if (eof && !chars.hasRemaining()) {
                encoder.flush(bytes);
                finished = true;
            }
            bytes.flip();
        }
        return true;
    }

    private static final int BUFFER_SIZE = 4096;

    private final ByteBuffer bytes;
    private final CharBuffer chars;
    private final CharsetEncoder encoder;
    private boolean eof;
    private boolean finished;
    private final Reader reader;
}
