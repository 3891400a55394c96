package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the passwords of the database users named on the command line of a silent install,
 * repair or uninstall, from the console or, with --password-stdin, one a line from standard input,
 * in this order: the administrator's (--admin-user), the runtime user's (--db-user), the gateway
 * user's (--gateway-user, autonomous database only) and the proxy user's (--proxy-user). Each is
 * kept encoded, an "@" followed by its encoded form, under the name the silent install reads it by.
 */
public class UsersSecret {
    private final CommandConsole console;
    private final Log log;
    private final Map<String, String> cmdOptions;
    private final InstallType installType;

    private UsersSecret(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * @return the user names and their encoded passwords: sys.user and sys.password, db.username
     *         and db.password, gateway.user and gateway.password, user.public.password
     * @throws IOException if a password can't be read or is empty
     */
    public Map<String, String> getUsersSecret() throws IOException {
        // The blocks below read passwords in this order. With --password-stdin, moving a block
        // changes which input line each password is taken from.
        ImmutableMap.Builder<String, String> users = Immutables.<String, String>maps().builder();

        String adminUser = cmdOptions.get(InstallOptions.ADMIN_USER_OPTION);
        // With --config-only no connection is made, so no administrator password is needed
        boolean configOnly = cmdOptions.containsKey(InstallOptions.CONFIG_ONLY_OPTION);
        // A missing or empty --admin-user means no administrator password is read.
        if (!NullOrEmpty.nullOrEmpty(adminUser) && !configOnly) {
            users.add("sys.user", adminUser)
                 .add("sys.password", password(adminUser, Prompt.Type.TRANSIENT_PASSWORD, "ERR_ADMIN_PWD_MISSING"));
        }

        String dbUser = cmdOptions.get(InstallOptions.DB_USER_OPTION);
        // The runtime user's password is read only for INSTALL and INSTALL_ADB. With any other
        // type, such as UNINSTALL, --db-user is ignored here.
        if (!NullOrEmpty.nullOrEmpty(dbUser) && (installType == InstallType.INSTALL || installType == InstallType.INSTALL_ADB)) {
            users.add("db.username", dbUser)
                 .add("db.password", password(dbUser, Prompt.Type.PASSWORD, "ERR_DB_PASSWORD_MISSING"));
        }

        String gatewayUser = cmdOptions.get(InstallOptions.GATEWAY_USER_OPTION);
        if (!NullOrEmpty.nullOrEmpty(gatewayUser) && installType == InstallType.INSTALL_ADB) {
            users.add("gateway.user", gatewayUser)
                 .add("gateway.password", password(gatewayUser, Prompt.Type.PASSWORD, "ERR_GATEWAY_PWD_REQUIRED"));
        }

        // Only the presence of --proxy-user counts, never its value, and the prompt always names
        // ORDS_PUBLIC_USER. INSTALL_ADB does not read it.
        if (cmdOptions.containsKey(InstallOptions.PROXY_USER_OPTION) && installType == InstallType.INSTALL) {
            users.add("user.public.password", password("ORDS_PUBLIC_USER", Prompt.Type.PASSWORD, "ERR_PROXY_PWD_MISSING"));
        }
        return users.build();
    }

    private String password(String user, Prompt.Type type, String missingMessage) throws IOException {
        log.fine("Reading the password of " + user);
        String password;
        try {
            password = Prompt.builder()
                    .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", user), type)
                    .build()
                    .prompt(console);
        } catch (IOException | RuntimeException e) {
            log.fine(e.getLocalizedMessage());
            throw new InstallerException(InstallCommandLineMessages.format("ERR_PASSWORD_STDIN", user));
        }
        // The null or empty check must run first so that substring(1) never fails on an empty
        // string. substring(1) drops the leading "@". When Passwords.comingIn returns an empty
        // result for the rest, the password counts as missing.
        if (NullOrEmpty.nullOrEmpty(password) || Passwords.comingIn(password.substring(1)).isEmpty()) {
            throw new InstallerException(InstallCommandLineMessages.format(missingMessage, user));
        }
        // The value is returned still encoded, with its leading "@".
        return password;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        /**
         * Without commandOptions every lookup misses, so getUsersSecret returns an empty map. A
         * null installType also blocks every block except the administrator's.
         */
        private Map<String, String> cmdOptions = Maps.empty();
        private InstallType installType;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder commandOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder installerType(InstallType installType) {
            this.installType = installType;
            return this;
        }

        public UsersSecret build() {
            return new UsersSecret(console, log, cmdOptions, installType);
        }
    }
}
