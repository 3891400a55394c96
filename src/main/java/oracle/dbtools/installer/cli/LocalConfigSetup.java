/*
 * Writes installer input, given as a map of setting names to strings, into a local configuration
 * folder. Pool-level values go through a LocalPoolSettings built for the selected pool folder,
 * global values go through the dependencies object, and removals go to the pool or to global
 * settings depending on each setting's isGlobal flag. The constructor resolves the configuration
 * root from the "config" key and the pool folder from the "db-pool" key. updateConfiguration fixes
 * the order of the steps: cloud or connection, user and wallet settings first, then feature and
 * standalone settings, and finally the leftover keys, which are filtered against the connection,
 * feature and cloud name sets.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.jdbc.pools.local.LocalPoolSettings;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Paths, the locator and the maps are resolved once in the constructor. Each update method builds
 * its own LocalPoolSettings for poolFolder instead of sharing one instance.
 */
public class LocalConfigSetup {

    private final LocalPoolConfigDependencies deps;
    private final Path globalFolder;
    /**
     * Reads and removes pool-level values in poolFolder. getExistingValue falls back to its conf()
     * when the installer gives no value.
     */
    private final LocalPoolLocator locator;
    /**
     * Known setting definitions keyed by name. They decide whether a value is written as a secret,
     * whether a removal is global or pool-level, and whether a global write logs an
     * unknown-setting warning.
     */
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Target folder for every pool-level write and for the locator's reads and removals.
     */
    private final Path poolFolder;
    /**
     * Raw installer input keyed by setting name. It is read throughout and is also handed to the
     * standalone provider.
     */
    private final Map<String, String> installSettings;
    private final StandaloneProvider standaloneProvider;

    /**
     * Passed as an extra argument to the unknown-setting warning message.
     */
    private static final String CONFIG_INFO = "ords config info";

    /**
     * A db-pool value equal to this name maps to deps.defaultPoolFolder() rather than to a
     * subfolder of the pools folder.
     */
    private static final String DEFAULT_POOL_FOLDER = "default";
    private static final String GLOBAL_FOLDER = "global";


    public LocalConfigSetup(Log log, Map<String, ConfigurationSetting> settings,
            Map<String, String> installSettings,
            StandaloneProvider standaloneProvider) throws Exception {
        // Precondition: installSettings must hold "config", because Paths.get throws
        // NullPointerException on a null string.
        String configFldr = installSettings.get("config");
        Path configPath = Paths.get(configFldr);
        String dbPool = installSettings.get("db-pool");

        final ConfigurationContext configurationContext = ConfigurationContext.builder()
                .using(configPath).log(log).build();
        final Wallets wallets = new Wallets(configPath, null);
        globalFolder = configPath.resolve(GLOBAL_FOLDER);
        deps = new LocalPoolConfigDependencies(log,
                configurationContext,
                configPath, wallets);
        // Example: db-pool "sales" gives poolsFolder()/sales, while a missing db-pool or "default"
        // gives defaultPoolFolder().
        poolFolder = (dbPool != null && !DEFAULT_POOL_FOLDER.equals(dbPool)) ? deps.poolsFolder().resolve(dbPool) : deps.defaultPoolFolder();
        // The locator is bound to the same poolFolder, so existing-value lookups and removals hit
        // the same pool that the writes target.
        locator = new LocalPoolLocator(configurationContext, deps.wallets(), null, poolFolder);
        this.settings = settings;
        this.installSettings = installSettings;
        this.standaloneProvider = standaloneProvider;
        deps.log().fine("LocalConfigSetup config path=" + configPath.toString() + " globalFolder=" + globalFolder.toString() + " poolFolder=" + poolFolder.toString());
    }

    /**
     * Runs every update step in a fixed order. Feature, standalone and leftover settings run for
     * both cloud and non-cloud installs.
     */
    public void updateConfiguration() throws Exception {


        // An "adb" installer takes the cloud path, which skips connection-type and user/wallet
        // handling entirely.
        if (isCloudConfig()) {
           updateCloudSettings();
        }else {
            //update the connection settings based on connection type
            updateConnectionSettings();

            // Update individual settings
            updatePoolUserWalletSettings();
        }
        // update the feature settings
        updateFeatureSettings();
        updateStandAloneSettings();
        //leftover settings will go into pool settings
        updateAllSettings();

    }

