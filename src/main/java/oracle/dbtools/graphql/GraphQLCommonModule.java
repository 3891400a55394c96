package oracle.dbtools.graphql;

import jakarta.inject.Named;

import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.graphql.settings.GraphQLSettings;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the GraphQL settings, engine and servlets for dependency injection under NAME. Further
 * injectable types in this module belong in the types() list.
 */
@Provides
@Named(GraphQLCommonModule.NAME)
public class GraphQLCommonModule implements DependencyInjectionModule{

    public static final String NAME = "oracle.dbtools.graphql";

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(
                GraphQLSettings.class,
                GraphQLEngineContext.class,
                GraphQLServlet.class,
                GraphiqlServlet.class,
                GraphiqlProtectedServlet.class
        );
    }
}
