// Stand-in for the vendor JDBC driver's OracleJsonValue: only the members this program calls.
package oracle.sql.json;

/**
 * A JSON value of the driver's JSON model, which beside the JSON types has binary values, dates,
 * timestamps and intervals.
 */
public interface OracleJsonValue {

    /** The JSON null. */
    OracleJsonValue NULL = JsonValues.NULL;

    /**
     * The kinds of values.
     */
    enum OracleJsonType {
        STRING, DECIMAL, DOUBLE, FLOAT, TRUE, FALSE, NULL, ARRAY, OBJECT, BINARY, DATE, TIMESTAMP, TIMESTAMPTZ,
        INTERVALDS, INTERVALYM
    }

    OracleJsonType getOracleJsonType();

    /**
     * This value as the given type of the jakarta.json API (JsonValue, JsonObject, ...); the
     * driver's own scalar types become JSON strings.
     */
    default <T> T wrap(Class<T> type) {
        return type.cast(JsonValues.toJakarta(this));
    }

    default OracleJsonObject asJsonObject() {
        return (OracleJsonObject) this;
    }

    default OracleJsonString asJsonString() {
        return (OracleJsonString) this;
    }

    default OracleJsonNumber asJsonNumber() {
        return (OracleJsonNumber) this;
    }

    default OracleJsonDecimal asJsonDecimal() {
        return (OracleJsonDecimal) this;
    }

    default OracleJsonDouble asJsonDouble() {
        return (OracleJsonDouble) this;
    }

    default OracleJsonFloat asJsonFloat() {
        return (OracleJsonFloat) this;
    }

    default OracleJsonBinary asJsonBinary() {
        return (OracleJsonBinary) this;
    }

    default OracleJsonDate asJsonDate() {
        return (OracleJsonDate) this;
    }

    default OracleJsonTimestamp asJsonTimestamp() {
        return (OracleJsonTimestamp) this;
    }

    default OracleJsonTimestampTZ asJsonTimestampTZ() {
        return (OracleJsonTimestampTZ) this;
    }

    default OracleJsonIntervalDS asJsonIntervalDS() {
        return (OracleJsonIntervalDS) this;
    }

    default OracleJsonIntervalYM asJsonIntervalYM() {
        return (OracleJsonIntervalYM) this;
    }
}