    /**
     * Writes the keys that belong to the chosen connection type and removes the keys of the other
     * two types, so values from a previous type do not linger in the pool.
     */
    public void updateConnectionSettings() throws Exception {
        String dbConnType = installSettings.get("db.connectionType");
        ImmutableList.Builder<String> connDeleteList = Immutables.lists().builder();

        Set<String> connSet = null;

        if (!NullOrEmpty.nullOrEmpty(dbConnType)) {
            // The match is case-sensitive, so "Basic" falls to the default branch.
            switch (dbConnType) {
            case "basic":
                connSet = BASIC_CONN_SETTINGS;
                // Example: type basic with db.servicename set removes db.tnsAliasName,
                // db.tnsDirectory, db.customURL and db.sid, then writes the basic keys that are
                // present.
                connDeleteList.add(TNS_CONN_SETTINGS);
                connDeleteList.add(CUSTOM_URL_CONN_SETTINGS);
                // remove sid or servicename based on provided value
                if (!NullOrEmpty.nullOrEmpty(installSettings.get("db.servicename")))
                    connDeleteList.add("db.sid");
                else if (!NullOrEmpty.nullOrEmpty(installSettings.get("db.sid")))
                    connDeleteList.add("db.servicename");
                break;
            case "tns":
                connSet = TNS_CONN_SETTINGS;
                connDeleteList.add(BASIC_CONN_SETTINGS);
                connDeleteList.add(CUSTOM_URL_CONN_SETTINGS);
                break;
            case "customurl":
                connSet = CUSTOM_URL_CONN_SETTINGS;
                connDeleteList.add(BASIC_CONN_SETTINGS);
                connDeleteList.add(TNS_CONN_SETTINGS);               
                break;
            // An unknown type leaves connSet null, so nothing is removed or written.
            default:
                deps.log()
                        .warning("Unknown connection type. db.connectionType=" + dbConnType);
            }

        }
        if (connSet != null) { // dont remove settings if not configured properly
            //remove extra conn settings that are not required
            removeSettings(connDeleteList.build());

            LocalPoolSettings localPool = LocalPoolSettings.builder(deps,settings)
                    .poolFolder(poolFolder) //
                    .build();
            // The connection type itself is written before the type-specific keys.
            localPool.updateSetting("db.connectionType", installSettings.get("db.connectionType"), false);
            for (String name : connSet) {
                // Only keys that are present are written. Absent keys keep whatever value the pool
                // already has.
                if (installSettings.containsKey(name)) {
                    String value = installSettings.get(name);
                    localPool.updateSetting(name, value, false);
                }
            }

            // The suffix belongs to none of the type sets and is written for any valid type when
            // present.
            if (installSettings.containsKey("db.serviceNameSuffix")) {
                localPool.updateSetting("db.serviceNameSuffix", installSettings.get("db.serviceNameSuffix"),
                        false);
            }

        }
    }


