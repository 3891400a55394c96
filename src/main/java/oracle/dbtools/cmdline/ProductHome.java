package oracle.dbtools.cmdline;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.launcher.executable.jar.ExecutableJarEntrypoint;

/**
 * The folder the product is installed in: the folder holding the archive the program was started
 * from, or, when it runs from unpacked classes, the folder holding them.
 */
public class ProductHome {

    private ProductHome(final Path productHome) {
        this.productHome = productHome;
    }

    /**
     * @param system the running program's state
     * @return the product home of the running program
     */
    public static ProductHome of(final SystemState system) {
        final String archive = system.getProperty(ARCHIVE_PATH_PROPERTY);
        if (archive != null) {
            return new ProductHome(system.getPath(archive).toAbsolutePath().getParent());
        }
        return new ProductHome(codeLocation(system));
    }

    /**
     * @param system the running program's state
     * @return the archive the program was started from, if it was started from one
     */
    public static Optional<Path> archive(final SystemState system) {
        final String archive = system.getProperty(ARCHIVE_PATH_PROPERTY);
        return archive == null ? Optional.empty() : Optional.of(system.getPath(archive).toAbsolutePath());
    }

    /**
     * @return the folder the product is installed in
     */
    public Path productHome() {
        return productHome;
    }

    /**
     * The arguments the command line is parsed from.
     *
     * @param args the arguments given to the program
     * @return the arguments to parse
     */
    public List<String> validate(final List<String> args) {
        return new ArrayList<>(args);
    }

    @Override
    public String toString() {
        return productHome.toString();
    }

    private static Path codeLocation(final SystemState system) {
        final CodeSource codeSource = ProductHome.class.getProtectionDomain().getCodeSource();
        final URL location = codeSource == null ? null : codeSource.getLocation();
        if (location != null) {
            try {
                final Path path = Paths.get(location.toURI()).toAbsolutePath();
                return Files.isRegularFile(path) ? path.getParent() : path;
            } catch (final URISyntaxException | IllegalArgumentException e) {
                // not a file location, fall back to the working folder
            }
        }
        return system.getPath(".").toAbsolutePath().normalize();
    }

    private final Path productHome;

    /**
     * Set by {@link ExecutableJarEntrypoint} to the path of the archive the program was started
     * from.
     */
    static final String ARCHIVE_PATH_PROPERTY = ExecutableJarEntrypoint.class.getPackageName() + ".path";
}
