/*
 * Implements the "config" command-line command, which reads, explains, lists, sets and deletes
 * connection pool settings, stores secrets in pool or global wallets, and manages database user
 * entries. execute binds each handler to a subcommand path on the shared CONFIG_CLI description
 * and runs it. The root handler, configureDatabase, chooses the pool folder from --db-pool before
 * handing control on. The subcommand handlers then read that folder from the mutable poolFolder
 * field. The settings map of known ConfigurationSetting instances, keyed by qualifier name, tells
 * every handler whether a key is documented, secure or global. The user subcommands instead work
 * on the parent of the pools folder through UserCredential.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.FormattedLines;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Command(
        name = "config",
        description =
                @TranslatableText(type = JDBCPoolMessages.class, id = "LOCAL_POOL_CONFIG_DESCRIPTION"),
        processArgs = true)
/** @ORDS:NAME config */
public class LocalPoolConfig implements CommandProvider {

  /**
   * Supplies folders, wallets, global settings, the configuration context and global removal; each
   * handler asks it afresh instead of caching results.
   */
  private final LocalPoolConfigDependencies deps;
  private final Log log;
  /**
   * Not final because configureDatabase rewrites it on every run, so the subcommand handlers
   * always see the folder chosen for the current invocation.
   */
  private Path poolFolder;
  /**
   * Known settings keyed by qualifier name, in sorted order, used to decide masking, the global
   * scope and the unknown-setting warnings.
   */
  private final Map<String, ConfigurationSetting> settings;
  private final SystemState system;

  @Inject
  LocalPoolConfig(
      @Named("commandlinelog") Log log,
      SystemState system,
      LocalPoolConfigDependencies deps,
      TypeReflections types) {
    // settings is built from the injected TypeReflections. When two qualified instances share a
    // name, the merge function keeps the first one. TreeMap keeps the keys sorted, so the info
    // listing prints settings alphabetically.
    this.log = log;
    this.system = system;
    this.deps = deps;
    // Starts at the default pool so the field is never null, even before configureDatabase runs.
    poolFolder = deps.defaultPoolFolder();
    final Map<String, ConfigurationSetting> settings =
        types.singletons().qualifiedInstances(ConfigurationSetting.class).stream()
            .collect(
                Collectors.toMap(
                    q -> q.qualifier().name(),
                    q -> q.get(),
                    (setting1, setting2) -> setting1,
                    TreeMap::new));
    this.settings = settings;
  }

  /**
   * These literals must match the names registered in CONFIG_CLI below; the handlers look up
   * options and arguments by the same strings.
   */
  private static final String CONFIG_COMMAND = "config";
  private static final String ADD_SUBCOMMAND = "add";
  private static final String DELETE_SUBCOMMAND = "delete";
  private static final String GET_SUBCOMMAND = "get";
  private static final String INFO_SUBCOMMAND = "info";
  private static final String LIST_SUBCOMMAND = "list";
  private static final String SECRET_SUBCOMMAND = "secret";
  private static final String SET_SUBCOMMAND = "set";
  private static final String USER_SUBCOMMAND = "user";
  private static final String DB_POOL_OPTION = "db-pool";
  private static final String GLOBAL_OPTION = "global";
  private static final String SECRET_OPTION = "secret";
  private static final String STDIN_OPTION = "password-stdin";
  private static final String INCLUDE_DEFAULTS_OPTION = "include-defaults";
  private static final String KEY_ARGUMENT = "KEY";
  private static final String NAME_ARGUMENT = "NAME";
  private static final String ROLE_ARGUMENT = "ROLE";
  private static final String SECRET_ARGUMENT = "SECRET";
  private static final String VALUE_ARGUMENT = "VALUE";
  /**
   * The global folder is resolved as a sibling of the pools folder: for a pool folder
   * conf/pools/db1, poolFolder.getParent().getParent().resolve("global") gives conf/global.
   */
  private static final String GLOBAL_FOLDER = "global";
  private static final String NEW_LINE = "\n";
  /**
   * Printed in place of a secure value unless the --secret option asks for the real one.
   */
  private static final String SECRET_VALUE_MASK = "******";
  /**
   * Together with letters and digits, these four characters are the only ones verifySettingName
   * accepts in a key.
   */
  private static final char BAR = '|';
  private static final char DOT = '.';
  private static final char FORWARD_SLASH = '/';
  private static final char UNDERSCORE = '_';

