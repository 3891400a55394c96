/*
 * Registers the command-line options each installer action accepts on a Definition, choosing the
 * set from the InstallType fixed at construction. Callers get an instance through
 * builder(type).build() and then call getOptions(definition), which hands the definition to one
 * composer method per type. Each composer chains option(...) calls, each with a name constant, a
 * description looked up in InstallCommandLineMessages by key and, for most options, an
 * OptionArguments kind. Install, repair and uninstall share mainOptions and pdbOptions, while ADB
 * uses its own shorter list. The static sets near the end group the same name constants (all
 * names, connection styles, PDB options) for membership tests.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.installer.api.InstallType;

/**
 * Application options
 */
public class InstallOptions {
    
    /** install type: {@link oracle.dbtools.installer.api.InstallType} */
    private final InstallType installType;

    /** Admin user option */
    public static final String ADMIN_USER_OPTION = "admin-user";
    /** Bequeath connection option */
    public static final String BEQUEATH_CONNECT_OPTION = "bequeath-connect";
    /** Configuration path option */
    public static final String CONFIG = "config";
    /** Config Only option */
    public static final String CONFIG_ONLY_OPTION = "config-only";


    /** DB Only option */
    public static final String DB_ONLY_OPTION = "db-only";
    /** DB connection pool option */
    public static final String DB_POOL_OPTION = "db-pool";
    /** DB custom URL option */
    public static final String DB_CUSTOM_URL_OPTION = "db-custom-url";
    /** DB hostname option */
    public static final String DB_HOSTNAME_OPTION = "db-hostname";
    /** DB port option */
    public static final String DB_PORT_OPTION = "db-port";
    /** DB service name option */
    public static final String DB_SERVICENAME_OPTION = "db-servicename";
    /** DB SID option */
    public static final String DB_SID_OPTION = "db-sid";
    /** DB TNS alias option */
    public static final String DB_TNS_ALIAS_OPTION = "db-tns-alias";
    /** DB TNS directory option */
    public static final String DB_TNS_DIR_OPTION = "db-tns-dir";
    /** DB user option */
    public static final String DB_USER_OPTION = "db-user";

    /** Force option */
    public static final String FORCE_OPTION = "force";


    /** Gateway user option */
    public static final String GATEWAY_USER_OPTION = "gateway-user";
    /** Gateway mode */
    public static final String GATEWAY_MODE_OPTION = "gateway-mode";

    /** Global interactive option */
    public static final String GLOBAL_INTERACTIVE_OPTION = "i";
    
    /** Local proxy user option */
    public static final String LOCAL_PROXY_USER_OPTION = "local-proxy-user";

    /** Interactive */
    public static final String INTERACTIVE_OPTION = "interactive";

    /** Log folder option */
    public static final String LOG_FOLDER_OPTION = "log-folder";


    /** Migrate context option */
    public static final String LEGACY_CONTEXT_OPTION = "legacy-context";
    /** Migrate source config option */
    public static final String LEGACY_CONFIG_OPTION = "legacy-config";

    /** Password via stdin option */
    public static final String PASSWORD_STDIN_OPTION = "password-stdin";
    
    /** PDB skip disable lockdown option */
    public static final String PDB_SKIP_DISABLE_LOCKDOWN_OPTION = "pdb-skip-disable-lockdown";
    
    /** PDB exclude option */
    public static final String PDB_EXCLUDE_OPTION = "pdb-exclude";
    
    /** PDB open readwrite all option */
    public static final String PDB_OPEN_READWRITE_ALL_OPTION = "pdb-open-readwrite-all";

    /** PDB open readwrite option */
    public static final String PDB_OPEN_READWRITE_OPTION = "pdb-open-readwrite";

    /** PDB skip closed option */
    public static final String PDB_SKIP_CLOSED_OPTION = "pdb-skip-closed";

    /** PDB skip readonly option */
    public static final String PDB_SKIP_READONLY_OPTION = "pdb-skip-readonly";

    /** Prompt Password option */
    public static final String PROMPT_PASSWORD = "prompt-password";

    /** Proxy user option */
    public static final String PROXY_USER_OPTION = "proxy-user";
    /** Proxy user tablespace option */
    public static final String PROXY_USER_TABLESPACE_OPTION = "proxy-user-tablespace";
    /** Proxy user temp tablespace option */
    public static final String PROXY_USER_TEMP_TABLESPACE_OPTION = "proxy-user-temp-tablespace";

    /** Schema tablespace option */
    public static final String SCHEMA_TABLESPACE_OPTION = "schema-tablespace";
    /** Schema temp tablespace option */
    public static final String SCHEMA_TEMP_TABLESPACE_OPTION = "schema-temp-tablespace";

