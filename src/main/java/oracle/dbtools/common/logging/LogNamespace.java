package oracle.dbtools.common.logging;

/**
 * The names of the {@link java.util.logging.Logger}s that the program logs to.
 */
public enum LogNamespace {
    /**
     * The program's messages.
     */
    PRODUCT("oracle.dbtools"),
    /**
     * The timing of the program's work.
     */
    TIMING("oracle.dbtools.timing");

    private LogNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * The logger name.
     *
     * @return the name.
     */
    public String namespace() {
        // The dotted names make TIMING's logger a child of PRODUCT's, so by default it uses
        // PRODUCT's level and handlers.
        return namespace;
    }

    private final String namespace;
}
