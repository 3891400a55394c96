package oracle.dbtools.installer.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.conn.CloudConnect;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.dbtools.security.PasswordGenerator;

/**
 * Base Interactive/Non Interactive workflows for commands
 * 
 */

public abstract class BaseCLI {

    protected static final String DEFAULT_POOL = "default";

    // Possible Values for Folder Status
    protected static final String FOLDER_EXISTS = "folder.exists";
    protected static final String FOLDER_NEW = "folder.new";
    protected static final String FOLDER_STATUS = "folder.status";

    protected static final String IS_ROOT_KEY = "key.isRoot";

    protected static final String TNS_NAMES_ORA = "tnsnames.ora";

    protected static final int MAX_TRIES_FOLDER = 5;

    /**
     * Get requestValidationFunction value based on APEX release Check if
     * property is missing but called as some commands need to remove the
     * property
     * 
     * @param log          Java Log
     * @param schemaParams Map of install params
     * @return requestValidationFunction map or empty map
     */
    protected Map<String, String> checkValidationFunction(Log log, Map<String, String> schemaParams) {
        String apexRelease = schemaParams.get("apex.release");
        String value = null;
        // A missing or empty APEX release selects the ORDS authorize function rather than the
        // warning path.
        if (NullOrEmpty.nullOrEmpty(apexRelease)) {
            value = ORDS_AUTHORIZE_PLSQL_GATEWAY;
        } else {
            String[] digits = apexRelease.split("\\.");
            if (digits != null && digits.length > 1) {
                try {
                    // Convert two digit year to integer
                    int relYr = Integer.parseInt(digits[0]);
                    // Convert quarter to int
                    int relQtr = Integer.parseInt(digits[1]);
                    // Worked example: "20.1" and "19.2" give the epg include-modules function,
                    // while "20.2" and "21.1" give the ORDS function. A single-part release such
                    // as "20" leaves value null, so the warning is logged and an empty map is
                    // returned. A non-numeric part has the same result.
                    if (relYr <= 20) {
                        if (relYr != 20 || relQtr < 2) {
                            value = WWV_FLOW_EPG_INCLUDE_MOD;
                        } else {
                            value = ORDS_AUTHORIZE_PLSQL_GATEWAY;
                        }
                    } else {
                        value = ORDS_AUTHORIZE_PLSQL_GATEWAY;
                    }
                } catch (NumberFormatException nfe) {
                    // unable to parse year or quarter - error logged below
                }
            }
        }
        if (value != null) {
            return Immutables.<String, String> maps().builder()
                    .add("security.requestValidationFunction", value).build();
        } else {
            log.warning(InstallCommandLineMessages.format("ERR_APEX_RELEASE_INVALID", apexRelease));
            return Maps.empty();
        }
    }

    /**
     * Based on CDB's domain name, append db.domain in service name.
     * 
     * @param schemaParams Map
     * @return Map
     */
    protected Map<String, String> checkDbDomain(Map<String, String> schemaParams) {
        // A missing key parses as false, so non-root connections always get an empty map.
        boolean isRoot = Boolean.parseBoolean(schemaParams.get(IS_ROOT_KEY));
        if (isRoot) {
            String dbDomain = schemaParams.get("cdb.db.domain");
            // if the value of DB_DOMAIN is not empty, we append it to the DB
            // service name.
            String dbServiceNameSuffix = (!NullOrEmpty.nullOrEmpty(dbDomain)) ? "." + dbDomain : "";
            return Immutables.<String, String> maps().builder().add("db.serviceNameSuffix", dbServiceNameSuffix)
                    .build();
        }
        return Maps.empty();
    }

    /**
     * Get gateway mode - if direct, add use.direct.mode
     *
     * @param schemaParams Map of properties
     * @param conf         Configuration
     * @return Map<String,String> or empty map
     */
    protected Map<String, String> checkGatewayMode(Map<String, String> schemaParams, Configuration conf) {
        String gatewayMode = schemaParams.get("plsql.gateway.mode");
        String confGatewayMode = (conf != null) ? conf.get("plsql.gateway.mode") : null;
        // Direct mode from either the install params or pool.xml is enough. Matching is
        // case-insensitive.
        if ("direct".equalsIgnoreCase(gatewayMode) || "direct".equalsIgnoreCase(confGatewayMode)) {
            return Immutables.<String, String> maps().builder().add("use.direct.mode", "true").build();
        }
        return Maps.empty();
    }

