/*
 * Lets an implementation supply a newer pool configuration on request, offering none by default.
 */
package oracle.dbtools.common.jdbc;

import java.util.Optional;

public interface LatestPoolConfigurationLoader {
    
    default Optional<HasConfiguration> ensureLatest() {
        return Optional.empty();
    }
}
