package oracle.dbtools.jdbc.pools.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.util.CommentedLineReader;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The base paths a pool serves, one a line in the file <code>paths</code> of its folder. Comments
 * and blank lines are skipped; a leading slash is optional.
 */
public final class Paths {

    private final Set<String> paths;

    private Paths(final Set<String> paths) {
        // The view keeps the file's order through the LinkedHashSet, and a path given twice
        // appears once.
        this.paths = Collections.unmodifiableSet(paths);
    }

    @Override
    public boolean equals(final Object obj) {
        // Set equality ignores order, so the same paths in a different order compare equal.
        return obj instanceof Paths && paths.equals(((Paths) obj).paths);
    }

    @Override
    public int hashCode() {
        return paths.hashCode();
    }

    /**
     * @return the base paths, without a leading slash.
     */
    public Set<String> paths() {
        return paths;
    }

    @Override
    public String toString() {
        return "Paths " + paths;
    }

    /**
     * @param poolFolder the folder of a pool.
     * @return true if the folder has a paths file.
     */
    public static boolean hasPaths(final Path poolFolder) {
        // Only a regular file counts. A directory named "paths" does not.
        return Files.isRegularFile(poolFolder.resolve(PATHS));
    }

    /**
     * @param poolFolder the folder of a pool.
     * @param log where paths that are not valid are reported.
     * @return the base paths of its paths file.
     * @throws IOException if the file can't be read.
     */
    public static Paths read(final Path poolFolder, final Log log) throws IOException {
        final Set<String> paths = new LinkedHashSet<>();
        final Path file = poolFolder.resolve(PATHS);
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final CommentedLineReader lines = new CommentedLineReader(reader);
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String path = line.trim();
                // All leading and trailing slashes are removed, and inner ones are kept. For
                // example "//a/b/" becomes "a/b".
                while (path.startsWith("/")) {
                    path = path.substring(1);
                }
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                if (path.isEmpty()) {
                    // A line made only of slashes, such as "/", is warned about. A blank line is
                    // skipped silently.
                    if (!line.trim().isEmpty()) {
                        log.warning("The path: " + line.trim() + " in: " + file + " is not a base path and will be ignored");
                    }
                    continue;
                }
                // Normalized duplicates collapse, so "/a" and "a/" add one entry.
                paths.add(path);
            }
        }
        return new Paths(paths);
    }

    static final String PATHS = "paths";
}