    /** Wallet option */
    public static final String WALLET_ZIP_OPTION = "wallet";
    /** Wallet servicename option */
    public static final String WALLET_SERVICE_NAME_OPTION = "wallet-service-name";

    /**
     * Constructor
     * 
     * @param installType install type
     */
    private InstallOptions(InstallType installType) {
        // The type is the only instance state; getOptions switches on it, and pdbOptions reads it
        // again to drop two PDB options for uninstall.
        this.installType = installType;
    }

    /**
     * @param definition definition
     */
    public void getOptions(Definition definition) {
        // Each case adds a fixed set, giving 33 option registrations for INSTALL (14 main, 13
        // install-specific, 6 PDB), 10 for INSTALL_ADB, 20 for INSTALL_REPAIR and 19 for
        // UNINSTALL; switching on a null installType throws NullPointerException.
        switch (installType) {
        case INSTALL:
            installOptions(definition);
            break;
        case INSTALL_ADB:
            adbOptions(definition);
            break;
        case INSTALL_REPAIR:
            repairOptions(definition);
            break;
        case UNINSTALL:
            uninstallOptions(definition);
            break;
        // Any other InstallType value falls through here and leaves the definition unchanged, with
        // no error.
        default:
            break;
        }
    }

    /**
     * Add install options to definition
     */
    private void installOptions(Definition definition) {
        // Install gets the widest set: the shared connection and logging options, then the
        // install-only options such as gateway, legacy and tablespace settings, then all six PDB
        // options, since installType is not UNINSTALL.
        mainOptions(definition);
        installSpecificOptions(definition);
        pdbOptions(definition);
    }

    /**
     * Add repair options to definition.
     * mainOptions(definition), pdbOptions(definition).
     */
    private void repairOptions(Definition definition) {
        // Repair takes the same shared and PDB options as install but none of the install-only
        // ones, so names such as db-user, proxy-user or gateway-mode are not registered for
        // repair.
        mainOptions(definition);
        pdbOptions(definition);
    }

    /**
     * Add uninstall options to definition
     */
    private void uninstallOptions(Definition definition) {
        // Uninstall adds only force on top of the shared options; when pdbOptions runs it sees
        // UNINSTALL and registers four PDB options instead of six.
        mainOptions(definition);
        uninstallSpecificOptions(definition);
        pdbOptions(definition);
    }

