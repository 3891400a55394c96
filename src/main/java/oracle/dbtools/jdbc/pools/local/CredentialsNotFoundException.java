package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Raised by a <code>config user</code> subcommand when there is no credentials file yet.
 */
public class CredentialsNotFoundException extends TranslatableExceptionBase {

    /**
     * @param operation the operation, for example "get".
     * @param name the user, empty when the operation names none.
     * @param credentials the credentials file.
     */
    CredentialsNotFoundException(final String operation, final String name, final Path credentials) {
        // The path is passed to the message as text. A null credentials path throws
        // NullPointerException before the message is built.
        super(JDBCPoolMessages.from("USER_CREDENTIALS_NOT_FOUND", operation, name, credentials.toString()));
    }

    private static final long serialVersionUID = 1L;
}