    /**
     * Get interactively db user information - database user will have ords
     * public schema and database password
     * 
     * @param console     CommandConsole
     * @param log         Java Log
     * @param connInfo    connection info as map
     * @param conf        Pool.xml file properties
     * @param cmdOptions  Command line parameters
     * @param interactive boolean - interactive or silent
     * @return Map<String, String> - db.username
     * @throws Exception database user exception
     */
    protected Map<String, String> databaseUser(final CommandConsole console, final Log log, final Map<String, String> connInfo,
            final Configuration conf, final Map<String, String> cmdOptions, final boolean interactive) throws Exception {
        // Check db-user command line option
        final String dbUserOptValue = cmdOptions.get("db-user");
        // db.releaseYear must exist as connection info once connect
        // successful wallet set up
        final int maxPasswordLength = getMaxPasswordLength(connInfo.get("db.release.year"));
        // No db-user option: ORDS_PUBLIC_USER is returned. When pool.xml names another user, an
        // empty map is returned instead, so no different database user can be installed over it.
        if (NullOrEmpty.nullOrEmpty(dbUserOptValue)) {
            // returns mandatory ords public user in pool.xml
            if (conf == null) {
                return Immutables.<String, String> maps().builder().add("db.username", "ORDS_PUBLIC_USER")
                        .build();
            } else {
                final String confDbUsername = conf.get("db.username");
                if (!NullOrEmpty.nullOrEmpty(confDbUsername) && !"ORDS_PUBLIC_USER".equals(confDbUsername)) {
                    // if ORDS_PUBLIC_USER is not the user in pool.xml, we don't
                    // allow to install different database user
                    return Maps.empty();
                }
                return Immutables.<String, String> maps().builder().add("db.username", "ORDS_PUBLIC_USER")
                        .build();
            }
        } else {
            // ORDS_PUBLIC_USER given as db-user (case-insensitive) returns without prompting for
            // or verifying a password.
            if ("ORDS_PUBLIC_USER".equalsIgnoreCase(dbUserOptValue)) {
                return Immutables.<String, String> maps().builder().add("db.username", "ORDS_PUBLIC_USER")
                        .build();
            }
            // If gateway mode specified in command line/input file, validate db
            // user is not direct
            final String gatewayModeOptValue = cmdOptions.get("gateway-mode");
            // A gateway-mode on the command line takes precedence. The pool.xml mode is consulted
            // only when the option is absent.
            if (!NullOrEmpty.nullOrEmpty(gatewayModeOptValue)) {
                // db user is always proxied
                if ("direct".equalsIgnoreCase(gatewayModeOptValue)) {
                    throw new IllegalArgumentException(
                            InstallCommandLineMessages.format("ERR_GATEWAY_INVALID_DIRECT_DB_USER", dbUserOptValue));
                }
            } else {
                // existing mode
                final String confGatewayMode = (conf != null) ? conf.get("plsql.gateway.mode") : null;
                if ("direct".equalsIgnoreCase(confGatewayMode)) {
                    throw new IllegalArgumentException(InstallCommandLineMessages.format("ERR_DB_USER_DIRECT_INVALD", dbUserOptValue));
                }
            }
            // get password
            String encryptedPassword = null;
            if (interactive) {
                final Prompt dbUserPasswordPrompt = Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", dbUserOptValue), Prompt.Type.PASSWORD)
                        .build();
                encryptedPassword = dbUserPasswordPrompt.prompt(console, maxPasswordLength);
            } else {
                encryptedPassword = cmdOptions.get("db.password");
            }
            // validate username and password
            final Map<String, String> dbUserInfoMap = VerifyConnection.builder(console, log).connectionParameters(connInfo)
                    .username(dbUserOptValue).encryptedPassword(encryptedPassword).interactive(interactive)
                    .userType("db.username").passwordKey("db.password").passwordType(Prompt.Type.PASSWORD)
                    .maxInputLength(maxPasswordLength).build().verifyUser();
            if (dbUserInfoMap != null && !dbUserInfoMap.isEmpty()) {
                return dbUserInfoMap;
            } else {
                return Maps.empty();
            }
        }
    }

