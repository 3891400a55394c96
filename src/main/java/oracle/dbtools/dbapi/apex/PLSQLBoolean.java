package oracle.dbtools.dbapi.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A flag of a request, as PL/SQL writes a boolean: TRUE or FALSE. The statements compare the
 * bound text with 'TRUE'.
 */
public class PLSQLBoolean {
    private final boolean value;

    public PLSQLBoolean(boolean value) {
        this.value = value;
    }

    /**
     * @param value true, false, yes, no, y or n, in any case
     * @throws BadRequestException for any other text
     */
    public PLSQLBoolean(String value) {
        // Trimming before the comparison accepts " Yes " as true. Blank text becomes "" and is
        // rejected. The Builder setters never pass null here.
        String text = value.trim().toLowerCase();
        if ("true".equals(text) || "yes".equals(text) || "y".equals(text)) {
            this.value = true;
        } else if ("false".equals(text) || "no".equals(text) || "n".equals(text)) {
            this.value = false;
        } else {
            // The message carries the text exactly as given, before trimming.
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidParameter, "Invalid request parameters", value)));
        }
    }

    /**
     * @return the flag
     */
    public boolean getValue() {
        return value;
    }

    /**
     * @return TRUE or FALSE
     */
    @Override
    public String toString() {
        return value ? "TRUE" : "FALSE";
    }
}