    /**
     * Validates and writes the three linked feature flags. Each value comes from the installer or,
     * failing that, from the current pool configuration.
     */
    private void updateFeatureSettings() throws Exception {
        String sdwValue = getExistingValue("feature.sdw");

        String dbApiValue = getExistingValue("database.api.enabled");

        String restEnabledValue = getExistingValue("restEnabledSql.active");

        // If feature.sdw is true, both database.api.enabled, restEnabledSql.active cannot be disabled
        // If feature.sdw is false, we can disable database.api.enabled, restEnabledSql.active

        boolean valid = true;
        // With feature.sdw unset, nothing is written only when all three are unset. If
        // database.api.enabled or restEnabledSql.active is set, valid stays true.
        if (NullOrEmpty.nullOrEmpty(sdwValue)) {
            if (NullOrEmpty.nullOrEmpty(sdwValue) &&
                    NullOrEmpty.nullOrEmpty(dbApiValue) &&
                    NullOrEmpty.nullOrEmpty(restEnabledValue)) {
                // everything is not set, ignore
                valid = false;
            }
        } else if ("true".equals(sdwValue)) {
            // Example: feature.sdw=true with database.api.enabled=false logs a warning, and none
            // of the three flags is written.
            if (!NullOrEmpty.nullOrEmpty(dbApiValue) && "false".equals(dbApiValue)) {
                //Incompatible combination. feature.sdw cannot be true and database.api.enabled disabled at the same time
                deps.log().warning(InstallCommandLineMessages.getString("ERR_DB_API_INVALID_DISABLE"));
                valid = false;
            }
            if (!NullOrEmpty.nullOrEmpty(restEnabledValue) && "false".equals(restEnabledValue)) {
                //Incompatible combination. feature.sdw cannot be true and restEnabledSql.active disabled at the same time
                deps.log().warning(InstallCommandLineMessages.getString("ERR_REST_ENABLE_INVALID_DISABLE"));
                valid = false;
            }
        }

        // A single failed check blocks all three writes, not just the conflicting one.
        if (valid) {
            LocalPoolSettings localPool = LocalPoolSettings.builder(deps,settings)
                    .poolFolder(poolFolder) //
                    .build();
            if (!NullOrEmpty.nullOrEmpty(sdwValue)) {
                localPool.updateSetting("feature.sdw", sdwValue, false);
            }
            if (!NullOrEmpty.nullOrEmpty(dbApiValue)) {
                // "true" in any case is written as given and "false" in any case removes the
                // setting. Any other value is ignored.
                if ("true".equals(dbApiValue.toLowerCase())) {
                    localPool.updateSetting("database.api.enabled", dbApiValue, false);
                } else if ("false".equals(dbApiValue.toLowerCase())) {
                    // remove database.api.enabled
                    removeSetting("database.api.enabled");
                }
            }
            if (!NullOrEmpty.nullOrEmpty(restEnabledValue)) {
                // Unlike database.api.enabled, a false value here is written rather than removed.
                localPool.updateSetting("restEnabledSql.active", restEnabledValue, false);
            }
        }

    }

    /**
     * The provider calls back into removeSetting, so empty standalone settings are deleted through
     * the same global or pool routing.
     */
    public void updateStandAloneSettings() throws IOException {
        standaloneProvider.removeEmptySettings(installSettings, name -> removeSetting(name));
    }


    private String getExistingValue(String name) {
        // An installer value wins unless it is null or empty. Otherwise the pool's current value
        // is used, which may itself be null.
        String existingVal = !NullOrEmpty.nullOrEmpty(installSettings.get(name)) ? installSettings.get(name) : locator.conf().get(name);
        return existingVal;
    }

