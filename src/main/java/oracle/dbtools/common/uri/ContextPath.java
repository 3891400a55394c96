package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The context path an application is deployed at, as {@link ContextPaths} normalizes it: a
 * leading separator and no trailing one, for example {@code /app}, or the empty string for the
 * root.
 */
public final class ContextPath {

    /**
     * Package-private, so the path arrives already normalized and is assumed non-null.
     */
    ContextPath(final String path) {
        this.path = path;
    }

    /**
     * @return the context path, {@code ""} for the root
     */
    public String path() {
        return path;
    }

    /**
     * The path of a URL below this context path.
     *
     * @param url a URL of the application
     * @return the URL's path after the context path, {@code ""} when it is the context path
     *         itself, or {@code null} when the URL is not below the context path
     */
    public String path(final URI url) {
        // A URI with no path counts as the empty path, which only the root context path ""
        // matches.
        final String urlPath = url.getRawPath() == null ? "" : url.getRawPath();
        if (!urlPath.startsWith(path)) {
            return null;
        }
        final String below = urlPath.substring(path.length());
        // The separator check stops "/application" from matching context "/app". With "/app", the
        // URL path "/app/x" gives "/x", and "/appx" gives null.
        return below.isEmpty() || below.startsWith(SEPARATOR) ? below : null;
    }

    /**
     * The URI of this context path on the server that a request addressed, ending with a
     * separator, so that the request's path can be relativized against it.
     *
     * @param request the URI of a request
     * @return the URI of the context path, for example {@code http://host:8080/app/}
     */
    public URI uri(final URI request) {
        try {
            // Query and fragment are dropped. For the root, "" plus "/" gives "/".
            return new URI(request.getScheme(), request.getRawAuthority(), path + SEPARATOR, null, null);
        } catch (final URISyntaxException e) {
            // The checked exception is turned into an unchecked one carrying the request text.
            throw new IllegalArgumentException(request.toString(), e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ContextPath && path.equals(((ContextPath) obj).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;

    private static final String SEPARATOR = "/";
}
