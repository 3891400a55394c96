package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * The name of a database user given in a request: a letter followed by letters, digits, "_", "$"
 * and "#", at most 128 characters. Any other name is a bad request.
 */
public class SchemaNameValidator {
    /**
     * One leading letter plus up to 127 more gives the 128-character limit.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}");

    private final String name;

    /**
     * @param name      the name given
     * @param parameter the request parameter that gave it
     * @throws BadRequestException if the name is missing or not valid
     */
    public SchemaNameValidator(String name, String parameter) {
        // matches() needs the whole name to fit the pattern, so a space at either end makes it
        // fail.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new BadRequestException(Reason.reason(parameter, new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidParameter, "Invalid request parameters", parameter)));
        }
        // The case is kept as given, not folded.
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
