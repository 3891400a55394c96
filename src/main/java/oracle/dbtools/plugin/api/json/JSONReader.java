package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Reads a JSON document as a sequence of {@link JSONToken tokens}. Malformed
 * JSON and failures of the underlying stream raise {@link JSONIOException}
 * from {@link #hasNext()} or {@link #next()}. Closing the reader closes the
 * underlying stream.
 */
public interface JSONReader extends Iterator<JSONToken>, Closeable {
}
