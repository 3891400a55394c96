package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves the requests that match one of some resource modules.
 */
public interface ResourceModuleDelegate {

	/**
	 * @return true when a module matched and served the request, false when none matched and the
	 *         request is left unanswered
	 */
	boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