    /**
     * Writes every remaining installer key that has a known definition, as a secret or a plain
     * value.
     */
    private void updateAllSettings() throws Exception {
        if (installSettings.size() > 0) {
            LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings)
                    .poolFolder(poolFolder) //
                    .build();

            for (String settingName : installSettings.keySet()) {
                // These names were already handled by the connection, feature, gateway or cloud
                // steps.
                if (!CONN_SETTINGS.contains(settingName) && //
                        !FEATURE_SETTINGS.contains(settingName) && //
                        !"plsql.gateway.mode".equals(settingName) && //
                        !CLOUD_SETTINGS.contains(settingName)) {
                    String value = installSettings.get(settingName);

                    // Keys without a definition in settings, such as installer-internal names, are
                    // skipped silently.
                    if (settings.containsKey(settingName)) {
                        ConfigurationSetting setting = settings.get(settingName);
                        boolean isSecret = setting != null && setting.isSecure();
                        if (isSecret) {
                            // Secure definitions go through updateSecret so the value is not
                            // stored as plain text.
                            localPool.updateSecret(settingName, value);
                        } else {
                            localPool.updateSetting(settingName, value, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the pool's database user, password and PL/SQL gateway mode. For cdb installs and
     * upgrades the mode is derived from gateway.info instead of plsql.gateway.mode.
     */
    private void updatePoolUserWalletSettings() throws Exception {
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build();
        String gatewayUser = installSettings.get("gateway.user");

        // Direct mode requires both a non-null gateway.user and a plsql.gateway.mode of "direct"
        // in any case.
        boolean directGateway = gatewayUser != null && "direct".equalsIgnoreCase(installSettings.get("plsql.gateway.mode"));

        if (directGateway) {
            localPool.updateSetting("db.username", gatewayUser, false);
            localPool.updateSetting("plsql.gateway.mode", "direct", false);
            // Copies the value of gateway.password into db.password, because updateWallet reads
            // from the name key when the target is db.password.
            updateWallet("gateway.password", "db.password");
        } else {
            String installType = installSettings.get("installer");
            if ("cdb.install".equals(installType) || "cdb.upgrade".equals(installType)) {
                String gatewayInfo = installSettings.get("gateway.info");
                if (!NullOrEmpty.nullOrEmpty(gatewayInfo)) {
                    // Checks run in this order, so a gateway.info string containing both "proxied"
                    // and "direct" yields proxied.
                    if (gatewayInfo.contains("proxied")) {
                        localPool.updateSetting("plsql.gateway.mode", "proxied", false);
                    } else if (gatewayInfo.contains("disabled")) {
                        localPool.updateSetting("plsql.gateway.mode", "disabled", false);
                    } else if (gatewayInfo.contains("direct")) {
                        localPool.updateSetting("plsql.gateway.mode", "direct", false);
                    }
                }
            } else if ("disabled".equalsIgnoreCase(installSettings.get("plsql.gateway.mode"))) {
                localPool.updateSetting("plsql.gateway.mode", "disabled", false);
            } else if ("proxied".equalsIgnoreCase(installSettings.get("plsql.gateway.mode"))) {
                localPool.updateSetting("plsql.gateway.mode", "proxied", false);
            } else if (installSettings.get("plsql.gateway.mode") == null) {
                String apexCtxPathSetting =  standaloneProvider.fromLegacySetting(standaloneProvider.getContextPathLegacySetting());
                String apexContextPath = installSettings.get(apexCtxPathSetting);
                if (apexContextPath != null) {
                    localPool.updateSetting("plsql.gateway.mode", "proxied", false);
                }
            }

            // Runs for every non-direct case, including the cdb branches.
            String dbUser = installSettings.get("db.username");
            if (!NullOrEmpty.nullOrEmpty(dbUser)) {
                updateSetting("db.username");
                // ORDS_PUBLIC_USER takes its password from user.public.password. When that is
                // empty, no password is written and nothing is logged.
                if ("ORDS_PUBLIC_USER".equals(dbUser)) {
                    if (!NullOrEmpty.nullOrEmpty(installSettings.get("user.public.password"))) {
                        updateWallet("user.public.password", "db.password");
                    }
                } else {
                    if (!NullOrEmpty.nullOrEmpty(installSettings.get("db.password"))) {
                        updateWallet("db.password");
                    } else {
                        deps.log().severe(
                                InstallCommandLineMessages.format("ERR_DB_PASSWORD_MISSING", dbUser));
                    }
                }
            } else {
                // dbUser is null or empty here, so the message is formatted with that value.
                deps.log().severe(
                        InstallCommandLineMessages.format("ERR_DB_USER_MISSING", dbUser));
            }
        }

    }

    public void updateWallet(String name) throws Exception {
        updateWallet(name, name, true, null);
    }

    public void updateWallet(String name,String settingName) throws Exception {
        updateWallet(name, settingName, true, null);
    }

    /**
     * Writes a pool secret only when the installer has a value under name. decrypt and username
     * are passed through to updateSecret unchanged.
     */
    public void updateWallet(String name,String settingName,boolean decrypt,String username) throws Exception {
        String encryptedPassword;
        // Only allow update if name is provided
        if (NullOrEmpty.nullOrEmpty(installSettings.get(name))) {
            return;
        }

        boolean isDatabasePassword = "db.password".equals(settingName);
        // For db.password the value is taken from the install setting given by name
        encryptedPassword = isDatabasePassword ? installSettings.get(name) : installSettings.get(settingName);


        // Intentionally use updateSecret (which may be secure or just encrypted)

        LocalPoolSettings localPool = LocalPoolSettings.builder(deps,settings).poolFolder(poolFolder).build();
        localPool.updateSecret(settingName, encryptedPassword,decrypt,username);
        encryptedPassword = null;

    }

    /**
     * Writes the installer value for name to the pool as given, including null when the key is
     * absent.
     */
    public void updateSetting(String name) throws Exception {

        String value = installSettings.get(name);
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build();
        localPool.updateSetting(name, value, false);

    }

    public void updateStandaloneGlobalSetting(String legacyName,String localName) throws IOException {
        updateStandaloneGlobalSetting(legacyName, localName, null, false);
    }

    /**
     * Writes a global setting. The value comes from paramValue when useParamValue is set, even if
     * it is null, and otherwise from the legacy key.
     */
    public void updateStandaloneGlobalSetting(String legacyName,String localName,String paramValue, boolean useParamValue) throws IOException {
        String value = useParamValue?paramValue:installSettings.get(legacyName);
        // An empty localName falls back to legacyName as the target name.
        String name = NullOrEmpty.nullOrEmpty(localName)?legacyName:localName;
        ConfigurationSetting setting = settings.get(name);
        if (setting == null) {
            // An unknown name only logs a warning; the write below still happens.
            deps.log().warning(InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name,CONFIG_INFO) .toString());
        }
        String existingVal = deps.globalSettings().get(legacyName);
        // value must be non-null, or equals throws NullPointerException. The write and the log
        // message happen only when the value differs from the stored one.
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info(InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name,value));
        }
    }

    /**
     * Same compare-then-write as the legacy variant, using one name for the lookup, the source and
     * the target.
     */
    public void updateGlobalSetting(String name) throws IOException {
        String value = installSettings.get(name);
        ConfigurationSetting setting = settings.get(name);
        if (setting == null) {
            deps.log().warning(InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name,CONFIG_INFO) .toString());
        }
        String existingVal = deps.globalSettings().get(name);
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info(InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name,value));
        }
    }

