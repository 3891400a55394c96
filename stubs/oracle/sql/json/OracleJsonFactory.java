// Stand-in for the vendor JDBC driver's OracleJsonFactory: only the members this program calls.
package oracle.sql.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonReader;

import oracle.jdbc.driver.json.binary.OsonParserImpl;

/**
 * Makes JSON values, parsers and generators. JSON text is read by the jakarta.json API; the binary
 * form is this stand-in's own (see {@link BinaryJson}), starting with the bytes 0xFF 'J' 'Z'.
 */
public class OracleJsonFactory {

    public OracleJsonFactory() {
    }

    public OracleJsonValue createJsonTextValue(Reader reader) {
        try (JsonReader json = Json.createReader(reader)) {
            return JsonValues.fromJakarta(json.readValue());
        } catch (JsonException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    public OracleJsonValue createJsonTextValue(InputStream in) {
        try (JsonReader json = Json.createReader(in)) {
            return JsonValues.fromJakarta(json.readValue());
        } catch (JsonException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    public OracleJsonValue createJsonBinaryValue(ByteBuffer buffer) {
        // Only bytes in BinaryJson's layout are read here; the driver's factory reads the
        // database's OSON encoding.
        return BinaryJson.decode(buffer);
    }

    public OracleJsonParser createJsonTextParser(Reader reader) {
        return new TextParser(new OsonParserImpl(createJsonTextValue(reader)));
    }

    public OracleJsonParser createJsonBinaryParser(ByteBuffer buffer) {
        return new OsonParserImpl(createJsonBinaryValue(buffer));
    }

    public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
        return new BinaryGenerator(out);
    }

    public OracleJsonString createString(String value) {
        return new JsonValues.StringValue(value);
    }

    public OracleJsonDecimal createDecimal(int value) {
        return new JsonValues.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.INT);
    }

    public OracleJsonDecimal createDecimal(long value) {
        return new JsonValues.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.LONG);
    }

    public OracleJsonDecimal createDecimal(BigDecimal value) {
        return new JsonValues.DecimalValue(value, OracleJsonDecimal.TargetType.DECIMAL);
    }

    public OracleJsonDouble createDouble(double value) {
        return new JsonValues.DoubleValue(value);
    }

    public OracleJsonBinary createBinary(byte[] value) {
        return new JsonValues.BinaryValue(value.clone(), false);
    }

    public OracleJsonValue createBoolean(boolean value) {
        return value ? JsonValues.TRUE : JsonValues.FALSE;
    }

    public OracleJsonTimestampTZ createTimestampTZ(OffsetDateTime value) {
        return new JsonValues.TimestampTZValue(value);
    }

    /**
     * The parser of JSON text: the events of the parsed value.
     */
    private static final class TextParser implements OracleJsonParser {

        private final OracleJsonParser events;

        TextParser(OracleJsonParser events) {
            this.events = events;
        }

        @Override
        public Event next() {
            return events.next();
        }

        @Override
        public String getString() {
            return events.getString();
        }

        @Override
        public OracleJsonValue getValue() {
            return events.getValue();
        }

        @Override
        public double getDouble() {
            return events.getDouble();
        }

        @Override
        public LocalDateTime getLocalDateTime() {
            return events.getLocalDateTime();
        }

        @Override
        public OffsetDateTime getOffsetDateTime() {
            return events.getOffsetDateTime();
        }

        @Override
        public void skipObject() {
            events.skipObject();
        }

        @Override
        public void skipArray() {
            events.skipArray();
        }

        @Override
        public void close() {
            events.close();
        }
    }
}
