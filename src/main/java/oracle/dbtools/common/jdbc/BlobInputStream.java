package oracle.dbtools.common.jdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.common.util.Closeables;

/**
 * The content of a BLOB. Closing the stream frees the BLOB, and closes the statement it was read
 * from when one is given.
 */
public class BlobInputStream extends FilterInputStream {

    private final Object[] alsoRelease;
    private final long length;

    public BlobInputStream(final Blob blob) throws SQLException {
        // With no statement, closing the stream frees only the BLOB.
        this(blob, null);
    }

    /**
     * @param blob the BLOB.
     * @param stmt the statement it was read from, closed with the stream; may be null.
     * @throws SQLException if the content can't be read.
     */
    public BlobInputStream(final Blob blob, final Statement stmt) throws SQLException {
        // The size is read once here, so length() answers without another database call, even
        // after the stream is closed.
        this(blob.getBinaryStream(), blob.length(), blob, stmt);
    }

    /**
     * @param in the content.
     * @param length its size in bytes.
     * @param alsoRelease what to release (close or free) after the content, in order.
     */
    protected BlobInputStream(final InputStream in, final long length, final Object... alsoRelease) {
        super(in);
        this.length = length;
        this.alsoRelease = alsoRelease;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // This runs even when closing the content fails. The BLOB is freed first and then the
            // statement is closed, in the order the constructor passes them.
            Closeables.close(alsoRelease);
        }
    }

    /**
     * @return the size of the content in bytes.
     */
    public long length() {
        return length;
    }
}
