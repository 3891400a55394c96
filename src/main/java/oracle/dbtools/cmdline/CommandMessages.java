/*
 * Looks up command-line message text by key in a resource bundle that is loaded once, for the
 * default locale, and it also holds the keys as string constants. The static methods all delegate
 * to one instance, which is created eagerly so its bundle is fixed at class initialization.
 * getString and get return the raw text, format fills in MessageFormat arguments, and getInteger
 * reads either a number or a single letter. For a missing key, the text lookups return the key
 * wrapped in exclamation marks instead of throwing. from only packages this class, a key and its
 * arguments into a TranslatableMessage to be resolved later.
 */
package oracle.dbtools.cmdline;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
* Messages for class: oracle.dbtools.cmdline.CommandMessages
*/
public class CommandMessages {

    /**
     * Each constant's value is its own name, and that value is the bundle key. A new constant
     * needs a matching entry in the bundle, or lookups return the placeholder, for example
     * "!ECHO!".
     */
    public static final String ERR_MISSING_PARAM = "ERR_MISSING_PARAM";
    public static final String HTTP_WALLET_HOST = "HTTP_WALLET_HOST";
    public static final String PRESERVEPARAMFILE_OPTION = "PRESERVEPARAMFILE_OPTION";
    public static final String ECHO = "ECHO";
    public static final String SHELL_SCRIPT_PATH_UNIX = "SHELL_SCRIPT_PATH_UNIX";
    public static final String COMMANDLIST = "COMMANDLIST";
    public static final String WALLET_OPTION = "WALLET_OPTION";
    public static final String INVALIDCOMMAND = "INVALIDCOMMAND";
    public static final String INSTRUCTIONSCOMMANDS = "INSTRUCTIONSCOMMANDS";
    public static final String MKSTORE = "MKSTORE";
    public static final String HTTP_WALLET_OAUTH_PASSWORD_CONFIRM = "HTTP_WALLET_OAUTH_PASSWORD_CONFIRM";
    public static final String CONFIG_USE_ENV_VAR = "CONFIG_USE_ENV_VAR";
    public static final String VERSIONNUM_ERROR = "VERSIONNUM_ERROR";
    public static final String CONFIGURATION = "CONFIGURATION";
    public static final String CONFIGDIR_DESCRIPTION = "CONFIGDIR_DESCRIPTION";
    public static final String OPTIONS = "OPTIONS";
    public static final String UPDATE_PLUGIN_JAR_NOT_FOUND = "UPDATE_PLUGIN_JAR_NOT_FOUND";
    public static final String SHELL_SCRIPT_PATH_WINDOWS = "SHELL_SCRIPT_PATH_WINDOWS";
    public static final String COMMAND_LINE_MISSING_ARGUMENT = "COMMAND_LINE_MISSING_ARGUMENT";
    public static final String COMMANDS = "COMMANDS";
    public static final String INSTALL_LOGDIR = "INSTALL_LOGDIR";
    public static final String NOCONFIGDIR = "NOCONFIGDIR";
    public static final String CONSOLE_PASSWORD_EMPTY = "CONSOLE_PASSWORD_EMPTY";
    public static final String HTTP_WALLET_PASSWORD = "HTTP_WALLET_PASSWORD";
    public static final String CONFIG_USE_SYS_PROP = "CONFIG_USE_SYS_PROP";
    public static final String ERR_PARAM_MISSING = "ERR_PARAM_MISSING";
    public static final String OAM_CONFIG = "OAM_CONFIG";
    public static final String ORAPKI = "ORAPKI";
    public static final String BANNER_COPYRIGHT = "BANNER_COPYRIGHT";
    public static final String PROMPT_CONFIG_DIR = "PROMPT_CONFIG_DIR";
    public static final String HTTP_WALLET = "HTTP_WALLET";
    public static final String COMMAND_LINE_UKNOWN_OPTION = "COMMAND_LINE_UKNOWN_OPTION";
    public static final String INSTALL_TYPE = "INSTALL_TYPE";
    public static final String COMMAND_LINE_MISSING_OPTION_ARGUMENT = "COMMAND_LINE_MISSING_OPTION_ARGUMENT";
    public static final String ARRAY_ARGUMENT_NOT_LAST = "ARRAY_ARGUMENT_NOT_LAST";
    public static final String CONFIGDIRNOTFOUND = "CONFIGDIRNOTFOUND";
    public static final String SHELL_SCRIPT_MISSING = "SHELL_SCRIPT_MISSING";
    public static final String GETCONFIGDIR = "GETCONFIGDIR";
    public static final String WEBXMLNOTFOUND = "WEBXMLNOTFOUND";
    public static final String ERR_DEFAULT_CONFIG_FILE_UNREADABLE = "ERR_DEFAULT_CONFIG_FILE_UNREADABLE";
    public static final String USAGE = "USAGE";
    public static final String OPTION_NUMBER = "OPTION_NUMBER";
    public static final String COMMAND = "COMMAND";
    public static final String DEFAULT_CMD_DESCRIPTION = "DEFAULT_CMD_DESCRIPTION";
    public static final String UPDATE_PLUGIN_ARGUMENT_DESCRIPTION = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION";
    public static final String HELP = "HELP";
    public static final String COMMAND_LINE_INVALID_OPTION_ARGUMENT = "COMMAND_LINE_INVALID_OPTION_ARGUMENT";
    public static final String MODIFYCONFIGDIR = "MODIFYCONFIGDIR";
    public static final String HTTP_WALLET_FOLDER = "HTTP_WALLET_FOLDER";
    public static final String HTTP_WALLET_TOKEN_ENDPOINT = "HTTP_WALLET_TOKEN_ENDPOINT";
    public static final String HTTP_WALLET_ENTER_BASIC_PASSWORD = "HTTP_WALLET_ENTER_BASIC_PASSWORD";
    public static final String TIMING_OPTION = "TIMING_OPTION";
    public static final String VERSION = "VERSION";
    public static final String ERR_PARAM_INVALID_VALUE = "ERR_PARAM_INVALID_VALUE";
    public static final String INSTRUCTIONSTANDALONE = "INSTRUCTIONSTANDALONE";
    public static final String MISSING_ARGUMENT_VALUE = "MISSING_ARGUMENT_VALUE";
    public static final String VERSION_OPTION = "VERSION_OPTION";
    public static final String INNOVATION = "INNOVATION";
    public static final String HTTP_WALLET_BASIC_PASSWORD_CONFIRM = "HTTP_WALLET_BASIC_PASSWORD_CONFIRM";
    public static final String ERR_FILE_NOT_FOUND = "ERR_FILE_NOT_FOUND";
    public static final String SETCONFIGDIR = "SETCONFIGDIR";
    public static final String SECRETS_OPTION = "SECRETS_OPTION";
    public static final String UPDATE_PLUGIN_DESCRIPTION = "UPDATE_PLUGIN_DESCRIPTION";
    public static final String CONSOLE_PASSWORD_DOES_NOT_MATCH = "CONSOLE_PASSWORD_DOES_NOT_MATCH";
    public static final String OPTION_INVALID = "OPTION_INVALID";
    public static final String CONFIG_FLDR_IN_PRODUCT_FOLDER = "CONFIG_FLDR_IN_PRODUCT_FOLDER";
    public static final String UPDATE_PLUGIN_JAR_UPDATED = "UPDATE_PLUGIN_JAR_UPDATED";
    public static final String COMMAND_LINE_COMMAND_HELP = "COMMAND_LINE_COMMAND_HELP";
    public static final String HELP_OPTION = "HELP_OPTION";
    public static final String CONSOLE_CONFIRM_PASSWORD = "CONSOLE_CONFIRM_PASSWORD";
    public static final String PARAMETERFILE = "PARAMETERFILE";
    public static final String EXTENSIONS_FOLDER = "EXTENSIONS_FOLDER";
    public static final String PROMPT_NOT_CONFIGURED = "PROMPT_NOT_CONFIGURED";
    public static final String PROMPT_START_STANDALONE = "PROMPT_START_STANDALONE";
    public static final String UNKNOWN_OPTION = "UNKNOWN_OPTION";
    public static final String CONFIG_OPTION = "CONFIG_OPTION";
    public static final String PRODUCT_ENTRYPOINT_DESCRPTION = "PRODUCT_ENTRYPOINT_DESCRPTION";
    public static final String BANNER_HEADER = "BANNER_HEADER";
    public static final String DEBUG_OPTION = "DEBUG_OPTION";
    public static final String COMMAND_LINE_DOUBLE_HYPHEN_OPTION = "COMMAND_LINE_DOUBLE_HYPHEN_OPTION";
    public static final String SHELL_SCRIPT_PATH_MACOS = "SHELL_SCRIPT_PATH_MACOS";
    public static final String SILENT_OPTION = "SILENT_OPTION";
    public static final String HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT = "HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT";
    public static final String RECORD_OPTION = "RECORD_OPTION";
    public static final String AUTOMATED_OPTION = "AUTOMATED_OPTION";
    public static final String OAM_CONFIGURED = "OAM_CONFIGURED";
    public static final String UPDATE_PLUGIN_NO_JARS = "UPDATE_PLUGIN_NO_JARS";
    public static final String EXTENSION_JARS = "EXTENSION_JARS";
    public static final String SEVERE_MESSAGE = "SEVERE_MESSAGE";
    public static final String CONFIG_USE_CWD = "CONFIG_USE_CWD";
    public static final String MISSING_OPTION_VALUE = "MISSING_OPTION_VALUE";
    public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
    public static final String ERR_PASSWORD_TOO_LONG = "ERR_PASSWORD_TOO_LONG";
    public static final String PRODUCTION = "PRODUCTION";
    public static final String COMMAND_LINE_SINGLE_HYPHEN_OPTION = "COMMAND_LINE_SINGLE_HYPHEN_OPTION";
    public static final String HTTP_WALLET_USER = "HTTP_WALLET_USER";
    public static final String HELP_COMMAND = "HELP_COMMAND";
    public static final String CONFIG_USE_OPTION = "CONFIG_USE_OPTION";
    public static final String ERR_NO_CONSOLE = "ERR_NO_CONSOLE";
    public static final String HTTP_WALLET_ENTER_OAUTH_PASSWORD = "HTTP_WALLET_ENTER_OAUTH_PASSWORD";
    public static final String HTTP_WALLET_PASSWORDS_DO_NOT_MATCH = "HTTP_WALLET_PASSWORDS_DO_NOT_MATCH";
    public static final String COMMAND_LINE_CONFIG_ORDS_HOME = "COMMAND_LINE_CONFIG_ORDS_HOME";
    public static final String ERR_PASSWORD_MAX_TRIES = "ERR_PASSWORD_MAX_TRIES";
    public static final String GLOBAL_OPTIONS = "GLOBAL_OPTIONS";
    public static final String HTTP_WALLET_PASSWORD_MAKEUP = "HTTP_WALLET_PASSWORD_MAKEUP";
    public static final String CONFIG_USE_DEFAULT_CONFIG_FILE = "CONFIG_USE_DEFAULT_CONFIG_FILE";
    public static final String PARAMETERFILE_2 = "PARAMETERFILE_2";
    public static final String ARGUMENTS = "ARGUMENTS";
    public static final String COMMAND_LINE_UKNOWN_COMMAND = "COMMAND_LINE_UKNOWN_COMMAND";
    public static final String COMMAND_LINE_MULTIPLE_OPTION = "COMMAND_LINE_MULTIPLE_OPTION";
    public static final String VERBOSE_OPTION = "VERBOSE_OPTION";
    public static final String COMMAND_LINE_COMMAND_HELP_EXAMPLE = "COMMAND_LINE_COMMAND_HELP_EXAMPLE";

