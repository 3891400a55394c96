/*
 * Registers the SQL Developer Web services with the plugin dependency injection framework:
 * dependencies names the modules this one requires, and types lists the classes the framework
 * manages for it, among them the whoami servlet.
 */
package oracle.dbtools.sdw;

import oracle.dbtools.jdbc.pools.JDBCPoolsModule;
import oracle.dbtools.mle_js.MLEJSObject;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.restsql.RESTEnabledSQLModule;
import oracle.dbtools.dbapi.util.JSONRequestParametersProvider;
import oracle.dbtools.sdw.util.SDWSettings;

public class SqlDeveloperWebModule implements DependencyInjectionModule {

	@Override
	public ModuleDependencies dependencies() {
		// Declares the REST-enabled SQL module and the JDBC pools module as prerequisites of this
		// module.
		return DependencyInjectionModule.requires(new Class[] { RESTEnabledSQLModule.class, JDBCPoolsModule.class });
	}

	@Override
	public TypeReflections types() {
		// All classes registered for this module: the metadata and diagram servlets, the SDW
		// services, the scheduling classes, the MLE JavaScript object, the JSON request parameter
		// provider and the settings; a new service class must be added here to be registered by
		// this module.
		return DependencyInjectionModule.types(
				oracle.dbtools.crest.servlets.DiagramById.class, oracle.dbtools.crest.servlets.DiagramByIdAndOperation.class,
				oracle.dbtools.crest.servlets.Diagrams.class, oracle.dbtools.crest.servlets.MetadataDDLGen.class,
				oracle.dbtools.crest.servlets.MetadataDDLParse.class, oracle.dbtools.crest.servlets.MetadataDirectories.class,
				oracle.dbtools.crest.servlets.MetadataRoot.class, oracle.dbtools.crest.servlets.MetadataSchemas.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchema.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollection.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollectionItem.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollectionItemDependencies.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaDDL.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaDiagram.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaMD_DDL.class,
				oracle.dbtools.crest.servlets.MetadataSchemasSchemaReport.class,
				oracle.dbtools.crest.servlets.MetadataTablespaces.class, oracle.dbtools.crest.servlets.Metadata_cpDDL.class,
				oracle.dbtools.crest.servlets.Metadata_cpDetails.class, oracle.dbtools.crest.servlets.Metadata_cpJsonDataguide.class,
				oracle.dbtools.crest.servlets.Metadata_cpReport.class,
				SDWAutotrace.class, SDWFormatter.class, SDWInsight.class, SDWJoiner.class, SDWPrivilegesProvider.class, SDWVisualizationResources.class, SDWSchemaRequest.class, SDWWhoamI.class, SDWPlanTable.class,
				oracle.dbtools.scheduling.SchedulingObject.class, oracle.dbtools.scheduling.SchedulingDDLGen.class, MLEJSObject.class, JSONRequestParametersProvider.class,
				SDWSettings.class
		);
	}

}
