package oracle.dbtools.dispatch;

/**
 * The kinds of resources that dispatchers serve, from the weakest claim on a request to the
 * strongest: when two dispatchers match a request, the one serving the stronger kind wins.
 */
public enum DispatchableResourceType {
    /** A built-in resource that only answers paths no other resource claims. */
    BUILT_IN_OVERLAPPING_RESOURCE,
    /** A resource that users define or enable. */
    USER_ENABLED_RESOURCE,
    /** A resource that the product itself defines. */
    BUILT_IN_RESOURCE
}
