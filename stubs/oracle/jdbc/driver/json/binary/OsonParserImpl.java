// Stand-in for the vendor JDBC driver's binary JSON parser OsonParserImpl: only the members this program calls.
package oracle.jdbc.driver.json.binary;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

/**
 * The parser of binary JSON: gives the events of the decoded value, and can go straight to a member
 * of the outermost object and back to the start.
 */
public class OsonParserImpl implements OracleJsonParser {

    private final OracleJsonValue root;

    private final Deque<Frame> open = new ArrayDeque<>();

    private boolean started;

    private Event event;

    private String key;

    private OracleJsonValue current;

    public OsonParserImpl(OracleJsonValue root) {
        this.root = root;
    }

    /**
     * An open object or array and the members still to come.
     */
    private static final class Frame {

        final OracleJsonValue container;

        final Iterator<?> members;

        OracleJsonValue pending;

        Frame(OracleJsonValue container) {
            this.container = container;
            this.members = container instanceof OracleJsonArray ? ((OracleJsonArray) container).iterator()
                    : container.asJsonObject().entrySet().iterator();
        }

        boolean isObject() {
            return !(container instanceof OracleJsonArray);
        }
    }

    @Override
    public Event next() {
        if (!started) {
            started = true;
            return enter(root);
        }
        Frame frame = open.peek();
        if (frame == null) {
            throw new NoSuchElementException();
        }
        if (frame.pending != null) {
            OracleJsonValue value = frame.pending;
            frame.pending = null;
            return enter(value);
        }
        if (frame.members.hasNext()) {
            Object member = frame.members.next();
            if (frame.isObject()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, OracleJsonValue> entry = (Map.Entry<String, OracleJsonValue>) member;
                key = entry.getKey();
                frame.pending = entry.getValue();
                current = null;
                return event = Event.KEY_NAME;
            }
            return enter((OracleJsonValue) member);
        }
        open.pop();
        current = frame.container;
        return event = frame.isObject() ? Event.END_OBJECT : Event.END_ARRAY;
    }

    private Event enter(OracleJsonValue value) {
        current = value;
        switch (value.getOracleJsonType()) {
        case OBJECT:
            open.push(new Frame(value));
            return event = Event.START_OBJECT;
        case ARRAY:
            open.push(new Frame(value));
            return event = Event.START_ARRAY;
        case STRING:
            return event = Event.VALUE_STRING;
        case DECIMAL:
            return event = Event.VALUE_DECIMAL;
        case DOUBLE:
            return event = Event.VALUE_DOUBLE;
        case FLOAT:
            return event = Event.VALUE_FLOAT;
        case TRUE:
            return event = Event.VALUE_TRUE;
        case FALSE:
            return event = Event.VALUE_FALSE;
        case BINARY:
            return event = Event.VALUE_BINARY;
        case DATE:
            return event = Event.VALUE_DATE;
        case TIMESTAMP:
            return event = Event.VALUE_TIMESTAMP;
        case TIMESTAMPTZ:
            return event = Event.VALUE_TIMESTAMPTZ;
        case INTERVALDS:
            return event = Event.VALUE_INTERVALDS;
        case INTERVALYM:
            return event = Event.VALUE_INTERVALYM;
        default:
            return event = Event.VALUE_NULL;
        }
    }

    /**
     * Inside the outermost object, makes the next event the value of its member {@code name}.
     *
     * @return false, with the position unchanged, when the object has no such member
     */
    public boolean toEntry(String name) {
        if (open.size() != 1 || !open.peek().isObject()) {
            throw new OracleJsonException("toEntry is called inside the outermost object");
        }
        Frame frame = open.peek();
        OracleJsonValue value = frame.container.asJsonObject().get(name);
        if (value == null) {
            return false;
        }
        key = name;
        frame.pending = value;
        return true;
    }

    /**
     * Back to before the first event.
     */
    public void reset() {
        open.clear();
        started = false;
        event = null;
        key = null;
        current = null;
    }

    @Override
    public String getString() {
        if (event == Event.KEY_NAME) {
            return key;
        }
        if (current == null) {
            throw new IllegalStateException("No value at " + event);
        }
        switch (current.getOracleJsonType()) {
        case STRING:
            return current.asJsonString().getString();
        case BINARY:
            return current.asJsonBinary().getString();
        case DATE:
            return current.asJsonDate().getString();
        case TIMESTAMP:
            return current.asJsonTimestamp().getString();
        case TIMESTAMPTZ:
            return current.asJsonTimestampTZ().getString();
        case INTERVALDS:
            return current.asJsonIntervalDS().getString();
        case INTERVALYM:
            return current.asJsonIntervalYM().getString();
        default:
            return current.toString();
        }
    }

    @Override
    public OracleJsonValue getValue() {
        if (current == null) {
            throw new IllegalStateException("No value at " + event);
        }
        return current;
    }

    @Override
    public double getDouble() {
        return getValue().asJsonNumber().doubleValue();
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        OracleJsonValue value = getValue();
        switch (value.getOracleJsonType()) {
        case DATE:
            return value.asJsonDate().getLocalDateTime();
        case TIMESTAMP:
            return value.asJsonTimestamp().getLocalDateTime();
        default:
            return value.asJsonTimestampTZ().getOffsetDateTime().toLocalDateTime();
        }
    }

    @Override
    public OffsetDateTime getOffsetDateTime() {
        return getValue().asJsonTimestampTZ().getOffsetDateTime();
    }

    @Override
    public void skipObject() {
        skip(true);
    }

    @Override
    public void skipArray() {
        skip(false);
    }

    private void skip(boolean object) {
        Frame frame = open.peek();
        if (frame == null || frame.isObject() != object) {
            throw new IllegalStateException("Not inside " + (object ? "an object" : "an array"));
        }
        open.pop();
        current = frame.container;
        event = object ? Event.END_OBJECT : Event.END_ARRAY;
    }

    @Override
    public void close() {
        open.clear();
    }
}