    /**
     * Each name is routed individually by removeSetting.
     */
    private void removeSettings(List<String> deleteList) throws IOException {
        for (String name : deleteList) {
            removeSetting(name);
        }

    }

    private void removeSetting(String name) throws IOException {
        ConfigurationSetting setting = settings.get(name);

        // Unknown or non-global settings are removed from the pool through the locator. Global
        // definitions are removed from global settings.
        if (setting == null || !setting.isGlobal()) {
            // new settings and settings that are not global to be removed at pool level
            String existingVal = locator.conf().get(name);
            // Removes and logs only when a value exists, so repeated or redundant deletes are
            // quiet.
            if (existingVal != null) {
                locator.remove(name);
                deps.log()
                        .info(InstallCommandLineMessages
                                .format("LOCAL_POOL_CONFIG_DELETE_MESSAGE", name,locator.name()));
            }

        } else {

            // global settings are removed at global level
            String existingVal = deps.globalSettings().get(name);
            if (existingVal != null) {
                deps.remove(name);
                deps.log()
                        .info(InstallCommandLineMessages
                                .format("LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE", name));
            }
        }

    }

    /**
     * Writes the cloud wallet, user and password. Values are written as given, so absent keys pass
     * null to the settings writer.
     */
    private void updateCloudSettings() throws Exception {
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps,settings).poolFolder(poolFolder) //
                .build();
        //db.wallet.zip.path=activity_folder/Wallet_mydb.zip
        // db.wallet.zip.service=mydb_high
        // db.username=cloud_admin
        // db.password=top_secret
        // plsql.gateway.mode=proxied

