package oracle.dbtools.cmdline;

import java.nio.file.Path;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The command the user types to run the program, as shown in the help: {@code java -jar} and the
 * archive when the program was started from its archive, else the product's short name.
 */
public class ShellCommand extends CharSequenceMixin {

    private ShellCommand(final String command) {
        super(command);
    }

    /**
     * @param system the running program's state
     * @return the command that runs the program
     */
    public static ShellCommand from(final SystemState system) {
        final String archive = system == null ? null : system.getProperty(ProductHome.ARCHIVE_PATH_PROPERTY);
        if (archive != null) {
            final Path name = system.getPath(archive).getFileName();
            return new ShellCommand(JAVA_JAR + name);
        }
        return new ShellCommand(Version.INSTANCE.getProductAbbreviation());
    }

    private static final String JAVA_JAR = "java -jar ";
    private static final long serialVersionUID = -2215398174529466118L;
}
