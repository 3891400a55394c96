package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Timestamps read from and written as ISO 8601 text, as JSON request bodies and filters give them.
 */
class TimestampsTest {

    @Test
    void textWithOrWithoutOffsetIsAnInstant() {
        Timestamp utc = Timestamp.from(Instant.parse("2021-03-04T05:06:07.123Z"));
        assertEquals(utc, Timestamps.toTimestamp("2021-03-04T05:06:07.123Z"));
        assertEquals(utc, Timestamps.toTimestamp("2021-03-04T06:06:07.123+01:00"));
        assertEquals(utc, Timestamps.toTimestamp("2021-03-04T05:06:07.123"));
        assertEquals("2021-03-04T05:06:07.123Z", Timestamps.toString(utc));
        assertEquals("2021-03-04T05:06:07.123456789Z",
            Timestamps.toString(Timestamp.from(Instant.parse("2021-03-04T05:06:07.123456789Z"))));
        assertEquals("1970-01-01T00:00:00Z", Timestamps.toString(0L));
    }

    @Test
    void onlyValidDatesAndTimesAreTimestamps() {
        assertTrue(Timestamps.isTimestamp("2021-03-04T05:06Z"));
        assertFalse(Timestamps.isTimestamp("2021-03-04"));
        assertFalse(Timestamps.isTimestamp("2021-02-30T00:00:00Z"));
        assertFalse(Timestamps.isTimestamp("Thursday"));
        assertThrows(IllegalArgumentException.class, () -> Timestamps.toTimestamp("2021-02-30T00:00:00Z"));
    }
}
