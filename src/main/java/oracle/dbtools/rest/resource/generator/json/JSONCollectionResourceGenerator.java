/*
 * Serves the rows of the handler's query as a paginated collection. All of the work is done by the
 * JSON resource generator base, which this class configures with ResourceType.COLLECTION and its
 * injected dependencies.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The rows of the handler's query as a paginated collection of items.
 */
@Provides
@Named(BuiltInResourceGenerators.JSON_COLLECTION)
public class JSONCollectionResourceGenerator extends JSONResourceGeneratorBase {

	/**
	 * Named as the JSON collection built-in generator, the source type the provider matches
	 * ignoring case.
	 */
	@Inject
	JSONCollectionResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
			SQLDependencies sqlDeps) {
		super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
	}
}
