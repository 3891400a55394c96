package oracle.dbtools.common.xml;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Forced use of the standard JAXP factories
 * 
 *
 */
@Provides(JAXP.class)
public class JAXP extends JAXPBase {
	@Inject
	private JAXP() {
		// ForceJAXPFactories selects the standard JAXP factories.
		super(new ForceJAXPFactories());
	}
	
	/**
	 * Utility to access the singleton
	 * @return non-null instance
	 */
	public static JAXP instance() {
		return INSTANCE;
	}
	
	/**
	 * The instance is created eagerly at class load, so instance() never returns null.
	 */
	private static final JAXP INSTANCE = new JAXP();
}
