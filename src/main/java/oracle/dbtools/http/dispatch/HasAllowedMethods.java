package oracle.dbtools.http.dispatch;

/**
 * The score of a request for a resource that exists but does not handle the request's method.
 */
public interface HasAllowedMethods {

    /**
     * @return the methods the resource handles
     */
    Iterable<String> allowedMethods();
}