    /**
     * The bundle is resolved through this class's own class loader, so the bundle resources must
     * be visible to that loader under this base name.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.cmdline.CommandMessages"; //$NON-NLS-1$
    /**
     * This is built during class initialization, so first use of any static method loads the
     * bundle. If no bundle exists for the base name, ResourceBundle.getBundle throws
     * MissingResourceException inside the static initializer, and that surfaces as a class
     * initialization error.
     */
    private static final oracle.dbtools.cmdline.CommandMessages INSTANCE = new oracle.dbtools.cmdline.CommandMessages();

    /**
     * This is bound to the JVM default locale when the class is initialized. Later changes to
     * Locale.getDefault do not affect it; use getBundle(Locale) to get another locale.
     */
    private final ResourceBundle m_bundle;

    /**
     * The constructor is private so that INSTANCE stays the only object and every static lookup
     * shares one bundle.
     */
    private CommandMessages() {
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommandMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(final String messageId) {
        // Passing an explicit empty array routes this to the varargs overload, so a message built
        // here carries no arguments.
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        // No bundle lookup happens here. The key is not checked, so an unknown key is only noticed
        // when the message is resolved elsewhere.
        return new TranslatableMessage(CommandMessages.class, messageId, "", arguments);
    }

    /**
     * ResourceBundle.getString searches this bundle and its parent chain, and throws
     * MissingResourceException only when none of them has the key.
     */
    protected String getStringImpl(final String key) {
        try {
            return m_bundle.getString(key);
        } catch (final MissingResourceException e) {
            // The right operand is a String, so this is string concatenation, not char arithmetic.
            // For example, key "HELP" gives "!HELP!".
            return '!' + key + '!';
        }
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * This is a short alias with exactly the same result and missing-key behaviour as getString.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * Placeholders such as {0} are replaced by position. For example, the pattern "Missing {0}"
     * with argument "--db" yields "Missing --db". Extra arguments are ignored, and a placeholder
     * with no matching argument is output unchanged, such as "{1}".
     */
    protected String formatImpl(final String key, final Object... arguments) {
        try {
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in bundle
            // text must be doubled. Only MissingResourceException is caught, so a malformed
            // pattern's IllegalArgumentException reaches the caller.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (final MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * A value that is exactly one letter returns that character's code, so "Y" gives 89. A single
     * digit such as "7" is not a letter, so it is parsed as 7. Anything else goes through
     * Integer.valueOf, so text with spaces, or the "!KEY!" placeholder for a missing key, throws
     * NumberFormatException.
     */
    public final Integer getIntegerImpl(final String key) {
        String s = getStringImpl(key);
        if(s.length() == 1 && Character.isLetter(s.charAt(0))) {
            // The char is widened to int here, so the result is its UTF-16 code value, not a
            // parsed digit.
            return new Integer(s.charAt(0));
        } else {
            return Integer.valueOf(s);
        }
    }

    /**
     * This delegates to the shared instance, so the value comes from the default-locale bundle
     * loaded at class initialization.
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * This resolves a bundle for the given locale on each call through ResourceBundle's normal
     * lookup and fallback, and a null locale means the current default locale. It does not change
     * the bundle that the static lookups use.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, CommandMessages.class.getClassLoader());
    }

    /**
     * This returns the shared instance's bundle itself, for the locale that was the default when
     * the class was initialized.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }

}
