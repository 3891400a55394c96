/*
 * Looks up localized text for the JDBC pool commands in a resource bundle whose base name matches
 * this class, loaded once for the default locale into one shared instance. The public static
 * methods forward to that instance: getString and get return raw text, format fills MessageFormat
 * placeholders, and getInteger reads an entry as a number or a single letter. from only packs a
 * key and its arguments into a TranslatableMessage and does not read the bundle. A key missing
 * from the bundle comes back as the key between exclamation marks instead of an exception, except
 * through getInteger. The string constants are the lookup keys.
 */
package oracle.dbtools.jdbc.pools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Every key constant's value is spelled exactly like its field name, so a key works whether it is
 * passed as the constant or as a literal. Changing a value requires a bundle entry under the new
 * spelling, or lookups of that key return the "!KEY!" marker.
 */
public class JDBCPoolMessages {
  public final static String USER_HEADER="USER_HEADER";
  public final static String LOCAL_POOL_CONFIG_LIST_DESCRIPTION="LOCAL_POOL_CONFIG_LIST_DESCRIPTION";
  public final static String LISTING_POOL="LISTING_POOL";
  public final static String LOCAL_POOL_CONFIG_SOURCE_POOL="LOCAL_POOL_CONFIG_SOURCE_POOL";
  public final static String USER_ROLES_HEADER="USER_ROLES_HEADER";
  public final static String USER_ADD_DESCRIPTION="USER_ADD_DESCRIPTION";
  public final static String JDBC_POOL_PID_DESCRIPTION="JDBC_POOL_PID_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_SOURCE_GLOBAL="LOCAL_POOL_CONFIG_SOURCE_GLOBAL";
  public final static String LOCAL_POOL_CONFIG_VALUE_ARGUMENT="LOCAL_POOL_CONFIG_VALUE_ARGUMENT";
  public final static String USERS_DO_NOT_EXIST="USERS_DO_NOT_EXIST";
  public final static String LOCAL_POOL_CONFIG_SOURCE_DEFAULT="LOCAL_POOL_CONFIG_SOURCE_DEFAULT";
  public final static String WARNING_POOL_DUPLICATE="WARNING_POOL_DUPLICATE";
  public final static String LOCAL_POOL_CONFIG_CERT_DESCRIPTION="LOCAL_POOL_CONFIG_CERT_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_CERT_CERTIFICATE_ARGUMENT="LOCAL_POOL_CONFIG_CERT_CERTIFICATE_ARGUMENT";
  public final static String LOCAL_POOL_CONFIG_DELETE_DESCRIPTION="LOCAL_POOL_CONFIG_DELETE_DESCRIPTION";
  public final static String ERROR_POOL_LISTING="ERROR_POOL_LISTING";
  public final static String LOCAL_POOL_CONFIG_INFO_DEFAULT="LOCAL_POOL_CONFIG_INFO_DEFAULT";
  public final static String LOCAL_POOL_CONFIG_FILE_NOT_FOUND="LOCAL_POOL_CONFIG_FILE_NOT_FOUND";
  public final static String LOCAL_POOL_CONFIG_INFO_SETTING="LOCAL_POOL_CONFIG_INFO_SETTING";
  public final static String NO_DESCRIPTION="NO_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_INFO_NONE="LOCAL_POOL_CONFIG_INFO_NONE";
  public final static String CONFIG_SET_VALUE_MISSING="CONFIG_SET_VALUE_MISSING";
  public final static String USER_NAME_ARGUMENT="USER_NAME_ARGUMENT";
  public final static String DEPRECATED="DEPRECATED";
  public final static String LOCAL_POOL_CONFIG_INFO_YES="LOCAL_POOL_CONFIG_INFO_YES";
  public final static String LOCAL_POOL_CONFIG_HDR_VALUE="LOCAL_POOL_CONFIG_HDR_VALUE";
  public final static String LOCAL_POOL_CONFIG_CERT_DN_ARGUMENT="LOCAL_POOL_CONFIG_CERT_DN_ARGUMENT";
  public final static String USER_GET_DESCRIPTION="USER_GET_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_CERT_EXPORT="LOCAL_POOL_CONFIG_CERT_EXPORT";
  public final static String LOCAL_POOL_CONFIG_CERT_LIST="LOCAL_POOL_CONFIG_CERT_LIST";
  public final static String CONFIG_FILES_NOT_EXIST="CONFIG_FILES_NOT_EXIST";
  public final static String USER_SECRET_OPTION="USER_SECRET_OPTION";
  public final static String LOCAL_POOL_CONFIG_INFO_VALUE="LOCAL_POOL_CONFIG_INFO_VALUE";
  public final static String CONFIG_NOT_ALLOWED_GLOBAL="CONFIG_NOT_ALLOWED_GLOBAL";
  public final static String CONFIG_FOLDER="CONFIG_FOLDER";
  public final static String LOCAL_POOL_CONFIG_SECRET_STDIN_OPTION="LOCAL_POOL_CONFIG_SECRET_STDIN_OPTION";
  public final static String LOCAL_JDBC_POOL_USER="LOCAL_JDBC_POOL_USER";
  public final static String LOCAL_POOL_CONFIG_INFO_UNKNOWN="LOCAL_POOL_CONFIG_INFO_UNKNOWN";
  public final static String LOCAL_POOL_CONFIG_GLOBAL_OPTION_GET="LOCAL_POOL_CONFIG_GLOBAL_OPTION_GET";
  public final static String MISSING_VALUE_ARGUMENT="MISSING_VALUE_ARGUMENT";
  public final static String LOCAL_POOL_CONFIG_SECRET_PROMPT="LOCAL_POOL_CONFIG_SECRET_PROMPT";
  public final static String LIST_INCLUDE_GLOBAL_DESCRIPTION="LIST_INCLUDE_GLOBAL_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_INFO_DESCRIPTION="LOCAL_POOL_CONFIG_INFO_DESCRIPTION";
  public final static String INVALID_SETTING_VALUE="INVALID_SETTING_VALUE";
  public final static String LOCAL_JDBC_POOL_PLSQL_GATEWAY="LOCAL_JDBC_POOL_PLSQL_GATEWAY";
  public final static String LOCAL_POOL_CONFIG_DATABASE_OPTION="LOCAL_POOL_CONFIG_DATABASE_OPTION";
  public final static String LISTING_SYSTEM="LISTING_SYSTEM";
  public final static String LOCAL_POOL_CONFIG_SOURCE_SYSTEM="LOCAL_POOL_CONFIG_SOURCE_SYSTEM";
  public final static String LOCAL_POOL_CONFIG_SECRET_DESCRIPTION="LOCAL_POOL_CONFIG_SECRET_DESCRIPTION";
  public final static String LOCAL_JDBC_POOL_HOST="LOCAL_JDBC_POOL_HOST";
  public final static String LOCAL_POOL_CONFIG_HDR_SOURCE="LOCAL_POOL_CONFIG_HDR_SOURCE";
  public final static String LOCAL_POOL_CONFIG_DELETE_MESSAGE="LOCAL_POOL_CONFIG_DELETE_MESSAGE";
  public final static String LOCAL_POOL_CONFIG_GLOBAL_OPTION_SET="LOCAL_POOL_CONFIG_GLOBAL_OPTION_SET";
  public final static String LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE="LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE";
  public final static String PROCESS_ID_MISSING="PROCESS_ID_MISSING";
  public final static String ACCESS_CONTROL_EXCEPTION="ACCESS_CONTROL_EXCEPTION";
  public final static String LOCAL_CONFIG_GLOBAL_NO_UPDATES="LOCAL_CONFIG_GLOBAL_NO_UPDATES";
  public final static String LOCAL_POOL_CONFIG_LIST_OVERVIEW="LOCAL_POOL_CONFIG_LIST_OVERVIEW";
  public final static String LOCAL_POOL_CONFIG_LIST_INCLUDE_DEFAULTS_OPTION="LOCAL_POOL_CONFIG_LIST_INCLUDE_DEFAULTS_OPTION";
  public final static String LOCAL_CONFIG_NO_UPDATES="LOCAL_CONFIG_NO_UPDATES";
  public final static String LISTING_GLOBALS_NOT_EXIST="LISTING_GLOBALS_NOT_EXIST";
  public final static String LOCAL_POOL_CONFIG_GLOBAL_OPTION_SECRET="LOCAL_POOL_CONFIG_GLOBAL_OPTION_SECRET";
  public final static String USER_LIST_DESCRIPTION="USER_LIST_DESCRIPTION";
  public final static String SETUP_LOCAL_JDBC_POOL="SETUP_LOCAL_JDBC_POOL";
  public final static String USER_REMOVED="USER_REMOVED";
  public final static String LOCAL_POOL_CONFIG_INFO_NO="LOCAL_POOL_CONFIG_INFO_NO";
  public final static String LOCAL_POOL_CONFIG_SETTING_NOT_FOUND="LOCAL_POOL_CONFIG_SETTING_NOT_FOUND";
  public final static String LOCAL_POOL_CONFIG_SET_DESCRIPTION="LOCAL_POOL_CONFIG_SET_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_CERT_DELETE="LOCAL_POOL_CONFIG_CERT_DELETE";
  public final static String LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE="LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE";
  public final static String LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE="LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE";
  public final static String LOCAL_JDBC_POOL_PORT="LOCAL_JDBC_POOL_PORT";
  public final static String JDBC_POOL_DESCRIPTION="JDBC_POOL_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_SECRET_DATABASE_PASSWORD="LOCAL_POOL_CONFIG_SECRET_DATABASE_PASSWORD";
  public final static String USER_PASSWORD_PROMPT="USER_PASSWORD_PROMPT";
  public final static String LOCAL_POOL_CONFIG_HDR_SETTING="LOCAL_POOL_CONFIG_HDR_SETTING";
  public final static String USER_CREDENTIALS_NOT_FOUND="USER_CREDENTIALS_NOT_FOUND";
  public final static String LOCAL_POOL_CONFIG_INFO_DESC="LOCAL_POOL_CONFIG_INFO_DESC";
  public final static String USER_DELETE_DESCRIPTION="USER_DELETE_DESCRIPTION";
  public final static String USER_DOES_NOT_EXIST="USER_DOES_NOT_EXIST";
  public final static String LOCAL_JDBC_POOL_DB_API_ENABLED="LOCAL_JDBC_POOL_DB_API_ENABLED";
  public final static String LOCAL_POOL_CONFIG_CERT_IMPORT="LOCAL_POOL_CONFIG_CERT_IMPORT";
  public final static String LOCAL_POOL_CONFIG_SOURCE_GLOBAL_WALLET="LOCAL_POOL_CONFIG_SOURCE_GLOBAL_WALLET";
  public final static String LOCAL_POOL_CONFIG_INFO_OVERVIEW="LOCAL_POOL_CONFIG_INFO_OVERVIEW";
  public final static String LOCAL_JDBC_POOL_REST_ENABLED_SQL="LOCAL_JDBC_POOL_REST_ENABLED_SQL";
  public final static String JDBC_LOCAL_POOL_DESTROY_DESCRIPTION="JDBC_LOCAL_POOL_DESTROY_DESCRIPTION";
  public final static String CONNECTOR_ADDRESS_NOT_FOUND="CONNECTOR_ADDRESS_NOT_FOUND";
  public final static String MISSING_KEY_ARGUMENT="MISSING_KEY_ARGUMENT";
  public final static String USER_DESCRIPTION="USER_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_DESCRIPTION="LOCAL_POOL_CONFIG_DESCRIPTION";
  public final static String LOCAL_JDBC_POOL_OPTION="LOCAL_JDBC_POOL_OPTION";
  public final static String LOCAL_JDBC_POOL_PASSWORD="LOCAL_JDBC_POOL_PASSWORD";
  public final static String JDBC_POOL_LIST_DESCRIPTION="JDBC_POOL_LIST_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_SOURCE_POOL_WALLET="LOCAL_POOL_CONFIG_SOURCE_POOL_WALLET";
  public final static String CONFIG_SET_KEY_MISSING="CONFIG_SET_KEY_MISSING";
  public final static String LISTING_POOL_NOT_EXIST="LISTING_POOL_NOT_EXIST";
  public final static String LOCAL_POOL_CONFIG_INFO_SENSITIVE="LOCAL_POOL_CONFIG_INFO_SENSITIVE";
  public final static String LOCAL_POOL_CONFIG_SECRET_ARGUMENT="LOCAL_POOL_CONFIG_SECRET_ARGUMENT";
  public final static String LISTING_POOL_NOT_CONFIGURED="LISTING_POOL_NOT_CONFIGURED";
  public final static String LOCAL_POOL_CONFIG_UKNOWN_SETTING="LOCAL_POOL_CONFIG_UKNOWN_SETTING";
  public final static String LOCAL_POOL_CONFIG_KEY_ARGUMENT="LOCAL_POOL_CONFIG_KEY_ARGUMENT";
  public final static String LOCAL_POOL_CONFIG_GET_DESCRIPTION="LOCAL_POOL_CONFIG_GET_DESCRIPTION";
  public final static String LOCAL_POOL_CONFIG_GET_SECRET_OPTION="LOCAL_POOL_CONFIG_GET_SECRET_OPTION";
  public final static String USER_CREATED="USER_CREATED";
  public final static String LOCAL_POOL_CONFIG_GLOBAL_OPTION_DELETE="LOCAL_POOL_CONFIG_GLOBAL_OPTION_DELETE";
  public final static String USER_ROLE_ARGUMENT="USER_ROLE_ARGUMENT";
  public final static String LOCAL_JDBC_POOL_SERVICE="LOCAL_JDBC_POOL_SERVICE";
  public final static String PROCESS_ID_NOT_FOUND="PROCESS_ID_NOT_FOUND";
  public final static String LOCAL_POOL_CONFIG_INFO_SETTINGS="LOCAL_POOL_CONFIG_INFO_SETTINGS";
  public final static String LOCAL_POOL_CONFIG_INFO_UNDOCUMENTED="LOCAL_POOL_CONFIG_INFO_UNDOCUMENTED";
  public final static String INVALID_SETTING_NAME="INVALID_SETTING_NAME";
  public final static String LOCAL_POOL_CONFIG_INFO_GLOBAL="LOCAL_POOL_CONFIG_INFO_GLOBAL";
  public final static String JDBC_POOL_NAME_ARGUMENT="JDBC_POOL_NAME_ARGUMENT";
  public final static String SET_SECRET_NOT_ALLOWED="SET_SECRET_NOT_ALLOWED";
  public final static String USER_PASSWORD_MISSING="USER_PASSWORD_MISSING";
  public final static String LOCAL_POOL_CONFIG_SETTING_NOT_FOUND_GLOBAL="LOCAL_POOL_CONFIG_SETTING_NOT_FOUND_GLOBAL";
  public final static String LOCAL_POOL_CONFIG_CERT_IMPORT_TRUSTED_OPTION="LOCAL_POOL_CONFIG_CERT_IMPORT_TRUSTED_OPTION";
  public final static String ERROR_REDIRECT_STDIN="ERROR_REDIRECT_STDIN";
  public final static String LISTING_GLOBALS_DEFAULTS_ONLY="LISTING_GLOBALS_DEFAULTS_ONLY";
  public final static String USER_ROLES_INVALID="USER_ROLES_INVALID";
  

