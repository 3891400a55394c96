// Part of the stand-in for the vendor JDBC driver's oracle.sql.json package: the binary form of the
// JSON model that this stand-in stores in binary columns.
package oracle.sql.json;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.util.Map;

/**
 * The bytes 0xFF 'J' 'Z', a format version, then the value: a tag byte and its content. Texts and
 * byte strings are prefixed with their length; objects and arrays with their member count.
 */
final class BinaryJson {

    private static final byte[] MAGIC = { (byte) 0xFF, 'J', 'Z' };

    private static final byte VERSION = 1;

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, STRING = 3, DECIMAL = 4, DOUBLE = 5, FLOAT = 6,
            BINARY = 7, ID = 8, DATE = 9, TIMESTAMP = 10, TIMESTAMPTZ = 11, INTERVALDS = 12, INTERVALYM = 13,
            OBJECT = 14, ARRAY = 15;

    private BinaryJson() {
    }

    /**
     * These bytes follow this stub's own tagged layout, with 8-byte lengths and counts, not the
     * OSON encoding that the driver produces and the database stores.
     */
    static byte[] encode(OracleJsonValue value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, MAGIC.length);
        out.write(VERSION);
        write(out, value);
        return out.toByteArray();
    }

    static OracleJsonValue decode(ByteBuffer in) {
        try {
            for (byte b : MAGIC) {
                if (in.get() != b) {
                    throw new OracleJsonException("Not binary JSON");
                }
            }
            if (in.get() != VERSION) {
                throw new OracleJsonException("Unknown binary JSON version");
            }
            return read(in);
        } catch (BufferUnderflowException e) {
            throw new OracleJsonException("Truncated binary JSON", e);
        }
    }

    private static void write(ByteArrayOutputStream out, OracleJsonValue value) {
        switch (value.getOracleJsonType()) {
        case NULL:
            out.write(NULL);
            break;
        case TRUE:
            out.write(TRUE);
            break;
        case FALSE:
            out.write(FALSE);
            break;
        case STRING:
            out.write(STRING);
            writeText(out, value.asJsonString().getString());
            break;
        case DECIMAL:
            OracleJsonDecimal decimal = value.asJsonDecimal();
            out.write(DECIMAL);
            out.write(decimal.getTargetType() == null ? 0 : decimal.getTargetType().ordinal() + 1);
            writeText(out, decimal.bigDecimalValue().toString());
            break;
        case DOUBLE:
            out.write(DOUBLE);
            writeLong(out, Double.doubleToLongBits(value.asJsonDouble().doubleValue()));
            break;
        case FLOAT:
            out.write(FLOAT);
            writeLong(out, Float.floatToIntBits(value.asJsonFloat().floatValue()));
            break;
        case BINARY:
            OracleJsonBinary binary = value.asJsonBinary();
            out.write(binary.isId() ? ID : BINARY);
            writeBytes(out, binary.getBytes());
            break;
        case DATE:
            out.write(DATE);
            writeText(out, value.asJsonDate().getLocalDateTime().toString());
            break;
        case TIMESTAMP:
            out.write(TIMESTAMP);
            writeText(out, value.asJsonTimestamp().getLocalDateTime().toString());
            break;
        case TIMESTAMPTZ:
            out.write(TIMESTAMPTZ);
            writeText(out, value.asJsonTimestampTZ().getOffsetDateTime().toString());
            break;
        case INTERVALDS:
            out.write(INTERVALDS);
            writeText(out, value.asJsonIntervalDS().getString());
            break;
        case INTERVALYM:
            out.write(INTERVALYM);
            writeText(out, value.asJsonIntervalYM().getString());
            break;
        case OBJECT:
            out.write(OBJECT);
            writeLong(out, value.asJsonObject().size());
            for (Map.Entry<String, OracleJsonValue> member : value.asJsonObject().entrySet()) {
                writeText(out, member.getKey());
                write(out, member.getValue());
            }
            break;
        case ARRAY:
            out.write(ARRAY);
            writeLong(out, ((OracleJsonArray) value).size());
            for (OracleJsonValue element : (OracleJsonArray) value) {
                write(out, element);
            }
            break;
        default:
            throw new OracleJsonException("Cannot write " + value.getOracleJsonType());
        }
    }

    private static OracleJsonValue read(ByteBuffer in) {
        byte tag = in.get();
        switch (tag) {
        case NULL:
            return JsonValues.NULL;
        case TRUE:
            return JsonValues.TRUE;
        case FALSE:
            return JsonValues.FALSE;
        case STRING:
            return new JsonValues.StringValue(readText(in));
        case DECIMAL:
            int target = in.get();
            return new JsonValues.DecimalValue(new BigDecimal(readText(in)),
                    target == 0 ? null : OracleJsonDecimal.TargetType.values()[target - 1]);
        case DOUBLE:
            return new JsonValues.DoubleValue(Double.longBitsToDouble(in.getLong()));
        case FLOAT:
            return new JsonValues.FloatValue(Float.intBitsToFloat((int) in.getLong()));
        case BINARY:
        case ID:
            return new JsonValues.BinaryValue(readBytes(in), tag == ID);
        case DATE:
            return new JsonValues.DateValue(OracleJsonValue.OracleJsonType.DATE, LocalDateTime.parse(readText(in)));
        case TIMESTAMP:
            return new JsonValues.DateValue(OracleJsonValue.OracleJsonType.TIMESTAMP,
                    LocalDateTime.parse(readText(in)));
        case TIMESTAMPTZ:
            return new JsonValues.TimestampTZValue(OffsetDateTime.parse(readText(in)));
        case INTERVALDS:
            return new JsonValues.IntervalDSValue(Duration.parse(readText(in)));
        case INTERVALYM:
            return new JsonValues.IntervalYMValue(Period.parse(readText(in)));
        case OBJECT:
            JsonValues.ObjectValue object = new JsonValues.ObjectValue();
            for (long i = in.getLong(); i > 0; i--) {
                String key = readText(in);
                object.put(key, read(in));
            }
            return object;
        case ARRAY:
            JsonValues.ArrayValue array = new JsonValues.ArrayValue();
            for (long i = in.getLong(); i > 0; i--) {
                array.add(read(in));
            }
            return array;
        default:
            throw new OracleJsonException("Bad binary JSON tag " + tag);
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        out.write(ByteBuffer.allocate(Long.BYTES).putLong(value).array(), 0, Long.BYTES);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeLong(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        writeBytes(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBytes(ByteBuffer in) {
        long length = in.getLong();
        if (length < 0 || length > in.remaining()) {
            throw new OracleJsonException("Truncated binary JSON");
        }
        byte[] bytes = new byte[(int) length];
        in.get(bytes);
        return bytes;
    }

    private static String readText(ByteBuffer in) {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
