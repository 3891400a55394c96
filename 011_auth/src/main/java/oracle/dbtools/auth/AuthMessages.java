package oracle.dbtools.auth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Static access to the strings of the AuthMessages resource bundle.
 */
public class AuthMessages
{
	public static final String BearerTokens_0 = "BearerTokens.0";
	public static final String BearerTokens_3 = "BearerTokens.3";

	private static final String BUNDLE_NAME = "oracle.dbtools.auth.AuthMessages";

	private static final AuthMessages INSTANCE = new AuthMessages();

	private final ResourceBundle m_bundle;

	private AuthMessages()
	{
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), AuthMessages.class.getClassLoader());
	}

	public static TranslatableMessage from(String messageId)
	{
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments)
	{
		return new TranslatableMessage(AuthMessages.class, messageId, "", arguments);
	}

	protected String getStringImpl(String key)
	{
		try
		{
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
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

	public static ResourceBundle getBundle(Locale locale)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, AuthMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}
}
