package oracle.dbtools.plugin.api.http.annotations;

/**
 * The node mapping policy.
 */
public enum NodeMappingPolicy {
    /**
     * Node mapping is allowed.
     */
    ALLOWED,
    /**
     * Node mapping is not allowed.
     */
    NOT_ALLOWED
}
