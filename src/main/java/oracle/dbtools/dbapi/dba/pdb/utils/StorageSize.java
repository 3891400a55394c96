package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A storage size given in a request, as the statement takes it: a number of bytes, optionally
 * followed by K, M, G, T, P or E, such as "500M" or "2G". No size (null) is kept as none, for
 * unlimited storage.
 */
public class StorageSize {
    private static final Pattern SIZE = Pattern.compile("[0-9]+[KMGTPE]?");

    private final String size;

    /**
     * @param size the size given, or null
     * @throws BadRequestException if the size is not valid
     */
    public StorageSize(String size) {
        // The value is trimmed and upper-cased before the check, so " 500m " is kept as "500M". An
        // empty or blank string becomes "", which fails the pattern, unlike null.
        String value = size == null ? null : size.trim().toUpperCase();
        if (value != null && !SIZE.matcher(value).matches()) {
            // The error shows the size as it was given, not the trimmed value.
            throw new BadRequestException(Reason.reason("storage", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidFormatException, "Invalid request parameters", size)));
        }
        this.size = value;
    }

    /**
     * @return the size, or null when none was given
     */
    @Override
    public String toString() {
        // This returns null itself, not the text "null", when no size was given.
        return size;
    }
}
