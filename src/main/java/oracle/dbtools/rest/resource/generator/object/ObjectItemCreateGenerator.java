/*
 * Inserts one row into a table from request values and answers 201 Created with a forward header
 * that points at the new row. service builds the insert statement from the metadata and reads the
 * request's parameters against it. Where a value is given for a generated identity column, it
 * switches to metadata that inserts that value. After executing and committing, keyValues picks
 * the key values out of the outbound parameters. The identifiers helper encodes them, and the
 * result is resolved against the request URI. Constraint violations and other errors go to their
 * handlers.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Action generator which creates a new record in a table.
 *
 */
@Provides @Named("object/action;type=create")
public class ObjectItemCreateGenerator implements ResourceGenerator {

	@Inject
	ObjectItemCreateGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts, ResourceIdentifiers ids) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.ids = ids;
	}
	
	/**
	 * If a value is supplied for the first generated identity column, treat that column as
	 * a regular column so the supplied value is inserted.
	 */
	private JDBCTabularGeneratorMetadata filterGeneratedIdentityColumn(JDBCTabularGeneratorMetadata metadata, ImmutableMap<String, Object> parameters) {
	    JDBCTabularGeneratorMetadata myMetadata = metadata;
	    // Only the first generated identity column is examined: the break after the inner loop
	    // ends the scan whether or not a parameter matched.
	    for (JDBCTabularGeneratorMetadata.Column column : metadata.columns()) {
	            if (column.generatedIdentity()) {
	                    final Iterator<String> it = parameters.keySet().iterator();
	                    while (it.hasNext()) {
	                            String param = it.next();
	                            // Names are compared ignoring case, so a parameter id matches a
	                            // column ID.
	                            if (param.equalsIgnoreCase(column.name())) {
                                    JDBCTabularGeneratorMetadata.Column myColumn = column.modify().generatedIdentity(false).build();
                                    myMetadata = metadata.modify().replaceColumn(myColumn).build();
                                    // The insert is rebuilt from metadata in which this column is
                                    // no longer marked as generated.
                                    return stmts.insertItem(myMetadata);
                                }
                        }
                        break;
                    }
        }
        // With no identity column, or no parameter naming it, the metadata comes back unchanged.
        return myMetadata;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata)metadata;
	         // The parameters are read against this insert metadata; the identity check that
	         // follows may replace the metadata before the call.
	         objectMetadata = stmts.insertItem(objectMetadata);

	        ImmutableMap<String, Object> parameters = jdbc.parameters(objectMetadata, request);
	        objectMetadata = filterGeneratedIdentityColumn(objectMetadata, parameters);

			// The same parameter map used for the identity check is bound to the call.
			try (BindableCall call = jdbc.call(objectMetadata, request, parameters)) {
				BindableCallResults results = call.execute();
				JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(objectMetadata, results);

				// Commit precedes building the location, so the row stays stored even if encoding
				// the location fails.
				conn.commit();

				Iterable<?> keyValues = keyValues(objectMetadata, outbound.parameters());
				String location = ids.encode(keyValues);
				UriRequest uri = UriRequest.uriRequest(request);
				// The new row's location is set as an internal forward header rather than written
				// as a response body.
				InternalHeaders.FORWARD.set(response, uri.resolveLocation(location));

				response.setStatus(HttpServletResponse.SC_CREATED);
			}
			catch (SQLIntegrityConstraintViolationException e) {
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
	 * Collects key values in the iteration order of the key column set. Without key columns, the
	 * single value under rowid is used. Each column is looked up by its alias when that alias is
	 * non-empty, otherwise by its lower-cased name; for example, a column EMPNO with no alias is
	 * read from empno. A missing entry adds whatever get returns for it.
	 */
	private Iterable<?> keyValues(JDBCTabularGeneratorMetadata metadata, ImmutableMap<String, Object> values) {
		List<Object> keyValues = new ArrayList<>();
		Set<JDBCTabularGeneratorMetadata.Column> columns = metadata.keyColumns();
		if (columns == null || columns.size() == 0) {
			keyValues.add(values.get("ROWID".toLowerCase()));
		} else {
			for (JDBCTabularGeneratorMetadata.Column column: columns) {
				String aliasing = metadata.getAlias(column);
				Object value = null;
				if (aliasing != null && aliasing.length() > 0) {
					value = values.get(aliasing);
				} else {
					value = values.get(column.name().toLowerCase());
				}
				keyValues.add(value);
			}
		}
		return Iterables.iterable(keyValues.listIterator());
	}

	private final Connection conn;
	private final ResourceIdentifiers ids;
	private final JDBCResources jdbc;
	private final ObjectStatements stmts;

}