        localPool.updateSetting("db.wallet.zip.path", installSettings.get("db.wallet.zip.path"), false);
        localPool.updateSetting("db.wallet.zip.service", installSettings.get("db.wallet.zip.service"), false);
        localPool.updateSetting("db.username", installSettings.get("db.username"), false);
        // The password is stored as a secret together with the username it belongs to.
        localPool.updateSecret("db.password", installSettings.get("db.password"), true,
                installSettings.get("db.username"));
        // The gateway mode is always forced to proxied for cloud configs, whatever the input says.
        localPool.updateSetting("plsql.gateway.mode", "proxied", false);

    }

    private boolean isCloudConfig() {
        // The check is an exact, case-sensitive match on the installer key.
        return "adb".equals(installSettings.get("installer"));
    }

    // Basic Connection Type Settings (db.connectionType=basic)
    public static final Set<String> BASIC_CONN_SETTINGS = Immutables.<String>sets().builder().add(//
            Iterables.iterable("db.hostname", "db.port", "db.servicename", "db.sid"))
            .build();

    // Custom URL Connection Type Settings (db.connectionType=customurl)
    public static final Set<String> CUSTOM_URL_CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(Iterables.iterable("db.customURL")).build();
    // TNS Connection Type Settings (db.connectionType=tns)
    public static final Set<String> TNS_CONN_SETTINGS = Immutables.<String>sets().builder()
            .add(Iterables.iterable("db.tnsAliasName", "db.tnsDirectory")).build();

    /**
     * Union of all connection-type keys plus the type, username and password. updateAllSettings
     * skips these names.
     */
    private static final Set<String> CONN_SETTINGS = Immutables.<String>sets().builder().add(BASIC_CONN_SETTINGS)
            .add(TNS_CONN_SETTINGS).add(CUSTOM_URL_CONN_SETTINGS)
            .add("db.connectionType")
            .add("db.username").add("db.password")//
              .build();

    /**
     * Flags owned by updateFeatureSettings, excluded from the leftover pass so their validation is
     * not bypassed.
     */
    private static final Set<String> FEATURE_SETTINGS = Immutables.<String>sets().builder()
            .add("feature.sdw") //
            .add("database.api.enabled") //
            .add("restEnabledSql.active")//
                    .build();

    /**
     * Wallet keys written by updateCloudSettings. The cloud username and password are already
     * covered by CONN_SETTINGS.
     */
    private static final Set<String> CLOUD_SETTINGS = Immutables
            .sets()
            .builder()
            .add(Iterables
                    .iterable("db.wallet.zip.path", "db.wallet.zip.service"))
            .build();


    /**
     * Names of installer-internal keys, exposed publicly as a fixed immutable set.
     */
    public static final Set<String> INTERNAL_SETTINGS = Immutables.<String>sets().builder()
            .add("rest.services.apex.add")
            .add("rest.services.ords.add")
            .add("plsql.gateway.add")
            .add("user.apex.public.password")
            .add("apex.release")
            .add("cdb.common.schema")
            .add("cdb.install")
            .add("cdb.root")
            .add("config.dir")
            .add("config.status")
            .add("conn.factory.type")
            .add("containers.info")
            .add("container.schema.tablespaces")
            .add("db.url")
            .add("db.version")
            .add("file.default.parameter")
            .add("exclude.user.public")
            .add("gateway.password")
            .add("gateway.user")
            .add("log.folder")
            .add("installer")
            .add("install.params")
            .add("file.parameter")
            .add("install.type")
            .add("migrate.apex.rest")
            .add("ords.admin.password")
            .add("ords.admin.username")
            .add("ords.sqldev.password")
            .add("ords.sqldev.username")
            .add("file.creator")
            .add("pdb.disable.lockdown")
            .add("pdb.exclude")
            .add("pdb.open.asneeded")
            .add("pdb.open.readwrite")
            .add("pdb.skip.closed")
            .add("pdb.skip.readonly")
            .add("product.abbreviation")
            .add("product.name")
            .add("product.version")
            .add("reset.passwords")
            .add("schema.name")
            .add("schema.only")
            .add("ords.schema.password")
            .add("schema.tablespace.default")
            .add("schema.tablespace.temp")
            .add("schema.version")
            .add("security.generate.token.enabled")
            .add("service.type")
            .add("sqldev")
            .add("standalone.mode")
            .add("standalone.skip.static.resources")
            .add("sys.password")
            .add("sys.user")
            .add("user.apex.listener.password")
            .add("user.apex.restpublic.password")
            .add("bequeath.connect")
            .add("user.public.password")
            .add("user.name.apex.listener")
            .add("user.name.metadata")
            .add("user.name.public")
            .add("user.name.apex.restpublic")
            .add("user.tablespace.default")
            .add("user.tablespace.temp")
            .add("use.oraclescript.param")
            .add("conf.use.wallet")

            .build();

}
