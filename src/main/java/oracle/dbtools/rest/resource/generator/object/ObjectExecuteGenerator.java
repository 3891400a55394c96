/*
 * Runs the PL/SQL procedure or function described by callable metadata and writes the response
 * from its outbound values. service first builds the call statement from the metadata alone and
 * reads the request's parameters against it. When the request supplies parameters, it rebuilds the
 * statement with them. It then binds and executes the call on the injected connection and hands
 * the outbound parameters to an item resource that itemResource builds. The transaction is
 * committed only after that resource has generated the response. Constraint violations and all
 * other errors are translated by their own handlers.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCallableItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;

/**
 * Acton generator which generates a JSON response from a PL/SQL procedure or function.
 *
 */
@Provides @Named("object/execute")
public class ObjectExecuteGenerator implements ResourceGenerator {

	@Inject
	ObjectExecuteGenerator(Connection conn, JDBCResources jdbc, JDBCCollectionResources resources, ObjectStatements stmts) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.resources = resources;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only callable metadata can be executed; any other metadata type reaches the
		// IllegalArgumentException below.
		if (metadata instanceof JDBCCallableGeneratorMetadata) {
			JDBCCallableGeneratorMetadata objectMetadata = (JDBCCallableGeneratorMetadata)metadata;
			// First pass: the statement is built from the metadata alone, and jdbc.parameters
			// reads the request against the result, while objectMetadata keeps the unbuilt form
			// for a second pass.
			metadata = stmts.execute(objectMetadata);

			ImmutableMap<String, Object> parameters = jdbc.parameters(metadata, request);
			// When the request supplies parameters, the statement is rebuilt from the original
			// objectMetadata with them and replaces the first-pass metadata; with none, the first
			// pass is used as is.
			if (! parameters.isEmpty()) {
				metadata = stmts.execute(objectMetadata, parameters);
			}

			// The try-with-resources closes the call whether execution succeeds or fails.
			try (BindableCall call = jdbc.call(metadata, request, parameters)) {
				BindableCallResults results = call.execute();
				JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(metadata, results);
				itemResource(metadata).generate(request, response, outbound);
				// Commit follows generating the response; an exception from commit goes to the
				// generic handler below.
				conn.commit();
			}
			catch (SQLIntegrityConstraintViolationException e) {
				// Constraint violations are caught ahead of the Throwable clause so they get their
				// own translated error.
				throw IntegrityConstraintViolations.handle(e);
			}
			catch (Throwable t) {
				throw AutoRestGeneratorErrors.getInstance().handle(t);
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Builds a fresh call item resource for each request. The editable flag comes from any
	 * metadata, while the metadata flag, ignored fields and key field settings are copied only
	 * when the metadata also carries JDBC resource settings.
	 */
	protected JDBCCallableItemResource itemResource(ResourceGeneratorMetadata metadata) {
		JDBCCallableItemResource.Builder item = resources.callItem();
		item.editable(metadata.editable());
		if (metadata instanceof JDBCResourceGeneratorMetadata) {
			JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata)metadata;
			item.hasMetadata(jdbcMetadata.hasMetadata());
			item.ignoreFields(jdbcMetadata.ignoredFields());
			item.includeKeyFields(jdbcMetadata.includeKeyFields());
			item.keyFields(jdbcMetadata.keyFields());
		}
		return item.build();
	}


	/**
	 * Connection whose transaction is committed after a successful call.
	 */
	private final Connection conn;
	private final JDBCResources jdbc;
	private final ObjectStatements stmts;
	private final JDBCCollectionResources resources;

}
