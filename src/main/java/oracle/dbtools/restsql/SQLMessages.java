/*
 * Looks up message text for the SQL feature in a resource bundle that is loaded once, for the
 * default locale, into a single shared instance when the class initializes. The static helpers
 * delegate to that instance. getString and format return the key wrapped in '!' marks when it is
 * absent instead of throwing. The from methods build a TranslatableMessage that carries this
 * class, the key and its arguments rather than formatted text. getBundle(Locale) loads a separate
 * bundle for another locale.
 */
package oracle.dbtools.restsql;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class SQLMessages
{

    // Message keys
    public static final String ORDS_24004_CAUSE = "ORDS_24004_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_24000_MESSAGE = "ORDS_24000_MESSAGE"; //$NON-NLS-1$
    public static final String ContentTypeNotAccepted = "ContentTypeNotAccepted"; //$NON-NLS-1$
    public static final String ORDS_24006_CAUSE = "ORDS_24006_CAUSE"; //$NON-NLS-1$
    public static final String SQL_SCRIPT_DESCRIPTION = "SQL_SCRIPT_DESCRIPTION"; //$NON-NLS-1$
    public static final String ORDS_24002_CAUSE = "ORDS_24002_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_24001_CAUSE = "ORDS_24001_CAUSE"; //$NON-NLS-1$
    public static final String DisabledServletNotAvailable = "DisabledServletNotAvailable"; //$NON-NLS-1$
    public static final String ORDS_24004_MESSAGE = "ORDS_24004_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_24003_MESSAGE = "ORDS_24003_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_24001_MESSAGE = "ORDS_24001_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_24002_MESSAGE = "ORDS_24002_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_24005_CAUSE = "ORDS_24005_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_24003_CAUSE = "ORDS_24003_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_24006_MESSAGE = "ORDS_24006_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_24006_ACTION = "ORDS_24006_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24005_ACTION = "ORDS_24005_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24005_MESSAGE = "ORDS_24005_MESSAGE"; //$NON-NLS-1$
    public static final String SQL_SCRIPT_LABEL = "SQL_SCRIPT_LABEL"; //$NON-NLS-1$
    public static final String AMBIGUOUS_COLUMN_MESSAGE = "AMBIGUOUS_COLUMN_MESSAGE"; //$NON-NLS-1$
    public static final String BadRequest = "BadRequest"; //$NON-NLS-1$
    public static final String ORDS_24002_ACTION = "ORDS_24002_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24001_ACTION = "ORDS_24001_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24003_ACTION = "ORDS_24003_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24000_ACTION = "ORDS_24000_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24004_ACTION = "ORDS_24004_ACTION"; //$NON-NLS-1$
    public static final String ORDS_24000_CAUSE = "ORDS_24000_CAUSE"; //$NON-NLS-1$

    // The resource bundle name
    private static final String BUNDLE_NAME = "oracle.dbtools.restsql.SQLMessages"; //$NON-NLS-1$

    // The shared instance
    private static final SQLMessages INSTANCE = new SQLMessages();

    private final ResourceBundle m_bundle;

    /**
     * Runs during static initialization of INSTANCE, so a missing bundle makes
     * ResourceBundle.getBundle throw and the class fail to initialize, not merely one lookup.
     */
    private SQLMessages()
    {

        // Load the resource bundle
        m_bundle = ResourceBundle.getBundle(
        		BUNDLE_NAME, Locale.getDefault(), SQLMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(final String messageId)
    {
        // Delegates with an empty argument array, so the message carries no substitution values.
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments)
    {
        return new TranslatableMessage(SQLMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(final String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch (final MissingResourceException e)
        {
            // A missing key comes back as, for example, "!BadRequest!", so the gap shows in output
            // rather than raising an exception.
            return '!' + key + '!';
        }
    }

    public static String getString(final String key)
    {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(final String key)
    {
        return getString(key);
    }

    protected String formatImpl(final String key, final Object... arguments)
    {
        try
        {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (final MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    public static String format(final String key, final Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(final String key)
    {
        final String s = getStringImpl(key);
        // A single-letter value returns that character's code, so "A" gives 65. Any other value is
        // parsed as a decimal, and a non-numeric value, including the "!key!" text for a missing
        // key, throws NumberFormatException.
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
        {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public static Integer getInteger(final String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }

    public static ResourceBundle getBundle(final Locale locale)
    {
        // A null locale falls back to the default locale. Each call asks ResourceBundle for the
        // bundle rather than reusing the shared one.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, SQLMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle()
    {
        // Returns the default-locale bundle loaded at class initialization.
        return INSTANCE.m_bundle;
    }

}
