package oracle.dbtools.common.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Util class contains various validity verifiers and general reusable methods.
 *
 */
public class Validator {

    /**
     * Check if the String value is a valid integer
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidInt(String value) {
        // Every check here rejects null or empty input first with ERR_NULL_OR_EMPTY.
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            // Accepts a leading sign, as in "+5" or "-5". Rejects surrounding spaces and values
            // outside int range, such as "2147483648".
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return new ValidateRespond("ERR_INT_OPTION");
        }
        return OK;
    }
    /**
     * Check if the String value is a valid Long
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidLong(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Long values share the integer error message.
            return new ValidateRespond("ERR_INT_OPTION");
        }
        return OK;
    }
    /**
     * Check if the String value is a valid boolean
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidBoolean(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        String normalValue  = value.toLowerCase();
        // The check is case-insensitive, so "TRUE" passes. Anything other than true or false, such
        // as "yes", is rejected.
        return !"true".equals(normalValue) && !"false".equals(normalValue) ? new ValidateRespond("ERR_BOOL_OPTION") : OK;
    }

    /**
     * Check if the String value is valid mode option value for gateway
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidGatewayMode(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            GatewayMode.from(value);
        } catch (IllegalArgumentException e) {
            return new ValidateRespond("ERR_GATEWAY_MODE_OPTION");
        }
        return OK;
    }

    /**
     * Check if the String value is valid DB pool name
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidDBPool(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        // Upper-case letters are rejected. The name must also pass FilePathSyntax.
        String regEx = "^[a-z0-9-._]+$";
        return value.matches(regEx) 
        	&& FilePathSyntax.isValid(value, true)
        	? OK : new ValidateRespond("ERR_DBPOOL_OPTION");
    }

    /**
     * Check if the String value is valid URI
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidURI(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            // URI.create accepts relative references, so "abc" passes.
            URI.create(value);
        } catch(IllegalArgumentException e) {
            return new ValidateRespond("ERR_URI_OPTION");
        }
        return OK;
    }

    /**
     * Check if the String value is valid URL
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidURL(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            // toURL demands an absolute URI with a known protocol. A relative value fails here
            // with IllegalArgumentException.
            URI.create(value).toURL();
        } catch(IllegalArgumentException | MalformedURLException e) {
            return new ValidateRespond("ERR_URL_OPTION");
        }
        return OK;
    }

    /**
     * Check if the String value is valid context path
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidContextPath(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        // Must start with '/', contain no "//" and parse as a URI. "/c" passes, while "c" and
        // "/a//b" fail.
        return (value.charAt(0) != '/' || value.contains("//") || 
            !isValidURI(value).isValid()) ? new ValidateRespond("ERR_CONTEXT_PATH_OPTION") : OK; 
    }

    /**
     * Check if the String value is a valid file path
     * @param value
     * @return ValidateRespond
     */
    @SuppressWarnings("javadoc")
    public static ValidateRespond isValidFile(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            Path path = Paths.get(value);
            // A path that does not exist passes. Only an existing directory is rejected, and a
            // path Paths.get cannot parse lands in the catch.
            if(Files.exists(path) && Files.isDirectory(path)) {
                return new ValidateRespond("ERR_FILE_OPTION");
            }
        } catch(Exception ex) {
            return new ValidateRespond("ERR_FILE_OPTION");
        }
        return OK;
    }

    /**
     * Check if the String value is a valid diretory path
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidDirectory(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            Path path = Paths.get(value);
            if(Files.exists(path) && !Files.isDirectory(path)) {
                return new ValidateRespond("ERR_FOLDER_OPTION");
            }
        } catch(Exception ex) {
            return new ValidateRespond("ERR_FOLDER_OPTION");
        }
        return OK;
    }

    /**
     * Constants are matched case-insensitively. The error message lists them in lower case, and
     * that message is already formatted, so the constructor taking a message is used.
     */
    final static <E extends Enum<?>> ValidateRespond isValidEnum(Class<E> type, String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        for (Enum ec : type.getEnumConstants()) {
            if (ec.name().equalsIgnoreCase(value)) {
                return OK;
            }
        }
        return new ValidateRespond(CommonMessages.from("ERR_ENUM_OPTION",
            Arrays.stream(type.getEnumConstants()).map(e -> e.name().toLowerCase()).collect(Collectors.joining(", "))).toString(), false);
    }

    /**
     * Check if the String value is a valid String <br>
     * Currently it is always valid unless value is null or empty
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidString(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        return OK;
    }

    /**
     * Check if the String value is a valid databasetool connection ocid
     * @param value
     * @return ValidateRespond
     */
	public static ValidateRespond isValidDbToolsConnOcid(String value) {
        String ocid = value;
        if (NullOrEmpty.nullOrEmpty(ocid)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        /*
         * Expected form: ocid<version>.databasetoolsconnection. followed by two or three dot-terminated
         * segments and a unique id of at least 60 alphanumeric characters.
         */
        Pattern ocid_pattern = Pattern.compile("^(ocid[0-9]+[.])(databasetoolsconnection.)([a-zA-Z0-9-_]+[.]){2,3}(([a-zA-Z0-9]){60,})$");
        if(ocid_pattern.matcher(ocid).matches()) {
            return OK;
        }
        return new ValidateRespond("ERR_DBTOOLS_CONN_OPTION");
	}
    /**
     * Check if the String value is a valid levels of GraphQLConfigurationLevel
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValidGraphQLConfigurationLevel(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }
        try {
            GraphQLConfigurationLevel.from(value);
        } catch (IllegalArgumentException e) {
            return new ValidateRespond("ERR_GATEWAY_MODE_OPTION");
        }
        return OK;
    }

    /**
     * Check the validation of a String value based on given {@link ConfigurationSetting}
     * @param setting
     * @param value
     * @return ValidateRespond
     */
    public static ValidateRespond isValid(ConfigurationSetting setting, String value) {
        if (NullOrEmpty.nullOrEmpty(value)) {
            return new ValidateRespond("ERR_NULL_OR_EMPTY");
        }

        // Types not listed here are accepted once non-empty.
        if (boolean.class == setting.type() || Boolean.class == setting.type()) {
            return isValidBoolean(value);
        } else if (int.class == setting.type() || Integer.class == setting.type()) {
            return isValidInt(value);
        } else if (long.class == setting.type() || Long.class == setting.type()) {
            return isValidLong(value);
        } else if (Enum.class.isAssignableFrom(setting.type())) {
            return isValidEnum((Class<? extends Enum<?>>) setting.type(), value);
        }
        return OK;
    }

    /**
     * Optional normalization feature to allow user to input any string and 
     * then normalize to lower case for boolean and enumerated value strings.
     *
     * @param setting     {@link ConfigurationSetting}
     * @param value       option value
     * @return normalized string
     */
    public static String normalize(ConfigurationSetting setting, String value) {
        // Only boolean and enum values are lower-cased, matching the case-insensitive checks
        // above. Null settings and values pass through unchanged.
        if (setting != null && !NullOrEmpty.nullOrEmpty(value) && 
                (Boolean.class == setting.type() || boolean.class == setting.type()  || 
                Enum.class.isAssignableFrom(setting.type()))) {
                return value.toLowerCase();
        }
        return value;
    }
    
    /**
     * If everything is ok
     */
    public static final ValidateRespond OK = new ValidateRespond(CommonMessages.getString("ERR_NONE"), true);

    /**
     * A data class to show if a value is valid
     *
     */
    public final static class ValidateRespond {
        /**
         * Takes a message key and resolves it to text at construction. The result is always
         * invalid.
         */
        private ValidateRespond(String errorIndex) {
            errorMessage = CommonMessages.getString(errorIndex);
            valid = false;
        }
        private ValidateRespond(String errorMessage, boolean valid) {
            this.errorMessage = errorMessage;
            this.valid = valid;
        }
        /**
         * @return true if valid
         */
        public boolean isValid() {
            return valid;
        }
        /**
         * @return the error message if not valid
         */
        public String getMessage() {
            return errorMessage;
        }
        private final String errorMessage;
        private final boolean valid;
    }
    
}
