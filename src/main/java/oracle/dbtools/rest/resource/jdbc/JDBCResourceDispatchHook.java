package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLClientInfoException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

/**
 * Tells the database which resource a request is served by: the action of the connection of the
 * REST enabled schema is the method and the pattern of the chosen handler.
 */
@Provides
public class JDBCResourceDispatchHook implements DispatchHook {

	@Inject
	public JDBCResourceDispatchHook(Log log, @Optional @Named("ords") Connection conn) {
		this.log = log;
		this.conn = conn;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
		// Only a ResourceHandlerScore has a pattern; a missing score or one of another type leaves
		// the action unchanged.
		Object score = request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		if (conn != null && score instanceof ResourceHandlerScore) {
			try {
				// The action is the method, one space, then the string form of the pattern.
				conn.setClientInfo(JDBCClientInfoHook.ACTION,
						request.getMethod() + " " + ((ResourceHandlerScore) score).pattern());
			} catch (SQLClientInfoException e) {
				// Failing to set the action is only logged and never fails the request.
				log.fine(e);
			}
		}
		return request;
	}

	private final Connection conn;
	private final Log log;
}
