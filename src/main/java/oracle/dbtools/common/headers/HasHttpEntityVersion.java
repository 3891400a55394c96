package oracle.dbtools.common.headers;

/**
 * Something that tells the version of the HTTP entity it came from.
 */
public interface HasHttpEntityVersion {
    /**
     * @return the version, {@link HttpEntityVersion#NO_VERSION} when unknown.
     */
    HttpEntityVersion entityVersion();
}
