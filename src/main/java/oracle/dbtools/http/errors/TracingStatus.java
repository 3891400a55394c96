package oracle.dbtools.http.errors;

/**
 * Whether error responses show the diagnostic trace of the request.
 */
public enum TracingStatus {
    DISABLED,
    ENABLED;

    /**
     * @param enabled whether tracing is on
     * @return ENABLED or DISABLED
     */
    public static TracingStatus of(boolean enabled) {
        // Lets a boolean setting be passed where the enum is expected.
        return enabled ? ENABLED : DISABLED;
    }
}
