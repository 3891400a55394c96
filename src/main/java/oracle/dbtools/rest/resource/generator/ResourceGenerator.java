package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates the response of a resource handler of one source type, such as {@code json/collection}
 * or {@code plsql/block}. Each is provided under its source type as its name.
 */
public interface ResourceGenerator {

	/**
	 * @param metadata the handler: its source, parameters and settings
	 */
	void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
