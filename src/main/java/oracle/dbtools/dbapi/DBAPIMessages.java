package oracle.dbtools.dbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message keys and accessors for the DBAPI resource bundle.
 */
public class DBAPIMessages {

    public static final String PDBNameRequired = "PDBNameRequired";

    public static final String ApexVersionInvalid = "ApexVersionInvalid";

    public static final String NoOracleHomesFound = "NoOracleHomesFound";

    public static final String DescripDisableDBAPIAdmin = "DescripDisableDBAPIAdmin";

    public static final String DataPumpExportCouldNotGenerateFileName = "DataPumpExportCouldNotGenerateFileName";

    public static final String InvalidParameterAlreadyExists = "InvalidParameterAlreadyExists";

    public static final String ModeInvalid = "ModeInvalid";

    public static final String EmptyPayload = "EmptyPayload";

    public static final String ERROR_PROCESSING_REQUEST = "ERROR_PROCESSING_REQUEST";

    public static final String MethodRequired = "MethodRequired";

    public static final String ParameterIsRequired = "ParameterIsRequired";

    public static final String AdminPasswordRequired = "AdminPasswordRequired";

    public static final String FileNameConversionsInvalid = "FileNameConversionsInvalid";

    public static final String DBCAlreadyRunning = "DBCAlreadyRunning";

    public static final String AdminUsernameRequired = "AdminUsernameRequired";

    public static final String MethodInvalid = "MethodInvalid";

    public static final String NoDatabaseFound = "NoDatabaseFound";

    public static final String ClonePDBNameRequired = "ClonePDBNameRequired";

    public static final String FileNameConversionsRequired = "FileNameConversionsRequired";

    public static final String InvalidStorage_TotalAndTempSizeRequired = "InvalidStorage_TotalAndTempSizeRequired";

    public static final String CopyActionRequired = "CopyActionRequired";

    public static final String DBCAGlobalDatabaseNameRequired = "DBCAGlobalDatabaseNameRequired";

    public static final String DataPumpExportWithCredentialsFileNameParameterRequired = "DataPumpExportWithCredentialsFileNameParameterRequired";

    public static final String OperationParameterRequired = "OperationParameterRequired";

    public static final String NoDBCAExecutable = "NoDBCAExecutable";

    public static final String SnapshotInfoInvalid = "SnapshotInfoInvalid";

    public static final String DBCAOperationParameterInvalid = "DBCAOperationParameterInvalid";

    public static final String MISSING_REQUIRED_HEADER = "MISSING_REQUIRED_HEADER";

    public static final String DBCAContainerConfigurationRequest = "DBCAContainerConfigurationRequest";

    public static final String InvalidParameter = "InvalidParameter";

    public static final String DataPumpThreadsParameterInvalid = "DataPumpThreadsParameterInvalid";

    public static final String StorageRequired = "StorageRequired";

    public static final String INVALID_HEADER = "INVALID_HEADER";

    public static final String JobNotFound = "JobNotFound";

    public static final String DescripFeatureDBAPI = "DescripFeatureDBAPI";

    public static final String DBCASysDBAUserNameRequired = "DBCASysDBAUserNameRequired";

    public static final String OperationParameterInvalid = "OperationParameterInvalid";

    public static final String DBCATemplateNameRequired = "DBCATemplateNameRequired";

    public static final String DescripOSBExclude = "DescripOSBExclude";

    public static final String TooManyPdbParameters = "TooManyPdbParameters";

    public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";

    public static final String DBCASystemPasswordRequired = "DBCASystemPasswordRequired";

    public static final String InvalidFormatException = "InvalidFormatException";

    public static final String InvalidParameterTooLongBytes = "InvalidParameterTooLongBytes";

    public static final String OperatingSystemNotSupported = "OperatingSystemNotSupported";

    public static final String DBCATemplatesDirectoryMissing = "DBCATemplatesDirectoryMissing";

    public static final String DBCASysDBAPasswordRequired = "DBCASysDBAPasswordRequired";

    public static final String DataPumpCredentialsParameterInvalid = "DataPumpCredentialsParameterInvalid";

    public static final String DBCAInvalidCreateContainerDBParamaters = "DBCAInvalidCreateContainerDBParamaters";

    public static final String StateRequired = "StateRequired";

    public static final String DataPumpFilterParameterInvalid = "DataPumpFilterParameterInvalid";

    public static final String SourceFileNameConversionsRequired = "SourceFileNameConversionsRequired";

