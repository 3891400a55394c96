package oracle.dbtools.plugin.api.di;

/**
 * Thrown when a deferred provider would select from the very locator it is set
 * in, which would make every selection loop back to itself.
 */
public class DeferredInstanceProviderCycleException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param provider the deferred provider.
	 */
	public DeferredInstanceProviderCycleException(DeferredInstanceProvider<?> provider) {
		// The qualifier is read from the provider, so a null provider fails here with
		// NullPointerException instead.
		super("The deferred provider of " + provider.qualifier() + " selects from the locator it is set in");
	}
}
