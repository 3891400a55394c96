package oracle.dbtools.plugin.api.http.annotations;

/**
 * The prehook policy.
 */
public enum PreHookPolicy {
    /**
     * Enable prehooks.
     */
    ENABLE,
    /**
     * Disable prehooks.
     */
    DISABLE
}
