package oracle.dbtools.common.util;

import oracle.dbtools.common.CommonMessages;

/**
 * Thrown when a form field that must be given is missing or empty.
 */
public class MissingFormFieldException extends IllegalArgumentException {
    public MissingFormFieldException(final String missingField) {
        // The field name is also kept on its own, so callers need not parse the message.
        super(CommonMessages.format(CommonMessages.FormFields_0, missingField));
        this.missingField = missingField;
    }

    /**
     * @return the name of the missing field.
     */
    public String missingField() {
        return missingField;
    }

    /**
     * A fixed serialVersionUID keeps the serialized form stable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String missingField;
}
