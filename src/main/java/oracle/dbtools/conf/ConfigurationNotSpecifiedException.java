package oracle.dbtools.conf;

/**
 * Raised when a configuration is required but no configuration folder has been given, or the
 * folder given holds no configuration.
 */
public class ConfigurationNotSpecifiedException extends IllegalStateException {

    /**
     * @param message what is missing
     */
    public ConfigurationNotSpecifiedException(final String message) {
        super(message);
    }

    /**
     * Kept fixed so that a serialized exception still reads back after this class is recompiled.
     */
    private static final long serialVersionUID = -3367301586547012743L;
}
