package oracle.dbtools.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

/**
 * Stateless utility reached through instance(). The shared empty and null streams hold no state,
 * so one object of each serves every caller.
 */
public final class InputOutputStreams {

    /**
     * Default buffer size for operation which require buffers.
     */
    private static final int BUFFER_SIZE = 64 * 1_024;

    /**
     * Empty stream.
     */
    private static final EmptyStream EMPTY_STREAM = new EmptyStream();

    /**
     * Instance of this class.
     */
    private static final InputOutputStreams INSTANCE = new InputOutputStreams();

    /**
     * Null output stream.
     */
    private static final NullOutputStream NULL_OUTPUT_STREAM = new NullOutputStream();

    /**
     * UTF-8 {@link Charset}.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Gets the instance of {@link InputOutputStreams}.
     *
     * @return That instance
     */
    public static final InputOutputStreams instance() {
        return INSTANCE;
    }

    /**
     * Returns the bytes of the provided {@link InputStream} as a {@code byte} array.
     *
     * @param is The {@link InputStream}
     * @return A {@code byte} array of the input stream's bytes
     * @throws IOException If the input stream can not be buffered to memory or read
     */
    public byte[] asByteArray(InputStream is) throws IOException {
        // The channel wraps the caller's stream and is not closed here, so the caller still owns
        // and must close the stream.
        ReadableByteChannel source = Channels.newChannel(is);
        return asByteArray(source);
    }

