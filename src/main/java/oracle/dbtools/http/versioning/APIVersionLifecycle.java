package oracle.dbtools.http.versioning;

/**
 * Where a version of an API is in its life.
 */
public enum APIVersionLifecycle {
    /** The version in use, the latest */
    ACTIVE,
    /** A version still served, until its termination date */
    DEPRECATED
}
