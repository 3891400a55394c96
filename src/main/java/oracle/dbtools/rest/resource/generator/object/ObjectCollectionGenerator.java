/*
 * Serves the rows of a table or view as a filtered, paginated collection. The object statements
 * turn the tabular metadata into a collection query, and the JSON resource generator base, set to
 * ResourceType.COLLECTION, serves that query. The object statements are shared state kept from
 * injection.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Generator of the collection of the rows of a table or view: a page of them, filtered by the
 * {@code q} parameter.
 */
@Provides @Named("object/collection")
public class ObjectCollectionGenerator extends JSONResourceGeneratorBase {

	/**
	 * Named object/collection, the source type the provider looks up ignoring case.
	 */
	@Inject
	ObjectCollectionGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
			ObjectStatements stmts, SQLDependencies sqlDeps) {
		super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
		this.stmts = stmts;
	}

	/**
	 * Accepts only JDBCTabularGeneratorMetadata; any other metadata type raises
	 * IllegalArgumentException.
	 */
	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only tabular metadata names the table or view the statements build from.
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			// The generated query's metadata replaces the given one, so the base runs that query
			// rather than the handler's source.
			super.service(stmts.collectionQuery((JDBCTabularGeneratorMetadata) metadata), request, response);
		} else {
			// Thrown as is, outside any generator error handling in this class.
			throw new IllegalArgumentException();
		}
	}

	private final ObjectStatements stmts;
}
