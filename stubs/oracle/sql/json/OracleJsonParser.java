// Stand-in for the vendor JDBC driver's OracleJsonParser: only the members this program calls.
package oracle.sql.json;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Reads a JSON value as a sequence of events.
 */
public interface OracleJsonParser extends AutoCloseable {

    /**
     * The events of a value.
     */
    enum Event {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, KEY_NAME, VALUE_STRING, VALUE_DECIMAL, VALUE_DOUBLE,
        VALUE_FLOAT, VALUE_TRUE, VALUE_FALSE, VALUE_NULL, VALUE_BINARY, VALUE_DATE, VALUE_TIMESTAMP,
        VALUE_TIMESTAMPTZ, VALUE_INTERVALDS, VALUE_INTERVALYM
    }
    Event next();

    /**
     * The key of KEY_NAME, or the text of the current scalar value.
     */
    String getString();

    /**
     * The current value; after START_OBJECT or START_ARRAY, the whole container.
     */
    OracleJsonValue getValue();

    double getDouble();

    LocalDateTime getLocalDateTime();

    OffsetDateTime getOffsetDateTime();

    /**
     * Skips the rest of the current object, so the last event is its END_OBJECT.
     */
    void skipObject();

    /**
     * Skips the rest of the current array, so the last event is its END_ARRAY.
     */
    void skipArray();

    @Override
    void close();
}
