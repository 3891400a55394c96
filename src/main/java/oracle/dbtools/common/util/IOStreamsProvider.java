/*
 * Converts between text, byte arrays, input and output streams, and NIO channels. Most byte
 * conversions wrap a stream in a channel and run the channel copy loop into a
 * ByteArrayOutputStream, while character conversions copy into a StringBuilder. Shared stateless
 * instances for an empty input stream and a discarding output stream are handed out by identity,
 * so isEmptyStream can recognise the empty one with ==. A static instance serves getInstance,
 * alongside the private injectable constructor.
 */
package oracle.dbtools.common.util;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * Recipes for working with streams and channels.
 */
@Provides
public class IOStreamsProvider implements IOStreams {
    @Inject
    private IOStreamsProvider() {}

    /**
     * Encodes the text as a byte array.
     */
    public byte[] asByteArray(final CharSequence text) throws IOException {
        return Text.getBytes(text.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] asByteArray(final InputStream is) throws IOException {
        final ReadableByteChannel source = Channels.newChannel(is);
        return asByteArray(source);
    }

    /**
     * Reads all characters and encodes them as a byte array.
     */
    public byte[] asByteArray(final Readable r) throws IOException {
        // All characters are first collected into a String and then encoded, so the whole content
        // is held in memory twice.
        final String text = asString(r);
        return asByteArray(text);
    }

    /**
     * Reads all bytes from the channel.
     */
    public byte[] asByteArray(final ReadableByteChannel source) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final WritableByteChannel destination = Channels.newChannel(os);
        copy(source, destination);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
        // the copy wrote.
        os.close();
        return os.toByteArray();
    }

