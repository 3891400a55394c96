package oracle.dbtools.signin;

import java.io.IOException;

/**
 * Thrown when an access token cannot be generated for the input given.
 */
class GenerateAccessTokenException extends IOException {

    /**
     * A subclass of IOException, so methods declared to throw IOException can throw it without any
     * further declaration.
     */
    GenerateAccessTokenException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
