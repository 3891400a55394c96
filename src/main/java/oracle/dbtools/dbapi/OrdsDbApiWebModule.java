/*
 * Declares the DBAPI dependency injection module: which other modules must be present and which
 * classes it contributes. Both methods return fixed values and keep no state, so the result does
 * not depend on how often or in what order they are called.
 */
package oracle.dbtools.dbapi;

import oracle.dbtools.dbapi.apex.ApexAdministratorServlet;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.connections.PDBSQLDependencies;
import oracle.dbtools.dbapi.datapump.DataPumpServlet;
import oracle.dbtools.dbapi.dba.pdb.ClonePDBHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.CloneSnapshotHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.CreatePDBHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.DropPDBHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.ModifyPDBServlet;
import oracle.dbtools.dbapi.dba.pdb.PDBActionServlet;
import oracle.dbtools.dbapi.dba.pdb.PDBServlet;
import oracle.dbtools.dbapi.dba.pdb.PlugPDBHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.UnPlugPDBHandlerImpl;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBVerifierImpl;
import oracle.dbtools.dbapi.dbca.DBCAJobServlet;
import oracle.dbtools.dbapi.dbca.DBCATemplateServlet;
import oracle.dbtools.dbapi.dbca.JobRequestFilter;
import oracle.dbtools.dbapi.dbca.JobRequestHandlerImpl;
import oracle.dbtools.dbapi.dbca.JobRequestValidator;
import oracle.dbtools.dbapi.environment.EnvironmentServlet;
import oracle.dbtools.dbapi.environment.OracleHomesServlet;
import oracle.dbtools.dbapi.openservicebroker.OSBDelegates;
import oracle.dbtools.dbapi.openservicebroker.OpenServiceBrokerServlet;
import oracle.dbtools.dbapi.openservicebroker.OpenServiceBrokerSettings;
import oracle.dbtools.dbapi.pdbsnapshot.PdbSnapshotServlet;
import oracle.dbtools.dbapi.pluggable.PdbLifeCycleServlet;
import oracle.dbtools.dbapi.scheduler.SchedulerServlet;
import oracle.dbtools.dbapi.util.JSONRequestParametersProvider;
import oracle.dbtools.jdbc.pools.JDBCPoolsModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.restsql.RESTEnabledSQLModule;

public class OrdsDbApiWebModule implements DependencyInjectionModule {

	@Override
	public ModuleDependencies dependencies() {
		// REST-enabled SQL and JDBC pool support must be loaded along with this module, since the
		// DBAPI handlers listed in types() are declared to depend on both.
		return DependencyInjectionModule.requires(RESTEnabledSQLModule.class, JDBCPoolsModule.class);
	}

	@Override
	public TypeReflections types() {
		// The list covers the route-to-schema-type mapping and the configuration settings, the CDB
		// and PDB SQL dependencies, and then the servlets, handlers, filters and validators for
		// each area. DBAPIMessages does not appear because callers reach it only through its
		// static methods. Any new servlet or handler has to be added here to be part of this
		// module's type list.
		return DependencyInjectionModule.types(
				DBAPIAdminResources.class,
				DBAPIPrivileges.class,
				DBAPISettings.class,
				
				CDBSQLDependencies.class,
				PDBSQLDependencies.class,
				
				DataPumpServlet.class,
				PdbSnapshotServlet.class,
				ClonePDBHandlerImpl.class,
				CloneSnapshotHandlerImpl.class,
				CreatePDBHandlerImpl.class,
				DropPDBHandlerImpl.class,
				ModifyPDBServlet.class,
				PDBActionServlet.class,
				PDBServlet.class,
				PlugPDBHandlerImpl.class,
				UnPlugPDBHandlerImpl.class,
				PDBVerifierImpl.class,
				DBCAJobServlet.class,
				DBCATemplateServlet.class,
				JobRequestFilter.class,
				JobRequestHandlerImpl.class,
				JobRequestValidator.class,
				EnvironmentServlet.class,
				OracleHomesServlet.class,
				OSBDelegates.class,
				OpenServiceBrokerServlet.class,
				OpenServiceBrokerSettings.class,
				
				JSONRequestParametersProvider.class,
				ApexAdministratorServlet.class,
				PdbLifeCycleServlet.class,
				SchedulerServlet.class
				);
	}
}
