package oracle.dbtools.common.functions;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Recipes for working with exceptions.
 */
public abstract class Exceptions {
    private Exceptions() {
        /* prevent instantiation */
    }

    /**
     * @return the error as an unchecked exception: itself when it is one, an
     *         {@link UncheckedIOException} for an {@link IOException}, else an
     *         {@link IllegalStateException} caused by it. An {@link Error} is thrown as it is.
     */
    public static RuntimeException asUncheckedException(final Throwable error) {
        // Unchecked exceptions come back unwrapped, so their type and stack trace are kept.
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        if (error instanceof Error) {
            // An Error is thrown from here rather than returned, so "throw
            // asUncheckedException(e)" still propagates it as it is.
            throw (Error) error;
        }
        if (error instanceof IOException) {
            return new UncheckedIOException((IOException) error);
        }
        // Any other checked exception is wrapped. A null argument also ends up here, as an
        // exception with no cause.
        return new IllegalStateException(error);
    }
}
