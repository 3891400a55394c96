package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Applies setting and secret changes either to one pool folder or to the global folder. Settings
 * go through the pool locator or through deps, and secrets go to the wallet kept in the chosen
 * folder.
 */
public class LocalPoolSettings {
  private final LocalPoolConfigDependencies deps;
  private final boolean global;
  private final Path poolFolder;
  private final PrintTrait out;
  private final Map<String, ConfigurationSetting> settings;
  static final String CLI_CONFIG_INFO = "ords config info";
  private static final String CLI_CONFIG_SECRET = "ords config secret ";
  private static final String CLI_CONFIG_SET = "ords config set ";
  private static final String GLOBAL_FOLDER = "global";
  private static final String SECRET_VALUE_MASK = "******";

  /**
   * 
   * @param deps The dependencies needed to use this library.
   * @param settings The known configuration setting
   * @param poolFldr The local pool folder, or <code>null</code> to use the default pool folder.
   * @param global <code>TRUE</code> to indicate that the settings will configure the global state, 
   *               otherwise the action will configure the local pool.
   * @param out The printer trait.
   */
  public LocalPoolSettings(LocalPoolConfigDependencies deps,
                           Map<String, ConfigurationSetting> settings, 
                           Path poolFldr, 
                           boolean global,
                           PrintTrait out) {
    this.deps = deps;
    this.settings = settings;
    // A null folder falls back to the default pool folder. globalFolder() walks two parents up
    // from this path, so the path needs at least two ancestors.
    this.poolFolder = poolFldr != null ? poolFldr : deps.defaultPoolFolder();
    this.global = global;
    this.out = out;
  }

  /**
   * Updates the specified setting either in the pool or in the global settings. 
   * A message about the unchanged setting is printed if no update was done and 
   * <code>showNoChanges</code> is set.
   * @param name The setting name.
   * @param value The setting value.
   * @param showNoChanges Whether to report that the setting was left unchanged.
   * @throws Exception
   */
  public void updateSetting(String name, String value, boolean showNoChanges)
    throws Exception {
  

    // An empty name is rejected, and so is a null value, but an empty value is allowed and only
    // skips validation below.
    if (NullOrEmpty.nullOrEmpty(name)) {
      throw new IllegalArgumentException(JDBCPoolMessages.getString("MISSING_KEY_ARGUMENT"));
    }

    if (value == null) {
      throw new IllegalArgumentException(JDBCPoolMessages.format("MISSING_VALUE_ARGUMENT", name));
    }

    ConfigurationSetting setting = settings.get(name);
    // Secure settings are refused here so that secrets only go in through updateSecret. The
    // message points to both commands.
    boolean isSecret = setting != null && setting.isSecure();
    if (isSecret) {
      String arg1 = CLI_CONFIG_SET + name;
      String arg2 = CLI_CONFIG_SECRET + name;
      throw new IllegalArgumentException(JDBCPoolMessages.from("SET_SECRET_NOT_ALLOWED", arg1, arg2).toString());
    }

    if (setting == null) {
      // check the name is at least valid. 
      String regEx = "^[a-zA-Z0-9\\|]+((\\.?|_?|\\|?|\\/?)[a-zA-Z0-9\\|]+)*$";

      if (name.matches(regEx) == false) {
        throw new IllegalArgumentException(JDBCPoolMessages.format("INVALID_SETTING_NAME", name));
      }

      // A well-formed unknown name is only reported, and is still stored below.
      out(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, CLI_CONFIG_INFO).toString());
    } 
    else if (NullOrEmpty.nullOrEmpty(value) == false) {
      Validator.ValidateRespond resp = Validator.isValid(setting, value);
      if (resp.isValid() == false) {
        throw new IllegalArgumentException(JDBCPoolMessages.format("INVALID_SETTING_VALUE", name, value, resp.getMessage()));
      }
    }

