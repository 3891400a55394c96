/*
 * Looks up OAuth template message text in a resource bundle loaded once for the default locale,
 * and builds TranslatableMessage objects keyed to this class. Static methods delegate to a single
 * private instance. A missing key yields the key wrapped in exclamation marks instead of an
 * exception, for both plain and formatted lookups.
 */
package oracle.dbtools.oauth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
* Localized message strings for the OAuth templates.
*/

public class OAuthTemplateMessages
{
	public static final String OAuthAuthorization_0 = "OAuthAuthorization.0";
	public static final String OAuthError_10 = "OAuthError.10";
	public static final String OAuthError_0 = "OAuthError.0";
	public static final String OAuthError_2 = "OAuthError.2";
	public static final String OAuthError_1 = "OAuthError.1";
	public static final String OAuthError_4 = "OAuthError.4";
	public static final String OAuthError_3 = "OAuthError.3";
	public static final String OAuthError_6 = "OAuthError.6";
	public static final String OAuthError_5 = "OAuthError.5";
	public static final String OAuthError_8 = "OAuthError.8";
	public static final String OAuthError_7 = "OAuthError.7";
	public static final String OAuthError_9 = "OAuthError.9";



	private static final String BUNDLE_NAME = "oracle.dbtools.oauth.OAuthTemplateMessages";

	private final static OAuthTemplateMessages INSTANCE = new OAuthTemplateMessages();

	/**
	 * Resolved once, when the class loads, for the JVM default locale at that moment;
	 * getBundle(Locale) is the way to load the bundle for another locale.
	 */
	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), OAuthTemplateMessages.class.getClassLoader());
	
	private OAuthTemplateMessages()
	{
	}
	
	public static TranslatableMessage from(String messageId)
	{
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments)
	{
		return new TranslatableMessage(OAuthTemplateMessages.class, messageId, "", arguments);
	}

	protected String getStringImpl(String key)
	{
		try 
		{
			return m_bundle.getString(key);
		}
		catch(MissingResourceException e)
		{
            // For key "X" this returns "!X!"; a char plus a String concatenates.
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
			// MessageFormat fills {0}, {1} and so on from the arguments, so "incorrect: {0}" with
			// "scope" gives "incorrect: scope".
			return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch(MissingResourceException e)
		{
            return '!' + key + '!';
		} 
	}

	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}
	
	// ---- for supporting Integer returns ----
	public final Integer getIntegerImpl(String key)
	{
		String s = getStringImpl(key);
		// A one-letter value returns its character code, so "A" gives 65. Any other value must
		// parse as a decimal integer, so the "!key!" text returned for a missing key makes valueOf
		// throw NumberFormatException.
		if(s.length() == 1 && Character.isLetter(s.charAt(0)))
		{
			return new Integer(s.charAt(0));
		}
		else
		{
			return Integer.valueOf(s);
		}
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}	
	
	public static ResourceBundle getBundle(Locale locale)
	{
		// A null locale falls back to the default locale; unlike getBundle(), this looks the
		// bundle up again instead of returning the instance's field.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale, OAuthTemplateMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}
	
}
