/*
 * Looks up localized message text for the common package from a resource bundle that is loaded
 * once, with the default locale, through this class's class loader. The string constants are the
 * bundle keys. The static get, getString, format and getInteger methods forward to one shared
 * instance that owns that bundle. A missing key does not throw from getString or format; it comes
 * back wrapped in exclamation marks, so callers still have something to show. The from methods
 * instead package a key and its arguments into a TranslatableMessage tied to this class.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonMessages {

	/**
	 * Each constant's value is its own bundle key; dotted keys such as Provider.7 appear in
	 * constant names with the dot turned into an underscore.
	 */
	public static final String LimitExceeded = "LimitExceeded";
	public static final String QuotaExceeded = "QuotaExceeded";
	public static final String SERVICE_CREDENTIAL_CDB_ADMIN_USERNAME = "SERVICE_CREDENTIAL_CDB_ADMIN_USERNAME";
	public static final String ERR_BOOL_OPTION = "ERR_BOOL_OPTION";
	public static final String Provider_7 = "Provider.7";
	public static final String Provider_8 = "Provider.8";
	public static final String NotAuthorizedOrNotFound = "NotAuthorizedOrNotFound";
	public static final String URIs_1 = "URIs.1";
	public static final String InvalidatedRetryToken = "InvalidatedRetryToken";
	public static final String CannotParseRequest = "CannotParseRequest";
	public static final String ServiceUnavailable = "ServiceUnavailable";
	public static final String Provider_4 = "Provider.4";
	public static final String URIs_0 = "URIs.0";
	public static final String ERR_INT_OPTION = "ERR_INT_OPTION";
	public static final String ServiceLocator_2 = "ServiceLocator.2";
	public static final String ERR_ENUM_OPTION = "ERR_ENUM_OPTION";
	public static final String ServiceLocator_4 = "ServiceLocator.4";
	public static final String IncorrectState = "IncorrectState";
	public static final String NoEtagMatch = "NoEtagMatch";
	public static final String ServiceLocator_0 = "ServiceLocator.0";
	public static final String NotImplemented = "NotImplemented";
	public static final String ServiceLocator_6 = "ServiceLocator.6";
	public static final String ServiceLocator_5 = "ServiceLocator.5";
	public static final String ServiceLocator_7 = "ServiceLocator.7";
	public static final String FormFields_0 = "FormFields.0";
	public static final String NotAuthorizedOrResourceAlreadyExists = "NotAuthorizedOrResourceAlreadyExists";
	public static final String ERR_DBTOOLS_CONN_OPTION = "ERR_DBTOOLS_CONN_OPTION";
	public static final String InvalidParameter = "InvalidParameter";
	public static final String MethodNotAllowed = "MethodNotAllowed";
	public static final String Conflict = "Conflict";
	public static final String Projects_0 = "Projects.0";
	public static final String Projects_1 = "Projects.1";
	public static final String InternalError = "InternalError";
	public static final String ConfigDir_0 = "ConfigDir.0";
	public static final String SERVICE_CREDENTIAL_ADMIN_PASSWORD = "SERVICE_CREDENTIAL_ADMIN_PASSWORD";
	public static final String ERR_FILE_OPTION = "ERR_FILE_OPTION";
	public static final String CryptoMessage_1 = "CryptoMessage.1";
	public static final String CryptoMessage_0 = "CryptoMessage.0";
	public static final String CryptoMessage_2 = "CryptoMessage.2";
	public static final String ERR_READ_MISSING_PASSWORD = "ERR_READ_MISSING_PASSWORD";
	public static final String ERR_NONE = "ERR_NONE";
	public static final String ERR_URI_OPTION = "ERR_URI_OPTION";
	public static final String ERR_DBPOOL_OPTION = "ERR_DBPOOL_OPTION";
	public static final String Provider_14 = "Provider.14";
	public static final String NotAuthenticated = "NotAuthenticated";
	public static final String ERR_CONTEXT_PATH_OPTION = "ERR_CONTEXT_PATH_OPTION";
	public static final String SERVICE_CREDENTIAL_CDB_ADMIN_PASSWORD = "SERVICE_CREDENTIAL_CDB_ADMIN_PASSWORD";
	public static final String Provider_11 = "Provider.11";
	public static final String Provider_10 = "Provider.10";
	public static final String Provider_13 = "Provider.13";
	public static final String ERR_URL_OPTION = "ERR_URL_OPTION";
	public static final String Provider_12 = "Provider.12";
	public static final String RelatedResourceNotAuthorizedOrNotFound = "RelatedResourceNotAuthorizedOrNotFound";
	public static final String ERR_FOLDER_OPTION = "ERR_FOLDER_OPTION";
	public static final String ERR_GATEWAY_MODE_OPTION = "ERR_GATEWAY_MODE_OPTION";
	public static final String SERVICE_CREDENTIAL_ADMIN_USERNAME = "SERVICE_CREDENTIAL_ADMIN_USERNAME";
	public static final String NotAvailableException_1 = "NotAvailableException.1";
	public static final String SeOutOfCapacity = "SeOutOfCapacity";
	public static final String ERR_NULL_OR_EMPTY = "ERR_NULL_OR_EMPTY";
	public static final String IllegalContentType = "IllegalContentType";
	public static final String TooManyRequests = "TooManyRequests";
	public static final String MissingParameter = "MissingParameter";
	public static final String UnprocessableEntity = "UnprocessableEntity";
	public static final String Closeables_0 = "Closeables.0";

	private static final String BUNDLE_NAME = "oracle.dbtools.common.CommonMessages";

	/**
	 * Created during class initialization; if the bundle cannot be found, ResourceBundle.getBundle
	 * throws MissingResourceException and the class fails to initialize.
	 */
	private static final CommonMessages INSTANCE = new CommonMessages();

	private final ResourceBundle m_bundle;

	private CommonMessages()
	{
	  // The locale is fixed when the class is first used, so a later change of the default locale
	  // does not affect this bundle; getBundle(Locale) is the way to reach another one.
	  m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommonMessages.class.getClassLoader());
	}

	public static TranslatableMessage from( String messageId )
	{
		return from( messageId, new Object[0] );
	}
	
	/**
	 * No lookup or formatting happens here; the id and arguments are stored in the
	 * TranslatableMessage along with this class and an empty string.
	 */
	public static TranslatableMessage from( String messageId, Object... arguments )
	{
		return new TranslatableMessage( CommonMessages.class, messageId, "", arguments );
	}

	protected String getStringImpl(String key)
	{
		try
		{
		  return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
		  // A key absent from the bundle yields, for example, !Foo! for key Foo, so the gap shows
		  // in output instead of raising an exception.
		  return '!' + key + '!';
		}
	}

	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key)
	{
		return getString(key);
	}
	
	protected String formatImpl(String key, Object... arguments)
	{
		try
		{
		  // Only a missing key is turned into the marker; an IllegalArgumentException raised by
		  // MessageFormat for a malformed pattern still propagates to the caller.
		  return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch (MissingResourceException e)
		{
		  return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key)
	{
		String s = getStringImpl(key);
		// A one-letter value is read as a character code, so A yields 65; any other text goes to
		// Integer.valueOf, where the marker for a missing key, such as !x!, throws
		// NumberFormatException.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
		{
			return new Integer(s.charAt(0)); // a single letter yields its character code
		}
		
		return Integer.valueOf(s);
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale)
	{
		// A null locale means the default one; the bundle is looked up for the given locale rather
		// than returning the one held by the shared instance.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, CommonMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		// Returns the bundle chosen at class initialization for the default locale in effect at
		// that time.
		return INSTANCE.m_bundle;
	}
}
