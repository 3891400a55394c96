/*
 * Checks installer command-line options before an install runs and reports every problem in one
 * log entry. isValidOptions runs each private check in turn against the option map held by the
 * instance. Each check returns null, or a message that is appended to a shared buffer. Instances
 * come only from Builder, which supplies an empty map when no options are given, so the checks
 * never see a null map. Migrate validation is also exposed as static methods so callers can run it
 * without building an instance.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ProductHome;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

public class ValidateOptions {

    /**
     * Private so that construction goes through Builder, which replaces a null option map with an
     * empty one.
     */
    private ValidateOptions(Log log, Map<String, String> cmdLineOptions) {
        this.log = log;
        this.cmdLineOptions = cmdLineOptions;
    }

    /**
     * Runs every check without stopping at the first failure, so one run reports all errors
     * together. Returns false and logs the joined text as severe when any check produced a
     * message. Exceptions from the log-folder check that its own catch does not handle are passed
     * on to the caller.
     */
    public boolean isValidOptions() throws Exception {

        StringBuilder errors = new StringBuilder(20);
        String errMsg = null;

        // check db-pool
        boolean hasDbPool = cmdLineOptions.containsKey("db-pool");
        // The pool name is checked only when the key is present. A key given with an empty value
        // still fails, with a missing-value message.
        if (hasDbPool) {
            errMsg = validateDbPoolName();
            if (!NullOrEmpty.nullOrEmpty(errMsg)) {
                errors.append(errMsg);
            }
        }

        // check db connections option
        errMsg = validateConnectionOptions();
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }
        
        errMsg = validateContainerOptions();
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }

        // check gateway.mode
        errMsg = validatePlSqlGatewayOptions();
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }
        
        // check migrate option
        errMsg = validateMigrateOptions(log, cmdLineOptions);
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }

        //Check logfolder
        errMsg = validateLogFolderOption();
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }

        //Check interactive or invalid options
        errMsg = validateInteractiveOptions();
        if (!NullOrEmpty.nullOrEmpty(errMsg)) {
            errors.append(errMsg);
        }

        if (errors.length() > 0) {
            showErrorMessages(errors.toString());
            return false;
        } else {
            return true;
        }

    }
    
    /**
     * Modes are compared case-insensitively, and an absent or empty mode is accepted. An unknown
     * mode returns at once without the user checks. Each later check overwrites errMsg, so when
     * several rules fail only the last message is returned.
     */
    private String validatePlSqlGatewayOptions() {
        String errMsg = null;
        String gatewayUser = cmdLineOptions.get("gateway-user");
        String gatewayMode = cmdLineOptions.get("gateway-mode");
        String dbUser = cmdLineOptions.get("db-user");
        if (NullOrEmpty.nullOrEmpty(gatewayMode)) {
            // no mode given
        } else if ("proxied".equalsIgnoreCase(gatewayMode)) {
            // valid mode
        } else if ("direct".equalsIgnoreCase(gatewayMode)) {
            // valid mode
        } else if ("disabled".equalsIgnoreCase(gatewayMode)) {
            // valid mode
        } else {
            return InstallCommandLineMessages.format("ERR_GATEWAY_MODE_INVALID", gatewayMode)+NEW_LINE;
        }
        
        // A gateway user is required only for direct or proxied mode. The reserved names are
        // rejected whatever the mode.
        if (NullOrEmpty.nullOrEmpty(gatewayUser)) {
            if ("direct".equalsIgnoreCase(gatewayMode) || "proxied".equalsIgnoreCase(gatewayMode)) {
            	errMsg = InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", gatewayMode)+NEW_LINE;
            }
        } else {
            if ("ORDS_PUBLIC_USER".equalsIgnoreCase(gatewayUser) || "SYS".equalsIgnoreCase(gatewayUser) || "SYSTEM".equalsIgnoreCase(gatewayUser)) {
            	errMsg = InstallCommandLineMessages.format("ERR_GATEWAY_USER_INVALD", gatewayUser)+NEW_LINE;
            }
        }
        
        // In direct mode any db-user is rejected. For example, --gateway-mode direct --db-user SYS
        // ends with the direct-mode message, because it is assigned after the SYS message.
        if (!NullOrEmpty.nullOrEmpty(dbUser)) {
            if ("SYS".equalsIgnoreCase(dbUser) || "SYSTEM".equalsIgnoreCase(dbUser)) {
            	errMsg = InstallCommandLineMessages.format("ERR_DB_USER_INVALD", dbUser)+NEW_LINE;
            }
            if ("direct".equalsIgnoreCase(gatewayMode) && !NullOrEmpty.nullOrEmpty(dbUser)) {
            	errMsg = InstallCommandLineMessages.format("ERR_GATEWAY_INVALID_DIRECT_DB_USER", dbUser)+NEW_LINE;
            }
            
        }
        return errMsg;
    }

    private String validateDbPoolName() {
        String dbPoolName = cmdLineOptions.get("db-pool");
        String errMsg = null;
        if (NullOrEmpty.nullOrEmpty(dbPoolName)) {
            errMsg = InstallCommandLineMessages.format("ERR_MISSING_VALUE", "db-pool")+NEW_LINE;
        } else {
            // The name is checked by the same validator used for the DB_POOL argument type, and
            // that validator's message is passed through unchanged.
            Validator.ValidateRespond resp = CommandLineInterface.Argument.Type.DB_POOL.validate(dbPoolName);
            if (!resp.isValid()) {
                errMsg = resp.getMessage() + NEW_LINE;
            }
        }

        return errMsg;
    }

    /**
     * Only applies outside interactive mode. Each connection family counts as at most one,
     * whatever number of its options is given. For example, --db-hostname with --db-port gives
     * 1+0+0 and passes, but --db-hostname with --db-tns-alias gives 1+1+0 and is reported as mixed
     * types.
     */
    private String validateConnectionOptions() {
        boolean interactive = InstallUtils.isInteractiveMode(cmdLineOptions);
        String errMsg = null;

        if (!interactive) {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = cmdLineOptions.keySet();
            int basic = 0;
            int tns = 0;
            int custom = 0;
            for (String name : keys) {
                if (BASIC_CONN_OPTIONS.contains(name)) {
                    basic = 1;
                } else if (TNS_CONN_OPTIONS.contains(name)) {
                    tns = 1;
                } else if ("db-custom-url".equals(name)) {
                    custom = 1;
                }
            }
            int connTypeTotal = basic + custom + tns;
            if (connTypeTotal > 1) {
                sb.append(InstallCommandLineMessages.getString("ERR_CONN_DIFFERENT_TYPES")).append(NEW_LINE);
            }

            //validate basic connection option
            boolean hasService = cmdLineOptions.containsKey("db-servicename");
            boolean hasSID = cmdLineOptions.containsKey("db-sid");

            if (hasService && hasSID) {
                sb.append(InstallCommandLineMessages.getString("ERR_DB_SERVICNAME_SID")).append(NEW_LINE);
            }

            if (sb.length() > 0) {
                errMsg = sb.toString();
            }
        }
        return errMsg;
    }
    
    private String validateContainerOptions() {
        
        String errMsg = null;
        // The all-PDBs read-write option conflicts with any of the three narrower PDB options, and
        // one message covers every combination.
        if (cmdLineOptions.containsKey("pdb-open-readwrite-all") && 
                (cmdLineOptions.containsKey("pdb-open-readwrite")||
                        cmdLineOptions.containsKey("pdb-skip-closed") ||
                        cmdLineOptions.containsKey("pdb-skip-readonly"))) {
            errMsg = InstallCommandLineMessages.getString("ERR_PDB_OPTION_CONTRADICTORY") + NEW_LINE;
        }
        
        return errMsg;
    }

    /**
     * Static wrapper that returns true exactly when validateMigrateOptions yields null or an empty
     * string.
     */
    public static boolean isValidMigrateOptions(Log log, Map<String, String> cmdOptions) {
        String errMsg = validateMigrateOptions(log, cmdOptions);
        if (NullOrEmpty.nullOrEmpty(errMsg)) {
            return true;
        }
        return false;
    }

    /**
     * Only does work when legacy-config has a value. A target config folder is then required, and
     * the source, target and optional legacy-context are passed to InstallMigrate. Any exception
     * thrown there becomes the returned message instead of propagating.
     */
    public static String validateMigrateOptions(Log log, Map<String, String> cmdOptions) {
        String errMsg = null;
        String migrateSourceConfig = cmdOptions.get("legacy-config");
        if (!NullOrEmpty.nullOrEmpty(migrateSourceConfig)) {
            String configFolder = cmdOptions.get("config");
            final Path configPath = configFolder != null ? Paths.get(configFolder) : null;
            if (configPath == null) {
            	errMsg = InstallCommandLineMessages.format("MIGRATE_CONFIG_PATH_NOT_EXIST", "")+NEW_LINE;
            } else {
                final Path migrateSourcePath = migrateSourceConfig != null ? Paths.get(migrateSourceConfig) : null;
                String migrateContext = cmdOptions.get("legacy-context");
                try {
                    boolean migrate = InstallMigrate.isMigrateConfigAllowed(log, configPath, migrateSourcePath, migrateContext, false, false);
                    if (migrate)
                        log.fine("Allowed to migrate source configuration " + configPath.toString());
                } catch (Exception e) {
                    errMsg = e.getLocalizedMessage();
                }
            }
        }
        return errMsg;
    }

    /**
     * A log folder under the product home is only reported at info level, not treated as an error.
     * The folder check can fail in two ways: a false result and an IOException produce different
     * messages, and the second includes the exception text.
     */
    private String validateLogFolderOption() throws IOException {
        String errMsg = null;
        String logFolder = cmdLineOptions.get("log-folder");
        if (!NullOrEmpty.nullOrEmpty(logFolder)) {
            Path logPath = SystemState.getInstance().getPath(logFolder).normalize().toAbsolutePath();
            ProductHome product = ProductHome.of(SystemState.getInstance());
            Path prodHomePath = product.productHome().toAbsolutePath();
            if (logPath.startsWith(prodHomePath)) {
                log.info(InstallCommandLineMessages.format("LOG_FOLDER_IN_PRODUCT_FOLDER", logPath.toString()));
            }

            try {
                boolean validFolder = InstallUtils.validateCreateFolder(null, log, logFolder);
                if (!validFolder) {
                    errMsg = InstallCommandLineMessages.format("ERR_VALIDATE_LOG_FLDR", logFolder);
                }
            } catch (IOException e) {
                errMsg = InstallCommandLineMessages.format("ERR_VALIDATE_LOG_FLDR2", logFolder, e.getLocalizedMessage());
            }
        }
        return errMsg;

    }

    /**
     * Applies only when --interactive or -i is present. Options that need a non-interactive run
     * are listed with their dashes and commas between them. For example, --i --proxy-user
     * --db-only --config-only produces "--proxy-user, --db-only, --config-only" followed by a
     * newline inside the formatted message.
     */
    private String validateInteractiveOptions() {
        String errMsg = null;
        if (cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i")) {
            StringBuilder sb = new StringBuilder();
            for (String option : INVALID_INTERACTIVE_OPTIONS) {
                if (cmdLineOptions.containsKey(option)) {
                    if (sb.length() == 0) {
                        sb.append(DOUBLE_DASH).append(option);
                    } else {
                        sb.append(", ").append(DOUBLE_DASH).append(option);
                    }

                }
            }
            boolean dbOnly = cmdLineOptions.containsKey("db-only");
            boolean configOnly = cmdLineOptions.containsKey("config-only");

            // db-only and config-only are listed only as a pair, because each is allowed alone.
            if (dbOnly && configOnly) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(DOUBLE_DASH).append("db-only").append(", ").append(DOUBLE_DASH).append("config-only");
            }
            if (sb.length() > 0) {
                sb.append(NEW_LINE);
                errMsg = InstallCommandLineMessages.format("ERR_INVALID_INTERACTIVE_OPTIONS", sb.toString());
            }
        }

        return errMsg;
    }
    
    private void showErrorMessages(String errors) throws IOException {
        log.severe(errors);
    }
    
    /**
     * Never null once built, because Builder.build supplies an empty map.
     */
    private final Map<String, String> cmdLineOptions;
    private final Log log;
    /**
     * Options that make up a host/port connection. The mixed-type check in
     * validateConnectionOptions reads this set.
     */
    private static final Set<String> BASIC_CONN_OPTIONS = Immutables.sets().<String>builder().add(Iterables.iterable("db-hostname", "db-port",
            "db-servicename", "db-sid")).build();

    /**
     * Options rejected when interactive mode is requested.
     */
    private static final Set<String> INVALID_INTERACTIVE_OPTIONS = Immutables.sets().<String>builder().add(Iterables.iterable("password-stdin", "proxy-user",
            "admin-user")).build();

    private static final Set<String> TNS_CONN_OPTIONS = Immutables.sets().<String>builder().add(Iterables.iterable("db-tns-alias", "db-tns-dir")).build();

    private static String DOUBLE_DASH = "--";
    /**
     * Ends each message so that appended errors appear on separate lines in the one severe log
     * entry.
     */
    private static String NEW_LINE = "\n";

    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }

    /**
     * Options are optional. A builder with no options yields a validator whose checks see an empty
     * map and therefore report nothing.
     */
    public static class Builder {

        Builder(Log log) {
            this.log = log;
        }

        public ValidateOptions build() {
            if (cmdLineOptions == null) {
                cmdLineOptions = Maps.empty();
            }
            return new ValidateOptions(log, cmdLineOptions);
        }

        public Builder options(Map<String, String> cliOptions) {
            this.cmdLineOptions = cliOptions;
            return this;
        }

        private Map<String, String> cmdLineOptions;
        private final Log log;
    }
}
