package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLClientInfoException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Tells the database who a request comes from: the client identifier of the connection of the
 * REST enabled schema is the user of the request, its module the product.
 */
@Provides
public class JDBCClientInfoHook implements DispatchHook {

	@Inject
	public JDBCClientInfoHook(Log log, @Optional @Named("ords") Connection conn) {
		this.log = log;
		this.conn = conn;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
		// Without a connection of the schema nothing is tagged and the request passes on
		// unchanged.
		if (conn != null) {
			try {
				conn.setClientInfo(MODULE, Version.INSTANCE.getProductName());
				// With no remote user the identifier is overwritten with an empty string, so the
				// connection keeps no earlier value.
				conn.setClientInfo(CLIENT_ID, request.getRemoteUser() == null ? "" : request.getRemoteUser());
			} catch (SQLClientInfoException e) {
				// Failing to set client info is only logged and never fails the request.
				log.fine(e);
			}
		}
		return request;
	}

	/**
	 * Set by JDBCResourceDispatchHook, not by this hook.
	 */
	static final String ACTION = "OCSID.ACTION";
	static final String CLIENT_ID = "OCSID.CLIENTID";
	static final String MODULE = "OCSID.MODULE";

	private final Connection conn;
	private final Log log;
}
