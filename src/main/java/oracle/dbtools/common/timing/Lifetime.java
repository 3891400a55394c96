package oracle.dbtools.common.timing;

import java.time.Instant;

/**
 * A span of time that started when the lifetime was created, and after which something expires.
 */
public interface Lifetime {

    /**
     * @return when the lifetime ends.
     */
    Instant expires();
}
