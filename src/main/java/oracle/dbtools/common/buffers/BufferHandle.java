package oracle.dbtools.common.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content held in a buffer, so that it can be read as many times as needed. Closing the handle
 * releases the buffer.
 */
public interface BufferHandle extends Closeable {
    /**
     * @return a new stream reading the content from its start.
     */
    InputStream getStream() throws IOException;
}