    public static final String DataPumpJobModeParameterInvalid = "DataPumpJobModeParameterInvalid";

    public static final String XMLFilenameRequired = "XMLFilenameRequired";

    public static final String OptionRequired = "OptionRequired";

    public static final String DataPumpDirectoryParameterInvalid = "DataPumpDirectoryParameterInvalid";

    public static final String DataPumpExportWithCredentialsFileNameInvalid = "DataPumpExportWithCredentialsFileNameInvalid";

    public static final String SchemaNameRequired = "SchemaNameRequired";

    public static final String DataPumpImportFileNameParameterRequired = "DataPumpImportFileNameParameterRequired";

    public static final String DataPumpJobInvalidDefinition = "DataPumpJobInvalidDefinition";

    /**
     * The bundle name
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.DBAPIMessages";

    /**
     * The singleton instance
     */
    private static final DBAPIMessages INSTANCE = new DBAPIMessages();

    /**
     * The resource bundle
     */
    private final ResourceBundle m_bundle;

    /**
     * This constructor gets the resource
     */
    private DBAPIMessages() {
        // Loaded once, when the class initialises, using the default locale at that time. Later
        // locale changes do not affect getString, format or getBundle(). If the bundle is absent,
        // ResourceBundle throws here and the class fails to initialise.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), DBAPIMessages.class.getClassLoader());
    }

    /**
     * This method creates a translatable message given the message key.
     *
     * @param messageKey The message key
     * @return The translatable message
     */
    public static TranslatableMessage from(final String messageKey) {
        // The empty array gives a message with no arguments and avoids passing a null varargs
        // array.
        return from(messageKey, new Object[] {  });
    }

    /**
     * This method creates a translatable message given the message key.
     *
     * @param messageKey The message key
     * @param params The message parameters
     * @return The translatable message
     */
    public static TranslatableMessage from(final String messageKey, final Object... params) {
        return new TranslatableMessage(DBAPIMessages.class, messageKey, "", params);
    }

    /**
     * This method returns the string with the given string key.
     *
     * @param key The string key
     * @return The string
     */
    protected String getStringImpl(String key) {
        // A missing key does not throw. It comes back wrapped in exclamation marks, for example
        // "!JobNotFound!", so the gap shows up in the output.
        try {
            return m_bundle.getString(key);
        } catch (final MissingResourceException ex) {
            return "!" + key + "!";
        }
    }

    /**
     * This method returns the string with the given string key.
     *
     * @param key The string key
     * @return The string
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * This method returns the string with the given string key.
     *
     * @param key The string key
     * @return The string
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * This method formats the string with the given string key.
     *
     * @param key The string key
     * @param arguments The formatting arguments
     * @return The string
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            // Unlike getString, this text passes through MessageFormat. Single quotes in the
            // bundle act as escapes and "{0}" style placeholders are filled in, even when no
            // arguments are given.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (final MissingResourceException ex) {
            return "!" + key + "!";
        }
    }

    /**
     * This method returns the integer with the given string key. If the message
     * is a single letter, then the letter's character code is returned.
     *
     * @param key The string key
     * @return The integer
     */
    public final Integer getIntegerImpl(String key) {
        // A missing key yields "!key!", which Integer.valueOf rejects with a
        // NumberFormatException.
        final String s = getStringImpl(key);
        // A single letter maps to its character code, for example "Y" gives 89. Digits are not
        // letters, so "7" is parsed by valueOf and gives 7.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer((int)s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    /**
     * This method formats the string with the given string key.
     *
     * @param key The string key
     * @param arguments The formatting arguments
     * @return The string
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * This method returns the integer with the given string key. If the message
     * is a single letter, then the letter's character code is returned.
     *
     * @param key The string key
     * @return The integer
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * This method returns the resource bundle for the given locale
     *
     * @param locale The locale (null means the default locale)
     * @return The resource bundle
     */
    public static ResourceBundle getBundle(Locale locale) {
        // Looks up the bundle again for the given locale instead of using the cached instance. A
        // null locale falls back to the current default.
        return ResourceBundle.getBundle(BUNDLE_NAME, (null == locale) ? Locale.getDefault() : locale, DBAPIMessages.class.getClassLoader());
    }

    /**
     * This method returns the resource bundle for the current locale
     *
     * @return The resource bundle
     */
    public static ResourceBundle getBundle() {
        // Returns the bundle loaded at class initialisation, whatever the default locale is now.
        return INSTANCE.m_bundle;
    }

}
