package oracle.dbtools.common.version;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Information related to the specific version of ORDS
 * 
 *
 */
@Provides
public class Version {

	/**
	 * Private for singleton purposes
	 */
	@Inject
	private Version() {
		//nothing to do
	}
	
	/**
	 * <p>Gets the abbreviation of the product name.</p><br><ul><li>Uses {@code this}'s {@link #PRODUCT_ABBREVIATION} internally</li>
	 * @return non-{@code null} String with the short acronym - 'ords' 
	 */
	public String getProductAbbreviation(){
		return PRODUCT_ABBREVIATION;
	}
	
	/**
	 * <p>Gets the name of the product.</p><br><ul><li>Uses {@code this}'s {@link #PRODUCT_NAME} internally</li> 
	 * @return non-{@code null} String with the - 'Oracle REST Data Services' 
	 */
	public String getProductName(){
		return PRODUCT_NAME;
	}
	
	/**
	 * <p>Gets the current version number.</p>
	 * <br><ul><li>Uses the {@code VersionNumber} Java ResourceBundle internally, falling back to {@code 1.0.0.100.01.01} when it is missing</li> 
	 * @return non-{@code null} String with the version
	 */
	public String getVersion(){
		// Reads from the bundle loaded once at class initialisation. ResourceBundle.getString
		// throws MissingResourceException if a bundle is found but lacks this key.
		return VERSION_NUMBER.getString(VERSION_NUMBER_PROP);
	}
	
	private static ResourceBundle resourceBundle() {
		try {
			// The bundle is looked up on the classpath under BUNDLE_NAME.
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
			try {
				// If the bundle is not found, a one-entry in-memory bundle is used so getVersion()
				// still returns a value.
				return new PropertyResourceBundle(new StringReader(VERSION_NUMBER_PROP+'='+"1.0.0.100.01.01"));
			} catch (IOException e1) {
				// A StringReader does no real I/O, so this path is not expected to run.
				throw UnrecoverableException.unrecoverable(e1);
			}
		}
	}
	
	/**
	 * Implementation instance for the singleton pattern
	 */
	public static final Version INSTANCE = new Version();
	/**
	 * The abbreviation of the product name as a constant string
	 */
	public static final String PRODUCT_ABBREVIATION = "ords";
	/**
	 * The human-friendly product name as a constant string
	 */
	public static final String PRODUCT_NAME = "Oracle REST Data Services";
	
	private static final String BUNDLE_NAME = "oracle.dbtools.common.version.VersionNumber";
	
	/**
	 * VERSION_NUMBER_PROP and BUNDLE_NAME are compile-time constants, so resourceBundle() sees
	 * their values here even though this field is initialised first. Making either one computed
	 * would leave it null at this point.
	 */
	private static final ResourceBundle VERSION_NUMBER = Version.resourceBundle();
	
	private static final String VERSION_NUMBER_PROP = "VersionNumber";
}
