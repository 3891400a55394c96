package oracle.dbtools.installer.config;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the database setup steps of the installer commands (connecting, reading the
 * containers, choosing what to install, upgrade, repair or uninstall), from the bundle of this
 * class's name, as InstallCommandLineMessages reads its own. A missing key reads as the key
 * between exclamation marks.
 */
public class SetupMessages {

    /**
     * Loaded once at class initialization, with the default locale of that moment, so later locale
     * changes are not seen. A missing bundle makes class initialization fail, and then every
     * static method here is unusable.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(SetupMessages.class.getName(), Locale.getDefault(),
            SetupMessages.class.getClassLoader());

    private SetupMessages() {
    }

    public static TranslatableMessage from(final String messageId) {
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(final String messageId, final Object ... arguments) {
        return new TranslatableMessage(SetupMessages.class, messageId, "", arguments);
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A char plus a String concatenates, so key ERR_X comes back as "!ERR_X!".
            return '!' + key + '!';
        }
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object ... arguments) {
        try {
            // Single quotes in a bundle pattern are MessageFormat escapes and must be doubled to
            // print. A malformed pattern throws IllegalArgumentException, which is not caught
            // here.
            return MessageFormat.format(BUNDLE.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