  /**
   * ResourceBundle resolves this base name through this class's class loader. As a compile-time
   * constant it is already set when the INSTANCE constructor runs during static initialization.
   */
  private final static String BUNDLE_NAME = "oracle.dbtools.jdbc.pools.JDBCPoolMessages"; 
  /**
   * Created during class initialization, so the bundle is loaded on first use of the class. If no
   * bundle for the base name can be found, getBundle throws MissingResourceException and class
   * initialization fails.
   */
  private final static JDBCPoolMessages INSTANCE = new JDBCPoolMessages();   
  
  /**
   * Bundle for the locale that was the JVM default when the class loaded. Later changes to
   * Locale.getDefault() do not affect getString, format or getInteger; only getBundle(Locale)
   * reads the locale again.
   */
  private final ResourceBundle m_bundle;

  private JDBCPoolMessages() {
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), JDBCPoolMessages.class.getClassLoader());
  }

  /**
   * Same as the varargs overload with an empty argument array, for messages without placeholders.
   */
  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  /**
   * Defers lookup and formatting: this class, the key, an empty string and the arguments are
   * handed to TranslatableMessage instead of being resolved here.
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(JDBCPoolMessages.class,messageId,"",arguments);
  }
  
  /**
   * A missing key is returned wrapped in exclamation marks, e.g. an absent key FOO yields "!FOO!".
   * Untranslated keys then show up in the output instead of aborting the caller with
   * MissingResourceException.
   */
  protected String getStringImpl(String key) {

    try {
       return m_bundle.getString(key);
    }
    catch (MissingResourceException e) {
       return '!' + key + '!';
     }
  }

  /**
   * Static entry point that reads through the shared instance and its default-locale bundle.
   */
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Alias of getString with identical results, including the "!KEY!" marker for missing keys.
   */
  public static String get(String key) {
    return getString(key);
  }

  /**
   * Substitutes the arguments into the bundle pattern with MessageFormat. For example, the pattern
   * "Pool {0} has {1} users" with ("apex", 3) yields "Pool apex has 3 users". Patterns follow
   * MessageFormat quoting, so an apostrophe must be doubled to appear literally. A missing key
   * yields "!KEY!" and the arguments are ignored. An IllegalArgumentException from a malformed
   * pattern is not caught here.
   */
  protected String formatImpl(String key, Object... arguments) {
    try {
      return MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  /**
   * Static entry point for formatted text, read from the shared default-locale bundle.
   */
  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Looks the key up and then converts the text. A one-letter value returns its character code,
   * e.g. "A" gives 65; any other value is parsed as a decimal integer, e.g. "42" gives 42. A
   * missing key becomes "!KEY!", which is neither form, so Integer.valueOf throws
   * NumberFormatException in that case, as it does for any other non-numeric text.
   */
  public final Integer getIntegerImpl(String s) {
    s = getStringImpl(s);
 
    // Both conditions are needed: a single digit such as "7" is not a letter, so it falls through
    // to parsing and yields 7 rather than its character code 55.
    if (s.length() == 1 && Character.isLetter(s.charAt(0))) 
      return new Integer(s.charAt(0)); 
    else 
      return Integer.valueOf(s);
  }

  /**
   * Static entry point for getIntegerImpl; it inherits the NumberFormatException for missing or
   * non-numeric entries.
   */
  public static Integer getInteger(String s) {
    return INSTANCE.getIntegerImpl(s);
  }

  /**
   * Loads a bundle for any locale, separate from the shared instance. A null locale falls back to
   * the default locale at the time of this call, not the one captured when the class loaded.
   */
  public static ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle(BUNDLE_NAME,
        (locale == null) ? Locale.getDefault() : locale, JDBCPoolMessages.class.getClassLoader());
  }

  /**
   * Returns the shared instance's bundle, the one loaded for the default locale at class
   * initialization.
   */
  public static ResourceBundle getBundle() {
    return INSTANCE.m_bundle;
  }
}