  /**
   * Builds a per-call CLI instance on the static CONFIG_CLI, binds one handler per command path,
   * runs it and turns the resulting ExitStatus into a return code or a thrown error.
   */
  public int execute(Iterable<String> args) throws Exception {
    // The shell is derived from the system state and passed to the CLI, which uses it to render
    // command hints such as the one in the unknown-setting warning in removeSetting.
    final ShellCommand shell = ShellCommand.from(system);
    // The root path "config" is bound to configureDatabase, which must run first to set
    // poolFolder. Each longer path, such as config user add, maps to its own handler; the
    // intermediate config user path only checks for help.
    final CommandLineInterface.Instance cli =
        CONFIG_CLI
            .shell(shell)
            /** @ORDS:USAGE config config OPTIONS */
            /** @ORDS:USAGE config config OPTIONS --db-pool NAME OPTIONS */
            /** @ORDS:DESC config config Display configuration information */
            .onInvoke(CONFIG_COMMAND)
            .call(this::configureDatabase)
            /** @ORDS:USAGE config-info config info KEY OPTIONS */
            /**
             * @ORDS:DESC config-info config info {db.poolMinLimit | db.poolMaxLimit} Display the
             *     technical description of a configuration property
             */
            .onInvoke(CONFIG_COMMAND, INFO_SUBCOMMAND)
            .call(this::info)
            /** @ORDS:USAGE config-get config get KEY OPTIONS */
            /**
             * @ORDS:DESC config-get config get {db.poolMinLimit | db.poolMaxLimit} Display the
             *     configuration property value
             */
            .onInvoke(CONFIG_COMMAND, GET_SUBCOMMAND)
            .call(this::getSetting)
            /** @ORDS:USAGE config-secret config secret KEY OPTIONS */
            /**
             * @ORDS:DESC config-secret config secret db.password Write a secret to the pool wallet
             */
            .onInvoke(CONFIG_COMMAND, SECRET_SUBCOMMAND)
            .call(this::storeSecret)
            /** @ORDS:USAGE config-add config set KEY VALUE OPTIONS */
            /**
             * @ORDS:DESC config-add config set {db.poolMinLimit | db.poolMaxLimit} VALUE Set the
             *     configuration property value
             */
            .onInvoke(CONFIG_COMMAND, SET_SUBCOMMAND)
            .call(this::setSetting)
            /** @ORDS:USAGE config-list config list OPTIONS */
            /** @ORDS:DESC config-list config list Print pool configuration keys and values */
            .onInvoke(CONFIG_COMMAND, LIST_SUBCOMMAND)
            .call(this::listSettings)
            /** @ORDS:USAGE config-delete config delete KEY OPTIONS */
            /**
             * @ORDS:DESC config-delete config delete OPTIONS KEY Remove a setting from the pool
             */
            .onInvoke(CONFIG_COMMAND, DELETE_SUBCOMMAND)
            .call(this::removeSetting)
            /** @ORDS:USAGE config-user config user COMMANDS */
            /** @ORDS:DESC config-user config user Define, create, manage users */
            .onInvoke(CONFIG_COMMAND, USER_SUBCOMMAND)
            .call(this::user)
            /** @ORDS:USAGE config-user-add config user add NAME ROLE OPTIONS */
            /** @ORDS:DESC config-user-add config user add NAME ROLE Define Oracle user */
            .onInvoke(CONFIG_COMMAND, USER_SUBCOMMAND, ADD_SUBCOMMAND)
            .call(this::addUser)
            /** @ORDS:USAGE config-user-get config user get NAME OPTIONS */
            /** @ORDS:DESC config-user-get config user get NAME Retrieve existing Oracle user */
            .onInvoke(CONFIG_COMMAND, USER_SUBCOMMAND, GET_SUBCOMMAND)
            .call(this::getUser)
            /** @ORDS:USAGE config-user-delete config user delete NAME OPTIONS */
            /** @ORDS:DESC config-user-delete config user delete NAME Remove Oracle user */
            .onInvoke(CONFIG_COMMAND, USER_SUBCOMMAND, DELETE_SUBCOMMAND)
            .call(this::removeUser)
            /**
             * @ORDS:USAGE config-user-list config user list OPTIONS
             * @ORDS:DESC config-user-list config user list Print Oracle user information
             */
            .onInvoke(CONFIG_COMMAND, USER_SUBCOMMAND, LIST_SUBCOMMAND)
            .call(this::listUsers);

    // Parsing starts at the root "config" command, so the --db-pool option and the subcommand
    // tokens are both read from args.
    final CommandLineInterface.ExitStatus status =
        cli.command(CONFIG_COMMAND).execute(log, system, args);
    // A handler failure is carried in the status rather than thrown. Here it is rethrown
    // unchanged: an Exception as is, and anything else cast to Error.
    if (status.error().isPresent()) {
      Throwable t = status.error().get();
      if (t instanceof Exception) {
        throw (Exception) t;
      }
      throw (Error) t;
    } else {
      // When no error is present, the numeric exit status from the handler chain becomes the
      // command's return value.
      return status.status();
    }
  }

  /**
   * Root handler: sets poolFolder for this invocation, then passes the request on to the matching
   * subcommand handler.
   */
  private CommandLineInterface.ExitStatus configureDatabase(CommandLineInterface.Request request) {
    // A bare "config" with no arguments prints usage and dispatches nothing further.
    if (request.isHelpOptionPresent() || request.args().isEmpty()) {
      return request.usage();
    }
    // A missing --db-pool yields null here, and that selects the default pool.
    final Path database = request.option(DB_POOL_OPTION).as(Path.class);
    if (database == null) {
      // The reset is needed because the field is instance state: without it, a pool picked in an
      // earlier execute call on the same instance would carry over.
      poolFolder = deps.defaultPoolFolder();
    } else {
      // $_FOLDER/pools/<database>
      poolFolder = deps.poolsFolder().resolve(database);
    }
    // Only after poolFolder is fixed does control move to the subcommand handler.
    return request.next();
  }