    /**
     * Returns the bytes from the provided {@link ReadableByteChannel} as a {@code byte} array.
     *
     * @param source The {@link ReadableByteChannel}
     * @return A {@code byte} array of the source's bytes
     * @throws IOException If the source can not be buffered to memory or read
     */
    public byte[] asByteArray(ReadableByteChannel source) throws IOException {
        // The whole content is held in memory, and toByteArray makes a second copy of it. Closing
        // a ByteArrayOutputStream has no effect, so the array stays readable after the try block.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            WritableByteChannel destination = Channels.newChannel(os);
            copy(source, destination);
            return os.toByteArray();
        }
    }

    /**
     * Create an {@link InputStream} for the provided {@code byte} array.
     *
     * @param bytes The {@code byte} array
     * @return An input stream wrapper for the byte array
     */
    public InputStream asInputStream(byte[] bytes) {
        // A null array throws NullPointerException here. An empty array gets the shared empty
        // stream instead of a new ByteArrayInputStream.
        if (bytes.length == 0) {
            return EMPTY_STREAM;
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Create a byte-based {@link InputStream} for the provided {@link CharSequence}.
     *
     * @param text The {@link CharSequence}
     * @return An input stream that produces UTF-8 encoded bytes from {text}
     * @throws IOException If the text could not be buffered into memory or provided via an encoding
     */
    public InputStream asInputStream(CharSequence text) throws IOException {
        // Null text gives an empty stream rather than an error. Empty text reaches the byte[]
        // overload and gets the same shared empty stream.
        if (null == text) {
            return EMPTY_STREAM;
        }
        return asInputStream(text.toString()
                                 .getBytes(UTF_8));
    }

    /**
     * Copy all content from the given {@link InputStream} to the given {@link OutputStream}.
     *
     * @param is The {@link InputStream} to read from
     * @param os The {@link OutputStream} to write to
     * @return The number of copied bytes
     * @throws IOException If either stream can not be read from or written to
     */
    public long copy(InputStream is, OutputStream os) throws IOException {
        // A null stream yields -1, not an exception, so callers must tell -1 apart from 0 bytes
        // copied.
        if ((is == null) || (os == null)) {
            return -1;
        }
        // Neither stream is closed by the copy; both stay owned by the caller.
        ReadableByteChannel source = Channels.newChannel(is);
        WritableByteChannel destination = Channels.newChannel(os);
        return copy(source, destination);
    }

    /**
     * Copy all content from the given {@link Readable} to the given {@link Appendable}.
     *
     * @param source      The {@link Readable} to read from
     * @param destination The {@link Appendable} to append to
     * @return The number of copied characters
     * @throws IOException If the source can not be read or the destination can not be appended
     */
    public long copy(Readable source, Appendable destination) throws IOException {
        // The 64 KiB buffer is reused on every pass. A read of 0 chars appends nothing and the
        // loop goes on until read returns -1.
        long length = 0;
        CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
        while (source.read(buffer) != -1) {
            // Flip turns the chars just read into the range 0 to limit. For example, 100 chars
            // read gives limit 100, so 100 chars are appended and counted before clear resets the
            // buffer.
            buffer.flip();
            destination.append(buffer, 0, buffer.limit());
            length += buffer.limit();
            buffer.clear();
        }
        return length;
    }

    /**
     * Copy all content from the given {@link ReadableByteChannel} to the given {@link WritableByteChannel}.
     *
     * @param source      The {@link ReadableByteChannel} to read bytes from
     * @param destination The {@link WritableByteChannel} to write bytes to
     * @return The number of copied bytes
     * @throws IOException If either channel can not be read from, or written to
     */
    public long copy(ReadableByteChannel source, WritableByteChannel destination) throws IOException {
        long length = 0;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        while (source.read(buffer) != -1) {
            buffer.flip();
            // A channel write may take fewer bytes than remain, so the loop repeats until the
            // buffer is empty. Clearing early would drop the unwritten bytes.
            while (buffer.hasRemaining()) {
                length += destination.write(buffer);
            }
            buffer.clear();
        }
        // Drain the buffer
        buffer.flip();
        while (buffer.hasRemaining()) {
            destination.write(buffer);
        }
        return length;
    }

    /**
     * Gets an {@link OutputStream} that discards any bytes generated by an {@link OutputStream}.
     *
     * @return The null output stream
     */
    public OutputStream nullOutputStream() {
        // Close and flush are inherited from OutputStream and do nothing, so the shared instance
        // can be closed by any caller.
        return NULL_OUTPUT_STREAM;
    }

    /**
     * Creates a UTF-8 encoded {@link Reader} for the provided {@link InputStream}.
     *
     * @return The UTF-8 {@link Reader}
     * @see InputStreamReader
     */
    public Reader reader(InputStream content) {
        // The charset is always UTF-8, whatever the platform default. Closing the reader also
        // closes content.
        return new InputStreamReader(content, UTF_8);
    }

    /**
     * Create a wrapper around an {@link InputStream} that disables the {@link InputStream#close()} method.
     * This is useful when handling that stream causes a possible {@link InputStream#close()} to be called on it when it should not be.
     *
     * @param stream The input stream to protect from being closed
     * @return An input stream wrapper with{@link InputStream#close()} disabled
     */
    public InputStream uncloseable(InputStream stream) {
        // Only close is disabled; reads, skip, mark and reset pass through to the wrapped stream.
        // Whoever opened the stream must still close it.
        return new Uncloseable(stream);
    }

    /**
     * Creates a UTF-8 encoded writer for the provided {@link OutputStream}.
     *
     * @param out The {@link OutputStream} to wrap
     * @return The UTF-8 encoded {@link Writer}
     * @see OutputStreamWriter
     */
    public Writer writer(OutputStream out) {
        // The writer buffers its output, so it must be flushed or closed before the bytes reach
        // out. Closing it also closes out.
        return new OutputStreamWriter(out, UTF_8);
    }

    /**
     * Privatly used {@link InputStream} that always returns end-of-file.
     *
     */
    private static final class EmptyStream extends InputStream {
        /**
         * The inherited bulk read methods build on this, so they also report end of stream.
         */
        @Override
        public int read() throws IOException {
            return -1;
        }
    }

    /**
     * A null output stream consumes output from {@link #write(byte[], int, int)} and {@link #write(int)}.
     *
     */
    private static final class NullOutputStream extends OutputStream {
        /**
         * Bulk writes are overridden so they are not split into one write(int) call per byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // null
        }

        @Override
        public void write(int b) throws IOException {
            // null
        }
    }

    /**
     * An input stream that can not be closed.
     *
     */
    private static final class Uncloseable extends FilterInputStream {
        /**
         * Construct {@link FilterInputStream}.
         *
         * @param in An {@link InputStream} to wrap
         */
        Uncloseable(InputStream in) {
            super(in);
        }

        /**
         * Does not throw and does not touch the wrapped stream, so repeated close calls are
         * harmless.
         */
        @Override
        public void close() {
            // disabled, can not close
        }
    }
}
