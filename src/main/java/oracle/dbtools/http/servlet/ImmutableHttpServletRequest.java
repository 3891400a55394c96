package oracle.dbtools.http.servlet;

/**
 * A request that does not change; {@link #modify()} starts a builder of a changed copy.
 */
public interface ImmutableHttpServletRequest extends oracle.dbtools.ords.embed.http.ImmutableHttpServletRequest {

    /**
     * This narrows the return type, so callers get this package's HttpServletRequestBuilder.
     */
    @Override
    HttpServletRequestBuilder modify();
}
