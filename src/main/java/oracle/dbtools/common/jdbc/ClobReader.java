/*
 * Reads a CLOB's characters through its character stream and frees the CLOB when the reader is
 * closed.
 */
package oracle.dbtools.common.jdbc;

import java.io.FilterReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The content of a CLOB. Closing the reader frees the CLOB.
 */
public class ClobReader extends FilterReader {

    private final Clob clob;

    public ClobReader(final Clob clob) throws SQLException {
        super(clob.getCharacterStream());
        this.clob = clob;
    }

    @Override
    public void close() throws IOException {
        // The finally block frees the CLOB even if closing the stream throws. An SQLException from
        // free is rethrown as IOException, and that exception then replaces any exception from the
        // close.
        try {
            super.close();
        } finally {
            try {
                clob.free();
            } catch (final SQLException e) {
                throw new IOException(e);
            }
        }
    }
}
