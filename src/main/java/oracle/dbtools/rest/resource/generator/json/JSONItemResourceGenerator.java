/*
 * Serves the first row of the handler's query as one item. The JSON resource generator base does
 * the work, configured here with ResourceType.ITEM.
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
 * The first row of the handler's query as one item; no row is not found.
 */
@Provides
@Named(BuiltInResourceGenerators.JSON_ITEM)
public class JSONItemResourceGenerator extends JSONResourceGeneratorBase {

	/**
	 * Named as the JSON item built-in generator, the source type the provider looks up ignoring
	 * case.
	 */
	@Inject
	JSONItemResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
			SQLDependencies sqlDeps) {
		super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
	}
}
