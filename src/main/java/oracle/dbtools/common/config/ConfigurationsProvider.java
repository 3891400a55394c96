package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * {@link MutableConfigurations} that are set up from the services of a scope when it starts, and
 * released when it ends.
 */
public interface ConfigurationsProvider extends MutableConfigurations {

    /**
     * Sets up the configurations from the services of a scope.
     *
     * @param scope the scope.
     */
    void setup(InstanceLocator scope);

    /**
     * Releases what {@link #setup(InstanceLocator)} acquired.
     */
    void teardown();
}
