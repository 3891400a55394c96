package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resolves paths against a root URI, refusing those that lead outside of it (such as
 * {@code ../secret}).
 */
public final class URISandbox {
    private URISandbox(final URI root) {
        // The root path gains a trailing slash, so resolution keeps its last segment and the
        // prefix check compares whole segments: "/data" becomes "/data/".
        final String path = root.getPath() == null || root.getPath().isEmpty() ? "/" : root.getPath();
        this.root = root.resolve(path.endsWith("/") ? path : path + "/").normalize();
    }

    /**
     * @return the sandbox of the root URI.
     */
    public static URISandbox sandbox(final URI root) {
        return new URISandbox(root);
    }

    /**
     * @return the URI the path denotes within the root (a path starting with {@code /} is taken
     *         from the root too), or {@code null} when it lies outside of the root or is not a
     *         legal path.
     */
    public URI uri(final String path) {
        String relative = path;
        // Leading slashes are stripped, so a path such as "/x" is taken below the root instead of
        // replacing the root's path.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        final URI resolved;
        try {
            // The multi-argument URI constructor quotes illegal characters instead of failing, and
            // normalize removes "." and ".." segments where it can.
            resolved = root.resolve(new URI(null, null, relative, null)).normalize();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        final String resolvedPath = resolved.getPath();
        // normalize can leave ".." segments it cannot remove. Any that remain, a path outside the
        // root, or a change of scheme or authority all reject the path.
        if (resolvedPath == null || !resolvedPath.startsWith(root.getPath()) || resolvedPath.contains("/../")
                || resolvedPath.endsWith("/..") || !sameServer(resolved)) {
            return null;
        }
        return resolved;
    }

    @Override
    public String toString() {
        return "URISandbox [" + root + "]";
    }

    private boolean sameServer(final URI resolved) {
        return java.util.Objects.equals(root.getScheme(), resolved.getScheme())
                && java.util.Objects.equals(root.getRawAuthority(), resolved.getRawAuthority());
    }

    private final URI root;
}
