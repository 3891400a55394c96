package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A password given in a request, kept as characters. It goes between double quotes in the
 * statement, so it must not be empty, hold a double quote, or be longer than 128 characters.
 */
public class PasswordValidator {
    private static final int MAX_LENGTH = 128;

    private final char[] chars;

    /**
     * @param chars     the password given
     * @param parameter the request parameter that gave it
     * @throws BadRequestException if the password is missing or not valid
     */
    public PasswordValidator(char[] chars, String parameter) {
        // The length is counted in Java chars, not bytes. A double quote would end the quoted
        // password early, so any password holding one is refused.
        if (chars == null || chars.length == 0 || chars.length > MAX_LENGTH || String.valueOf(chars).indexOf('"') >= 0) {
            throw new BadRequestException(Reason.reason(parameter, new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidParameter, "Invalid request parameters", parameter)));
        }
        // The array is kept, not copied, so a caller that clears its own array afterwards also
        // clears the password held here.
        this.chars = chars;
    }

    /**
     * @return the password
     */
    public char[] getChars() {
        return chars;
    }

    /**
     * The password itself is never shown.
     */
    @Override
    public String toString() {
        return "********";
    }
}
