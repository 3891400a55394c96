/*
 * Enforces a resource's cross-origin constraints just before its servlet runs. When the dispatch
 * score carries CrossOriginSharingConstraints, a cross-origin request under a DENY policy, or from
 * an origin that is not listed, raises CORSAccessForbiddenException. In every other case the
 * request passes through unchanged.
 */
package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(Integer.MAX_VALUE-5)
public class CORSDispatchHook extends DispatchHookBase implements DispatchHook {
	
	private final CrossOriginRequests cors;
	
	@Inject
	CORSDispatchHook(
		CrossOriginRequests cors
		) 
	{
		this.cors = cors;
	}
	
	// DispatchHook
	
	@Override
	public HttpServletRequest before(
		Servlet servlet,
		HttpServletRequest request,
		HttpServletResponse response
		) 
		throws CORSAccessForbiddenException
	{
		// Scores of any other type skip the check entirely, so such resources accept every origin
		// here.
		DispatchScore score = super.score(request);
		if( score instanceof CrossOriginSharingConstraints ) {
			CrossOriginSharingConstraints constraints = (CrossOriginSharingConstraints)score;
			cors.validateRequest(constraints, request);
		}
		return request;
	}
}
