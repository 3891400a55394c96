/*
 * Runs a handler's PL/SQL block in a fixed order. It initialises the PL/SQL web toolkit for the
 * request, binds and executes the call, and reads its outbound parameters. Those given as headers
 * are copied onto the response, then the body is written from the other outbound parameters or,
 * failing those, from the toolkit's page. The work is committed on the injected connection last. A
 * failure at any step skips the commit and becomes the error from the AutoRest generator errors.
 */
package oracle.dbtools.rest.resource.generator.plsql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;

/**
 * Runs the PL/SQL block of a handler, then commits. Outbound parameters given as headers become
 * headers of the response ({@link InternalHeaders#STATUS_CODE} its status); other outbound parameters
 * make the body, a JSON object. Without those, the body is the page the block wrote with the
 * PL/SQL web toolkit.
 */
@Provides
@Named(BuiltInResourceGenerators.PLSQL)
public class PLSQLGenerator implements ResourceGenerator {

	/**
	 * The connection is used here only to commit.
	 */
	@Inject
	PLSQLGenerator(Connection conn, JDBCResources jdbc, JDBCCollectionResources resources, OracleWebAgent owa) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.resources = resources;
		this.owa = owa;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// The initialised request, not the original, is bound to the call and used for the
			// body.
			HttpServletRequest initialised = owa.init(request);
			try (BindableCall call = jdbc.call(metadata, initialised)) {
				BindableCallResults results = call.execute();
				// Splits the call results, by the handler's metadata, into header parameters and
				// body parameters.
				JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(metadata, results);
				for (Map.Entry<String, String> header : outbound.headers().entries()) {
					if (InternalHeaders.STATUS_CODE.matches(header.getKey())) {
						// The value is trimmed before parsing, so " 201 " sets status 201. A value
						// that is not a number throws NumberFormatException, handled like any
						// failure, so nothing is committed.
						response.setStatus(Integer.parseInt(header.getValue().trim()));
					} else {
						// Uses addHeader, so repeated names give repeated headers.
						response.addHeader(header.getKey(), header.getValue());
					}
				}
				// Outbound body parameters take precedence over any page the block wrote with the
				// web toolkit.
				if (!outbound.parameters().isEmpty()) {
					// The item is editable when the handler's metadata says so.
					resources.callItem().editable(metadata.editable()).build().generate(initialised, response, outbound);
				} else {
					owa.renderResponse(response);
				}
				// The commit comes after the body is written, so a failure while writing leaves
				// the work uncommitted.
				conn.commit();
			}
		} catch (Throwable t) {
			// Any Throwable, including one from parsing the status or committing, becomes the
			// thrown handler error.
			throw AutoRestGeneratorErrors.getInstance().handle(t);
		}
	}

	private final Connection conn;
	private final JDBCResources jdbc;
	private final OracleWebAgent owa;
	private final JDBCCollectionResources resources;
}
