package oracle.dbtools.json;

import java.io.IOException;

import oracle.dbtools.plugin.api.json.JSONIOException;

/**
 * The {@link JSONIOException} raised by the readers and writers of this
 * package.
 */
public class JSONIOExceptionImpl extends JSONIOException {

    JSONIOExceptionImpl(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps a failure of the underlying stream.
     *
     * @param e the failure
     *
     * @return the exception to throw
     */
    public static JSONIOException wrap(IOException e) {
        // The message is the cause's message, which may be null; the cause is kept for its stack
        // trace.
        return new JSONIOExceptionImpl(e.getMessage(), e);
    }

    private static final long serialVersionUID = 1L;
}
