/*
 * Runs the map-url command against a PoolConfigs whose read always throws. The IOException must
 * reach the caller, and write must never be called, so a mapping file that cannot be read is left
 * untouched. written is a one-slot array so the anonymous subclass can record whatever mappings
 * are passed to write.
 */
package oracle.dbtools.url.mapping.file;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.common.timing.SystemTimingClock;

/**
 * The map-url command against a mapping file that cannot be read.
 */
class MapURLTest {

    @Test
    void unreadableMappingFileIsNotOverwritten() {
        LogRecorder log = new LogRecorder();
        Iterable<?>[] written = new Iterable<?>[1];
        PoolConfigs configs = new PoolConfigs(log, null, null) {
            @Override
            public List<PoolMapping> read() throws IOException {
                throw new IOException("malformed");
            }

            @Override
            public void write(Iterable<PoolMapping> mappings) {
                written[0] = mappings;
            }
        };
        MapURL command = new MapURL(log, configs, new SystemTimingClock());
        // The arguments name a URL pattern and a database. execute must fail on the read before it
        // reaches any write.
        assertThrows(IOException.class, () -> command.execute(Map.of("pattern", "hr", "database-name", "db1")));
        assertNull(written[0]);
    }
}
