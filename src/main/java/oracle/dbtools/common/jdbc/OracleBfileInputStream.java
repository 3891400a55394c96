package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleBfile;

/**
 * The content of a BFILE, a file held by the database server. The file is opened for reading;
 * closing the stream closes the file, and the statement it was read from when one is given.
 */
public class OracleBfileInputStream extends BlobInputStream {

    public OracleBfileInputStream(final OracleBfile bfile) throws SQLException {
        // With no statement, closing the stream closes only the file.
        this(bfile, null);
    }

    /**
     * @param bfile the BFILE.
     * @param stmt the statement it was read from, closed with the stream; may be null.
     * @throws SQLException if the file can't be opened.
     */
    public OracleBfileInputStream(final OracleBfile bfile, final Statement stmt) throws SQLException {
        // The arguments are evaluated left to right, so the file is opened before its stream and
        // length are read.
        super(open(bfile).getBinaryStream(), bfile.length(), new BfileCloser(bfile), stmt);
    }

    /**
     * Returns the same BFILE so that opening can happen inside the super(...) argument list, where
     * no statement may come first.
     */
    private static OracleBfile open(final OracleBfile bfile) throws SQLException {
        bfile.openFile();
        return bfile;
    }

    /**
     * Closes the file of a BFILE.
     */
    private static final class BfileCloser implements AutoCloseable {
        private final OracleBfile bfile;

        BfileCloser(final OracleBfile bfile) {
            this.bfile = bfile;
        }

        @Override
        public void close() throws SQLException {
            bfile.closeFile();
        }
    }
}
