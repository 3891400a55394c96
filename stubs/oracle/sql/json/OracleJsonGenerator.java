// Stand-in for the vendor JDBC driver's OracleJsonGenerator: only the members this program calls.
package oracle.sql.json;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Writes a JSON value from a sequence of calls; inside an object, each value follows its key.
 */
public interface OracleJsonGenerator extends AutoCloseable {

    OracleJsonGenerator writeStartObject();

    OracleJsonGenerator writeStartArray();

    OracleJsonGenerator writeKey(String key);

    /**
     * Ends the current object or array.
     */
    OracleJsonGenerator writeEnd();

    OracleJsonGenerator write(String value);

    OracleJsonGenerator write(int value);

    OracleJsonGenerator write(long value);

    OracleJsonGenerator write(double value);

    OracleJsonGenerator write(BigDecimal value);

    OracleJsonGenerator write(boolean value);

    OracleJsonGenerator write(byte[] value);

    OracleJsonGenerator write(OffsetDateTime value);

    /**
     * Writes binary data that identifies a document.
     */
    OracleJsonGenerator writeId(byte[] value);

    OracleJsonGenerator writeNull();

    /**
     * Ends the output; a binary generator writes the value to its stream here.
     */
    @Override
    void close();
}
