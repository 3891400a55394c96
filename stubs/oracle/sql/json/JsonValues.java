// Part of the stand-in for the vendor JDBC driver's oracle.sql.json package: the values of the JSON
// model, and their conversion to and from the jakarta.json API, which reads and writes JSON text.
package oracle.sql.json;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;

final class JsonValues {

    static final OracleJsonValue NULL = new Literal(OracleJsonValue.OracleJsonType.NULL);

    static final OracleJsonValue TRUE = new Literal(OracleJsonValue.OracleJsonType.TRUE);

    static final OracleJsonValue FALSE = new Literal(OracleJsonValue.OracleJsonType.FALSE);

    private JsonValues() {
    }

    /**
     * The value of the jakarta.json model in this one. Whole numbers keep int or long as their
     * target type when they fit.
     */
    static OracleJsonValue fromJakarta(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            ObjectValue object = new ObjectValue();
            for (Map.Entry<String, JsonValue> member : ((JsonObject) value).entrySet()) {
                object.put(member.getKey(), fromJakarta(member.getValue()));
            }
            return object;
        case ARRAY:
            ArrayValue array = new ArrayValue();
            for (JsonValue element : (JsonArray) value) {
                array.add(fromJakarta(element));
            }
            return array;
        case STRING:
            return new StringValue(((JsonString) value).getString());
        case NUMBER:
            JsonNumber number = (JsonNumber) value;
            BigDecimal decimal = number.bigDecimalValue();
            OracleJsonDecimal.TargetType target = null;
            if (number.isIntegral()) {
                BigInteger whole = number.bigIntegerValue();
                if (whole.bitLength() < 32) {
                    target = OracleJsonDecimal.TargetType.INT;
                } else if (whole.bitLength() < 64) {
                    target = OracleJsonDecimal.TargetType.LONG;
                }
            }
            return new DecimalValue(decimal, target);
        case TRUE:
            return TRUE;
        case FALSE:
            return FALSE;
        default:
            return NULL;
        }
    }

    /**
     * This model's value in the jakarta.json one; binary values, dates, timestamps and intervals
     * become strings.
     */
    static JsonValue toJakarta(OracleJsonValue value) {
        switch (value.getOracleJsonType()) {
        case OBJECT:
            JsonObjectBuilder object = Json.createObjectBuilder();
            for (Map.Entry<String, OracleJsonValue> member : value.asJsonObject().entrySet()) {
                object.add(member.getKey(), toJakarta(member.getValue()));
            }
            return object.build();
        case ARRAY:
            JsonArrayBuilder array = Json.createArrayBuilder();
            for (OracleJsonValue element : (OracleJsonArray) value) {
                array.add(toJakarta(element));
            }
            return array.build();
        case DECIMAL:
            return Json.createValue(value.asJsonDecimal().bigDecimalValue());
        case DOUBLE:
        case FLOAT:
            double d = value.asJsonNumber().doubleValue();
            return Double.isFinite(d) ? Json.createValue(d) : Json.createValue(Double.toString(d));
        case TRUE:
            return JsonValue.TRUE;
        case FALSE:
            return JsonValue.FALSE;
        case NULL:
            return JsonValue.NULL;
        default:
            return Json.createValue(((Scalar) value).text());
        }
    }

    static String text(OracleJsonValue value) {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = Json.createWriter(out)) {
            writer.write(toJakarta(value));
        }
        return out.toString();
    }

    /**
     * Common part of the scalar values: the text form, equality by value and JSON text.
     */
    abstract static class Scalar implements OracleJsonValue {

        private final OracleJsonType type;

        Scalar(OracleJsonType type) {
            this.type = type;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return type;
        }

        abstract Object value();

        String text() {
            return String.valueOf(value());
        }

        public String getString() {
            return text();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Scalar && type == ((Scalar) other).type
                    && Objects.deepEquals(value(), ((Scalar) other).value());
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value());
        }

        @Override
        public String toString() {
            return JsonValues.text(this);
        }
    }

    static final class Literal extends Scalar {

        Literal(OracleJsonType type) {
            super(type);
        }

        @Override
        Object value() {
            return getOracleJsonType();
        }

        @Override
        String text() {
            return getOracleJsonType().name().toLowerCase();
        }
    }

    static final class StringValue extends Held<String> implements OracleJsonString {

        StringValue(String value) {
            super(OracleJsonType.STRING, value);
        }

        @Override
        public String getString() {
            return value;
        }
    }

    abstract static class NumberValue extends Scalar implements OracleJsonNumber {

        NumberValue(OracleJsonType type) {
            super(type);
        }

        @Override
        public int intValue() {
            return bigDecimalValue().intValue();
        }

        @Override
        public long longValue() {
            return bigDecimalValue().longValue();
        }

        @Override
        public double doubleValue() {
            return bigDecimalValue().doubleValue();
        }
    }

    static final class DecimalValue extends NumberValue implements OracleJsonDecimal {

        private final BigDecimal value;

        private final TargetType target;

        DecimalValue(BigDecimal value, TargetType target) {
            super(OracleJsonType.DECIMAL);
            this.value = value;
            this.target = target;
        }

        @Override
        Object value() {
            return value;
        }

        @Override
        String text() {
            return value.toString();
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return value;
        }

        @Override
        public TargetType getTargetType() {
            return target;
        }
    }

    static final class DoubleValue extends NumberValue implements OracleJsonDouble {

        private final double value;

        DoubleValue(double value) {
            super(OracleJsonType.DOUBLE);
            this.value = value;
        }

        @Override
        Object value() {
            return value;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return BigDecimal.valueOf(value);
        }
    }

    static final class FloatValue extends NumberValue implements OracleJsonFloat {

        private final float value;

        FloatValue(float value) {
            super(OracleJsonType.FLOAT);
            this.value = value;
        }

        @Override
        Object value() {
            return value;
        }

        @Override
        public float floatValue() {
            return value;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return new BigDecimal(Float.toString(value));
        }
    }

    static final class BinaryValue extends Scalar implements OracleJsonBinary {

        private final byte[] value;

        private final boolean id;

        BinaryValue(byte[] value, boolean id) {
            super(OracleJsonType.BINARY);
            this.value = value;
            this.id = id;
        }

        @Override
        Object value() {
            return value;
        }

        @Override
        String text() {
            StringBuilder hex = new StringBuilder(value.length * 2);
            for (byte b : value) {
                hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                hex.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            return hex.toString();
        }

        @Override
        public byte[] getBytes() {
            return value.clone();
        }

        @Override
        public boolean isId() {
            return id;
        }
    }

    /**
     * A scalar that is one object of Java's.
     */
    abstract static class Held<T> extends Scalar {

        final T value;

        Held(OracleJsonType type, T value) {
            super(type);
            this.value = value;
        }

        @Override
        Object value() {
            return value;
        }
    }

    static final class DateValue extends Held<LocalDateTime> implements OracleJsonDate, OracleJsonTimestamp {

        DateValue(OracleJsonType type, LocalDateTime value) {
            super(type, value);
        }

        @Override
        public LocalDateTime getLocalDateTime() {
            return value;
        }
    }

    static final class TimestampTZValue extends Held<OffsetDateTime> implements OracleJsonTimestampTZ {

        TimestampTZValue(OffsetDateTime value) {
            super(OracleJsonType.TIMESTAMPTZ, value);
        }

        @Override
        public OffsetDateTime getOffsetDateTime() {
            return value;
        }
    }

    static final class IntervalDSValue extends Held<Duration> implements OracleJsonIntervalDS {

        IntervalDSValue(Duration value) {
            super(OracleJsonType.INTERVALDS, value);
        }
    }

    static final class IntervalYMValue extends Held<Period> implements OracleJsonIntervalYM {

        IntervalYMValue(Period value) {
            super(OracleJsonType.INTERVALYM, value);
        }
    }

    static final class ObjectValue extends LinkedHashMap<String, OracleJsonValue> implements OracleJsonObject {

        private static final long serialVersionUID = 1L;

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.OBJECT;
        }

        @Override
        public String getString(String key) {
            return get(key).asJsonString().getString();
        }

        @Override
        public OracleJsonValue put(String key, String value) {
            return put(key, (OracleJsonValue) new StringValue(value));
        }

        @Override
        public String toString() {
            return JsonValues.text(this);
        }
    }

    static final class ArrayValue extends ArrayList<OracleJsonValue> implements OracleJsonArray {

        private static final long serialVersionUID = 1L;

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.ARRAY;
        }

        @Override
        public String toString() {
            return JsonValues.text(this);
        }
    }
}
