package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/*
 * Declares a dependency on every kind of servlet provider, so that each of
 * them has to be resolved for this object to be created.
 */
@Provides
public class AllServlets {

	/**
	 * Nothing is kept; the injected iterables exist only so that each of the four servlet provider
	 * kinds must be resolved.
	 */
	@Inject
	AllServlets(
			Iterable<Servlet> servlets, 
			Iterable<HttpServlet> httpServlets, 
			Iterable<HttpServletBase> httpServletBases, 
			Iterable<DispatchableServlet> dispatchableServlets)
	{
		
	}
}
