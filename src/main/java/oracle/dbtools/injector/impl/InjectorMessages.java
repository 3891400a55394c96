package oracle.dbtools.injector.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides i18n support for the injector.
 */
public class InjectorMessages {

    /** Key for the 'not an instance of type' message. */
    public static final String NOT_AN_INSTANCE_OF_TYPE = "NOT_AN_INSTANCE_OF_TYPE";

    /** Key for the 'no providers found' message. */
    public static final String NO_PROVIDERS_FOUND = "NO_PROVIDERS_FOUND";

    /** Key for the 'illegal access' message. */
    public static final String ILLEGAL_ACCESS = "ILLEGAL_ACCESS";

    /** Key for the 'class not found' message. */
    public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";

    /** Key for the 'provider with generic type parameter' message. */
    public static final String PROVIDER_WITH_GENERIC_TYPE_PARAMETER = "PROVIDER_WITH_GENERIC_TYPE_PARAMETER";

    /** Key for the 'provider generic type parameter' message. */
    public static final String PROVIDER_GENERIC_TYPE_PARAMETER = "PROVIDER_GENERIC_TYPE_PARAMETER";

    /**
     * Key for the 'cyclic dependency' message.
     */
    public static final String CYCLIC_DEPENDENCY = "CYCLIC_DEPENDENCY";

    /**
     * Key for the 'iterable with generic type parameter' message.
     */
    public static final String ITERABLE_WITH_GENERIC_TYPE_PARAMETER = "ITERABLE_WITH_GENERIC_TYPE_PARAMETER";

    /** Key for the 'illegal argument' message. */
    public static final String ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";

    /**
     * Key for the 'no provider found, unresolved child dependencies' message.
     */
    public static final String NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES = "NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES";

    /**
     * Key for the 'too many annotated constructors' message.
     */
    public static final String TOO_MANY_ANNOTATED_CONSTRUCTORS = "TOO_MANY_ANNOTATED_CONSTRUCTORS";

    /**
     * Key for the 'no provider found for site' message.
     */
    public static final String NO_PROVIDER_FOUND_FOR_SITE= "NO_PROVIDER_FOUND_FOR_SITE";


    /** Key for the 'invocation error' message. */
    public static final String INVOCATION_ERROR = "INVOCATION_ERROR";

    /** Key for the 'no provider found' message. */
    public static final String NO_PROVIDER_FOUND = "NO_PROVIDER_FOUND";

    /** Key for the 'cannot create dependency' message. */
    public static final String CANNOT_CREATE_DEPENDENCY = "CANNOT_CREATE_DEPENDENCY";

    /** Key for the 'instantiation error' message. */
    public static final String INSTANTIATION_ERROR = "INSTANTIATION_ERROR";

    /** Key for the 'IO error' message. */
    public static final String IO_ERROR = "IO_ERROR";

    /** Key for the 'dependency not available' message. */
    public static final String DEPENDENCY_NOT_AVAILABLE = "DEPENDENCY_NOT_AVAILABLE";

    /** Name of the resource bundle that holds the messages in different locales. */
    private static final String BUNDLE_NAME = "oracle.dbtools.injector.impl.InjectorMessages";

    /** References an instance of the class InjectorMessages. */
    private static final InjectorMessages INSTANCE = new InjectorMessages();

    /** Reference to resource bundle. */
    private final ResourceBundle	m_bundle;

    /**
     * Private constructor. Initializes the resource bundle.
     */
    private InjectorMessages() {
        // The bundle is resolved once, during class initialization, with the default locale at
        // that moment. A missing bundle makes getBundle throw MissingResourceException, which
        // fails initialization of this class.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InjectorMessages.class.getClassLoader());
    }

    /**
     * Returns the message identified by the key.
     *
     * @param key
     *            the key that identifies the message.
     * @return the message corresponding to the key.
     */
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException evt) {
            // A missing key yields a visible marker instead of an exception. For example, an
            // absent IO_ERROR becomes "!IO_ERROR!".
            return '!' + key + '!';
        }
    }

    /**
     * Returns the message identified by the key.
     *
     * @param key
     *            the key that identifies the message.
     * @return the message corresponding to the key.
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Returns the message identified by the key.
     *
     * @param key
     *            the key that identifies the message.
     * @return the message corresponding to the key.
     */
    public static String get(String key) {
        // Same as getString.
        return getString(key);
    }


    /**
     * Returns the formatted message identified by the key and the arguments
     *
     * @param key
     *            the key that is used to identify the message.
     * @param arguments
     *            the variable number of strings that are used to replace place holders in the
     *            message.
     * @return the formatted message corresponding to the given key and the given arguments.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            // Placeholders such as {0} take arguments by position. MessageFormat treats a single
            // quote in the bundle text as a quoting character. A malformed pattern throws
            // IllegalArgumentException, which is not caught here.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException ex) {
            // On a missing key the arguments are dropped and only the marker is returned.
            return '!' + key + '!';
        }
    }

    /**
     * Returns the formatted message identified by the key and the arguments
     *
     * @param key
     *            the key that is used to identify the message.
     * @param arguments
     *            the variable number of strings that are used to replace place holders in the
     *            message.
     * @return the formatted message corresponding to the given key and the given arguments.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }


    /**
     * Returns the value identified by the key as integer.
     *
     * @param key
     *            the key that identifies the message.
     * @return the integer value corresponding to the key.
     */
    public final Integer getIntegerImpl(String key) {
        final String s = getStringImpl(key);
        // check if integer is actually a letter
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
               // A value of exactly one letter maps to its character code, so "A" yields 65.
               return new Integer(s.charAt(0)); // TODO get rid of this deprecated constructor usage
        }
        // Any other value is parsed as a decimal number. Non-numeric text throws
        // NumberFormatException, including the "!KEY!" marker returned for a missing key.
        return Integer.valueOf(s);
    }

    /**
     * Returns the value identified by the key as integer.
     *
     * @param key
     *            the key that identifies the message.
     * @return the integer value corresponding to the key.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Returns the bundle loaded for the given locale.
     *
     * @param loc
     *            a locale.
     * @return resource bundle corresponding to the locale.
     */
    public static ResourceBundle getBundle(Locale loc) {
        // A null locale falls back to the current default locale. Unlike getBundle(), this looks
        // the bundle up again on each call instead of returning the one held by the instance.
        return ResourceBundle.getBundle(BUNDLE_NAME, loc==null? Locale.getDefault(): loc, InjectorMessages.class.getClassLoader());
    }

    /**
     * Returns the default bundle.
     *
     * @return default resource bundle.
     */
    public static ResourceBundle getBundle() {
        // This returns the bundle fixed at class initialization, so later changes to the default
        // locale do not affect it.
        return INSTANCE.m_bundle;
    }
}
