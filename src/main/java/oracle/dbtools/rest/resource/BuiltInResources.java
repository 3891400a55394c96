package oracle.dbtools.rest.resource;

import javax.servlet.http.HttpServletRequest;

/**
 * The resources the product defines itself, as opposed to those defined in a schema.
 */
public interface BuiltInResources {

	/**
	 * @param request the request
	 * @return true when a built-in resource serves the request
	 */
	boolean isBuiltInResource(HttpServletRequest request);
}