  /**
   * Prints one setting's value. It first checks that the key is well formed and that the pool
   * exists, then that the key is really stored in the chosen scope, and only then resolves the
   * value, masking secrets unless --secret is given.
   */
  private CommandLineInterface.ExitStatus getSetting(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    } else if (request.argument(KEY_ARGUMENT).isPresent()) {

      try {
        final String name = request.argument(KEY_ARGUMENT).as(String.class);
        final boolean globalOption = request.option(GLOBAL_OPTION).as(Boolean.class);
        // Keys are checked by verifySettingName, so for example "db..url" is rejected with
        // INVALID_SETTING_NAME before any file access.
        if (!verifySettingName(name)) {
          throw new IllegalArgumentException(
              JDBCPoolMessages.format("INVALID_SETTING_NAME", name));
        }
        final PrintTrait out = request.out();
        // The locator wraps the pool folder and exposes both the effective configuration (conf)
        // and the settings stored only in that pool (poolSpecificSettings).
        final LocalPoolLocator locator =
            new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);

        final Configuration conf = locator.conf();

        // A missing pool folder is only an error for pool-scoped lookups; with --global the pool
        // folder is used only to locate the global folder.
        if (!globalOption && !fileExist(poolFolder)) {
          throw new PoolFileNotExistException(
              GET_SUBCOMMAND,
              name,
              locator.name(),
              poolFolder);
        }
        final ConfigurationSetting setting = settings.get(name);
        final boolean documented = setting != null;
        // A key is treated as global either when --global is given or when a known setting
        // declares itself global, even without the option.
        final boolean global = globalOption || (documented && setting.isGlobal());
        // Unknown keys are still looked up, with a warning. Names ending in |db.password are
        // exempt because they are handled as global wallet passwords below.
        if (!documented && !globalSpecialPassword(name)) {
          log.warning(
              JDBCPoolMessages.from(
                      "LOCAL_POOL_CONFIG_UKNOWN_SETTING",
                      name,
                      "ords config info")
                  .toString());
        }

        // The global check accepts either a plain value or a password entry. The pool check looks
        // only at names stored in the pool itself, so a value the pool merely inherits counts as
        // absent.
        boolean exist = false;
        if (global) {
          exist = deps.globalSettings().get(name) != null || deps.globalSettings().getPassword(name) != null;
        } else {
          exist = settingExist(locator.poolSpecificSettings().propertyNames(), name);
        }

        if (!exist) {
          if (globalOption) {
            // The error names the global folder only when --global was given explicitly; a setting
            // that is global by declaration reports the pool instead.
            Path globalFolder = poolFolder.getParent().getParent().resolve(GLOBAL_FOLDER);
            throw new SettingNotFoundException(
                GET_SUBCOMMAND,
                name,
                globalFolder);
          } else {
            throw new SettingNotFoundException(
                GET_SUBCOMMAND,
                name,
                locator.name(),
                poolFolder);
          }
        }
        boolean secretOption = request.option(SECRET_OPTION).as(Boolean.class);
        String value = null;
        // The value is resolved in one of four ways. Known secure settings are masked or revealed.
        // Other known settings print their plain value. A |db.password key reads the global
        // password. Unknown keys read the plain value, and an "@"-prefixed value is treated as a
        // reference to a stored secret.
        if (documented) {
          if (setting.isSecure()) {
            if (secretOption) {
              value =
                  global ? deps.globalSettings().getPassword(name) : conf.getPassword(name);
            } else {
              value = SECRET_VALUE_MASK;
            }
          } else {
            value = global ? deps.globalSettings().get(name) : conf.get(name);
          }
        } else if (globalSpecialPassword(name)) {
          value = secretOption ? deps.globalSettings().getPassword(name) : SECRET_VALUE_MASK;
        } else {
          // For unknown keys, scope follows only the --global option, not the global flag computed
          // above, since no declaration exists.
          value = globalOption ? deps.globalSettings().get(name) : conf.get(name);
          if (value != null && value.startsWith("@")) {
            String decryptValue =
                globalOption ? deps.globalSettings().getPassword(name) : conf.getPassword(name);
            // If no password is stored under the name, the raw value that starts with "@" is
            // printed unchanged.
            if (decryptValue != null) {
              value = secretOption ? decryptValue : SECRET_VALUE_MASK;
            }
          }
        }
        // A null value prints nothing but still returns ok, since the existence check has already
        // passed.
        if (value != null) {
          out.println(value);
        }
        return request.ok();
      } catch (Exception e) {
        return request.error(e);
      }
    } else {
      return request.missingArgument(KEY_ARGUMENT);
    }
  }

  /**
   * Matches keys such as "pool1|db.password", which name a database password kept in the global
   * wallet. It returns false for a plain "db.password" and for null.
   */
  private boolean globalSpecialPassword(String name) {
    if (name != null && name.endsWith("|db.password")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * With a KEY argument, prints a labelled block for that setting: its description, current value,
   * default, and whether it is sensitive or global. Without a KEY, lists every known setting that
   * is not UNDOCUMENTED, with its description.
   */
  private CommandLineInterface.ExitStatus info(CommandLineInterface.Request request) {
    try {
      request.log().fine(("info command line: " + request.toString()));

      if (request.isHelpOptionPresent()) {
        return request.usage();
      } else if (request.argument(KEY_ARGUMENT).isPresent()) {
        final String name = request.argument(KEY_ARGUMENT).as(String.class);
        if (!verifySettingName(name)) {
          throw new IllegalArgumentException(
              JDBCPoolMessages.format("INVALID_SETTING_NAME", name));
        }

        final LocalPoolLocator locator =
            new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);

        // A key that is not in the map is still described: it counts as not sensitive and not
        // global, and has no default, and its description is the unknown-setting message.
        final ConfigurationSetting setting = settings.get(name);
        final boolean sensitive = setting == null ? false : setting.isSecure();
        final boolean global = setting == null ? false : setting.isGlobal();
        final Object defaultValue = setting == null ? null : setting.defaultValue();
        // The label column is at least 11 characters wide and grows to the longest localized
        // label, so the colons line up in every language.
        int maxLabelLen = 11;

        final String labelSetting = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_SETTING");
        if (labelSetting.length() > maxLabelLen) {
          maxLabelLen = labelSetting.length();
        }
        final String labelDescrip = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_DESC");
        final Translatable description =
            setting == null
                ? JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_UNKNOWN", name)
                : setting.description() == null
                    ? JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_UNDOCUMENTED", name)
                    : setting.description();
        if (labelDescrip.length() > maxLabelLen) {
          maxLabelLen = labelDescrip.length();
        }
        // Global settings are read from the global configuration; all others, including unknown
        // keys, come from the pool's effective configuration.
        final Configuration conf = global ? deps.globalSettings() : locator.conf();
        final String labelValue = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_VALUE");
        // Sensitive values are always masked here; unlike get, info has no --secret option.
        final String settingValue = sensitive ? "******" : conf.get(name);
        if (labelValue.length() > maxLabelLen) {
          maxLabelLen = labelValue.length();
        }
        final String labelDefault = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_DEFAULT");
        if (labelDefault.length() > maxLabelLen) {
          maxLabelLen = labelDefault.length();
        }
        final String labelSensitive = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_SENSITIVE");
        if (labelSensitive.length() > maxLabelLen) {
          maxLabelLen = labelSensitive.length();
        }
        final String labelGlobal = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_INFO_GLOBAL");
        if (labelGlobal.length() > maxLabelLen) {
          maxLabelLen = labelGlobal.length();
        }
        // With a width of 11, fmt is "%11s: %s%n", which right-aligns each label in an
        // 11-character field before the colon.
        final String fmt = "%" + String.valueOf(maxLabelLen) + "s: %s%n";
        String poolPath =
            JDBCPoolMessages.format("LOCAL_POOL_CONFIG_INFO_OVERVIEW", poolFolder.normalize());
        final StringBuilder b = new StringBuilder();
        b.append(NEW_LINE).append(poolPath).append(NEW_LINE);
        b.append(String.format(fmt, labelSetting, name));
        b.append(String.format(fmt, labelDescrip, description.toString(Locale.getDefault())))
            .append(NEW_LINE);
        // A null value or default prints the localized "none" text through valueOrNone rather than
        // the word null.
        b.append(String.format(fmt, labelValue, valueOrNone(settingValue)));
        b.append(String.format(fmt, labelDefault, valueOrNone(defaultValue)));
        b.append(String.format(fmt, labelSensitive, yesNo(sensitive)));
        b.append(String.format(fmt, labelGlobal, yesNo(global)));
        request.out().println(b.toString());
        return request.ok();
      } else {
        // Listing mode writes straight into b. FormattedLines wraps the same builder, so the key
        // column and the wrapped description end up in one string.
        final StringBuilder b = new StringBuilder();
        b.append(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_SETTINGS"));
        b.append(":\n\n");
        FormattedLines lines = new FormattedLines(b);

        for (Map.Entry<String, ConfigurationSetting> setting : settings.entrySet()) {
          if (setting.getValue().status() != ConfigurationStatus.UNDOCUMENTED) {
            // Each key is left-padded into a 33-character column, so a short key such as
            // db.username is followed by spaces up to column 33.
            b.append(String.format("%1$-" + "33" + "s", setting.getKey()));
            final Translatable description = setting.getValue().description();
            StringBuffer text = new StringBuffer();
            // Deprecated settings stay in the list, with a localized "deprecated" prefix before
            // their description.
            if (setting.getValue().status() == ConfigurationStatus.DEPRECATED) {
              text.append(JDBCPoolMessages.from("DEPRECATED").toString());
              text.append(" ");
            }
            if (description == null) {
              text.append(JDBCPoolMessages.from("NO_DESCRIPTION").toString());
            } else {
              text.append(description.toString(Locale.getDefault()));
            }
            lines.displayFormattedLine(text.toString(), 30);
            b.append(NEW_LINE);
          }
        }
        request.out().println(b.toString());
        return request.ok();
      }
    } catch (Exception e) {
      return request.error(e);
    }
  }

  /**
   * Prints the pool's settings through ListSettings, which receives the known settings, the
   * locator and the folder; --include-defaults is a flag, so only its presence matters.
   */
  private CommandLineInterface.ExitStatus listSettings(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    final boolean includeDefaults = request.option(INCLUDE_DEFAULTS_OPTION).isPresent();
    try {
      final LocalPoolLocator locator =
          new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);

      ListSettings.builder(request.log(), request.out())
          .settings(settings)
          .poolLocator(locator)
          .poolFolder(poolFolder)
          .showDefaults(includeDefaults)
          .build()
          .list();
      return request.ok();
    } catch (Exception e) {
      return request.error(e);
    }
  }

  /**
   * Removes a secret from a wallet and saves the wallet. It is reached only from removeSetting,
   * after that method has checked the key, the pool and that the entry exists.
   */
  private CommandLineInterface.ExitStatus removeSecret(CommandLineInterface.Request request) {
    try {
      final LocalPoolLocator locator =
          new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);
      final String secretName = request.argument(KEY_ARGUMENT).as(String.class);
      final boolean globalOption = request.option(GLOBAL_OPTION).as(Boolean.class);

      // Only the exact name "db.password" is removed by database specifier and user; any other
      // name, including a "pool|db.password" key, is removed by name.
      final boolean isDatabasePassword = "db.password".equals(secretName);
      final Configuration conf = locator.conf();

      // With --global the wallet lives in the global folder next to the pools folder; otherwise it
      // lives in the pool folder itself.
      final Path folder =
          globalOption ? poolFolder.getParent().getParent().resolve(GLOBAL_FOLDER) : poolFolder;
      final Wallet existing = deps.wallets().read(folder);
      // When no wallet exists yet, an empty builder is used, so the write below still produces a
      // wallet file.
      final Wallet.Builder modified =
          existing == null ? Wallet.builder() : existing.modify();
      if (isDatabasePassword) {
        // when the configuration no longer determines the wallet entry, fall back to the
        // wallet's only service alias
        DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
        // The configuration is tried first. If it yields no specifier and the wallet holds exactly
        // one service alias, that alias is used instead. With zero or several aliases the
        // specifier stays null.
        final DatabaseSpecifier specifier =
            fromConf == null
                    && existing != null
                    && existing.serviceAliases().size() == 1
                ? DatabaseSpecifier.from(Iterables.first(existing.serviceAliases()))
                : fromConf;
        if (specifier == null) {
          // no specifier, still try to remove by name
          modified.remove(secretName);
        } else {
          // The entry is keyed by specifier and user name, with a fixed default user name when
          // db.username is not configured.
          final String user = conf.get("db.username", "ORDS_PUBLIC_USER");
          modified.remove(specifier, user);
        }
        deps.wallets().write(folder, modified.build());
      } else {
        modified.remove(secretName);
        deps.wallets().write(folder, modified.build());
      }

      // The confirmation names the pool from the locator even when the global wallet was the one
      // changed.
      request
          .out()
          .println(
              JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DELETE_MESSAGE", secretName, locator.name()));
      return request.ok();
    } catch (Exception e) {
      return request.error(e);
    }
  }

  /**
   * Deletes one setting. It validates the key and checks that the pool and the entry exist, then
   * routes the removal by kind: pool secrets and |db.password keys go to removeSecret, other pool
   * values to the locator, and other global values to deps.
   */
  private CommandLineInterface.ExitStatus removeSetting(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }
    if (request.argument(KEY_ARGUMENT).isPresent()) {
      try {
        final String name = request.argument(KEY_ARGUMENT).as(String.class);
        final boolean globalOption = request.option(GLOBAL_OPTION).as(Boolean.class);
        if (!verifySettingName(name)) {
          throw new IllegalArgumentException(
              JDBCPoolMessages.format("INVALID_SETTING_NAME", name));
        }
        final Log log = deps.log();
        LocalPoolLocator locator =
            new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);

        // Before trying to delete settings, check if the local pool exist
        if (!globalOption && !fileExist(poolFolder)) {
          throw new PoolFileNotExistException(
              DELETE_SUBCOMMAND,
              name,
              locator.name(),
              poolFolder);
        }

        final ConfigurationSetting setting = settings.get(name);
        final boolean documented = setting != null;
        final boolean global = globalOption || (documented && setting.isGlobal());
        // The hint in the warning is the shell rendering of "config info", built from the same
        // command constants.
        if (setting == null && !globalSpecialPassword(name)) {
          log.warning(
              JDBCPoolMessages.from(
                      "LOCAL_POOL_CONFIG_UKNOWN_SETTING",
                      name,
                      request.shell(CONFIG_COMMAND, INFO_SUBCOMMAND))
                  .toString());
        }

        // Before trying to delete settings, check if the settings/secrets exist
        boolean exist = false;
        if (global) {
          exist = deps.globalSettings().get(name) != null || deps.globalSettings().getPassword(name) != null;
        } else {
          exist = settingExist(locator.poolSpecificSettings().propertyNames(), name);
        }

        // Unlike getSetting, the reported folder follows the computed global flag, so a setting
        // that is global by declaration is reported against the global folder.
        if (!exist) {
          if (global) {
            Path globalFolder = poolFolder.getParent().getParent().resolve(GLOBAL_FOLDER);
            throw new SettingNotFoundException(
                DELETE_SUBCOMMAND,
                name,
                globalFolder);
          } else {
            throw new SettingNotFoundException(
                DELETE_SUBCOMMAND,
                name,
                locator.name(),
                poolFolder);
          }
        }

        // If it's not a global and it's not special password, then it is a pool-specific
        final boolean isPoolSpecific = !global && !globalSpecialPassword(name);
        // A pool-specific secure setting is stored in the pool wallet rather than the properties,
        // so it needs removeSecret; plain values are removed through the locator.
        if (isPoolSpecific) {
          final boolean isSecret = setting != null && setting.isSecure();
          if (isSecret) {
            return removeSecret(request);
          } else {
            locator.remove(name);
            request
                .out()
                .println(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DELETE_MESSAGE", name, locator.name()));
          }
        } else {
          // A |db.password key is global but lives in the global wallet, so it also goes through
          // removeSecret.
          if (globalSpecialPassword(name)) {
            return removeSecret(request);
          } else {
            deps.remove(name);
            request.out().println(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE",
                name));
          }
        }
        return request.ok();
      } catch (Exception e) {
        return request.error(e);
      }
    } else {
      return request.missingArgument(KEY_ARGUMENT);
    }
  }

  /**
   * Sets KEY to VALUE in the pool or, with --global, in the global settings. Validation beyond
   * empty-key and null-value checks, and the actual write, are left to
   * LocalPoolSettings.updateSetting.
   */
  private CommandLineInterface.ExitStatus setSetting(CommandLineInterface.Request request) {
    request.log().fine(("setSetting command line: " + request.toString()));
    if (request.isHelpOptionPresent()) {
      return request.usage();
    } else if (request.argument(KEY_ARGUMENT).isPresent() && request.argument(VALUE_ARGUMENT).isPresent()) {
      try {
        final String name = request.argument(KEY_ARGUMENT).as(String.class);
        final String value = request.argument(VALUE_ARGUMENT).as(String.class);
        final boolean globalOption = request.option(GLOBAL_OPTION).as(Boolean.class);
        // This handler does not call verifySettingName; only a null or empty key is rejected here.
        if (NullOrEmpty.nullOrEmpty(name)) {
          throw new IllegalArgumentException(JDBCPoolMessages.getString("CONFIG_SET_KEY_MISSING"));
        }
        if (value == null) {
          throw new IllegalArgumentException(JDBCPoolMessages.getString("CONFIG_SET_VALUE_MISSING"));
        }
        LocalPoolSettings localPool = LocalPoolSettings.builder(deps, settings)
            .poolFolder(poolFolder)
            .global(globalOption)
            .out(request.out())
            .build();
        localPool.updateSetting(name, value, true);
      } catch (Exception e) {
        return request.error(e);
      }
      return request.ok();
    } else if (!(request.argument(KEY_ARGUMENT).isPresent())) {
      return request.missingArgument(KEY_ARGUMENT);
    } else {
      return request.missingArgument(VALUE_ARGUMENT);
    }
  }

  /**
   * Prompts for a secret and stores it under SECRET in the pool or global wallet through
   * LocalPoolSettings.updateSecret; the value is read from the console, or from standard input
   * with --password-stdin.
   */
  private CommandLineInterface.ExitStatus storeSecret(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    if (request.argument(SECRET_ARGUMENT).isPresent()) {
      request.checkArgsContainsOptions();
      final boolean globalOption = request.option(GLOBAL_OPTION).as(Boolean.class);
      final boolean useStdin = request.option(STDIN_OPTION).isPresent();
      final Secrets secrets = Secrets.getInstance();
      // With --password-stdin the secret is read from the process input stream, which allows
      // piping; otherwise the system console is used.
      final CommandConsole console =
          useStdin
              ? CommandConsole.using(secrets, request.system().in(), request.system().out())
              : CommandConsole.using(secrets, request.system().console());

      try {
        final String secretName = request.argument(SECRET_ARGUMENT).as(String.class);
        // Both "db.password" and "pool|db.password" keys get the database-password prompt text;
        // every other name gets the generic secret prompt.
        final boolean isDatabasePassword =
            "db.password".equals(secretName) || globalSpecialPassword(secretName);

        final String msgId =
            isDatabasePassword
                ? "LOCAL_POOL_CONFIG_SECRET_DATABASE_PASSWORD"
                : "LOCAL_POOL_CONFIG_SECRET_PROMPT";
        CommandPrompt<char[]> passwordPrompt =
            CommandPrompt.storedPassword(secretName, JDBCPoolMessages.from(msgId, secretName));

        final CommandPromptValue<char[]> password = console.get(passwordPrompt);
        LocalPoolSettings localPoolSetting = LocalPoolSettings.builder(deps, settings)
            .poolFolder(poolFolder)
            .global(globalOption)
            .out(request.out())
            .build();
        // The char array from the prompt passes through Passwords.goingOut before it is handed to
        // updateSecret.
        localPoolSetting.updateSecret(secretName, Passwords.goingOut(password.get()));
      } catch (Exception e) {
        return request.error(e);
      }
      return request.ok();
    } else {
      return request.missingArgument(SECRET_ARGUMENT);
    }
  }

  /**
   * Intermediate node for config user: without further tokens it prints usage, otherwise it hands
   * on to add, get, delete or list.
   */
  private CommandLineInterface.ExitStatus user(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent() || request.args().isEmpty()) {
      return request.usage();
    }
    return request.next();
  }

  /**
   * Creates a user entry with a password prompted from the console or stdin and one or more roles,
   * stored under the parent of the pools folder.
   */
  private CommandLineInterface.ExitStatus addUser(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    if (request.argument(NAME_ARGUMENT).isPresent()) {
      if (request.argument(ROLE_ARGUMENT).isPresent()) {
        request.checkArgsContainsOptions();
        final String name = request.argument(NAME_ARGUMENT).as(String.class);
        final String roles = request.argument(ROLE_ARGUMENT).as(String.class);

        // User entries are kept one level above the pools folder, so they do not depend on
        // --db-pool.
        Path basePath = deps.poolsFolder().getParent();

        final boolean useStdin = request.option(STDIN_OPTION).isPresent();
        try {
          final Secrets secrets = Secrets.getInstance();
          final CommandConsole console =
              useStdin
                  ? CommandConsole.using(secrets, request.system().in(), request.system().out())
                  : CommandConsole.using(secrets, request.system().console());
          CommandPrompt<char[]> passwordPrompt =
              CommandPrompt.storedPassword(
                  name, JDBCPoolMessages.from("USER_PASSWORD_PROMPT", name));
          CommandPromptValue<char[]> password = null;
          try {
            // With --password-stdin, a NullPointerException from the prompt is reported as
            // RedirectStdinException; without that option it is rethrown unchanged.
            password = console.get(passwordPrompt);
          } catch (NullPointerException ex) {
            if (useStdin) {
              throw new RedirectStdinException();
            } else {
              throw ex;
            }
          }
          String[] usrRoles;
          // roles are comma separated
          if (roles.contains(",")) {
            usrRoles = roles.split(",");
          } else {
            // just one role
            usrRoles = new String[] {roles};
          }
          UserCredential.builder(log, request.out())
              .name(name)
              .path(basePath)
              .build()
              .createUser(password.get(), usrRoles);
        } catch (Exception e) {
          return request.error(e);
        }
        return request.ok();
      } else {
        return request.missingArgument(ROLE_ARGUMENT);
      }
    } else {
      return request.missingArgument(NAME_ARGUMENT);
    }
  }

  /**
   * Prints the stored entry for user NAME through UserCredential, looking under the parent of the
   * pools folder.
   */
  private CommandLineInterface.ExitStatus getUser(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    if (request.argument(NAME_ARGUMENT).isPresent()) {
      request.checkArgsContainsOptions();
      final String name = request.argument(NAME_ARGUMENT).as(String.class);

      Path basePath = deps.poolsFolder().getParent();
      try {
        UserCredential.builder(log, request.out())
            .name(name)
            .path(basePath)
            .build()
            .getUser();

      } catch (Exception e) {
        return request.error(e);
      }
      return request.ok();
    } else {
      return request.missingArgument(NAME_ARGUMENT);
    }
  }

  /**
   * Deletes the entry for user NAME through UserCredential; errors such as an unknown user come
   * back as an error status.
   */
  private CommandLineInterface.ExitStatus removeUser(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    if (request.argument(NAME_ARGUMENT).isPresent()) {
      request.checkArgsContainsOptions();
      final String name = request.argument(NAME_ARGUMENT).as(String.class);

      Path basePath = deps.poolsFolder().getParent();
      try {
        UserCredential.builder(log, request.out())
            .name(name)
            .path(basePath)
            .build()
            .removeUser();
      } catch (Exception e) {
        return request.error(e);
      }
      return request.ok();
    } else {
      return request.missingArgument(NAME_ARGUMENT);
    }
  }

  /**
   * Prints all user entries; the builder gets no name because the listing covers every user under
   * the base path.
   */
  private CommandLineInterface.ExitStatus listUsers(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }

    Path basePath = deps.poolsFolder().getParent();
    try {
      UserCredential.builder(log, request.out())
          .path(basePath)
          .build()
          .listUsers();
    } catch (Exception e) {
      return request.error(e);
    }
    return request.ok();
  }

  /**
   * Files.exists returns false both when the path is absent and when its existence cannot be
   * determined, so both cases count as a missing pool.
   */
  private boolean fileExist(Path path) throws IOException {
    if (!Files.exists(path)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Exact, case-sensitive linear search; it returns at the first match and gives false for an
   * empty iterable.
   */
  private boolean settingExist(Iterable<String> settingNames, String name) {

    boolean exist = false;
    for (String settingName : settingNames) {
      if (name.equals(settingName)) {
        exist = true;
        break;
      }
    }
    return exist;
  }

  /**
   * Replaces null with the localized "none" text so info never prints the word null.
   */
  private Object valueOrNone(Object value) {
    if (value == null) {
      return JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_NONE");
    }
    return value;
  }

  /**
   * Maps a flag to the localized yes or no text used in the info output.
   */
  private final Translatable yesNo(boolean yesNo) {
    if (yesNo) {
      return JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_YES");
    }
    return JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_NO");
  }

  /**
   * Checks a key in two stages: first every character must be a letter, a digit, or one of . _ |
   * /; then the regex requires runs of ASCII letters, digits or | separated by at most one
   * separator.
   */
  private boolean verifySettingName(final String name) {

    // A null name throws here, since toCharArray is called before any check.
    char[] tmpName = name.toCharArray();
    boolean valid = true;
    for (char c : tmpName) {
      if (!(Character.isLowerCase(c)
          || Character.isUpperCase(c)
          || DOT == (c)
          || UNDERSCORE == (c)
          || BAR == (c)
          || FORWARD_SLASH == (c)
          || Character.isDigit(c))) {
        // The first disallowed character ends the scan; for example, a space or a hyphen rejects
        // the key at once.
        valid = false;
        break;
      }
    }
    if (valid) {
      // For example, "db.poolMinLimit" and "pool1|db.password" pass, while "db..url", ".db" and
      // "db/" fail because each separator must sit between two alphanumeric or | runs. Non-ASCII
      // letters pass the first stage but fail here, and the empty string fails because the regex
      // needs at least one character.
      String regEx = "^[a-zA-Z0-9\\|]+((\\.?|_?|\\|?|\\/?)[a-zA-Z0-9\\|]+)*$";
      if (name.matches(regEx)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Static description of the command tree. --db-pool belongs to the root "config" command, so it
   * is parsed before any subcommand. Each startCommand…endCommand pair declares one subcommand
   * with its options and positional arguments. The user subtree nests add, delete, get and list,
   * and the three endCommand calls at the end close user, config and the builder root before
   * build.
   */
  private static final CommandLineInterface CONFIG_CLI =
      CommandLine.cli()
          .modify()
          /** @ORDS:NAME config */
          .startCommand(CONFIG_COMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DESCRIPTION"))
          .option(
              CommandLineInterface.Option.builder(
                  DB_POOL_OPTION,
                  JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DATABASE_OPTION"),
                  OptionArguments.DB_POOL))
          /** @ORDS:NAME config-info */
          .startCommand(INFO_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_INFO_DESCRIPTION"))
          /** @ORDS:RULE <dt>KEY:</dt><dd>The name of the setting.</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  KEY_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_KEY_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-get */
          .startCommand(GET_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GET_DESCRIPTION", SECRET_VALUE_MASK))
          .option(
              CommandLineInterface.Option.builder(
                  GLOBAL_OPTION, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GLOBAL_OPTION_GET")))
          .option(
              CommandLineInterface.Option.builder(
                  SECRET_OPTION, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GET_SECRET_OPTION")))
          /**
           * @ORDS:RULE <dt>KEY:</dt><dd>the configuration or secret name. Keys must consist of upper
           *     and lower case letters (<code>A-Z</code>, <code>a-z</code>), digits (<code>
           *     0-9</code>), and the special characters: "." (period), "_" (underscore), "|" (bar),
           *     and "/" (forward-slash). The key must begin and end with alphanumeric characters
           *     or "|" (bar).
           *     </dd>
           */
          .argument(
              CommandLineInterface.Argument.builder(
                  KEY_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_KEY_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-list */
          .startCommand(LIST_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_LIST_DESCRIPTION"))
          .option(
              CommandLineInterface.Option.builder(
                  INCLUDE_DEFAULTS_OPTION, JDBCPoolMessages.from("LIST_INCLUDE_GLOBAL_DESCRIPTION")))
          .endCommand()
           /** @ORDS:NAME config-secret  */
          .startCommand(
              SECRET_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SECRET_DESCRIPTION", "db.password"))
          .option(
              CommandLineInterface.Option.builder(
                  GLOBAL_OPTION, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GLOBAL_OPTION_SECRET")))
           /**
             * @ORDS:RULE <dt>STDIN:</dt><dd>enables reading the secret value from the operating system standard input (i.e. keyboard or re-direction)</dd>
           */
          .option(
              CommandLineInterface.Option.builder(
                  STDIN_OPTION,
                  JDBCPoolMessages.from(
                      "LOCAL_POOL_CONFIG_SECRET_STDIN_OPTION",
                      CommandLineInterface.CommandPath.of(
                          "ords", CONFIG_COMMAND, SECRET_SUBCOMMAND),
                          "STDIN")))
           /**
            * @ORDS:RULE <dt>SECRET:</dt><dd>name of the secret to be stored, i.e. the wallet
            * key</dd>
            */
          .argument(
              CommandLineInterface.Argument.builder(
                  SECRET_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SECRET_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-set */
          .startCommand(
              SET_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SET_DESCRIPTION", SECRET_SUBCOMMAND))
          .option(
              CommandLineInterface.Option.builder(
                  GLOBAL_OPTION, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GLOBAL_OPTION_GET")))
          /** @ORDS:RULE <dt>KEY:</dt><dd>name of a setting to change</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  KEY_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_KEY_ARGUMENT")))
          /**
           * @ORDS:RULE <dt>VALUE:</dt><dd>value to assign to the setting identified by <em>KEY</em>
           *     </dd>
           */
          .argument(
              CommandLineInterface.Argument.builder(
                  VALUE_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_VALUE_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-delete */
          .startCommand(DELETE_SUBCOMMAND, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_DELETE_DESCRIPTION"))
          .option(
              CommandLineInterface.Option.builder(
                  GLOBAL_OPTION, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_GLOBAL_OPTION_GET")))
          /** @ORDS:RULE <dt>KEY:</dt><dd>name of a setting to remove</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  KEY_ARGUMENT, JDBCPoolMessages.from("LOCAL_POOL_CONFIG_KEY_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-user */
          .startCommand(USER_SUBCOMMAND, JDBCPoolMessages.from("USER_DESCRIPTION"))
          /** @ORDS:NAME config-user-add */
          .startCommand(ADD_SUBCOMMAND, JDBCPoolMessages.from("USER_ADD_DESCRIPTION"))
          /**
           * @ORDS:RULE <dt>STDIN:</dt><dd>enables reading the user password value from the
           *     operating system standard input (i.e. keyboard or re-direction)</dd>
           */
          .option(
              CommandLineInterface.Option.builder(
                  STDIN_OPTION,
                  JDBCPoolMessages.from(
                      "LOCAL_POOL_CONFIG_SECRET_STDIN_OPTION",
                      CommandLineInterface.CommandPath.of("ords", CONFIG_COMMAND, USER_SUBCOMMAND, ADD_SUBCOMMAND),
                      "STDIN")))
          /** @ORDS:RULE <dt>NAME:</dt><dd>name of the Oracle DB user</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  NAME_ARGUMENT, JDBCPoolMessages.from("USER_NAME_ARGUMENT")))
          /** @ORDS:RULE <dt>ROLE:</dt><dd>roles to associate with user</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  ROLE_ARGUMENT, JDBCPoolMessages.from("USER_ROLE_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-user-delete */
          .startCommand(DELETE_SUBCOMMAND, JDBCPoolMessages.from("USER_DELETE_DESCRIPTION"))
          /** @ORDS:RULE <dt>NAME:</dt><dd>name of the Oracle DB user to remove</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  NAME_ARGUMENT, JDBCPoolMessages.from("USER_NAME_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-user-get */
          .startCommand(GET_SUBCOMMAND, JDBCPoolMessages.from("USER_GET_DESCRIPTION"))
          /** @ORDS:RULE <dt>NAME:</dt><dd>name of the Oracle DB user</dd> */
          .argument(
              CommandLineInterface.Argument.builder(
                  NAME_ARGUMENT, JDBCPoolMessages.from("USER_NAME_ARGUMENT")))
          .endCommand()
          /** @ORDS:NAME config-user-list */
          .startCommand(LIST_SUBCOMMAND, JDBCPoolMessages.from("USER_LIST_DESCRIPTION"))
          .endCommand()
          .endCommand()
          .endCommand()
          .build();
}
