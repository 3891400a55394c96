package oracle.dbtools.sdw.installer;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the install questions about the features of the database actions.
 * Every lookup goes through one instance whose bundle is chosen once when the class is
 * initialized.
 */
public class SDWInstallMessages {

    /**
     * The base name equals this class's fully qualified name. The translations are therefore
     * SDWInstallMessages.properties and its locale variants, such as
     * SDWInstallMessages_fr.properties, under the same package path. Moving or renaming
     * the class without changing this string leaves lookups pointing at the old path.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.sdw.installer.SDWInstallMessages"; //$NON-NLS-1$
    
    /**
     * Built during class initialization, which loads the bundle for the default locale once. If
     * ResourceBundle.getBundle finds no bundle for the base name, it throws
     * MissingResourceException from the constructor. Class initialization then fails, and every
     * later use of this class fails with it.
     */
    private static final SDWInstallMessages INSTANCE = new SDWInstallMessages(); //$NON-NLS-1$

	 	    
    /**
     * Assigned once in the constructor and never reassigned. Every static helper reads this same
     * bundle.
     */
    private final ResourceBundle m_bundle;
	

    /**
     * Private, so INSTANCE is the only instance and the bundle is loaded once.
     */
    private SDWInstallMessages() {
        // Locale.getDefault() is read only here. Changing the default locale later has no effect
        // on getString.
        // Passing this class's own loader ties the lookup to the loader that loaded this class.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), SDWInstallMessages.class.getClassLoader());
    }

      
    /**
     * Overload for a message that takes no arguments.
     */
    public static TranslatableMessage from(final String messageId) {
        // Passes an empty array rather than null, so TranslatableMessage always receives a
        // non-null argument list.
        return from(messageId, new Object[0]);
    }

    /**
     * Varargs: a call with no extra arguments already gets an empty array. An explicit from(id,
     * (Object[]) null) passes null straight through, unlike the single-argument overload.
     */
    public static TranslatableMessage from(final String messageId, final Object ... arguments) {
        // The id is not checked against the bundle here, and m_bundle is not read. An unknown id
        // therefore goes unnoticed at this point.
        return new TranslatableMessage(SDWInstallMessages.class, messageId, "", arguments);
    }

    
    /**
     * Raw lookup without formatting. A value containing "{0}" or a doubled quote is returned
     * exactly as written, so messages with placeholders or apostrophes go through from instead.
     */
    protected String getStringImpl(String key) {
        try {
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
        // The first call of any static method here initializes the class and loads the bundle. If
        // that load fails, the first use throws ExceptionInInitializerError and later uses throw
        // NoClassDefFoundError.
        return INSTANCE.getStringImpl(key);
    }
}
