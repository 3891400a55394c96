package oracle.dbtools.sdw.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the install questions about the features of the database actions.
 * Every lookup goes through one instance whose bundle is chosen once when the class is
 * initialized. getBundle(Locale) is the only way to read another locale.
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
     * Assigned once in the constructor and never reassigned. Every static helper except
     * getBundle(Locale) reads this same bundle.
     */
    private final ResourceBundle m_bundle;
	

    /**
     * Private, so INSTANCE is the only instance and the bundle is loaded once.
     */
    private SDWInstallMessages() {
        // Locale.getDefault() is read only here. Changing the default locale later has no effect
        // on getString, format or getInteger; only getBundle(Locale) reaches another locale.
        // Passing this class's own loader ties the lookup to the loader that loaded this class.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), SDWInstallMessages.class.getClassLoader());
    }

      
    public static TranslatableMessage from(final String messageId) {
        // Passes an empty array rather than null, so TranslatableMessage always receives a
        // non-null argument list.
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(final String messageId, final Object ... arguments) {
        // The id is not checked against the bundle here, and m_bundle is not read. An unknown id
        // therefore goes unnoticed at this point.
        return new TranslatableMessage(SDWInstallMessages.class, messageId, "", arguments);
    }

    
    /**
     * Raw lookup without formatting. A value containing "{0}" or a doubled quote is returned
     * exactly as written, so messages with placeholders or apostrophes belong in format instead.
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
    	return INSTANCE.formatImpl(key, arguments);
    }
    
 	/**
 	 * Reads a bundle value as a number. A value of exactly one letter becomes that letter's
 	 * character code, so "Y" gives 89 and "n" gives 110. Anything else is parsed as a decimal
 	 * integer, so "3" gives 3. Upper and lower case give different codes, so "Y" and "y" are not
 	 * equal. The test uses Character.isLetter, so a single non-ASCII letter such as "é" also takes
 	 * the first branch and gives 233.
 	 */
 	public final Integer getIntegerImpl(String key) {
 		String s = getStringImpl(key);
 		if(s.length()==1 && Character.isLetter(s.charAt(0))) {
 			// The char widens to its int code. This branch returns a new Integer object each time,
 			// so results must be compared with equals or after unboxing, not with ==.
 			return new Integer(s.charAt(0));
 		}else {
 			// A single digit such as "7" fails the letter test and is parsed here, giving 7 rather
 			// than its character code 55. Integer.valueOf throws NumberFormatException for an
 			// empty value, for surrounding spaces, and for a value outside the int range such as
 			// "2147483648". It also throws for the "!KEY!" text returned on a missing key, so here
 			// a missing key surfaces as an exception rather than a marker string.
 			return Integer.valueOf(s);
 		}
 	}
 	
 	/**
 	 * Static entry point. Letters, digits and missing keys map to numbers or exceptions as
 	 * described in getIntegerImpl.
 	 */
 	public static Integer getInteger(String key) {
 		return INSTANCE.getIntegerImpl(key);
 	}

	/**
	 * Loads a bundle for the given locale on every call instead of reusing m_bundle. A null locale
	 * falls back to the default locale as it stands at call time, which can differ from the one
	 * captured at class initialization. If no bundle is found this throws
	 * MissingResourceException. Keys read directly from the returned bundle get no "!KEY!"
	 * fallback either.
	 */
	public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault(), SDWInstallMessages.class.getClassLoader());
    }
    
    /**
     * Returns the bundle fixed at class initialization, for the default locale of that moment.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    
    
    
}
