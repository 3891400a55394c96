package oracle.dbtools.common.util;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Converts URIs to paths of a file system.
 */
public final class PathURIs {
    private PathURIs(final FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * @return the conversions for paths of the file system (the default file system for
     *         {@code null}).
     */
    public static PathURIs using(final FileSystem fileSystem) {
        return new PathURIs(fileSystem == null ? FileSystems.getDefault() : fileSystem);
    }

    /**
     * @return the path the URI identifies in the file system: a {@code file:} URI, a URI of the
     *         file system's own scheme, or a URI without scheme (a relative or absolute path); empty
     *         for any other URI, or one that is not a legal path.
     */
    public Optional<Path> of(final URI uri) {
        if (uri == null) {
            return Optional.empty();
        }
        final String scheme = uri.getScheme();
        try {
            if (scheme == null) {
                return uri.getPath() == null ? Optional.empty() : Optional.of(fileSystem.getPath(uri.getPath()));
            }
            // The default file system resolves the whole URI through Paths.get, which throws
            // IllegalArgumentException for a file: URI with a query or fragment; that gives an
            // empty result below.
            if (FILE_SCHEME.equalsIgnoreCase(scheme) && fileSystem == FileSystems.getDefault()) {
                return Optional.of(Paths.get(uri));
            }
            if (FILE_SCHEME.equalsIgnoreCase(scheme) && uri.getPath() != null) {
                return Optional.of(fileSystem.getPath(uri.getPath()));
            }
            if (scheme.equalsIgnoreCase(fileSystem.provider().getScheme())) {
                return Optional.of(fileSystem.provider().getPath(uri));
            }
        } catch (IllegalArgumentException e) {
            // InvalidPathException is an IllegalArgumentException, so path text the file system
            // rejects also ends here as empty.
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static final String FILE_SCHEME = "file";

    private final FileSystem fileSystem;
}
