package oracle.dbtools.common.util;

import oracle.dbtools.common.CommonMessages;

public enum GatewayMode
{
    DISABLED, DIRECT, PROXIED;

    private final String normalized;

    private GatewayMode()
    {
        // Lowercase form is computed once per constant, e.g. PROXIED gives "proxied".
        normalized = name().toLowerCase();
    }

    public String getNormalizedValue()
    {
        return this.normalized;
    }

    /**
     * Case-insensitive parsing.
     *
     * @param mode
     * @return GatewayMode
     * @throws IllegalArgumentException Raised when mode is nullOrEmpty
     * @throws IllegalArgumentException Raised when unsupported value is passed in
     */
    public static GatewayMode from(final String mode)
    {
        if( NullOrEmpty.nullOrEmpty(mode) ) throw new IllegalArgumentException(CommonMessages.getString("ERR_NULL_OR_EMPTY"));
        // Input is uppercased before lookup; an unknown name makes valueOf throw
        // IllegalArgumentException, the same type as the empty-input failure.
        return GatewayMode.valueOf(mode.toUpperCase());
    }

    /**
     * Normalize to lowercase.
     * @param mode
     * @return String
     */
    public static String normalize(final String mode)
    {
        return from(mode).normalized;
    }
}
