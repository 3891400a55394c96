package oracle.dbtools.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;


/**
 * Messages of the installer that runs the database scripts and writes its log.
 * Every lookup goes through one instance whose bundle is chosen once when the class is
 * initialized.
 */
public class InstallerMessages {

    /**
     * The base name equals this class's fully qualified name. The translations are therefore
     * InstallerMessages.properties and its locale variants, such as
     * InstallerMessages_fr.properties, under the same package path. Moving or renaming
     * the class without changing this string leaves lookups pointing at the old path.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.installer.InstallerMessages"; //$NON-NLS-1$
    
    /**
     * Built during class initialization, which loads the bundle for the default locale once. If
     * ResourceBundle.getBundle finds no bundle for the base name, it throws
     * MissingResourceException from the constructor. Class initialization then fails, and every
     * later use of this class fails with it.
     */
    private static final InstallerMessages INSTANCE = new InstallerMessages(); //$NON-NLS-1$

	 	    
    /**
     * Assigned once in the constructor and never reassigned. Every static helper reads this same
     * bundle.
     */
    private final ResourceBundle m_bundle;
	

    /**
     * Private, so INSTANCE is the only instance and the bundle is loaded once.
     */
    private InstallerMessages() {
        // Locale.getDefault() is read only here. Changing the default locale later has no effect
        // on getString or format.
        // Passing this class's own loader ties the lookup to the loader that loaded this class.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InstallerMessages.class.getClassLoader());
    }

      


    
    /**
     * Raw lookup without formatting. A value containing "{0}" or a doubled quote is returned
     * exactly as written, so messages with placeholders or apostrophes belong in format instead.
     */
    protected String getStringImpl(String key) {
        try {
            // m_bundle cannot be null here, because the constructor either assigned it or threw.
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as the key between exclamation marks, for example
            // "!ERR_PASSWORD!", instead of an exception. An absent translation therefore shows up
            // in the output without stopping the command. Because key is a String, '!' + key is
            // string concatenation, not char arithmetic. Only MissingResourceException is caught:
            // a null key still throws NullPointerException, and a non-String value throws
            // ClassCastException.
            return '!' + key + '!';
        }
    }

    /**
     * Static entry point. Missing and null keys behave as described in getStringImpl.
     */
    public static String getString(String key) {
        // The first call into any static method runs class initialization. A missing bundle then
        // surfaces here as ExceptionInInitializerError, and later calls get NoClassDefFoundError
        // instead of the "!key!" text.
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Variant of getString
     */
    public static String get(String key) {
    	// Returns the same result as getString for every key.
    	return getString(key);
    }
    
    /**
     * Substitutes arguments into the bundle pattern with MessageFormat. For the pattern "Folder
     * {0} created" and the argument "/tmp/logs", the result is "Folder /tmp/logs created". A
     * placeholder with no matching argument stays in the text as written, for example "{1}".
     * Number arguments are formatted for the default locale, so 8080 becomes "8,080" in English.
     * To print it plain, pass a String or use {0,number,#}. A single quote starts quoted text in
     * these patterns, so a literal apostrophe must be written twice in the properties file. A
     * malformed pattern throws IllegalArgumentException, which is not caught.
     */
    protected String formatImpl(String key, Object ... arguments) {
    	try {
            // The bundle lookup runs before MessageFormat, so a missing key returns before any
            // formatting. An IllegalArgumentException from a malformed pattern is raised outside
            // the catch and reaches the caller. A null element among the arguments prints as
            // "null".
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            // The missing-key text carries no arguments, so the values the caller passed do not
            // appear in it.
            return '!' + key + '!';
        }
    }

    /**
     * Static entry point over formatImpl. Even with no arguments the pattern still passes through
     * MessageFormat, so doubled quotes collapse to one and placeholders stay as written.
     */
    public static String format(String key, Object ... arguments) {
    	// With no arguments, Java passes an empty array. A single Object[] argument is spread into
    	// separate arguments, so format(key, new Object[]{a, b}) fills {0} with a and {1} with b.
    	return INSTANCE.formatImpl(key, arguments);
    }
}
