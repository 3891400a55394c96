package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A path on the database server given in a request. It goes between single quotes in the
 * statement, so it must not be empty or hold a quote.
 */
public class Path {
    private final String path;

    /**
     * @param path the path given
     * @throws BadRequestException if the path is missing or not valid
     */
    public Path(String path) {
        // Only the blank check uses the trimmed value; the quote checks look at the path as given.
        // Both kinds of quote are refused.
        if (path == null || path.trim().isEmpty() || path.indexOf('\'') >= 0 || path.indexOf('"') >= 0) {
            throw new BadRequestException(Reason.reason("path", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidFormatException, "Invalid request parameters", path)));
        }
        // Leading and trailing spaces are dropped, so " /a/b " is kept as "/a/b".
        this.path = path.trim();
    }

    @Override
    public String toString() {
        return path;
    }
}