    /**
     * Add ADB options to definition
     */
    private void adbOptions(Definition definition) {
        // The ADB list is built on its own rather than from mainOptions, so it has no host, port,
        // service name, SID, TNS, custom URL or bequeath options; it registers wallet with a FILE
        // argument and wallet-service-name with a STRING instead. admin-user, db-user,
        // gateway-user and prompt-password repeat registrations also made by other composers, and
        // interactive keeps its short form i here too.
        definition
            .option(Option.builder(ADMIN_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_ADMIN_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(DB_POOL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"),
                OptionArguments.DB_POOL))
            .option(Option.builder(DB_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(GATEWAY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_GATEWAY_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(INTERACTIVE_OPTION, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"))
                .abbrev(GLOBAL_INTERACTIVE_OPTION))
            .option(Option.builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
                OptionArguments.FOLDER))
            .option(Option.builder(PASSWORD_STDIN_OPTION, InstallCommandLineMessages.from("DESCRIP_PASSWORD_STDIN_OPTION")))
            .option(Option.builder(PROMPT_PASSWORD, InstallCommandLineMessages.from("DESCRIP_PROMPT_PASSWORD")))
            .option(Option.builder(WALLET_SERVICE_NAME_OPTION, InstallCommandLineMessages.from("DESCRIP_WALLET_SERVICE_NAME_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(WALLET_ZIP_OPTION, InstallCommandLineMessages.from("DESCRIP_WALLET_ZIP_OPTION"),
                OptionArguments.FILE));
    }

    /**
     * Add main options to definition
     */
    private void mainOptions(Definition definition) {
        // Shared by install, repair and uninstall, 14 options in all. db-port is registered with
        // an INT argument kind, db-tns-dir and log-folder with FOLDER, db-custom-url with DB_URL
        // and db-pool with DB_POOL, while bequeath-connect, local-proxy-user and password-stdin
        // carry no argument kind. interactive is also given the abbreviation i, the value of
        // GLOBAL_INTERACTIVE_OPTION.
        definition
            .option(Option.builder(ADMIN_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_ADMIN_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(BEQUEATH_CONNECT_OPTION, InstallCommandLineMessages.from("DESCRIP_BEQUEATH_CONNECT_OPTION")))
            .option(Option.builder(DB_POOL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"),
                OptionArguments.DB_POOL))
            .option(Option.builder(DB_CUSTOM_URL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_CUSTOM_URL_OPTION"),
                OptionArguments.DB_URL))
            .option(Option.builder(DB_HOSTNAME_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_HOSTNAME_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(DB_PORT_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_PORT_OPTION"),
                OptionArguments.INT))
            .option(Option.builder(DB_SERVICENAME_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_SERVICENAME_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(DB_SID_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_SID_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(DB_TNS_ALIAS_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_TNS_ALIAS_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(DB_TNS_DIR_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_TNS_DIR_OPTION"),
                OptionArguments.FOLDER))
            .option(Option.builder(INTERACTIVE_OPTION, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"))
                .abbrev(GLOBAL_INTERACTIVE_OPTION))
            .option(Option.builder(LOCAL_PROXY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOCAL_PROXY_USER_OPTION")))
            .option(Option.builder(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
                OptionArguments.FOLDER))
            .option(Option.builder(PASSWORD_STDIN_OPTION, InstallCommandLineMessages.from("DESCRIP_PASSWORD_STDIN_OPTION")));
    }

    /**
     * Add install-specific options to definition
     */
    private void installSpecificOptions(Definition definition) {
        // Install-only options, 13 in all; none of these names is also registered by mainOptions
        // or pdbOptions, so an install definition receives each name once. proxy-user carries no
        // argument kind while the two proxy tablespace options take STRING, legacy-config takes
        // FOLDER and gateway-mode takes GATEWAY_MODE.
        definition
            .option(Option.builder(CONFIG_ONLY_OPTION, InstallCommandLineMessages.from("DESCRIP_CONFIG_ONLY_OPTION")))
            .option(Option.builder(DB_ONLY_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_ONLY_OPTION")))
            .option(Option.builder(DB_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(GATEWAY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_GATEWAY_USER_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(GATEWAY_MODE_OPTION, InstallCommandLineMessages.from("DESCRIP_GATEWAY_MODE_OPTION"),
                OptionArguments.GATEWAY_MODE))
            .option(Option.builder(LEGACY_CONTEXT_OPTION, InstallCommandLineMessages.from("DESCRIP_MIGRATE_CONTEXT_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(LEGACY_CONFIG_OPTION, InstallCommandLineMessages.from("DESCRIP_MIGRATE_SOURCE_CONFIG_OPTION"),
                OptionArguments.FOLDER))
            .option(Option.builder(PROMPT_PASSWORD, InstallCommandLineMessages.from("DESCRIP_PROMPT_PASSWORD")))
            .option(Option.builder(PROXY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_OPTION")))
            .option(Option.builder(PROXY_USER_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_TABLESPACE_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(PROXY_USER_TEMP_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(SCHEMA_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_SCHEMA_TABLESPACE_OPTION"),
                OptionArguments.STRING))
            .option(Option.builder(SCHEMA_TEMP_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION"),
                OptionArguments.STRING));
    }

    /**
     * Add uninstall-specific options to definition
     */
    private void uninstallSpecificOptions(Definition definition) {
        // force is the only uninstall-specific option and is registered with a name and
        // description only.
        definition
            .option(Option.builder(FORCE_OPTION, InstallCommandLineMessages.from("DESCRIP_FORCE_OPTION")));
    }

    /**
     * Add PDB options to definition
     */
    private void pdbOptions(Definition definition) {
        // These four options are registered for install, repair and uninstall alike; pdb-exclude
        // and pdb-open-readwrite take LIST arguments, while pdb-open-readwrite-all and
        // pdb-skip-disable-lockdown carry no argument kind. ADB never calls this method, so it
        // gets no PDB options.
        definition
            .option(Option.builder(PDB_EXCLUDE_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_EXCLUDE_OPTION"),
                OptionArguments.LIST))
            .option(Option.builder(PDB_OPEN_READWRITE_ALL_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION")))
            .option(Option.builder(PDB_OPEN_READWRITE_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_OPEN_READWRITE_OPTION"),
                OptionArguments.LIST))
            .option(Option.builder(PDB_SKIP_DISABLE_LOCKDOWN_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_SKIP_DISABLE_LOCKDOWN_OPTION")));
        // Only install and repair reach this branch, as uninstall is the one other caller; for
        // uninstall the skip-closed and skip-readonly options are left out, although the static
        // PDB_OPTIONS set still lists both regardless of type.
        if (installType != InstallType.UNINSTALL) {
            // Both options here are registered without an argument kind, bringing the PDB count
            // from four to six.
            definition
                .option(Option.builder(PDB_SKIP_CLOSED_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_SKIP_CLOSED_OPTION")))
                .option(Option.builder(PDB_SKIP_READONLY_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_SKIP_READONLY_OPTION")));
        }
    }

    /** options */
    public static final Set<String> OPTIONS = Immutables.<String>sets().builder()
        .add(Iterables.iterable(ADMIN_USER_OPTION, BEQUEATH_CONNECT_OPTION, CONFIG, CONFIG_ONLY_OPTION,
            DB_CUSTOM_URL_OPTION, DB_HOSTNAME_OPTION, DB_ONLY_OPTION, DB_POOL_OPTION, DB_PORT_OPTION,
            DB_SERVICENAME_OPTION, DB_SID_OPTION, DB_TNS_ALIAS_OPTION, DB_TNS_DIR_OPTION, DB_USER_OPTION,
            FORCE_OPTION, GATEWAY_USER_OPTION, GATEWAY_MODE_OPTION, GLOBAL_INTERACTIVE_OPTION, INTERACTIVE_OPTION,
            LEGACY_CONTEXT_OPTION, LEGACY_CONFIG_OPTION, LOCAL_PROXY_USER_OPTION, LOG_FOLDER_OPTION,
            PASSWORD_STDIN_OPTION, PDB_EXCLUDE_OPTION, PDB_OPEN_READWRITE_ALL_OPTION, PDB_OPEN_READWRITE_OPTION,
            PDB_SKIP_CLOSED_OPTION, PDB_SKIP_DISABLE_LOCKDOWN_OPTION, PDB_SKIP_READONLY_OPTION, PROMPT_PASSWORD,
            PROXY_USER_OPTION, PROXY_USER_TABLESPACE_OPTION, PROXY_USER_TEMP_TABLESPACE_OPTION,
            SCHEMA_TABLESPACE_OPTION, SCHEMA_TEMP_TABLESPACE_OPTION, WALLET_ZIP_OPTION, WALLET_SERVICE_NAME_OPTION))
        .build();

    /** connection options */
    public static final Set<String> CONNECTION_OPTIONS = Immutables.<String>sets().builder()
        .add(Iterables.iterable(DB_HOSTNAME_OPTION, DB_PORT_OPTION, DB_SERVICENAME_OPTION, DB_SID_OPTION, DB_TNS_ALIAS_OPTION, DB_TNS_DIR_OPTION, DB_CUSTOM_URL_OPTION))
        .build();
  /** Basic Connection Options */
  public static final Set<String> BASIC_CONN_OPTIONS = Immutables.<String>sets().builder()
      .add(Iterables.iterable(DB_HOSTNAME_OPTION, DB_PORT_OPTION, DB_SERVICENAME_OPTION, DB_SID_OPTION))
      .build();
  /** TNS Connection Options */
  public static final Set<String> TNS_CONN_OPTIONS = Immutables.<String>sets().builder()
      .add(Iterables.iterable(DB_TNS_ALIAS_OPTION, DB_TNS_DIR_OPTION))
      .build();
  /** Custom URL Connection Options */
  public static final Set<String> CUSTOM_URL_CONN_OPTIONS = Immutables.<String>sets().builder()
      .add(Iterables.iterable(DB_CUSTOM_URL_OPTION))
      .build();
    /** PDB options */
    public static final Set<String> PDB_OPTIONS = Immutables.<String>sets().builder()
        .add(Iterables.iterable(LOCAL_PROXY_USER_OPTION, PDB_EXCLUDE_OPTION, PDB_OPEN_READWRITE_ALL_OPTION, PDB_OPEN_READWRITE_OPTION, PDB_SKIP_DISABLE_LOCKDOWN_OPTION, PDB_SKIP_CLOSED_OPTION, PDB_SKIP_READONLY_OPTION))
        .build();

    /**
     * Create a Builder object.
     * 
     * @param action action type
     * @return Builder object
     */
    public static Builder builder(InstallType action) {
        // The action is passed on without any check, so a null type is only noticed later when
        // getOptions switches on it.
        return new Builder(action);
    }

    /**
     * A builder class for creating a Installation Options object
     */
    public static class Builder {
        /** action type */
        private final InstallType action;

        /**
         * Constructor.
         * 
         * @param action action type
         */
        Builder(InstallType action) {
            // The builder has no setters, so the type given to builder(action) is the only value
            // it carries into build().
            this.action = action;
        }

        /**
         * Builds the InstallOptions object
         * 
         * @return InstallOptions object
         */
        public InstallOptions build() {
            // Each call returns a new InstallOptions; the outer constructor is private and this
            // constructor is package-private, so code outside the package obtains instances only
            // through builder(action).build().
            return new InstallOptions(action);
        }
    }
}
