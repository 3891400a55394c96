package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.util.StreamCopy;

/**
 * Buffers content so that it can be read as many times as needed: in memory up to
 * {@value #MEMORY_LIMIT} bytes, in a temporary file beyond that.
 */
public abstract class Buffers {
    private Buffers() {
        /* prevent instantiation */
    }

    /**
     * Reads the rest of the stream into a buffer. The stream is not closed.
     *
     * @return the handle of the buffer, to be closed once no longer needed
     */
    public static BufferHandle buffer(final InputStream in) throws IOException {
        // Reading one byte past the limit tells whether the content fits: 1048576 bytes
        // (MEMORY_LIMIT) stay in memory, while 1048577 or more go to a file. Empty input gives an
        // empty memory buffer.
        final byte[] head = in.readNBytes(MEMORY_LIMIT + 1);
        if (head.length <= MEMORY_LIMIT) {
            return new MemoryBuffer(head);
        }
        final Path file = Files.createTempFile("buffer", ".tmp");
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(head);
            StreamCopy.drain(in, out);
        } catch (IOException | RuntimeException e) {
            // A failed copy deletes the partial file before the error is rethrown, so no temporary
            // file outlives the failure.
            Files.deleteIfExists(file);
            throw e;
        }
        return new FileBuffer(file);
    }

    private static final class FileBuffer implements BufferHandle {
        FileBuffer(final Path file) {
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            // deleteIfExists makes a second close harmless.
            Files.deleteIfExists(file);
        }

        @Override
        public InputStream getStream() throws IOException {
            return Files.newInputStream(file);
        }

        private final Path file;
    }

    private static final class MemoryBuffer implements BufferHandle {
        MemoryBuffer(final byte[] content) {
            this.content = content;
        }

        @Override
        public void close() {
            // nothing to release but memory
        }

        @Override
        public InputStream getStream() {
            // Every stream shares the one array, and each starts at offset zero.
            return new ByteArrayInputStream(content);
        }

        private final byte[] content;
    }

    /**
     * Content up to this size is kept in memory.
     */
    public static final int MEMORY_LIMIT = 1024 * 1024;
}
