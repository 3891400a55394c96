package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource modules defined in XML.
 */
public interface XMLResourceModules {

	/**
	 * @param in the XML of a module
	 * @return the module
	 * @throws IOException if the XML cannot be read
	 * @throws IllegalArgumentException if the XML is not a module
	 */
	XMLResourceModule read(InputStream in) throws IOException;
}