    // A setting marked global always goes to the global settings, even when this instance targets
    // a pool. An unknown setting goes to the pool unless this instance is global.
    boolean isPoolSpecific = global == false && (setting == null || setting.isGlobal() == false);
    LocalPoolLocator locator = new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);
    String value_ = Validator.normalize(setting, value);

    if (isPoolSpecific) {
      // existing value.
      String existingVal = locator.conf().get(name);
      // The stored value is compared in normalized form, so writing an equivalent value changes
      // nothing. A missing existing value never equals, so it is written.
      if (value_.equals(existingVal) == false) {
        locator.set(name, value_);
        out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", name, value_, locator.name()));
      }
      else if (showNoChanges) {
        out(JDBCPoolMessages.format("LOCAL_CONFIG_NO_UPDATES", name, locator.name()));
      }
    }
    else {
      // existing value.
      String existingVal = deps.globalSettings().get(name);
      if (value_.equals(existingVal) == false) {
        deps.set(name, value_);
        out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value_));
      }
      else if (showNoChanges) {
        out(JDBCPoolMessages.format("LOCAL_CONFIG_GLOBAL_NO_UPDATES", name));
      }
    }
  }
  
  /**
   * Set a secret based on the specified alias and secret value assuming 
   * that the secret is encrypted.
   * @param settingName
   * @param encryptedPwd
   * @throws IOException
   */
  public void updateSecret(String settingName, String encryptedPwd)
    throws IOException {
    // Assumes the value is encrypted, so it is decoded before being stored.
    updateSecret(settingName, encryptedPwd, true);
  }

  /**
   * Set a secret based on the specified alias and secret value.
   * @param settingName
   * @param encryptedPwd
   * @param decrypt
   * @throws IOException
   */
  public void updateSecret(String settingName, 
                           String encryptedPwd, 
                           boolean decrypt)
    throws IOException {
    // With no username, db.password uses the pool's db.username setting.
    updateSecret(settingName, encryptedPwd, decrypt, null);
  }

  /**
   * Set a secret based on the specified alias and secret value.
   * @param settingName
   * @param encryptedPwd
   * @param decrypt
   * @param username
   * @throws IOException
   */
  public void updateSecret(String settingName, 
                           String encryptedPwd, 
                           boolean decrypt, 
                           String username)
    throws IOException {
    LocalPoolLocator poolLocator = new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);

    String secretName = settingName;

    // A global instance keeps secrets in the wallet of the global folder, otherwise in the pool
    // folder's wallet.
    Path folder = global ? globalFolder() : poolFolder;
    Wallet existing = deps.wallets().read(folder);
    // With no wallet yet, a new one is built, so the first secret creates the wallet.
    Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
    // A single leading '@' is dropped, so "@abc" is handled as "abc".
    String password = encryptedPwd.startsWith("@") ? encryptedPwd.substring(1) : encryptedPwd;

    // Only the bare name "db.password" is stored as a database credential. Qualified names such as
    // "x|db.password" are kept as plain secrets.
    boolean isDatabasePassword = "db.password".equals(secretName);
    boolean updateWallet = false;

    if (isDatabasePassword) {
      Configuration conf = poolLocator.conf();

      // Retrieve the database specifier.
      DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
      // The pool configuration's specifier wins. Without one, a wallet holding exactly one service
      // alias supplies it. Otherwise the password is stored as a plain secret under the setting
      // name.
      DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 
        ? DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) 
        : fromConf;

      if (specifier == null) {
        if (samePassword(existing, secretName, null, password) == false) {
          modified.set(secretName, Passwords.comingIn(password).toCharArray());
          updateWallet = true;
        }
      }
      else {
        // The user is the explicit username first, then db.username, then ORDS_PUBLIC_USER.
        String user = username != null ? username : conf.get("db.username", "ORDS_PUBLIC_USER");

        if (samePassword(existing, specifier.specifier(), user, password) == false) {
          modified.set(specifier, user, Passwords.comingIn(password).toCharArray());
          updateWallet = true;
        }
      }
    }
    else {
      ConfigurationSetting setting = settings.get(settingName);
      // Names ending in "|db.password" are expected secrets and are not reported as unknown.
      if (setting == null && specialSecureSetting(settingName) == false) {
        out(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", settingName, CLI_CONFIG_INFO).toString());
      }

      if (decrypt) {
        if (samePassword(existing, secretName, null, password) == false) {
          modified.set(secretName, Passwords.comingIn(password).toCharArray());
          updateWallet = true;
        }
      }
      else {
        // Without decrypt the value is compared and stored exactly as given.
        if (samePassword(existing, secretName, null, password, false) == false) {
          modified.set(secretName, password.toCharArray());
          updateWallet = true;
        }
      }
    }

    // The wallet is only written when some secret actually changed. An unchanged secret prints
    // nothing.
    if (updateWallet) {
      String name = global ? GLOBAL_FOLDER: poolLocator.name();
      deps.wallets().write(folder, modified.build());
      poolLocator.checkGlobalSettingsFile();
      poolLocator.checkDatabasesFolder();
      // The secret value is masked in the message.
      out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", secretName, SECRET_VALUE_MASK, name));
    }
  }

  /**
   * @return The folder path of the global settings folder.
   */
  private Path globalFolder() {
    // For example, a/b/c resolves to a/global. A path with fewer than two parents fails here.
    Path folder = poolFolder.getParent().getParent().resolve(GLOBAL_FOLDER);
    return folder;
  }

  /**
   * Checks whether the setting is a qualified database password setting, i.e. its name 
   * ends with <code>|db.password</code>.
   * @param settingName The setting name.
   * @return <code>TRUE</code> if the setting is a qualified database password setting.
   */
  private boolean specialSecureSetting(String settingName) {
    if (settingName != null) {
      if (settingName.endsWith("|" + "db.password")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the specified secret from the settings.
   * @param settingName The secret's name.
   * @throws Exception
   */
  public void removeSecret(String settingName)
    throws Exception {
    // attempt to load the pool specific value.
    LocalPoolLocator locator = new LocalPoolLocator(deps.configurationContext(), deps.wallets(), null, poolFolder);
    String secretName = settingName;
    boolean isDatabasePassword = "db.password".equals(secretName);
    Configuration conf = locator.conf();
    // A global instance works on the global folder's wallet, otherwise on the pool folder's wallet.
    Path folder = global ? globalFolder() : poolFolder;
    Wallet existing = deps.wallets().read(folder);
    Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();

    if (isDatabasePassword) {
      // Retrieve the db specifier for the pool in order to do a removal. It needs to first try 
      // conf to support users setting explicitly to use a specifier explicitly. However, 
      // if this is absent, assume the user wants to use the single entry in the wallet.
      DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
      DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 
        ? DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) 
        : fromConf;

      if (specifier == null) {
        modified.remove(secretName);
      }
      else {
        // Unlike updateSecret, no explicit user can be given here; db.username or its default
        // decides which credential is removed.
        String user = conf.get("db.username", "ORDS_PUBLIC_USER");
        modified.remove(specifier, user);
      }
    }
    else {
      modified.remove(secretName);
    }

    // The wallet is written even when nothing matched. With no wallet before, an empty one is
    // written.
    deps.wallets().write(folder, modified.build());
  }
  
  /**
   * Does a comparison between an existing wallet password and specified wallet password.
   * The first value of the password string is checked for '@' which is ignored if present.
   * @param existing
   * @param alias
   * @param username
   * @param encryptedPwd
   * @return <code>TRUE</code> if the passwords match.
   * @throws WalletException
   */
  private boolean samePassword(Wallet existing, 
                               String alias, 
                               String username, 
                               String encryptedPwd)
    throws WalletException {
    return samePassword(existing, alias, username, encryptedPwd, true);
  }

  /**
   * Does a comparison between an existing wallet password and specified wallet password.
   * The first value of the password string is checked for '@' which is ignored if present.
   * @param existing
   * @param alias
   * @param username
   * @param encryptedPwd
   * @param decrypt
   * @return <code>TRUE</code> if the passwords match.
   * @throws WalletException
   */
  private boolean samePassword(Wallet existing, 
                               String alias, 
                               String username, 
                               String encryptedPwd, 
                               boolean decrypt)
    throws WalletException {
    // With no wallet the secret counts as different, so the caller writes it.
    if (existing == null) {
      return false;
    }
    String password = encryptedPwd.startsWith("@") ? encryptedPwd.substring(1) : encryptedPwd;
    char[] clearText = null;

    try {
      // Without a username the alias is read as a plain secret, otherwise as the credential for
      // that alias and user.
      clearText = NullOrEmpty.nullOrEmpty(username) 
        ? existing.getSecret(alias) 
        : existing.getPassword(alias, username);

      if (clearText == null) {
        return false;
      }

      // The stored value is trimmed before comparing, and a blank stored value counts as
      // different.
      String clearTextStr = String.valueOf(clearText).trim();

      if (NullOrEmpty.nullOrEmpty(clearTextStr)) {
        return false;
      }

      boolean identicalPwd = false;

      if (decrypt) {
        // The supplied password is encrypted, so decode it before comparing with the wallet's clear text.
        identicalPwd = clearTextStr.equals(Passwords.comingIn(password));
      }
      else {
        // Compare the supplied clear text password with the wallet's clear text.
        identicalPwd = clearTextStr.equals(password);
      }

      // Wipes the wallet's clear-text copy once the comparison is done.
      Arrays.fill(clearText, (char) 0);

      return identicalPwd;
    }
    catch (IllegalArgumentException e) {
      // A lookup or decode that rejects its input counts as a mismatch, so the secret gets
      // rewritten.
      return false;
    }
  }

  private void out(String msg)
    throws IOException {
    // With no printer, messages go to the info log instead.
    if (out != null) {
      out.println(msg);
    }
    else {
      deps.log().info(msg);
    }
  }
  
  public static Builder builder(LocalPoolConfigDependencies deps, Map<String, ConfigurationSetting> settings)
    throws Exception {
    // Both settings and dependencies are required up front, so build() cannot fail on them.
    if (settings == null || settings.isEmpty()) {
      throw new IllegalArgumentException("The configuration settings cannot be null or empty.");
    }

    if (deps == null) {
      throw new IllegalArgumentException("The dependencies cannot be null or empty.");
    }

    return new Builder(deps, settings);
  }
  
  /**
   * Defaults are: not global, the default pool folder, and messages logged rather than printed.
   */
  public static class Builder {
    private boolean global;
    private Path poolFldr;
    private PrintTrait out;
    private final LocalPoolConfigDependencies deps;
    private final Map<String, ConfigurationSetting> settings;

    Builder(LocalPoolConfigDependencies deps, Map<String, ConfigurationSetting> settings) {
      this.deps = deps;
      this.settings = settings;
    }
    
    public LocalPoolSettings build() {
      return new LocalPoolSettings(deps, settings, poolFldr, global, out);
    }
    
    public Builder poolFolder(Path poolFldr) {
      this.poolFldr = poolFldr;
      return this;
    }
    
    public Builder global(boolean global) {
      this.global = global;
      return this;
    }
    
    public Builder out(PrintTrait out) {
      this.out = out;
      return this;
    }
    
  }
}
