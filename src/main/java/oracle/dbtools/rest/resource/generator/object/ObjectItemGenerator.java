/*
 * Serves one row of a table or view as an item. The object statements turn the tabular metadata
 * into an item query, and the JSON resource generator base, set to ResourceType.ITEM, serves that
 * query.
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
 * Generator of one row of a table or view, the one the identifier ending the URI names.
 */
@Provides @Named("object/item")
public class ObjectItemGenerator extends JSONResourceGeneratorBase {

	/**
	 * Named object/item, the source type the provider matches ignoring case; the object statements
	 * build each item query.
	 */
	@Inject
	ObjectItemGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
			ObjectStatements stmts, SQLDependencies sqlDeps) {
		super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
		this.stmts = stmts;
	}

	/**
	 * Accepts only JDBCTabularGeneratorMetadata; any other metadata type raises
	 * IllegalArgumentException.
	 */
	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only tabular metadata names the table or view the item query is built from.
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			// The base sees only the metadata of the generated item query, not the handler's own.
			super.service(stmts.itemQuery((JDBCTabularGeneratorMetadata) metadata), request, response);
		} else {
			// Thrown as is, outside any generator error handling in this class.
			throw new IllegalArgumentException();
		}
	}

	private final ObjectStatements stmts;
}
