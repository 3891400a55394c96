package oracle.dbtools.common.config.db;

import oracle.dbtools.common.DbCommonMessages;

/**
 * Raised when a connect descriptor, or a value meant to replace one of its parameters, is not
 * valid.
 */
public class ConnectDescriptorMutatorException extends Exception {

    public ConnectDescriptorMutatorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the message for a parameter found fewer times than required.
     */
    static String foundNotEnough(final CharSequence descriptor, final ConnectDescriptorMutator.Parameter parameter, final int found,
            final int expected) {
        // The arguments follow the message's placeholder order (descriptor, found, parameter,
        // expected), not the method's parameter order. Swapping them changes the message text.
        return DbCommonMessages.format("CONNDESC_FOUND_NOT_ENOUGH", descriptor, found, parameter, expected);
    }

    /**
     * @return the message for a parameter found another number of times than required.
     */
    static String foundNotExact(final CharSequence descriptor, final ConnectDescriptorMutator.Parameter parameter, final int found,
            final int expected) {
        // This uses the same argument order as foundNotEnough.
        return DbCommonMessages.format("CONNDESC_FOUND_NOT_EXACT", descriptor, found, parameter, expected);
    }

    /**
     * @return the message for a replacement that is not a valid value of the parameter.
     */
    static String invalidReplacement(final CharSequence descriptor, final ConnectDescriptorMutator.Parameter parameter,
            final CharSequence replacement) {
        return DbCommonMessages.format("CONNDESC_INVALID_REPLACEMENT", descriptor, parameter, replacement);
    }

    /**
     * @return the message for a value of the descriptor that is not valid for its parameter.
     */
    static String invalidValue(final CharSequence descriptor, final ConnectDescriptorMutator.Parameter parameter, final CharSequence value) {
        return DbCommonMessages.format("CONNDESC_INVALID_VALUE", descriptor, parameter, value);
    }

    /**
     * The value is kept fixed so serialized instances still deserialize while the fields stay the
     * same.
     */
    private static final long serialVersionUID = -1650278939513931394L;
}
