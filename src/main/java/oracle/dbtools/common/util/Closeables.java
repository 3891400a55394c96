package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLXML;

/**
 * Recipes for releasing resources.
 */
public abstract class Closeables {
    private Closeables() {
        /* prevent instantiation */
    }

    /**
     * @return a stream reading the given one, whose close also releases the other resource (see
     *         {@link #close(Object...)}).
     */
    public static InputStream alsoClose(final InputStream stream, final Object other) {
        return new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    // The finally block releases the other resource even when closing the stream
                    // throws. The stream's exception still propagates to the caller.
                    super.close();
                } finally {
                    Closeables.close(other);
                }
            }
        };
    }

    /**
     * @return a reader reading the given one, whose close also releases the other resource (see
     *         {@link #close(Object...)}).
     */
    public static Reader alsoClose(final Reader reader, final Object other) {
        return new FilterReader(reader) {
            @Override
            public void close() throws IOException {
                try {
                    // The reader and the other resource are released in the same way, for the same
                    // reason.
                    super.close();
                } finally {
                    Closeables.close(other);
                }
            }
        };
    }

    /**
     * Releases each resource in turn: {@link AutoCloseable}s are closed, JDBC large objects
     * ({@link Blob}, {@link Clob}, {@link SQLXML}, {@link Array}) are freed. {@code null}s and
     * other objects are skipped. A failure to release one resource is ignored, so that the rest
     * are released too.
     */
    public static void close(final Object... resources) {
        // A null array, as from close((Object[]) null), does nothing. Null elements are skipped by
        // the checks below.
        if (resources == null) {
            return;
        }
        for (final Object resource : resources) {
            try {
                // AutoCloseable is tested first, so an object that is both closeable and a JDBC
                // large object is closed, not freed.
                if (resource instanceof AutoCloseable) {
                    ((AutoCloseable) resource).close();
                } else if (resource instanceof Blob) {
                    ((Blob) resource).free();
                } else if (resource instanceof Clob) {
                    ((Clob) resource).free();
                } else if (resource instanceof SQLXML) {
                    ((SQLXML) resource).free();
                } else if (resource instanceof Array) {
                    ((Array) resource).free();
                }
            } catch (Exception e) {
                // ignored, so that the remaining resources are released too
            }
        }
    }

    /**
     * @return a stream reading the given one, whose close leaves the given stream open (for
     *         example to read one entry of an archive stream without closing the archive).
     */
    public static InputStream ignoreClose(final InputStream stream) {
        // Only close is overridden. Reads pass through, so the wrapped stream's position moves on
        // as this one is read.
        return new FilterInputStream(stream) {
            @Override
            public void close() {
                // the wrapped stream stays open
            }
        };
    }
}
