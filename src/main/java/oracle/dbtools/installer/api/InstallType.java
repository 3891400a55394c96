package oracle.dbtools.installer.api;

/**
 * The kinds of work the installer commands do. Each selects its own command line options, prompts
 * and database setup.
 */
public enum InstallType {
    /** Install or upgrade the schema and write the configuration */
    INSTALL,
    /** Install into an autonomous database, connecting through its wallet */
    INSTALL_ADB,
    /** Validate and repair an installed schema */
    INSTALL_REPAIR,
    /** Remove the schema from the database */
    UNINSTALL
}
