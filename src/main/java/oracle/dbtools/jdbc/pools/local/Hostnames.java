package oracle.dbtools.jdbc.pools.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.common.util.CommentedLineReader;

/**
 * The host names a pool serves, one a line in the file <code>hostnames</code> of its folder.
 * Comments and blank lines are skipped, and names are kept in lower case.
 */
public final class Hostnames {

    /**
     * Unmodifiable, and in file order because read collects into a LinkedHashSet.
     */
    private final Set<String> hosts;

    private Hostnames(final Set<String> hosts) {
        this.hosts = Collections.unmodifiableSet(hosts);
    }

    @Override
    public boolean equals(final Object obj) {
        // Set equality ignores order, so two files listing the same hosts in different orders are
        // equal.
        return obj instanceof Hostnames && hosts.equals(((Hostnames) obj).hosts);
    }

    @Override
    public int hashCode() {
        return hosts.hashCode();
    }

    /**
     * @return the host names, in lower case.
     */
    public Set<String> hosts() {
        return hosts;
    }

    @Override
    public String toString() {
        return "Hostnames " + hosts;
    }

    /**
     * @param poolFolder the folder of a pool.
     * @return true if the folder has a host names file.
     */
    public static boolean hasHostnames(final Path poolFolder) {
        // Only a regular file counts, so a directory named hostnames does not. The file is not
        // read.
        return Files.isRegularFile(poolFolder.resolve(HOST_NAMES));
    }

    /**
     * @param poolFolder the folder of a pool.
     * @return the host names of its host names file.
     * @throws IOException if the file can't be read.
     */
    public static Hostnames read(final Path poolFolder) throws IOException {
        final Set<String> hosts = new LinkedHashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(poolFolder.resolve(HOST_NAMES), StandardCharsets.UTF_8)) {
            final CommentedLineReader lines = new CommentedLineReader(reader);
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                // Whitespace is trimmed before the blank check, so a line of spaces is skipped.
                final String host = line.trim();
                if (!host.isEmpty()) {
                    // Locale.ROOT keeps lower-casing independent of the default locale. Names
                    // equal after lower-casing collapse into one, at the position of the first.
                    hosts.add(host.toLowerCase(Locale.ROOT));
                }
            }
        }
        // An empty file gives an empty set, not an error.
        return new Hostnames(hosts);
    }

    static final String HOST_NAMES = "hostnames";
}
