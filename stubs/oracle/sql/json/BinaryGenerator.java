// Part of the stand-in for the vendor JDBC driver's oracle.sql.json package: the generator of binary
// JSON.
package oracle.sql.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the value from the calls and writes its binary form to the stream on close.
 */
final class BinaryGenerator implements OracleJsonGenerator {

    private final OutputStream out;

    private final Deque<OracleJsonValue> open = new ArrayDeque<>();

    private String key;

    private OracleJsonValue root;

    BinaryGenerator(OutputStream out) {
        this.out = out;
    }

    private OracleJsonGenerator add(OracleJsonValue value) {
        OracleJsonValue container = open.peek();
        if (container == null) {
            if (root != null) {
                throw new OracleJsonException("A value was already written");
            }
            root = value;
        } else if (container instanceof JsonValues.ObjectValue) {
            if (key == null) {
                throw new OracleJsonException("A member of an object needs a key");
            }
            ((JsonValues.ObjectValue) container).put(key, value);
            key = null;
        } else {
            ((JsonValues.ArrayValue) container).add(value);
        }
        return this;
    }

    private OracleJsonGenerator start(OracleJsonValue container) {
        add(container);
        open.push(container);
        return this;
    }

    @Override
    public OracleJsonGenerator writeStartObject() {
        return start(new JsonValues.ObjectValue());
    }

    @Override
    public OracleJsonGenerator writeStartArray() {
        return start(new JsonValues.ArrayValue());
    }

    @Override
    public OracleJsonGenerator writeKey(String key) {
        if (!(open.peek() instanceof JsonValues.ObjectValue)) {
            throw new OracleJsonException("A key is written only inside an object");
        }
        this.key = key;
        return this;
    }

    @Override
    public OracleJsonGenerator writeEnd() {
        if (open.isEmpty()) {
            throw new OracleJsonException("No object or array to end");
        }
        open.pop();
        key = null;
        return this;
    }

    @Override
    public OracleJsonGenerator write(String value) {
        return add(new JsonValues.StringValue(value));
    }

    @Override
    public OracleJsonGenerator write(int value) {
        return add(new JsonValues.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.INT));
    }

    @Override
    public OracleJsonGenerator write(long value) {
        return add(new JsonValues.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.LONG));
    }

    @Override
    public OracleJsonGenerator write(double value) {
        return add(new JsonValues.DoubleValue(value));
    }

    @Override
    public OracleJsonGenerator write(BigDecimal value) {
        return add(new JsonValues.DecimalValue(value, OracleJsonDecimal.TargetType.DECIMAL));
    }

    @Override
    public OracleJsonGenerator write(boolean value) {
        return add(value ? JsonValues.TRUE : JsonValues.FALSE);
    }

    @Override
    public OracleJsonGenerator write(byte[] value) {
        return add(new JsonValues.BinaryValue(value.clone(), false));
    }

    @Override
    public OracleJsonGenerator write(OffsetDateTime value) {
        return add(new JsonValues.TimestampTZValue(value));
    }

    @Override
    public OracleJsonGenerator writeId(byte[] value) {
        return add(new JsonValues.BinaryValue(value.clone(), true));
    }

    @Override
    public OracleJsonGenerator writeNull() {
        return add(JsonValues.NULL);
    }

    @Override
    public void close() {
        if (!open.isEmpty() || root == null) {
            throw new OracleJsonException("The JSON value is not complete");
        }
        try {
            // The whole value is encoded only here, on close, in the layout of BinaryJson that
            // this stub alone reads back; the driver's generator writes the database's own OSON
            // encoding instead.
            out.write(BinaryJson.encode(root));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
