package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The score of a request matching a handler of a resource module: it carries the handler.
 */
public interface ResourceHandlerScore
		extends DispatchScore, HasCommonMetaData, HasRoutePattern, CrossOriginSharingConstraints {

	/**
	 * The handler of the same template for another request, such as the GET handler while serving
	 * another method.
	 *
	 * @throws MethodNotAllowedException if the template has no handler of the request's method
	 */
	ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;

	/**
	 * @return the handler
	 */
	ResourceGeneratorMetadata resourceGeneratorMetadata();
}
