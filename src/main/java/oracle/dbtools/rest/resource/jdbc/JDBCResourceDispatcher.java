package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;

/**
 * Loads the resources defined in the REST enabled schema of a request into what chooses, for a
 * request, the handler of the resource it matches, with the handler's metadata.
 */
@Provides
public class JDBCResourceDispatcher {

	@Inject
	public JDBCResourceDispatcher(ServletRequests requests, JDBCModules modules) {
		this.requests = requests;
		this.modules = modules;
	}

	/**
	 * @return the chooser of the handlers of the schema's resources
	 */
	public Dispatchable<ServletRequest> dispatchable() {
		// Built anew on each call from whatever modules.metadata() returns at that moment.
		return new JDBCDispatchMetaData(requests, modules.metadata());
	}

	private final JDBCModules modules;
	private final ServletRequests requests;
}
