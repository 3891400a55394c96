/*
 * Serves the requests whose resources are defined in the REST enabled schema of the request.
 * canDispatch asks the schema's cached dispatchable, which is loaded through the
 * JDBCResourceDispatcher the first time it is needed. service then records the score on the
 * request and hands the request to a ModulesDispatcherDelegate. When either the schema or the
 * target is absent, every request is declined.
 */
package oracle.dbtools.rest.resource.cache;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Serves the resources defined in the REST enabled schema of a request: its resource modules and
 * its REST enabled objects. The resources of each schema are loaded once into the schema's cache.
 */
@Provides(DispatchableServlet.class)
public class CachedResourceDispatcher extends DispatchableServletBase {

	@Inject
	public CachedResourceDispatcher(DispatchableServletDependencies deps, ResourceGenerators generators,
			SchemaCaches schemas, @Optional URLMappingTargetIdentifier schema, @Optional JDBCResourceDispatcher target) {
		super(deps);
		// The cache is looked up once, when the dispatcher is made. With no schema it stays null,
		// and canDispatch declines.
		this.cache = schema == null ? null : schemas.schemaCache(schema).resources();
		this.target = target;
		this.delegate = new ModulesDispatcherDelegate(deps, generators);
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		if (cache == null || target == null) {
			return DispatchScore.CANNOT_DISPATCH;
		}
		// The first call for a schema loads its resources through target. Later calls reuse what
		// the cache holds until it is invalidated.
		return cache.dispatchable(target).canDispatch(request);
	}

	@Override
	public void service(DispatchScore score, ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		// The score is set only when the request has none yet, so a value that an earlier step put
		// on the request is kept.
		if (request.getAttribute(DISPATCH_SCORE) == null) {
			request.setAttribute(DISPATCH_SCORE, score);
		}
		delegate.service((HttpServletRequest) request, (HttpServletResponse) response);
	}

	private static final String DISPATCH_SCORE = "oracle.dbtools.http.servlet.dispatch.score";

	/**
	 * These fields are transient so that serializing the servlet, which HttpServlet makes
	 * Serializable, does not try to write them.
	 */
	private final transient ResourceCache cache;
	private final transient ModulesDispatcherDelegate delegate;
	private final transient JDBCResourceDispatcher target;

	private static final long serialVersionUID = 2031405928519330126L;
}
