package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Raised when a secret is to be read from the standard input (--password-stdin) and none was
 * redirected to it.
 */
public class RedirectStdinException extends TranslatableExceptionBase {

    RedirectStdinException() {
        // The message takes no arguments, so it is the same for every secret and command.
        super(JDBCPoolMessages.from("ERROR_REDIRECT_STDIN"));
    }

    private static final long serialVersionUID = 1L;
}
