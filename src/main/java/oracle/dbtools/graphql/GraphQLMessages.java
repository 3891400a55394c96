/*
 * Looks up message text in the GraphQLMessages resource bundle, which a single shared instance
 * loads once for the default locale. The static helpers delegate to that instance: getString and
 * get return the raw text, format applies MessageFormat arguments, and getInteger parses the text
 * as a number. A missing key comes back as the key wrapped in exclamation marks rather than as an
 * exception. from builds a TranslatableMessage that carries the key and its arguments for later
 * rendering.
 */
package oracle.dbtools.graphql;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class GraphQLMessages {

    public static final String GRAPHQL_CACHE_EXPIRE_AFTER_WRITE = "GRAPHQL_CACHE_EXPIRE_AFTER_WRITE"; //$NON-NLS-1$
    public static final String GraphQLEngineBundleNotFound = "GraphQLEngineBundleNotFound"; //$NON-NLS-1$
    public static final String GRAPHQL_MAX_NESTING_DEPTH_DESCRIPTION = "GRAPHQL_MAX_NESTING_DEPTH_DESCRIPTION"; //$NON-NLS-1$
    public static final String GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS = "GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS"; //$NON-NLS-1$
    public static final String ForbiddenRESTEnabledObject = "ForbiddenRESTEnabledObject"; //$NON-NLS-1$
    public static final String NotFoundRESTEnabledObject = "NotFoundRESTEnabledObject"; //$NON-NLS-1$
    public static final String NotRunningOnGraalVM = "NotRunningOnGraalVM"; //$NON-NLS-1$
    public static final String GRAPHQL_CONFIGURATION_LEVEL_DESCRIPTION = "GRAPHQL_CONFIGURATION_LEVEL_DESCRIPTION"; //$NON-NLS-1$

	private static final String BUNDLE_NAME = "oracle.dbtools.graphql.GraphQLMessages"; //$NON-NLS-1$

	/**
	 * Built during class initialization, so a missing bundle makes initialization of this class
	 * fail.
	 */
	private static final GraphQLMessages INSTANCE = new GraphQLMessages();
	private final ResourceBundle	m_bundle;

	private GraphQLMessages() {
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), GraphQLMessages.class.getClassLoader());
	}

	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(GraphQLMessages.class, messageId, "", arguments);
    }

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		}
		catch ( MissingResourceException e ) {
			// A missing key FOO yields the text !FOO!.
			return '!' + key + '!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	public static String get(String key) {
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String format (String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	
	public final Integer getIntegerImpl(String key) {
	    String s = getStringImpl(key);
        // A single letter returns its character code, so A gives 65. Any other text goes to
        // Integer.valueOf, which throws NumberFormatException on non-numeric text, including the
        // !key! form returned for a missing key.
        if (s.length()==1 && Character.isLetter(s.charAt(0))) {
	        return new Integer((int)s.charAt(0));
	    }
	    return Integer.valueOf(s);
	}

	
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
	
	
	/**
	 * Looks up the bundle for the given locale instead of returning the instance's default-locale
	 * bundle; null means the default locale.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? Locale.getDefault() : locale, GraphQLMessages.class.getClassLoader());
	}
	
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
