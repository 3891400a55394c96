package oracle.dbtools.common.config;

import java.io.IOException;

/**
 * {@link Configurations} that can be changed.
 */
public interface MutableConfigurations extends Configurations {

    /**
     * Stores configurations, replacing those stored under the same names.
     *
     * @param configurations the configurations.
     * @throws IOException if they can't be stored.
     */
    void update(Configurations configurations) throws IOException;
}
