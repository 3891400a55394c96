package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Finds the {@link URLMapping} that serves a request.
 */
public interface URLMapper {

	/**
	 * @param request the request
	 * @return the mapping that serves the request, null if there is none
	 */
	public URLMapping map(ServletRequest request);
}
