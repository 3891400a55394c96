package oracle.dbtools.jdbc.configurators;

/**
 * Connection settings that do not make a valid configuration.
 */
public class ConfigurationException extends Exception {

	/**
	 * Exceptions are Serializable, so the version is pinned here.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