    /**
     * Wraps the bytes in a read-only channel.
     */
    public SeekableByteChannel asByteChannel(final byte[] bytes) {
        return new ReadOnlyByteArrayChannel(bytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream asInputStream(final byte[] bytes) {
        // An empty array maps to the shared EMPTY_STREAM so that isEmptyStream reports true for
        // it; any other array gets a new ByteArrayInputStream over the same bytes.
        if (bytes.length == 0) {
            return EMPTY_STREAM;
        } else {
            return new ByteArrayInputStream(bytes);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream asInputStream(final CharSequence text) throws IOException {
        // Null text yields EMPTY_STREAM here, and empty text yields it too, because "" encodes to
        // a zero-length array and takes the empty branch of asInputStream(byte[]).
        if (null == text) {
            return EMPTY_STREAM;
        }
        return asInputStream(text.toString().getBytes(UTF_8));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asString(final InputStream is) throws IOException {
        final byte[] bytes = asByteArray(is);
        return Text.toString(bytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asString(final Readable r) throws IOException {
        final StringBuilder b = new StringBuilder();
        copy(r, b);
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long copy(final InputStream is, final OutputStream os) throws IOException {
        // A null argument returns -1 rather than throwing, which keeps it apart from a successful
        // empty copy, which returns 0.
        if (is == null || os == null) {
            return -1L;
        }
        final ReadableByteChannel source = Channels.newChannel(is);
        final WritableByteChannel destination = Channels.newChannel(os);
        return copy(source, destination);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long copy(final Readable source, final Appendable destination) throws IOException {
        long length = 0L;
        CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
        // Each read fills the buffer from position 0; flip sets the limit to the count read, so 10
        // characters read append exactly 10 and add 10 to length before clear readies the next
        // fill.
        while (source.read(buffer) != -1) {
            buffer.flip();
            destination.append(buffer, 0, buffer.limit());
            length += buffer.limit();
            buffer.clear();
        }
        return length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long copy(final ReadableByteChannel source, final WritableByteChannel destination) throws IOException {
        long length = 0L;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        while (source.read(buffer) != -1) {
            buffer.flip();
            // A channel write may take fewer bytes than remain, so writing repeats until the
            // buffer is drained, and length sums only the bytes actually written.
            while (buffer.hasRemaining()) {
                length += destination.write(buffer);
            }
            buffer.clear();
        }
        buffer.flip();
        while (buffer.hasRemaining()) {
            destination.write(buffer);
        }
        return length;
    }

    @Override
    public InputStream emptyStream() {
        return EMPTY_STREAM;
    }

    @Override
    public boolean isEmptyStream(final InputStream is) {
        // Only the shared instance counts; another stream that happens to hold no bytes returns
        // false.
        return EMPTY_STREAM == is;
    }

    public OutputStream nullStream() {
        return NULL_STREAM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream uncloseable(final InputStream in) {
        // Closing the wrapper does nothing, so the stream can be handed to code that closes it
        // while the underlying stream stays open; reads are delegated by FilterInputStream.
        return new IgnoreClose(in);
    }

    /**
     * Utility is a singleton.
     * 
     * @return IOStreams
     */
    public static IOStreams getInstance() {
        return _INSTANCE;
    }

    private static final class EmptyStream extends InputStream {
        @Override
        public int read() throws IOException {
            // Every read reports end of stream, and the inherited bulk read returns -1 as well.
            return -1;
        }
    }

    private static final class IgnoreClose extends FilterInputStream {
        public IgnoreClose(final InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {}
    }

    /**
     * Both write methods are overridden so that array writes are discarded in one call instead of
     * going through the inherited per-byte path.
     */
    private static final class NullStream extends OutputStream {
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // write nothing to the sink
        }

        @Override
        public void write(final int b) throws IOException {
            // write nothing to the sink...
        }
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, with an int cursor that read
     * advances.
     */
    private static final class ReadOnlyByteArrayChannel implements SeekableByteChannel {
        ReadOnlyByteArrayChannel(final byte[] bytes) {
            this.bytes = bytes;
            this.position = 0;
        }

        @Override
        public void close() throws IOException {
            // noop
        }

        @Override
        public boolean isOpen() {
            // close does nothing and isOpen stays true, so the channel remains readable after
            // being closed.
            return true;
        }

        @Override
        public long position() throws IOException {
            return this.position;
        }

        @Override
        public SeekableByteChannel position(final long newPosition) throws IOException {
            // The cursor is an int, so positions at or above Integer.MAX_VALUE are rejected; a
            // position past the end of the array is accepted and makes read return -1.
            if (newPosition < 0 || newPosition >= Integer.MAX_VALUE) {
                throw new IllegalArgumentException();
            }
            this.position = (int) newPosition;
            return this;
        }

        @Override
        public int read(final ByteBuffer dst) throws IOException {
            final int dstAvailable = dst.remaining();
            final int contentAvailable = bytes.length - position;
            if (contentAvailable <= 0) {
                return -1;
            } else {
                // Copies whichever is smaller. Example: a 10-byte array at position 4 and a buffer
                // with 100 bytes free gives 6, moves position to 10, and the next read returns -1;
                // a full buffer gets 0.
                final int amount = dstAvailable < contentAvailable ? dstAvailable : contentAvailable;
                dst.put(bytes, position, amount);
                position += amount;
                return amount;
            }
        }

        @Override
        public long size() throws IOException {
            return this.bytes.length;
        }

        @Override
        public SeekableByteChannel truncate(final long size) throws IOException {
            // The channel is read-only, so both truncate and write throw.
            throw new NonWritableChannelException();
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            throw new NonWritableChannelException();
        }

        private final byte[] bytes;
        private int position;
    }

    /**
     * 64 << 10 is 65536, the capacity used by both the character and byte copy loops.
     */
    private static final int BUFFER_SIZE = 64 << 10;
    private static final EmptyStream EMPTY_STREAM = new EmptyStream();
    private static final NullStream NULL_STREAM = new NullStream();
    /**
     * Encoding name that asInputStream(CharSequence) passes to String.getBytes.
     */
    private static final String UTF_8 = Text.defaultEncoding();
    private static final IOStreamsProvider _INSTANCE = new IOStreamsProvider();
}
