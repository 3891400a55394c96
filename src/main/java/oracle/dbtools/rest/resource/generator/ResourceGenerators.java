package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resource generators by source type.
 */
public interface ResourceGenerators {

	/**
	 * Generates the response of a handler with the generator of its source type.
	 *
	 * @param generatorType the source type, such as {@code json/collection}
	 * @throws ServletException if no generator has the type, or the generator fails
	 */
	void generate(String generatorType, ResourceGeneratorMetadata metadata, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

	/**
	 * @return the source types, each with its generator
	 */
	Iterable<String> types();

	/**
	 * @return the generator of the source type, null when there is none
	 */
	ResourceGenerator generator(String generatorType);
}