    /**
     * 
     * @param console    Console
     * @param log        Log
     * @param connInfo   connection properties
     * @param conf       only pool.xml exists
     * @param configLoc  configuration directory
     * @param dbPool     database pool
     * @param cmdOptions command line options
     * @param interactive interactive v silent/
     * @return map of gateway and runtime user
     * @throws Exception
     */
    protected Map<String, String> plSqlGateway(final CommandConsole console, final Log log, final Map<String, String> connInfo,
            final Configuration conf, String configLoc, String dbPool, final Map<String, String> cmdOptions, final boolean interactive)
            throws Exception {
        final int maxPasswordLength = getMaxPasswordLength(connInfo.get("db.release.year"));
        String gatewayModeOption = cmdOptions.get("gateway-mode");
        String gatewayUserOption = cmdOptions.get("gateway-user");
        String confGatewayMode = (conf != null) ? conf.get("plsql.gateway.mode") : null;
        String migratedProxiedUser = checkMigratedProxyUser(configLoc, dbPool);
        ImmutableMap.Builder<String, String> gatewayMap = Immutables.<String, String> maps().builder();
        String gatewayUserPwd = null;
        // direct mode is only used when gateway-mode is direct and a
        // gateway-user other than ORDS_PUBLIC_USER is given
        if (NullOrEmpty.nullOrEmpty(gatewayUserOption) || "ORDS_PUBLIC_USER".equalsIgnoreCase(gatewayUserOption)
                || !"direct".equalsIgnoreCase(gatewayModeOption)) {
            String dbUserName = connInfo.get("db.username");
            // This inner branch also catches a gateway-mode other than "proxied" given together
            // with a custom gateway-user. Only "disabled", or both options empty, add entries
            // here. For example, gateway-mode "direct" with no gateway-user returns an empty map.
            if (NullOrEmpty.nullOrEmpty(gatewayUserOption) || "ORDS_PUBLIC_USER".equalsIgnoreCase(gatewayUserOption)
                    || (!NullOrEmpty.nullOrEmpty(gatewayModeOption) && !"proxied".equalsIgnoreCase(gatewayModeOption))) {
                if ("disabled".equalsIgnoreCase(gatewayModeOption)) {
                    gatewayMap.add("plsql.gateway.mode", "disabled");
                    String runtimeUser = getRuntimeUser(conf);
                    if (runtimeUser != null) {
                        gatewayMap.add("runtime.user", runtimeUser);
                    }
                } else if (NullOrEmpty.nullOrEmpty(gatewayModeOption) && NullOrEmpty.nullOrEmpty(gatewayUserOption)) {
                    // no gateway options given: use the existing mode
                    if ("proxied".equalsIgnoreCase(confGatewayMode)) {
                        // The migrated user comes from the migrate configure file entry for this
                        // pool. Without such an entry only the runtime user is returned.
                        if (!NullOrEmpty.nullOrEmpty(migratedProxiedUser)) {
                            // for proxied_migrate the gateway user is a migrated one
                            gatewayMap.add("gateway.user", migratedProxiedUser)
                                    .add("plsql.gateway.mode", "proxied")
                                    .add("runtime.user", dbUserName);
                        } else {
                            gatewayMap.add("runtime.user", dbUserName);
                        }
                    } else {
                        // No mode in pool.xml, or no pool.xml at all, is the only case that asks
                        // for the APEX gateway to be configured.
                        if (NullOrEmpty.nullOrEmpty(confGatewayMode)) {
                            gatewayMap.add("gateway.configure.apex", "true")
                                    .add("runtime.user", dbUserName);
                        } else {
                            gatewayMap.add("runtime.user", dbUserName);
                        }
                    }
                }
            } else {
                // This is reached when a custom gateway-user is given with gateway-mode empty or
                // "proxied". The runtime user falls back to ORDS_PUBLIC_USER when the connection
                // has no db.username.
                String dbUser = !NullOrEmpty.nullOrEmpty(dbUserName) ? dbUserName : "ORDS_PUBLIC_USER";
                gatewayMap.add("db.username", dbUser);
                // proxied: gateway-user is proxied through the db user
                gatewayMap.add("gateway.user", gatewayUserOption)
                        .add("plsql.gateway.mode", "proxied")
                        .add("runtime.user", dbUser);
            }
            return gatewayMap.build();
        } else {
            // gateway.user should be a name distinct from db.username and
            // ORDS_PUBLIC_USER
            String gatewayUser;
            String gatewayPwd;
            if (interactive) {
                final Prompt gatewayUserPasswordPrompt = Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_GATEWAY_DB_PASSWORD", gatewayUserOption),
                                Prompt.Type.PASSWORD)
                        .build();
                gatewayUserPwd = gatewayUserPasswordPrompt.prompt(console, maxPasswordLength);
            } else {
                gatewayUserPwd = cmdOptions.get("gateway.password");
            }
            boolean configOnly = Boolean.parseBoolean(connInfo.get("config-only"));
            // With config-only, the password is stored as given and no database connection is
            // attempted. Otherwise VerifyConnection must accept the user before anything is
            // returned.
            if (configOnly) {
                gatewayMap.add("db.username", gatewayUserOption).add("gateway.user", gatewayUserOption)
                        .add("gateway.password", gatewayUserPwd)
                        .add("plsql.gateway.mode", "direct");
                return gatewayMap.build();
            }
            final Map<String, String> gatewayInfoMap = VerifyConnection.builder(console, log).connectionParameters(connInfo)
                    .username(gatewayUserOption).encryptedPassword(gatewayUserPwd).interactive(interactive)
                    .userType("gateway.user").passwordKey("gateway.password")
                    .passwordType(Prompt.Type.PASSWORD).maxInputLength(maxPasswordLength).build().verifyUser();
            if (gatewayInfoMap != null && !gatewayInfoMap.isEmpty()) {
                gatewayUser = gatewayInfoMap.get("gateway.user");
                gatewayPwd = gatewayInfoMap.get("gateway.password");
                gatewayMap.add("db.username", gatewayUser).add("gateway.user", gatewayUser)
                        .add("gateway.password", gatewayPwd)
                        .add("plsql.gateway.mode", "direct");
                String runtimeUser = getRuntimeUser(conf);
                if (runtimeUser != null) {
                    gatewayMap.add("runtime.user", runtimeUser);
                }
                return gatewayMap.build();
            }
            return Maps.empty();
        }
    }

    /**
     * For upgrade or install done from sqlcl/sqldev, it requires that a public
     * user's password be given as input. In other modes if an invalid or
     * non-existent password is given a new password will be generated for the
     * public user
     * 
     * @param console      CommandConsole
     * @param log          Java Log
     * @param conf         Pool.xml file properties
     * @param schemaParams Map of install params
     * @param cmdOptions   Command line parameters
     * @param interactive  boolean - interactive or silent
     * @return Map<String, String> user.public.password | change.password
     * @throws IOException IOException
     */
    protected Map<String, String> publicUserSecret(final CommandConsole console, final Log log, final Configuration conf,
            Map<String, String> schemaParams, final Map<String, String> cmdOptions, final boolean interactive) throws IOException {
        ImmutableMap.Builder<String, String> pubUserMap = Immutables.<String, String> maps().builder();
        // Get installation type
        final String processType = schemaParams.get("installer");
        log.fine("publicUserSecret(), Process Type: " + processType);
        // get max password size to validate length
        int maxPasswordLen = getMaxPasswordLength(schemaParams.get("db.release.year"));
        boolean dbOnly = Boolean.parseBoolean(schemaParams.get("db-only"));

        if (interactive) {
            if (dbOnly) {
                if (cmdOptions.containsKey("prompt-password")) {
                    return promptProxyUser(console, maxPasswordLen);
                }
            } else {
                // if dbParams have public user and it's not created user don't check
                if (schemaParams.containsKey("user.public.password") && (schemaParams.containsKey("generate.password") || schemaParams.containsKey("specify.password"))) {
                    return pubUserMap.add("user.name.public", "ORDS_PUBLIC_USER").
                            add("user.public.password", schemaParams.get("user.public.password")).
                            build();
                }
            }

        } else {
            // user specify ords_public_user from command line
            String dbUserOption = cmdOptions.get("db-user");
            String dbUserName = cmdOptions.get("db.username");
            String encPassword = cmdOptions.get("db.password");

            // In silent mode, an ORDS_PUBLIC_USER password from the command line wins over
            // pool.xml. It is length-checked after decoding, and an empty password falls through
            // to the rules below.
            if (("ORDS_PUBLIC_USER".equalsIgnoreCase(dbUserOption) || "ORDS_PUBLIC_USER".equalsIgnoreCase(dbUserName))
                    && !NullOrEmpty.nullOrEmpty(encPassword)) {
                // validate encryption string length
                validateEncryptedPasswordLength(maxPasswordLen, "ORDS_PUBLIC_USER", encPassword);
                pubUserMap.add("user.name.public", "ORDS_PUBLIC_USER")
                        .add("user.public.password", encPassword);
                if (NullOrEmpty.nullOrEmpty(dbUserName)) {
                    pubUserMap.add("db.username", "ORDS_PUBLIC_USER");
                }
                return pubUserMap.build();
            } else if (cmdOptions.containsKey("proxy-user")) {
                String pubUserPwd = cmdOptions.get("user.public.password");
                if (!NullOrEmpty.nullOrEmpty(pubUserPwd)) {
                    // validate encryption string length
                    validateEncryptedPasswordLength(maxPasswordLen, "ORDS_PUBLIC_USER", pubUserPwd);
                    pubUserMap.add("user.name.public", "ORDS_PUBLIC_USER").add("user.public.password",
                            pubUserPwd);
                    if (NullOrEmpty.nullOrEmpty(dbUserName)) {
                        pubUserMap.add("db.username", "ORDS_PUBLIC_USER");
                    }
                    return pubUserMap.build();
                }
            }
        }

        // The public user's password has not been given on the command line:
        // 1. without pool.xml, an install (or upgrade of a CDB with installed
        // containers) requires the password; otherwise one is generated
        // 2. with pool.xml, the password stored there is used or a new one is
        // generated
        if (conf == null) {
            if (dbOnly) {
                if ("cdb.upgrade".equals(processType)) {
                    // if at least one container is tagged 'install' then the
                    // public user's password must be given
                    final String consInfo = schemaParams.get("containers.info");
                    // containers.info is searched as plain text. Any occurrence of "install" makes
                    // the public user's password mandatory.
                    if (consInfo.contains("install")) {
                        if (interactive) {
                            return promptProxyUser(console, maxPasswordLen);
                        } else {
                            throw new InstallerException(InstallCommandLineMessages.getString("ERR_PUB_USER_PWD_REQUIRED_CDB_INSTALL"));
                        }
                    }
                    return Maps.empty();
                } else if ("upgrade".equals(processType)) {
                    return Maps.empty();
                } else if ("cdb.install".equals(processType)
                        || "install".equals(processType)) {
                    if (interactive) {
                        return promptProxyUser(console, maxPasswordLen);
                    } else {
                        String msgKey = "cdb.install".equals(processType) ? "ERR_PUB_USER_PWD_REQUIRED_CDB_INSTALL"
                                : "ERR_PUB_USER_PWD_REQUIRED_INSTALL";
                        throw new InstallerException(InstallCommandLineMessages.getString(msgKey));
                    }
                }
            } else {
                String userTypes = schemaParams.get("users.type");
                // The && binds tighter than the ||s. So plain upgrade requires the password only
                // with commonUser.localSchema, while cdb.upgrade and "none" always require it.
                if ("cdb.upgrade".equals(processType)
                        || "upgrade".equals(processType) && "commonUser.localSchema".equals(userTypes)
                        || "none".equals(processType)) {
                    if (interactive) {
                        return promptProxyUser(console, maxPasswordLen);
                    } else {
                        throw new InstallerException(InstallCommandLineMessages.getString("ERR_PUB_USER_MISSING_FOR_CONFIG"));
                    }
                }
            }
            // generate a password for ORDS_PUBLIC_USER
            String encrypt = generateEncryptPassword("ORDS_PUBLIC_USER");
            pubUserMap.add("user.public.password", encrypt);
        } else {
            String dbUser = conf.get("db.username");
            if ("ORDS_PUBLIC_USER".equals(dbUser)) {
                // if ORDS_PUBLIC_USER password not in the file generate one
                String pwd = conf.getPassword("db.password");
                if (pwd != null) {
                    pwd = pwd.trim();
                    // validate pwd length with explicitly given password in pool.xml
                    validatePasswordLength(maxPasswordLen, dbUser, pwd);
                    // The pool.xml password is trimmed and checked on its plain length before
                    // encoding. This differs from command-line passwords, which are checked after
                    // decoding.
                    String encrypt = "@" + Passwords.goingOut(pwd);
                    pubUserMap.add("user.public.password", encrypt);
                } else {
                    String encrypt = generateEncryptPassword("ORDS_PUBLIC_USER");
                    pubUserMap.add("user.public.password", encrypt);

                    // A newly generated password is tagged for change on upgrades so the existing
                    // database user gets it. This is skipped for a local schema of a common user
                    // in a non-root container, where only a warning is logged.
                    if ("upgrade".equals(processType) || "cdb.upgrade".equals(processType)
                            || "none".equals(processType)) {
                        String isRoot = schemaParams.get(IS_ROOT_KEY);
                        String CommonUserLocalSchema = schemaParams.get("users.type");
                        if ("false".equals(isRoot) && "commonUser.localSchema".equals(CommonUserLocalSchema)) {
                            // public user is local user then don't tag password as change
                            log.warning(InstallCommandLineMessages.getString("ERR_COMMON_USER_PWD_CHANGE"));
                        } else {
                            pubUserMap.add("change.password", "true");
                        }
                    }

                }
            } else { // db user is not ords_public_user
                // check if pool.xml is config and direct mode since they can be
                // different user, (including ords_public_user)
                boolean configOnly = Boolean.parseBoolean(schemaParams.get("config-only"));
                String confGatewayMode = conf.get("plsql.gateway.mode");
                log.fine("publicUserSecretProcessType = " + processType
                        + ", ORDS_PUBLIC_USER not in pool.xml. Different database user= " + dbUser + " configOnly=" + configOnly + "plsql.gateway.mode=" + confGatewayMode);
                // A different pool.xml user is accepted without prompting only for config-only in
                // direct mode. Otherwise the public user's password must be prompted, and silent
                // mode fails.
                if (configOnly && "direct".equalsIgnoreCase(confGatewayMode)) {

                    pubUserMap.add("db.username", dbUser);

                    String pwd = conf.getPassword("db.password");
                    if (pwd != null) {
                        pwd = pwd.trim();
                        // validate pwd length with explicitly given password in pool.xml
                        validatePasswordLength(maxPasswordLen, dbUser, pwd);
                        String encrypt = "@" + Passwords.goingOut(pwd);
                        pubUserMap.add("db.password", encrypt);
                    }

                } else {
                    if (!interactive) {
                        throw new InstallerException(InstallCommandLineMessages.getString("ERR_PUB_USER_REQUIRED"));
                    }
                    Map<String, String> userMap = promptProxyUser(console, maxPasswordLen);
                    pubUserMap.add(userMap);
                }
            }
        }

        // if db user = ords_public_user & not set in pool.xml -- but was in
        // install params -- CDB case
        String pubDbUser = pubUserMap.get("db.username");
        String dbUser = schemaParams.get("db.username");
        if (NullOrEmpty.nullOrEmpty(pubDbUser) && NullOrEmpty.nullOrEmpty(dbUser)) {
            if (conf == null) {
                pubUserMap.add("db.username", "ORDS_PUBLIC_USER");
            } else {
                String dbUserName = conf.get("db.username");
                if (dbUserName == null) {
                    pubUserMap.add("db.username", "ORDS_PUBLIC_USER");
                }
            }
        }
        // user.name.public is always set on every path that reaches the end.
        pubUserMap.add("user.name.public", "ORDS_PUBLIC_USER");
        return pubUserMap.build();
    }

    /**
     * For upgrades, verify the public user's password by connecting as
     * ORDS_PUBLIC_USER. If the password is rejected the password is tagged
     * for change.
     * 
     * @param console CommandConsole
     * @param log Java Log
     * @param schemaParams Map of install params
     * @param pubSecretMap Public user secret Map
     * @param specifyConnOnly only the connection is specified
     * @return Map<String,String> or empty map
     * @throws Exception Schema creation error
     */
    protected Map<String, String> verifyPublicUserConnection(final CommandConsole console, final Log log,
            Map<String, String> schemaParams, final Map<String, String> pubSecretMap, boolean specifyConnOnly)
            throws Exception {
        final String processType = schemaParams.get("installer");
        boolean dbOnly = Boolean.parseBoolean(schemaParams.get("db-only"));
        boolean isLocalProxyUser = Boolean.parseBoolean(schemaParams.get("local.proxy.user"));
        
        // If the proxy user is the local user, there is no need to do a user connection verification
        // as the connection may be established through the common proxy user.
        if (isLocalProxyUser) {
            return Maps.empty();
        }
        
        // nothing to verify for an upgrade without a public user password
        if ((dbOnly || specifyConnOnly) && ("upgrade".equals(processType) || "cdb.upgrade".equals(processType)
                || "none".equals(processType)) && pubSecretMap.get("user.public.password") == null) {
            
            return Maps.empty();
        }
        // The following block will only verify upgrades, since installs don't
        // have change.password key in pool xml
        if (("cdb.upgrade".equals(processType) || "upgrade".equals(processType)
                || "none".equals(processType)) && !pubSecretMap.containsKey("change.password")
                && pubSecretMap.get("user.public.password") != null) {
            Map<String, String> connInfo = Immutables.<String, String> maps().builder().add(schemaParams)
                    .add(pubSecretMap).build();
            int statusCode = VerifyConnection.builder(console, log).connectionParameters(connInfo)
                    .username("ORDS_PUBLIC_USER").build().verifyPublicUser();
            log.fine("Status return from connecting as ORDS_PUBLIC_USER: " + statusCode);
            // 1017: invalid username/password
            if (statusCode == 1017) {
                String isRoot = schemaParams.get(IS_ROOT_KEY);
                String CommonUserLocalSchema = schemaParams.get("users.type");
                // A local schema of a common user in a non-root container is never tagged for
                // change after a rejected password; only a warning is logged.
                if ("false".equals(isRoot) && "commonUser.localSchema".equals(CommonUserLocalSchema)) {
                    // public user is local user then don't tag password as change
                    log.warning(InstallCommandLineMessages.getString("ERR_COMMON_USER_PWD_CHANGE"));
                } else {
                    return Immutables.<String, String> maps().builder().add("change.password", "true").build();
                }
            }
        }

        return Maps.empty();
    }

    /**
     * In ADB verify username as follows:
     * 1. If process type is create, keep create
     * 2. If process type is update, connect as the user: keep update if the
     *    password is rejected, otherwise skip
     * 
     * @param  log Log
     * @param  installParams map of install types
     * @param  userType username type returned from map
     * @return map of username type/process type
     * @throws Exception
     */    
    protected Map<String, String> verifyAdbDatabaseUser(final Log log, final Map<String,String> installParams, String userType) throws Exception {
        // userType "db.username" selects the runtime user keys; any other value selects the
        // gateway user keys.
        String processType = "db.username".equals(userType)?"runtime.user.process.type":"gateway.user.process.type";
        String status = "runtime.user.process.type".equals(processType) ? installParams.get("runtime.user.process.type"):installParams.get("gateway.user.process.type");
        String username = installParams.get(userType);
        if (username == null) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_VERIFY_ADB_USERNAME", userType));
        }

        String password = "db.username".equals(userType) ? installParams.get("db.password") :
                installParams.get("gateway.password");
        if (password == null) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_VERIFY_ADB_PASSWORD", username));
        }
        int maxPasswordLen = getMaxPasswordLength(installParams.get("db.release.year"));
        // The password length is checked before the process type. An over-long password fails even
        // when the status is "create".
        validateEncryptedPasswordLength(maxPasswordLen, username, password);

        if (status == null) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_VERIFY_ADB_PROCESS_TYPE_MISSING", userType));
        } else if ("create".equals(status)) {
            return Immutables.<String,String>maps().builder().add(processType, status).build();
        }
        else if ("update".equals(status)) {
            int statusCode = CloudConnect.builder(log).connectionParameters(installParams).user(username)
                    .encryptedPassword(password).showConnectingMessage(false).build().verifyConnection();
            // Only a rejected password (1017) keeps "update". A successful connect or any other
            // status code yields "skip".
            if (statusCode == 0) {
                return Immutables.<String,String>maps().builder().add(processType, "skip").
                        build();
            } else if (statusCode == 1017) {
                return Immutables.<String,String>maps().builder().add(processType, status).build();
            } else {
                return Immutables.<String,String>maps().builder().add(processType, "skip").
                        build();
            }
        } else {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_VERIFY_ADB_PROCESS_TYPE", userType, status));
        }
    }

    /**
     * Generate encrypted password from PasswordGenerator
     * 
     * @param user username
     * @return encrypted password
     */
    protected String generateEncryptPassword(String user) {
        char[] secret = PasswordGenerator.generateADWCPassword(user);
        // The "@" prefix marks the value as encoded. The same convention appears where pool.xml
        // passwords are encoded and where validateEncryptedPasswordLength strips it.
        String encrypt = "@" + Passwords.goingOut(String.valueOf(secret));
        return encrypt;
    }

    /**
     * get pool.xml as IW Configuration object
     * 
     * @param log       Java Log
     * @param configLoc String configLoc
     * @param dbPool    dbPool name
     * @return Configuration
     * @throws IOException
     */
    protected Configuration getConfiguration(final Log log, String configLoc, String dbPool) throws IOException {
        // null means no pool.xml. Callers rely on this, since a null conf takes the no-pool.xml
        // branches elsewhere.
        if (NullOrEmpty.nullOrEmpty(configLoc) || NullOrEmpty.nullOrEmpty(dbPool)) {
            return null;
        }
        final Path configPath = Paths.get(configLoc);
        Path poolPath = configPath.resolve("databases").resolve(dbPool).resolve("pool.xml");
        if (Files.exists(poolPath)) {
          
            // Wallets manage the ords passwords.
            Wallets wallets = new Wallets(configPath, null);
            ConfigurationContext configurationContext = ConfigurationContext.builder().using(configPath).log(log).build();          
            LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, configurationContext, configPath, wallets);
            // The pool named "default" is read from the default pool folder, not from the pools
            // folder. Any other name is resolved under the pools folder.
            Path poolFolder = dbPool != null && !DEFAULT_POOL.equals(dbPool) ? deps.poolsFolder().resolve(dbPool) : deps.defaultPoolFolder();
            LocalPoolLocator locator = new LocalPoolLocator(configurationContext, deps.wallets(), null, poolFolder);
            return locator.conf();

        }
        return null;
    }

    /**
     * check whether features exist in pool.xml
     * 
     * @param conf Configuration
     * @return map of features set to true or false, or empty map
     */
    protected Map<String, String> getConfigFeatures(Configuration conf) {
        final Configuration config = conf;
        if (config != null) {
            ImmutableMap.Builder<String, String> features = Immutables.<String, String> maps().builder();
            String featureSdw = config.get("feature.sdw");
            if (isTrueOrFalse(featureSdw)) {
                features.add("feature.sdw", featureSdw);
            }
            String restEnabledSql = config.get("restEnabledSql.active");
            if (isTrueOrFalse(restEnabledSql)) {
                features.add("restEnabledSql.active", restEnabledSql);
            }
            String dbApi = config.get("database.api.enabled");
            if (isTrueOrFalse(dbApi)) {
                features.add("database.api.enabled", dbApi);
            }
            return features.build();
        } else {
            return Maps.empty();
        }
    }

    /**
     * get folder map. It handles 3 cases: config directory, logFolder and
     * deploy folder
     * 
     * @param log             Java Log
     * @param folder          current folder
     * @param folderNameKey   String
     * @param createFolder    boolean create or not folder.
     * @return Map <String, String> -deploy.folder.name folder
     * @throws IOException IO exception
     */
    protected Map<String, String> getFolder(final Log log, String folder, final String folderNameKey, boolean createFolder)
            throws IOException {

        ImmutableMap.Builder<String, String> folderMap = Immutables.<String, String> maps().builder();
        boolean valid = false;
        // The status is recorded before validateFolder runs, so it reflects whether the folder
        // existed before that call.
        if (createFolder) {
            boolean exists = verifyFolderExists(log, folder, false);
            if (exists) {
                folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
            } else {
                folderMap.add(FOLDER_STATUS, FOLDER_NEW);
            }
            valid = validateFolder(log, folder);
            if (!valid) {
                throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder));
            }
            folderMap.add(folderNameKey, folder);
        } else {
            // if invalid folder
            valid = verifyFolderExists(log, folder, true);
            if (valid) {
                folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
                folderMap.add(folderNameKey, folder);
            }
        }
        return folderMap.build();
    }

    /**
     * deal with PDB command line options
     * 
     * @param cmdOptions Command line parameters
     * @return Map of pdb options
     */
    protected Map<String, String> pdbOptions(Map<String, String> cmdOptions) {
        ImmutableMap.Builder<String, String> pdbOptionMap = Immutables.<String, String> maps().builder();
        // Only options listed in PDB_OPTIONS are read. Other command-line keys are ignored, and
        // output order follows PDB_OPTIONS.
        for (String option : InstallOptions.PDB_OPTIONS) {
            if (cmdOptions.containsKey(option)) {
                switch (option) {
                case "pdb-exclude":
                    String excludePdbs = cmdOptions.get(option);
                    pdbOptionMap.add("pdb.exclude", excludePdbs);
                    break;
                case "pdb-open-readwrite":
                    String openPdbs = cmdOptions.get(option);
                    pdbOptionMap.add("pdb.open.readwrite", openPdbs);
                    break;
                case "pdb-open-readwrite-all":
                    pdbOptionMap.add("pdb.open.asneeded", "true");
                    break;
                case "pdb-skip-disable-lockdown":
                    pdbOptionMap.add("pdb.disable.lockdown", "true");
                    break;
                case "pdb-skip-readonly":
                    pdbOptionMap.add("pdb.skip.readonly", "true");
                    break;
                case "pdb-skip-closed":
                    pdbOptionMap.add("pdb.skip.closed", "true");
                    break;
                case "local-proxy-user":
                    pdbOptionMap.add("local.proxy.user", "true");
                    break;    
                default:
                    break;
                }
            }
        }
        return pdbOptionMap.build();
    }
    /**
     * prompt for a folder and build the folder map. It handles 3 cases:
     * config directory, logFolder and deploy folder.
     *
     * @param console         CommandConsole
     * @param log             Java Log
     * @param folderPrompt    Prompt
     * @param defaultValue value for default if present in pool.xml
     * @param folderNameKey   key name
     * @param createFolder    boolean to create new folder
     * @return Map<String, String> folder key-value pair
     * @throws IOException IOException
     */
    protected Map<String, String> promptFolder(final CommandConsole console, final Log log, final Prompt folderPrompt, String defaultValue,
            final String folderNameKey, boolean createFolder) throws IOException {
        ImmutableMap.Builder<String, String> folderMap = Immutables.<String, String> maps().builder();
        String folder = null;
        int tries = 0;
        boolean valid = false;
        // Each invalid answer uses one of MAX_TRIES_FOLDER (5) attempts. Only an exception on the
        // fifth failure throws.
        while (!valid && tries < MAX_TRIES_FOLDER) {
            try {
                folder = folderPrompt.prompt(console, defaultValue);
                if (createFolder) {
                    // The status entry is added on every attempt, so each retry adds it again.
                    boolean exists = verifyFolderExists(console, folder, false);
                    if (exists) {
                        folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
                    } else {
                        folderMap.add(FOLDER_STATUS, FOLDER_NEW);
                    }
                    valid = validateFolder(console, folder);
                } else {
                    // In the case of TNS_ADMIN
                    valid = verifyFolderExists(console, folder, true);
                    if (valid) {
                        folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
                    }
                }
                if (!valid) {
                    // loop to try again invalid folder or write permissions
                    tries++;
                    console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));

                }
            } catch (Exception e) {
                // report the invalid folder and give up after too many tries
                console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
                log.warning(e.getLocalizedMessage());
                if (++tries >= MAX_TRIES_FOLDER) {
                    throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
                }
            }
        }
        folderMap.add(folderNameKey, folder);
        return folderMap.build();
    }

    /**
     * Prompt for password -- right now only do it for proxy user
     * 
     * @param console          CommandConsole
     * @param maxPasswordLen length password
     * @return Map of username and encrypted password
     * @throws IOException IOException
     */
    protected Map<String, String> promptProxyUser(final CommandConsole console, int maxPasswordLen) throws IOException {
        String proxyUserPwd = PROXY_USER_PROMPT.prompt(console, maxPasswordLen);
        ImmutableMap.Builder<String, String> proxyUserMap = Immutables.<String, String> maps().builder()
                .add("user.name.public", "ORDS_PUBLIC_USER").add("user.public.password", proxyUserPwd);
        // This clears only the local reference; the password stays in the returned map.
        proxyUserPwd = null;
        return proxyUserMap.build();
    }


    /**
     * Verify alias name is present in tnsnames.ora file
     * 
     * @param folder String tnsLocation
     * @param aliasName String aliasName
     * @throws InstallerException 
     */
    protected void verifyAliasName(String folder, String aliasName) throws InstallerException {
        try {
            Path tnsNamesOra = Paths.get(folder).resolve(TNS_NAMES_ORA);
            List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
            String url = null;
            for (TCPTNSEntry tnsName : tnsNames) {
                // Alias matching is case-insensitive and stops at the first entry with that name.
                // An entry with an empty JDBC URL counts as missing.
                if (aliasName.equalsIgnoreCase(tnsName.getName())) {                
                    url = tnsName.getJDBCUrl();
                    break;
                }
            }
            
            if(NullOrEmpty.nullOrEmpty(url)){
                throw new InstallerException(InstallCommandLineMessages.format("ERR_TNS_ALIAS_MISSING", 
                                                                               tnsNamesOra.toFile().getAbsolutePath()));
            }           
        } catch(IOException e) {
            // IOException from reading tnsnames.ora surfaces as InstallerException, so callers
            // handle a single exception type.
            throw new InstallerException(e);
        }
    }
    
    /**
     * Check if TNS_ADMIN / tnsLocation exists
     * 
     * @param tnsLocation String tnsLocation
     * @throws InstallerException 
     */
    protected void verifyTnsFolder(String tnsLocation) throws InstallerException {
        // Check if tnsLocation exists
        verifyTnsLocation(tnsLocation);
    }
    
    /**
     * Check if tnsLocation exists
     * 
     * @param tnsLocation String tnsLocation
     * @throws InstallerException
     */
    protected void verifyTnsLocation(String tnsLocation) throws InstallerException {
        Path tnsLoc = Paths.get(tnsLocation);
        if (!Files.exists(tnsLoc)) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_TNS_LOCATION_INVALID", tnsLoc));
        }
    }
    
    /**
     * Validate custom managed apex/ords user
     * 
     * @param user username
     * @return boolean
     */
    protected boolean validCustManagedOrdsUser(final String user) {
        // Names are compared in upper case, so reserved names are rejected in any letter case.
        final String username = user.toUpperCase();
            if (NullOrEmpty.nullOrEmpty(username) || "ORDS_PUBLIC_USER".equals(username) || "APEX_PUBLIC_USER".equals(username) || "ORDS_PLSQL_GATEWAY".equals(username) ||  "SYS".equals(username) || "SYSTEM".equals(username) || "ADMIN".equals(username)) {
            return false;
        }
        return true;
    }

    /**
     * get maximum length of password depending on db version. Some database
     * releases cannot use password values with greater than 30 bytes.
     * @param releaseYear release year
     * @return int 
     */
    protected int getMaxPasswordLength(String releaseYear){
        // An empty or missing year gives 0, which the validators treat as no limit. Worked
        // example: "19" gives 30, "23" gives 1024. A non-numeric year makes Integer.valueOf throw
        // NumberFormatException.
        int dbReleaseYear = !NullOrEmpty.nullOrEmpty(releaseYear) ? Integer.valueOf(releaseYear) : 0;
        int maxPasswordLength = dbReleaseYear > 0 ? dbPasswordLength(dbReleaseYear) : 0;
        return maxPasswordLength;
    }
    
    /**
     * Check if user was migrated if the migrated configure.xml file 
     * exists.
     * @param configLoc the configuration directory
     * @param dbPool the database pool
     */
    private String checkMigratedProxyUser(String configLoc, String dbPool) throws IOException{

        if (configLoc == null || dbPool == null) {
            return null;
        }

        File configureFile = InstallMigrate.getMigrateConfigureFile(Paths.get(configLoc));
        
        // The migrate configure file is an XML properties file keyed by pool name. Its value for
        // this pool is the migrated proxied user.
        if (configureFile.exists()) {
            
            Properties gatewayProps = new SortedProperties();
            try (InputStream in = Files.inputStream(configureFile)) {
                gatewayProps.loadFromXML(in);
            }
            
            if(gatewayProps.containsKey(dbPool)) {
                return gatewayProps.getProperty(dbPool);
            }
        }
        
        return null;
    }

    /**
     * Get the runtime user based on the gateway mode in pool.xml file
     * 
     * @param  conf Configuration
     * @return String representing runtime user 
     */
    private String getRuntimeUser(Configuration conf) {
        // default runtime user is ORDS_PUBLIC_USER
        String runtimeUser = "ORDS_PUBLIC_USER";
        if (conf != null) {
            // A pool.xml without a gateway mode counts as disabled. In that mode or in proxied
            // mode, pool.xml's db.username becomes the runtime user, otherwise ORDS_PUBLIC_USER.
            boolean isDisabledMode = conf.get("plsql.gateway.mode") == null || 
                    "disabled".equalsIgnoreCase(conf.get("plsql.gateway.mode"));
            boolean isProxiedMode = "proxied".equalsIgnoreCase(conf.get("plsql.gateway.mode"));
            if ((isDisabledMode || isProxiedMode) && 
                    !NullOrEmpty.nullOrEmpty(conf.get("db.username"))){
                // runtime user must be db.username from pool.xml
                runtimeUser = conf.get("db.username");
            }
        }
        return runtimeUser;
    }
    
    /**
     * Check if string is true or false
     * 
     * @param value String 
     * @return boolean
     */
    private boolean isTrueOrFalse(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return false;
        } else if ("true".equals(value) || "false".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * verify that the folder exists, optionally reporting when it does not
     *
     * @param log             Java Log
     * @param fldr            Folder
     * @param showMsg         report a missing folder
     * @return boolean exists
     * @throws IOException IO exception
     */
    private boolean verifyFolderExists(final Log log, final String fldr, final boolean showMsg) throws IOException {
        return verifyFolderExists(null, log, fldr, showMsg);
    }

    private boolean verifyFolderExists(final CommandConsole console, final String fldr, final boolean showMsg) throws IOException {
        return verifyFolderExists(console, null, fldr, showMsg);
    }

    private boolean verifyFolderExists(final CommandConsole console, final Log log, final String fldr, final boolean showMsg) throws IOException {
        if (NullOrEmpty.nullOrEmpty(fldr)) {
            return false;
        }
        final Path folder = Paths.get(fldr);
        boolean isDirectory = Files.isDirectory(folder);
        // The path must be an existing directory; a regular file at that path counts as missing.
        if (Files.exists(folder) && isDirectory) {
            return true;
        }
        // report the missing folder to the console or the log
        if (showMsg) {
            // When console is null, the message goes to the log. The log-based overload always
            // passes a null console.
            if (console != null) {
                console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
            } else {
                log.warning(InstallCommandLineMessages.format("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
            }
        }
        return false;
    }



    /**
     * validate whether folder exists and user has access to write files
     * 
     * @param log             Java Log
     * @param fldr            Folder
     * @return boolean writable
     * @throws IOException IO exception
     */
    private boolean validateFolder(final Log log, final String fldr) throws IOException {
        return validateFolder(null, log, fldr);
    }

    private boolean validateFolder(final CommandConsole console, final String fldr) throws IOException {
        return validateFolder(console, null, fldr);
    }

    private boolean validateFolder(final CommandConsole console, final Log log, final String fldr) throws IOException {
        return InstallUtils.validateCreateFolder(console, log, fldr);
    }

    /**
     * Validate encrypted password length
     * @param maxPasswordLen maximum password length
     * @param username database user
     * @param encryptedPwd encrypted password
     */
    private void validateEncryptedPasswordLength(int maxPasswordLen, String username, String encryptedPwd) {
        // A limit of 0 means the release year was unknown, so no length check is made.
        if (maxPasswordLen > 0) {
            // Values carrying the "@" prefix have it stripped before decoding. The limit applies
            // to the decoded password length, not to the encoded string.
            int passwordLen = encryptedPwd.startsWith("@") ?
                    Passwords.comingIn(encryptedPwd.substring(1)).length() :
                    Passwords.comingIn(encryptedPwd).length();
            if (passwordLen > maxPasswordLen) {
                throw new InstallerException(
                        InstallCommandLineMessages.format("ERR_PASSWORD_TOO_LONG", username, String.valueOf(maxPasswordLen)));
            }
        }
    }
    /**
     * Validate password length
     * @param maxPasswordLen maximum password length
     * @param username database user
     * @param pwd password
     */
    private void validatePasswordLength(int maxPasswordLen, String username, String pwd) {
        if (maxPasswordLen > 0) {
            int passwordLen = pwd.length();
            if (passwordLen > maxPasswordLen) {
                throw new InstallerException(
                        InstallCommandLineMessages.format("ERR_PASSWORD_TOO_LONG", username, String.valueOf(maxPasswordLen)));
            }
        }
    }
    /**
     * Return maximum password length depending on given database version, 30 for the releases in DB_VER_MAX_PWD_30
     * @param dbRelease database release
     * @return maximum password length
     */
    private int dbPasswordLength(int dbRelease) {

        if (dbRelease == 0) {
            return 0;
        }
        // Releases 11, 12, 18, 19 and 21 are capped at 30; any other non-zero release gets 1024.
        if (DB_VER_MAX_PWD_30.contains(dbRelease)) {
            return 30;
        }
        return 1024;
    }
    private static final Prompt PROXY_USER_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_PROXY_USER_PASSWORD"), Prompt.Type.PASSWORD).build();
    private static final Set<Integer> DB_VER_MAX_PWD_30 = Immutables.<Integer>sets().builder()
            .add(11).add(12).add(18).add(19).add(21).build();
    
    private static final String WWV_FLOW_EPG_INCLUDE_MOD = "wwv_flow_epg_include_modules.authorize";
    private static final String ORDS_AUTHORIZE_PLSQL_GATEWAY = "ords_util.authorize_plsql_gateway";
}
