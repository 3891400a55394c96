/*
 * Gathers, at construction, every servlet class the dependency container provides, along with the
 * classes it offers as DispatchableServlet. Servlet, HttpServlet and HttpServletBase providers are
 * checked, in that order, against one shared set of route patterns. A provider whose patterns
 * clash with ones already seen is logged and left out; the rest are kept in a map from their
 * dispatch metadata to their class. DispatchableServlet providers are collected separately, with
 * no route check. Both results are fixed in fields once the constructor returns.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
public class DispatchableServlets {

	private final Iterable<Class<? extends DispatchableServlet>> dispatchableServlets;
	private final ImmutableMap<DispatchMetaData, Class<?>> annotatedServlets;

	@Inject
	DispatchableServlets(
			Log log,
			MetaDataFactory metadata, 
			Dependencies dependencies, 
			HttpRequests requests, 
			RoutePatterns routes) 
	{
		// The builder collects the patterns of every accepted provider, so each later provider is
		// checked against all earlier ones; it is never built and serves only to detect clashes.
		RoutePatternSet.Builder<PathTemplateMetaData> declaredRoutes = routes.patternSet(PathTemplateMetaData.class);

		ImmutableMap.Builder<DispatchMetaData, Class<?>> servlets = Immutables.maps().builder();

		// Servlet providers are visited first, so on a clash the type seen earlier keeps its
		// routes and the later one is dropped.
		for (Class<?> provider : dependencies.providers(Servlet.class)) {
			DispatchMetaData servletMetadata = metadata.forType(provider);

			if (addRoutes(log, declaredRoutes, provider, servletMetadata)) {
				servlets.add(servletMetadata, provider);
			}
		}
		Iterable<Class<?>> providers = dependencies.providers(HttpServlet.class);
		for (Class<?> provider : providers) {
			DispatchMetaData servletMetadata = metadata.forType(provider);

			if (addRoutes(log, declaredRoutes, provider, servletMetadata)) {
				servlets.add(servletMetadata, provider);
			}
		}
		for (Class<?> provider : dependencies.providers(HttpServletBase.class)) {
			DispatchMetaData servletMetadata = metadata.forType(provider);

			if (addRoutes(log, declaredRoutes, provider, servletMetadata)) {
				servlets.add(servletMetadata, provider);
			}
		}
		List<Class<? extends DispatchableServlet>> dispatchableServlets = new ArrayList<>();
		Iterable<Class<?>> dispatchableServletProviders = dependencies.providers(DispatchableServlet.class);
		for (Class<?> provider : dispatchableServletProviders) {
			/*
			 * Unchecked cast: the providers returned for DispatchableServlet
			 * are taken to implement DispatchableServlet.
			 */
			@SuppressWarnings("unchecked")
			Class<? extends DispatchableServlet> dispatchable = (Class<? extends DispatchableServlet>) provider;

			dispatchableServlets.add(dispatchable);
		}
		this.dispatchableServlets = dispatchableServlets;
		this.annotatedServlets = servlets.build();
	}
	/**
	 * Adds all of the provider's patterns to the shared builder and reports whether that worked.
	 * On a DuplicateRoutePatternException it logs, at severe level, the clashing pattern and the
	 * metadata that already owns it, then returns false so the caller leaves the provider out of
	 * the map.
	 */
	private boolean addRoutes(
			Log log,
			RoutePatternSet.Builder<PathTemplateMetaData> declaredRoutes,
			Class<?> provider,
			DispatchMetaData servletMetadata) 
	{
		try {
			declaredRoutes.add(servletMetadata.routes());
			return true;
		} catch (DuplicateRoutePatternException e) {
			RoutePattern duplicate = e.duplicate();
			// The builder holds PathTemplateMetaData values, so the exception's target, the owner
			// of the earlier equivalent pattern, is cast to that type.
			PathTemplateMetaData existing = (PathTemplateMetaData) e.target();
			log.severe("***\n*** Ignoring servlet: " + provider + " because it defines a @PathTemplate pattern: "
					+ duplicate + " which is equivalent to a pattern already defined by: " + existing + " ***\n***");
			log.severe(e.toString());
			
			return false;
		}
	}
	public Iterable<Class<? extends DispatchableServlet>> dispatchableServlets() {
		return dispatchableServlets;
	}

	public ImmutableMap<DispatchMetaData, Class<?>> annotatedServlets() {
		return annotatedServlets;
	}
}
