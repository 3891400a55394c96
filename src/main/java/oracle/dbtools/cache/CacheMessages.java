/*
 * Looks up cache message texts in the oracle.dbtools.cache.CacheMessages resource bundle through
 * one shared instance, whose bundle is loaded for the default locale when the class is
 * initialised. Static methods delegate to that instance, and a missing key comes back as !key!
 * instead of an exception.
 */
package oracle.dbtools.cache;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class CacheMessages
{
	private static final String BUNDLE_NAME = "oracle.dbtools.cache.CacheMessages";
	private static final CacheMessages INSTANCE = new CacheMessages();

	public static final String METADATA_CACHE_TIMEOUT_DESCRIPTION = "METADATA_CACHE_TIMEOUT_DESCRIPTION";
  public static final String METADATA_CACHE_ENABLED_DESCRIPTION = "METADATA_CACHE_ENABLED_DESCRIPTION";

  public static TranslatableMessage from(String messageId)
	{
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments)
	{
		return new TranslatableMessage(CacheMessages.class, messageId,"", arguments);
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
			// A missing key gives !key!, but a malformed pattern still makes MessageFormat throw.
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
		// A single letter maps to its character code, e.g. "A" gives 65. Anything else goes to
		// Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
		// !key! returned for a missing key.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		else
			return Integer.valueOf(s);
	}

	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale)
	{
		// A null locale means the default one. Unlike getBundle(), this ignores the instance's
		// bundle.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
				CacheMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}

	private final ResourceBundle m_bundle = ResourceBundle.getBundle(
        BUNDLE_NAME, Locale.getDefault(), CacheMessages.class.getClassLoader());

	private CacheMessages()
	{
	}
}
