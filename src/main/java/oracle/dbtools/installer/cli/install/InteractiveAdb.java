/*
 * Runs the console dialogue that installs against a database reached through a wallet zip, and
 * returns the collected settings as one immutable map. adbPrompts drives the sequence:
 * configuration folder, database pool, wallet zip and TNS service, administrator user, then
 * runtime and gateway users. All of these go into the schema-parameter step inherited from
 * BaseInteractive. The wallet result is passed into the administrator prompt, and the
 * administrator result supplies the release year for password lengths, so the prompts must run in
 * this order. Instances come from Builder, which refuses a null console.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class InteractiveAdb extends BaseInteractive {

    /**
     * Keys read here include "db-user", "gateway-user", "wallet" and "prompt-password"; when built
     * through Builder this map is never null.
     */
    private final Map<String, String> cmdOptions;
    private final Configuration conf;
    private final CommandConsole console;
    private final InstallType installType;
    private final Log log;
    /**
     * Number of nonexistent wallet paths getWalletZipPath accepts before it gives up.
     */
    private static final int MAX_TRIES = 5;

    public InteractiveAdb(CommandConsole console, Log log, Map<String, String> cmdOptions, Configuration conf,
            InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.conf = conf;
        this.installType = installType;
    }

    /**
     * Collects every setting for this install type and returns them merged, throwing
     * InstallerException when no configuration folder is given. The map returned holds only the
     * schema-step results, the verified users, the validation and domain results, and the log
     * folder. The earlier prompt maps reach it only through whatever getSchemaParameters returns.
     */
    public Map<String, String> adbPrompts() throws Exception {
        displayAdbTitle();
        ImmutableMap.Builder<String, String> adbMap = Immutables.maps().builder();

        // This local stays null unless the chosen folder already exists, so a new folder gives
        // later prompts no saved settings to offer as defaults.
        Configuration conf = null;
        boolean createFolder = true;

        Map<String, String> configLocMap = configLocationOption(log, cmdOptions, true);

        String configLoc = configLocMap.get("config");
        // Both the pool prompt and configuration loading need a location, so an empty one stops
        // the install here.
        if (NullOrEmpty.nullOrEmpty(configLoc)) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_CONFIG_FOLDER_INVALID"));
        }

        Map<String, String> dbPoolMap = InteractiveDatabasePools.builder(console, log).cmdOptions(cmdOptions)
            .installType(installType)
            .build()
            .promptDbPool(configLoc, false, false);

        // Saved settings are read only for an existing folder, and for the pool just chosen, so
        // defaults follow that pool's configuration.
        if ("folder.exists".equals(configLocMap.get("folder.status"))) {
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(log, configLoc, dbPool);
        }

        InteractiveUserDetails userInfo =
                InteractiveUserDetails.builder(console, log).cmdOptions(cmdOptions).configuration(conf)
                .installType(installType).build();

        // The wallet is chosen before the administrator user because its map is an input to
        // promptAdminUser.
        Map<String, String> walletInfoMap = promptWalletZipInfo(conf);

        Map<String, String> adminUserMap = userInfo.promptAdminUser(walletInfoMap, true);
        Map<String, String> runtimeUserMap = promptAdbDatabaseUser(conf, adminUserMap, "db.username");
        Map<String, String> gatewayUserMap = promptAdbDatabaseUser(conf, adminUserMap, "gateway.user");

        // Merges all prompt results into the single input the schema step works from.
        ImmutableMap.Builder<String, String> infoBldr = Immutables.maps().builder()
            .add(configLocMap)
            .add(dbPoolMap)
            .add(walletInfoMap)
            .add(adminUserMap)
            .add(runtimeUserMap)
            .add(gatewayUserMap);

        Map<String, String> schemaParams = getSchemaParameters(console, log, cmdOptions, installType, infoBldr.build());
        adbMap.add(schemaParams);

        // Verification reads the values returned by the schema step, not the raw prompt answers.
        Map<String, String> verifiedRuntimeUserMap = verifyAdbDatabaseUser(log, schemaParams, "db.username");
        adbMap.add(verifiedRuntimeUserMap);

        Map<String, String> verifiedGatewayUserMap = verifyAdbDatabaseUser(log, schemaParams, "gateway.user");
        adbMap.add(verifiedGatewayUserMap);

        Map<String, String> validationFunc = checkValidationFunction(log, schemaParams);
        adbMap.add(validationFunc);

        Map<String, String> dbServiceNameSuffixMap = checkDbDomain(schemaParams);
        // An empty domain result is left out rather than added.
        if (!dbServiceNameSuffixMap.isEmpty()) {
            adbMap.add(dbServiceNameSuffixMap);
        }

        // flow for interactive
        if ("skip".equals(schemaParams.get("installer"))) {
            return adbMap.build();
        }

        // log-folder
        Map<String, String> logFolderMap = logFolderOption(log, cmdOptions);
        adbMap.add(logFolderMap);

        return adbMap.build();
    }

    /**
     * Asks for one user name and its password, stored under userType and under "db.password" or
     * "gateway.password". The default name comes from the command-line option, or for the runtime
     * user only, the saved configuration. It must pass validCustManagedOrdsUser to be offered.
     */
    private Map<String, String> promptAdbDatabaseUser(Configuration conf, Map<String, String> dbInfoMap, String userType) throws Exception {

        String defaultUsername = null;

        // Maps the setting key to its option: "db.username" to "db-user", "gateway.user" to
        // "gateway-user"; any other type looks up the option "".
        String userOption = "db.username".equals(userType) ? "db-user" : "gateway.user".equals(userType)
                ? "gateway-user" : "";

        String userOptionVal = cmdOptions.get(userOption);
        if (NullOrEmpty.nullOrEmpty(userOptionVal)) {
            // The gateway user never takes a default from the saved configuration.
            if ("db.username".equals(userType) && conf != null) {
                String confRuntimeUser = conf.get("db.username");
                if (!NullOrEmpty.nullOrEmpty(confRuntimeUser) && validCustManagedOrdsUser(confRuntimeUser)) {
                    defaultUsername = confRuntimeUser;
                }
            }
        } else {
            // An option value that fails validCustManagedOrdsUser is dropped, leaving the built-in
            // default below.
            if (validCustManagedOrdsUser(userOptionVal)) {
                defaultUsername = userOptionVal;
            }
        }

        if (NullOrEmpty.nullOrEmpty(defaultUsername)) {
            // For example, a runtime user with no valid option or setting defaults to
            // ORDS_PUBLIC_USER2, while the gateway user is offered no default.
            defaultUsername = "db.username".equals(userType) ? "ORDS_PUBLIC_USER2"
                    : "gateway.user".equals(userType) ? null : null;
        }

        ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();

        // Any type other than "db.username" is shown the gateway prompt text.
        String promptId = "db.username".equals(userType) ? "PROMPT_RUNTIME_USER" : "PROMPT_GATEWAY_USER";

        Prompt userPrompt = Prompt.builder()
            .instruction(InstallCommandLineMessages.from(promptId))
            .build();
        String username = userPrompt.prompt(console, defaultUsername);
        userMap.add(userType, username);

        // Boolean.valueOf is true only for "true" in any case, so a missing option or "yes" gives
        // false and the password is generated instead of asked.
        boolean isPromptPassword = Boolean.valueOf(cmdOptions.get("prompt-password"));
        String passwordType = "db.username".equals(userType) ? "db.password"
                : "gateway.user".equals(userType) ? "gateway.password" : null;

        if (isPromptPassword) {
            // The permitted length depends on the release year carried in the administrator-user
            // map.
            int maxPasswordLen = getMaxPasswordLength(dbInfoMap.get("db.release.year"));
            Prompt passswordPrompt = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username), Prompt.Type.PASSWORD)
                .build();
            String encryptedPassword = passswordPrompt.prompt(console, maxPasswordLen);
            userMap.add(passwordType, encryptedPassword);
        } else {
            String encryptedPassword = generateEncryptPassword(username);
            userMap.add(passwordType, encryptedPassword);
        }

        return userMap.build();
    }

    /**
     * Picks the wallet zip and one TNS alias inside it, returning "db.wallet.zip.path" and
     * "db.wallet.zip.service". The default path comes from the "wallet" option, then the saved
     * "db.wallet.zip.path". A default that is missing or unreadable is dropped, so the prompt
     * never offers a dead path.
     */
    private Map<String, String> promptWalletZipInfo(Configuration conf) throws Exception {

        String defaultWalletZipPath = cmdOptions.get("wallet");
        if (NullOrEmpty.nullOrEmpty(defaultWalletZipPath) && conf != null) {
            defaultWalletZipPath = conf.get("db.wallet.zip.path");
        }
        if (!NullOrEmpty.nullOrEmpty(defaultWalletZipPath)) {
            Path defaultPath = Paths.get(defaultWalletZipPath);
            if (!Files.exists(defaultPath) || !Files.isReadable(defaultPath)) {
                defaultWalletZipPath = null;
            }
        }

        Path walletZipPath = getWalletZipPath(defaultWalletZipPath);
        TNSNames tnsNames = null;
        // The stream is closed by try-with-resources as soon as the TNS names are read.
        try (InputStream content = Files.inputStream(walletZipPath)) {
            OracleWalletArchive walletArchive = OracleWalletArchive.read(content);
            tnsNames = walletArchive.getTNSNames();
        }

        // A wallet with no TNS entries cannot supply a service, so it fails with the path in the
        // message.
        if (tnsNames == null || tnsNames.isEmpty()) {
            throw new IOException(
                    InstallCommandLineMessages.format("ERR_WALLET_ZIP_TNS_ENTRIES_MISSING", walletZipPath.toString()));
        }

        Prompt tnsAliasListPrompt;
        String tnsService = null ;

        tnsAliasListPrompt =
                InteractiveTnsConn.builder(console, log).cmdOptions(cmdOptions).installType(installType).build()
                    .promptTnsAliasList(tnsNames, "db.wallet.zip.service");

        if (tnsAliasListPrompt != null) {
            // The alias choice defaults to "1", and the chosen option's settings give the service
            // name.
            String choice = tnsAliasListPrompt.prompt(console, "1");
            Map<String, String> choiceMap = tnsAliasListPrompt.getOptionSettings(choice);
            tnsService = choiceMap.get("db.wallet.zip.service");
        } else {
            throw new IOException(InstallCommandLineMessages.getString("ERR_WALLET_TNS_ENTRIES_NULL"));
        }

        Map<String, String> walletZipMap = Immutables.maps().builder()
            .add("db.wallet.zip.path", walletZipPath.toString())
            .add("db.wallet.zip.service", tnsService)
            .build();

        return walletZipMap;
    }

    /**
     * Prompt for wallet.zip input file.
     *
     * @return the path of input file.
     * @throws IOException
     */
    private Path getWalletZipPath(String defaultValue) throws IOException {

        Path walletZipPath = null;
        boolean valid = false;
        int tries = 1;

        // Only a nonexistent path uses up a try. An empty answer prints an error and asks again
        // without counting, and an existing but unreadable file throws at once. For example, five
        // missing paths take tries from 1 to 6, the loop stops, and the check below throws.
        while (!valid && tries <= MAX_TRIES) {
            String walletZip = DB_WALLET_ZIP_PROMPT.prompt(console, defaultValue);
            if (NullOrEmpty.nullOrEmpty(walletZip)) {
                console.println(InstallCommandLineMessages.from("ERR_WALLET_ZIP_MISSING"));
            } else {
                // Made absolute and normalized, so "./w.zip" is reported and returned as a full
                // path under the working directory.
                walletZipPath = Paths.get(walletZip).normalize().toAbsolutePath();
                if (Files.exists(walletZipPath)) {
                    if (Files.isReadable(walletZipPath)) {
                        valid = true;
                    } else {
                        throw new IOException(InstallCommandLineMessages.format("ERR_WALLET_ZIP_UNREADABLE",
                                walletZipPath.toString()));
                    }
                } else {
                    tries++;
                    console
                            .println(InstallCommandLineMessages.from("INFO_FILE_NOT_EXIST", walletZipPath.toString()));
                }
            }
        }
        if (!valid && tries > MAX_TRIES) {
            throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_WALLET_ZIP"));
        }

        return walletZipPath;
    }

    private void displayAdbTitle() throws IOException {
        console.println(InstallCommandLineMessages.from("PROMPT_ADB_TITLE", Version.INSTANCE.getProductName()));
    }

    /**
     * Factory method to create a Builder for the InteractiveAdb. The CommandConsole we will be
     * prompting on, and Log we will write messages to, are mandatory.
     *
     * @param console
     * @param log
     * @return Builder to construct InteractiveAdb
     * @throws IOException
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // Only the console is checked; log is passed through unchecked.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    /**
     * Shared by all instances; static initialisation completes at class load, before any method
     * can use it.
     */
    private static final Prompt DB_WALLET_ZIP_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_WALLET_ZIP"))
            .build();

    public static class Builder {

        private Map<String, String> cmdOptions;
        private Configuration conf;
        private InstallType installType;

        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public InteractiveAdb build() {
            // An empty map stands in for missing options, so every option lookup has a map to
            // read.
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }
            return new InteractiveAdb(console, log, cmdOptions, conf, installType);
        }

        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder configuration(Configuration conf) {
            this.conf = conf;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }

    }

}
