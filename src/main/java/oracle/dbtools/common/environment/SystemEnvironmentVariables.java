package oracle.dbtools.common.environment;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The environment variables of this process, as {@link System#getenv(String)} gives them.
 */
@Provides(EnvironmentVariables.class)
public class SystemEnvironmentVariables implements EnvironmentVariables {

    @Inject
    public SystemEnvironmentVariables() {
    }

    @Override
    public String getenv(final String name) {
        // Returns null for a variable that is not set. Nothing is cached, so every call reads the
        // environment as it is now.
        return System.getenv(name);
    }
}
