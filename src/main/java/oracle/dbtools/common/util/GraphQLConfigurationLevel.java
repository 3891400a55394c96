package oracle.dbtools.common.util;

import oracle.dbtools.common.CommonMessages;

public enum GraphQLConfigurationLevel
{
    ENABLED,DISABLE_GRAPHIQL,DISABLE_ALL;

    private final String normalized;

    private GraphQLConfigurationLevel()
    {
        // Cached lowercase name, e.g. DISABLE_GRAPHIQL becomes "disable_graphiql"; underscores are
        // kept.
        normalized = this.name().toLowerCase();
    }

    public String getNormalizedValue()
    {
        return this.normalized;
    }

    /**
     * Case-insensitive parsing.
     *
     * @param mode
     * @return GraphQLConfigurationLevel
     * @throws IllegalArgumentException Raised when mode is nullOrEmpty
     * @throws IllegalArgumentException Raised when unsupported value is passed in
     */
    public static GraphQLConfigurationLevel from(final String mode)
    {
        if( NullOrEmpty.nullOrEmpty(mode) ) throw new IllegalArgumentException(CommonMessages.getString("ERR_NULL_OR_EMPTY"));
        // Input is uppercased before lookup, so "disable_all" parses; any other name makes valueOf
        // throw IllegalArgumentException.
        return GraphQLConfigurationLevel.valueOf(mode.toUpperCase());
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
