package oracle.dbtools.common.environment;

import java.nio.file.Path;

import oracle.dbtools.common.install.VersionNumber;

/**
 * An Oracle Home: a folder holding an installed release of the database software.
 */
public interface OracleHome {

    /**
     * Whether this is the home named by the ORACLE_HOME environment variable.
     *
     * @return true if it is the default home.
     */
    boolean isDefault();

    /**
     * Whether the database server is installed in this home.
     *
     * @return true for a database home.
     */
    boolean isDatabaseHome();

    /**
     * Whether this is a read-only home, whose files that change (configuration, logs, spfiles)
     * are kept in its Oracle Base Home instead.
     *
     * @return true for a read-only home.
     */
    boolean isReadOnlyHome();

    /**
     * The name of the home in the Central Inventory.
     *
     * @return the name.
     */
    String name();

    /**
     * The folder holding the files of this home that change: the Oracle Base Home of a read-only
     * home, else the home itself.
     *
     * @return the path.
     */
    Path oracleBaseHome();

    /**
     * The folder of the home.
     *
     * @return the path.
     */
    Path path();

    /**
     * The release installed in the home.
     *
     * @return the version.
     */
    VersionNumber version();
}
