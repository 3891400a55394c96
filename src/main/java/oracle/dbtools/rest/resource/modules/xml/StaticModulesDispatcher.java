/*
 * Exposes the module set that ships with the program as a dispatchable servlet. The constructor
 * asks that set for a dispatcher built from the servlet dependencies and resource generators, and
 * canDispatch and service pass their arguments to it unchanged.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * Serves the resource modules of every request that ship with the program.
 */
@Provides(DispatchableServlet.class)
public class StaticModulesDispatcher extends DispatchableServletBase {

	@Inject
	public StaticModulesDispatcher(DispatchableServletDependencies deps, StaticModules modules,
			ResourceGenerators generators) {
		super(deps);
		// The dispatcher is made once here from the already built module set, which StaticModules
		// completes in its own constructor.
		this.dispatcher = modules.metadata().dispatcher(deps, generators);
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		return dispatcher.canDispatch(request);
	}

	@Override
	public void service(DispatchScore score, ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		dispatcher.service(score, request, response);
	}

	/**
	 * Transient, so it is left out when the servlet is serialized.
	 */
	private final transient DispatchableServlet dispatcher;

	private static final long serialVersionUID = -1526329108302478745L;
}
