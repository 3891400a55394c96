package oracle.dbtools.entrypoint;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the entry point types with dependency injection under the name held in NAME. The
 * program's {@link SystemState} and its {@link EntryPointSink log} are not built by injection: the
 * entry point binds them when it starts.
 */
@Provides
@Named(EntryPointModule.NAME)
public class EntryPointModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.entrypoint";

    @Override
    public TypeReflections types() {
        // An empty set: no type here is built by injection, since SystemState and EntryPointSink
        // are bound by the entry point when it starts.
        return TypeReflections.builder().build();
    }
}
