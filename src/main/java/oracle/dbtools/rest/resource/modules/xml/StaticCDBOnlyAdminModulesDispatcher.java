/*
 * Serves the container-database administration modules only when the injection context supplies a
 * cdb_admin connection. The constructor builds the inner dispatcher and records whether that
 * connection was present. When it was absent, canDispatch answers CANNOT_DISPATCH for every
 * request, whatever its path.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * Serves the administration resource modules of container databases that ship with the program,
 * to the requests that have a connection to a container database as its administrator.
 */
@Provides(DispatchableServlet.class)
public class StaticCDBOnlyAdminModulesDispatcher extends DispatchableServletBase {

	@Inject
	public StaticCDBOnlyAdminModulesDispatcher(DispatchableServletDependencies deps,
			StaticCDBOnlyAdminModules modules, ResourceGenerators generators,
			@Optional @Named("cdb_admin") Connection cdbAdmin) {
		super(deps);
		// The dispatcher is built even without a connection, so the modules' metadata is loaded
		// either way.
		this.dispatcher = modules.metadata().dispatcher(deps, generators);
		// Only the connection's presence is recorded; the connection itself is not kept.
		this.available = cdbAdmin != null;
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// For example, without a cdb_admin connection a request whose path matches a CDB module
		// still gets CANNOT_DISPATCH.
		return available ? dispatcher.canDispatch(request) : DispatchScore.CANNOT_DISPATCH;
	}

	@Override
	public void service(DispatchScore score, ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		// service forwards without checking available; only canDispatch consults it.
		dispatcher.service(score, request, response);
	}

	private final boolean available;
	private final transient DispatchableServlet dispatcher;

	private static final long serialVersionUID = -8431409522946178112L;
}
