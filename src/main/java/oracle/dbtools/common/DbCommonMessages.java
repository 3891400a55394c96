/*
 * Resolves message keys to localized text from one resource bundle, which a single private
 * instance loads once for the default locale. The static methods getString, get, format and
 * getInteger hand off to instance methods that read that shared bundle. A key absent from the
 * bundle comes back as the key wrapped in exclamation marks instead of raising an exception. The
 * from methods only package a key and its arguments into a TranslatableMessage, while
 * getBundle(Locale) loads a separate bundle without touching the shared one.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DbCommonMessages{

	// Keys of the messages in the resource bundle.

	public static final String CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING="CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING";

	public static final String JDBC_AUTH_ENABLED_DESCRIPTION="JDBC_AUTH_ENABLED_DESCRIPTION";

	public static final String TNS_ALIAS_DESCRIPTION="TNS_ALIAS_DESCRIPTION";

	public static final String POOL_DESTROY_TIMEOUT_DESCRIPTION="POOL_DESTROY_TIMEOUT_DESCRIPTION";

	public static final String BASIC_AUTHENTICATION_STRATEGY_ERROR="BASIC_AUTHENTICATION_STRATEGY_ERROR";

	public static final String TNS_DIRECTORY_DESCRIPTION="TNS_DIRECTORY_DESCRIPTION";

	public static final String ALL_CONNECTIONS_IN_USE="ALL_CONNECTIONS_IN_USE";

	public static final String DOES_NOT_EXIST="DOES_NOT_EXIST";

	public static final String MISSING_WALLET_PASSWORD="MISSING_WALLET_PASSWORD";

	public static final String JDBC_MAX_LIMIT_DESCRIPTION="JDBC_MAX_LIMIT_DESCRIPTION";

	public static final String DB_WALLET_ZIP="DB_WALLET_ZIP";

	public static final String ACCOUNT_LOCKED="ACCOUNT_LOCKED";

	public static final String MAX_SESSIONS_EXCEEDED="MAX_SESSIONS_EXCEEDED";

	public static final String RestEnabledSQLDescription="RestEnabledSQLDescription";

	public static final String HTTP_ENTITY_VERSION_MISMATCH="HTTP_ENTITY_VERSION_MISMATCH";

	public static final String JDBC_DRIVER_NAME_DESCRIPTION="JDBC_DRIVER_NAME_DESCRIPTION";

	public static final String BAD_CONFIGURATION="BAD_CONFIGURATION";

	public static final String TRACK_RESOURCES_DESCRIPTION="TRACK_RESOURCES_DESCRIPTION";

	public static final String SET_CONTAINER_FAILED="SET_CONTAINER_FAILED";

	public static final String UNEXPECTED_POOL_ERROR="UNEXPECTED_POOL_ERROR";

	public static final String INVALID_POOL_TIMEOUT_DESCRIPTION="INVALID_POOL_TIMEOUT_DESCRIPTION";

	public static final String ConfigurationValues_0="ConfigurationValues.0";

	public static final String PLSQL_GW_MODE_DESCRIPTION="PLSQL_GW_MODE_DESCRIPTION";

	public static final String CONNDESC_INVALID_REPLACEMENT="CONNDESC_INVALID_REPLACEMENT";

	public static final String ORACLE_NET_NS_NETEXCEPTION="ORACLE_NET_NS_NETEXCEPTION";

	public static final String DB_WALLET_CACHE_DESCRIPTION="DB_WALLET_CACHE_DESCRIPTION";

	public static final String USER_DESCRIPTION="USER_DESCRIPTION";

	public static final String UNMODIFIED_WALLET_ARCHIVE="UNMODIFIED_WALLET_ARCHIVE";

	public static final String JDBC_MIN_LIMIT_DESCRIPTION="JDBC_MIN_LIMIT_DESCRIPTION";

	public static final String DB_WALLET_ZIP_SERVICE="DB_WALLET_ZIP_SERVICE";

	public static final String CUSTOM_URL_DESCRIPTION="CUSTOM_URL_DESCRIPTION";

	public static final String OWA_DOCTABLE="OWA_DOCTABLE";

	public static final String CONFIGURATION_IS_TEMPLATE="CONFIGURATION_IS_TEMPLATE";

	public static final String JDBC_INACTIVITY_TIMEOUT_DESCRIPTION="JDBC_INACTIVITY_TIMEOUT_DESCRIPTION";

	public static final String CMAN_REFUSED_BASED_ON_FILTERING_RULES="CMAN_REFUSED_BASED_ON_FILTERING_RULES";

	public static final String TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION="TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION";

	public static final String JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION="JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION";

	public static final String INVALID_CREDENTIALS="INVALID_CREDENTIALS";

	public static final String PASSWORD_EXPIRED="PASSWORD_EXPIRED";

	public static final String MAX_RETRY_ATTEMPTS_REACHED="MAX_RETRY_ATTEMPTS_REACHED";

	public static final String JDBC_UCP_ENABLE_JMX="JDBC_UCP_ENABLE_JMX";

	public static final String SERVICE_NAME_SUFFIX_DESCRIPTION="SERVICE_NAME_SUFFIX_DESCRIPTION";

	public static final String JDBC_INITIAL_LIMIT_DESCRIPTION="JDBC_INITIAL_LIMIT_DESCRIPTION";

	public static final String POOL_INVALID_LIFE_CYCLE_STATE="POOL_INVALID_LIFE_CYCLE_STATE";

	public static final String StatementTimeDescription="StatementTimeDescription";

	public static final String INVALID_WALLET_ARCHIVE="INVALID_WALLET_ARCHIVE";

	public static final String JDBC_DRIVER_TYPE_DESCRIPTION="JDBC_DRIVER_TYPE_DESCRIPTION";

	public static final String DBTOOLS_CONN_OCID_DESCRIPTION="DBTOOLS_CONN_OCID_DESCRIPTION";

	public static final String CONNDESC_FOUND_NOT_EXACT="CONNDESC_FOUND_NOT_EXACT";

	public static final String PORT_DESCRIPTION="PORT_DESCRIPTION";

	public static final String DB_IDLE_TIMEOUT_DESCRIPTION="DB_IDLE_TIMEOUT_DESCRIPTION";

	public static final String HOST_DESCRIPTION="HOST_DESCRIPTION";

	public static final String CONNDESC_FOUND_NOT_ENOUGH="CONNDESC_FOUND_NOT_ENOUGH";

	public static final String JDBC_CONNECTION_WAIT_TIMEOUT="JDBC_CONNECTION_WAIT_TIMEOUT";

	public static final String DB_CONN_TYPE_DESCRIPTION="DB_CONN_TYPE_DESCRIPTION";

	public static final String MaxConnectionReuseCountDescription="MaxConnectionReuseCountDescription";

	public static final String SERVICE_DOES_NOT_EXIST="SERVICE_DOES_NOT_EXIST";

	public static final String AuthAdminRoleDescription="AuthAdminRoleDescription";

	public static final String MISSING_PASSWORD="MISSING_PASSWORD";

	public static final String CONTAINER_DOES_NOT_EXIST="CONTAINER_DOES_NOT_EXIST";

	public static final String ACCOUNT_LOCKED_SCHEMA="ACCOUNT_LOCKED_SCHEMA";

	public static final String PROXY_NOT_AUTHORIZED="PROXY_NOT_AUTHORIZED";

	public static final String SID_DESCRIPTION="SID_DESCRIPTION";

	public static final String SERVICE_DESCRIPTION="SERVICE_DESCRIPTION";

	public static final String DB_WALLET_ZIP_PATH="DB_WALLET_ZIP_PATH";

	public static final String CONNDESC_INVALID_VALUE="CONNDESC_INVALID_VALUE";

	public static final String DIRECT_CONNECTION_CREDENTIALS_SOURCE_DESCRIPTION="DIRECT_CONNECTION_CREDENTIALS_SOURCE_DESCRIPTION";

	public static final String PASSWORD_DESCRIPTION="PASSWORD_DESCRIPTION";

	public static final String JDBCException_0="JDBCException.0";

	public static final String PROXY_BLACKLISTED="PROXY_BLACKLISTED";

	public static final String CONNECTION_CLEANUP_MODE_DESCRIPTION="CONNECTION_CLEANUP_MODE_DESCRIPTION";

	/**
	 * The bundle base name is this class's own qualified name, so its properties files are looked
	 * up in this package through this class's loader.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.common.DbCommonMessages";

	/**
	 * Created during class initialization; if the base bundle cannot be found, the field
	 * initializer below throws MissingResourceException and the class fails to initialize.
	 */
	private static final DbCommonMessages INSTANCE=new DbCommonMessages();

	/**
	 * The locale is fixed when the class initializes, so a later change to the JVM default locale
	 * does not affect messages read through the static methods.
	 */
	private final ResourceBundle m_bundle=ResourceBundle.getBundle(BUNDLE_NAME,Locale.getDefault(),DbCommonMessages.class.getClassLoader());

	/**
	 * Construct a translatable message without arguments.
	 * 
	 * @param messageId
	 * @return a translatable message
	 */

	public static TranslatableMessage from(String messageId) {

		// The empty array means the message carries no arguments for its placeholders.
		return from(messageId, new Object[0]);
	}

	/**
	 * Construct a translatable message with arguments.
	 * 
	 * @param messageId
	 * @param arguments
	 * @return a translatable message
	 */

	public static TranslatableMessage from(String messageId, Object... arguments) {

		// Nothing is looked up here, so an unknown key is not detected when the message is built.
		return new TranslatableMessage(DbCommonMessages.class,messageId,"",arguments);
	}

	/**
	 * Private so that INSTANCE is the only object holding the shared bundle.
	 */
	private DbCommonMessages() {
	}

	protected String getStringImpl(String key) {

		// A null key is not caught here, since ResourceBundle.getString throws
		// NullPointerException for it.
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as FOO yields the marker text !FOO!, so callers always get a
			// displayable string.
			return '!' + key + '!';
		}
	}

	public static String getString(final String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Alias for getString with identical behavior.
	 */
	public static String get(final String key) {
		return getString(key);
	}

	protected String formatImpl(final String key, final Object... arguments) {

		try {
			// The bundle text is a MessageFormat pattern, so a pattern such as "Pool {0} has {1}
			// connections" with arguments "a" and 3 yields "Pool a has 3 connections". Single
			// quotes in the pattern act as quoting characters, and a malformed pattern throws
			// IllegalArgumentException, which is not caught.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			// The arguments are dropped when the key is missing, and only the marker text is
			// returned.
			return '!' + key + '!';
		}
	}

	public static String format(final String key, final Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Gets Integer from
	 * <code>getStringImpl<wbr/>(key)</code>.
	 * <ul>
	 *   <li>
	 * If a single alphabetic character, and one character only, then the characters integral value is returned.
	 *   <li>
	 * The string is parsed as an integer and the result is returned.
	 * </ul>
	 * 
	 * @param key
	 * @return integer for the localized string
	 * @throws NumberFormatException if the string cannot be parsed as an <code>Integer</code>
	 */

	public static Integer getInteger(final String key) {

		return INSTANCE.getIntegerImpl(key);
	}

	public final Integer getIntegerImpl(String key) {

		final String s=getStringImpl(key);
		// A single letter is turned into its character code, so "A" gives 65. A single digit such
		// as "7" is not a letter and falls through to parsing, giving 7.
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		}
		// The marker returned for a missing key, such as !FOO!, cannot be parsed, so a missing key
		// ends in NumberFormatException here.
		return Integer.valueOf(s);
	}

	public static ResourceBundle getBundle(final Locale locale) {
		// A null locale falls back to the current JVM default, and the result is independent of
		// the shared bundle held by INSTANCE.
		return ResourceBundle.getBundle(BUNDLE_NAME,locale == null ? Locale.getDefault() : locale,DbCommonMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		// Returns the shared bundle, fixed to the locale that was the default when the class
		// initialized.
		return INSTANCE.m_bundle;
	}
}
