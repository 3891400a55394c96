/*
 * Registers the REST-enabled SQL feature with the dependency injection container. It names the
 * modules that must be present before this one and the classes the container should manage: the
 * export servlet, the script generator and the SQL servlet.
 */
package oracle.dbtools.restsql;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.restsql.export.SQLExportServlet;
import oracle.dbtools.restsql.serverside.SQLScriptGenerator;

@Provides
@Named("oracle.dbtools.restsql")
public class RESTEnabledSQLModule implements DependencyInjectionModule {

    public static final String NAME = "oracle.dbtools.restsql";

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, ConfModule.class, JDBCCommonModule.class, RESTfulServicesModule.class);
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(SQLExportServlet.class, SQLScriptGenerator.class, SQLServlet.class);
    }

}
