package oracle.dbtools.rest.errors;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message-key constants and lookups against one resource bundle, held by a single instance created
 * when the class loads.
 */
public class RestServicesErrors {
	public static TranslatableMessage from(String messageId) {
		// The empty array goes to the varargs overload, so a message built here carries no
		// arguments.
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(RestServicesErrors.class, messageId, "", arguments);
	}

	/**
	 * Each key's value is its own name, so the bundle must hold entries with exactly these names.
	 * A key with no entry renders as "!key!".
	 */
	public static final String ORDS_25002_CAUSE = "ORDS_25002_CAUSE";
	public static final String ORDS_25001_ACTION = "ORDS_25001_ACTION";
	public static final String ORDS_25002_ACTION = "ORDS_25002_ACTION";
	public static final String ORDS_25001_MESSAGE = "ORDS_25001_MESSAGE";
	public static final String ORDS_25002_MESSAGE = "ORDS_25002_MESSAGE";
	public static final String ORDS_25001_CAUSE = "ORDS_25001_CAUSE";
    private static final String BUNDLE_NAME = "oracle.dbtools.rest.errors.RestServicesErrors";
    /**
     * The bundle is resolved once, when the class initialises, using the default locale at that
     * moment. Later changes to Locale.setDefault never reach getString, format, getInteger or
     * getBundle(). A missing bundle makes class initialisation fail, so every static method on
     * this class fails with it.
     */
    private final static RestServicesErrors INSTANCE = new RestServicesErrors();
    private final ResourceBundle m_bundle;

    private RestServicesErrors()
    {
        // Using this class's loader finds the bundle wherever this class itself was loaded from.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), RestServicesErrors.class.getClassLoader());
    }

    
    //////////////////////////////////////////////////////////////
    //
    //  String retrieval
    //
    //////////////////////////////////////////////////////////////

    /** Returns the indicated string. Just like calling <tt>ResourceBundle.getString</tt>, except that if the key can't be
     * found, it produces a readable value of !key! instead of throwing.
     *
     * <p>If you don't have a specific locale in mind, just use <tt>RestServicesErrors.get</tt>.
     *
     * @param key The key whose string value we want.
     * @return The found string, or a !key! sequence if it's not found.
     */
    protected String getStringImpl(String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key comes back wrapped in exclamation marks, so key "X" gives "!X!". This
            // keeps the gap visible in output instead of throwing.
            return "!" + key + "!";
        }
    }

    /** Returns the string for a given key. Just like calling <tt>ResourceBundle.getString</tt>, except that if the
     * key can't be found, it produces a readable value of !key! instead of throwing.
     *
     * <p>This uses the Locale that was in effect when the VM starts.
     *
     * <p> If you do have a specific locale in mind, just use <tt>RestServicesErrors.getBundle(locale).get</tt>.
     *
     * @param key The key whose string value we want.
     * @return The found string, or a !key! sequence if it's not found.
     */
    public static String getString(String key)
    {
        return INSTANCE.getStringImpl(key);
    }

    /** Almost identical to <tt>getString</tt>.
     *
     * @param key The key for the string we want.
     * @return The value.
     * @see #getString
     */
    public static String get(String key)
    {
        return getString(key);
    }




    //////////////////////////////////////////////////////////////
    //
    //  String formatting
    //
    //////////////////////////////////////////////////////////////

    /** Gets the indicated value string, and then calls <tt>java.text.MessageFormat.format</tt> with that string to handle the
     * parameter substitution.  If the key can't be found, it produces a readable value of !key! instead of throwing.
     *
     * <p>If you don't have a specific locale in mind, just use <tt>RestServicesErrors.format</tt>.
     *
     * @param key   The key whose string value we want.
     * @param arguments Anything passed to the formatter.
     * @return The found string, or a !key! sequence if it's not found.
     */
    protected String formatImpl(String key, Object... arguments)
    {
        try
        {
            // Only a missing key is caught. A malformed pattern still throws
            // IllegalArgumentException. Single quotes in the bundle text are MessageFormat escape
            // characters, so a literal apostrophe must be written as two.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e)
        {
            return "!" + key + "!";
        }
    }

    /** Gets the indicated value string, and then calls <tt>java.text.MessageFormat.format</tt> with that string to handle the
     * parameter substitution.  If the key can't be found, it produces a readable value of !key! instead of throwing.
     *
     * <p>This uses the Locale that was in effect when the VM starts.
     *
     * <p> If you do have a specific locale in mind, just use <tt>RestServicesErrors.getBundle(locale).format</tt>.
     *
     * @param key   The key whose string value we want.
     * @param arguments Anything passed to the formatter.
     * @return The found string, or a !key! sequence if it's not found.
     */
    public static String format(String key, Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }




    //////////////////////////////////////////////////////////////
    //
    //  Integer retrieval
    //
    //////////////////////////////////////////////////////////////

    /** Returns the indicated string as an integer. Like calling <tt>Integer.valueOf( getString(key) )</tt>, except that
     * a single letter yields its character code.
     *
     * <p>If you don't have a specific locale in mind, just use <tt>RestServicesErrors.getInteger</tt>.
     *
     * @param key The key whose string value we want.
     * @return The integer value of the found string.
     */
    public final Integer getIntegerImpl(String key)
    {
        String s = getStringImpl(key);
        // A one-letter value yields its character code, so "A" gives 65. A missing key comes back
        // as "!key!", which is not a number, so Integer.valueOf then throws NumberFormatException
        // rather than returning a fallback.
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
        {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    /** Returns the integer for a given key. Like calling <tt>Integer.valueOf( RestServicesErrors.getString(key) )</tt>.
     *
     * <p>This uses the Locale that was in effect when the VM starts.
     *
     * <p> If you do have a specific locale in mind, just use <tt>RestServicesErrors.getBundle(locale).getInteger</tt>.
     *
     * @param key The key whose integer value we want.
     * @return The integer value of the found string.
     */
    public static Integer getInteger(String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }



    //////////////////////////////////////////////////////////////
    //
    //  Basic Item access
    //
    //////////////////////////////////////////////////////////////

    /**
     * Returns the ResourceBundle for a given locale. If <tt>locale</tt> is null, we'll use the current locale.
     *
     * @param locale The locale whose bundle we want.
     * @return The current bundle.
     */
    public static ResourceBundle getBundle(Locale locale)
    {
        // This is a separate lookup on every call. A null locale means the default locale at call
        // time, so the result can differ from getBundle(), whose locale was fixed at class load.
        return ResourceBundle.getBundle(
                BUNDLE_NAME,
                (locale != null) ? locale : Locale.getDefault(),
                RestServicesErrors.class.getClassLoader());
    }

    /** Same as getBundle(null). Returns the bundle for the current VM (rather than for any specific locale.)
     *
     * @return The default ResourceBundle.
     */
    public static ResourceBundle getBundle()
    {
        // This returns the singleton's bundle, which keeps the locale in effect when the class was
        // loaded.
        return INSTANCE.m_bundle;
    }
}
