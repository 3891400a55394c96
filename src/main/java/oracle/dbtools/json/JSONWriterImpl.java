/*
 * Writes JSON text straight to an Appendable, keeping a stack of NodeState entries, one for each
 * open array or object, so that commas appear only between siblings. Each value, property name or
 * nested container first checks the innermost node's hasPrevious flag to decide on a comma. Once
 * the item is complete, it sets that flag on whichever node is then on top. graftChildren lets a
 * caller merge a nested object's members into the open object: the next startObject and its
 * matching endObject are swallowed instead of written.
 */
package oracle.dbtools.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

class JSONWriterImpl
    implements JSONWriter {
    
    public JSONWriterImpl(Appendable stream) {
        super();
        this.stream = stream;
    }
    
    @Override
    public JSONWriter append(JSONToken token) throws JSONIOException {
        switch(token.type()) {
        case START_ARRAY:
            return startArray();
        case END_ARRAY:
            return endArray();
        case START_OBJECT:
            return startObject();
        case END_OBJECT:
            return endObject();
        case PROPERTY_NAME:
            return propertyName(token.propertyName());
        case NULL_VALUE:
            return nullValue();
        case BOOLEAN_VALUE:
            return value(Boolean.valueOf(token.booleanValue()));
        case STRING_VALUE:
            return value(token.stringValue());
        case NUMERIC_VALUE:
            return value(token.numberValue());
        default:
        }
        throw new IllegalStateException();
    }
    
    /**
     * Only a Closeable stream is closed; for any other stream this does nothing.
     */
    public void close() throws java.io.IOException {
        if (this.stream instanceof Closeable) {
            ((Closeable)this.stream).close();
        }
    }
    
    @Override
    public JSONWriter endArray() {
        // With no open node nothing is written, so an unmatched endArray at top level is ignored.
        if (! this.state.isEmpty()) {
            NodeState openNode = this.state.peek();
            // The start of this grafted child array was swallowed, so its end is swallowed too.
            // skipChildNodePush is re-armed so the next child array is grafted as well.
            if (openNode.type == NodeState.Type.ARRAY && openNode.skipChildNodePop) {
                openNode.skipChildNodePop = false;
                openNode.skipChildNodePush = true;
            } else {
                // The top node is popped whatever its type. hasPrevious(true) then marks the
                // parent, now on top, so its next sibling gets a comma.
                this.state.pop();
                _closeArray();
                hasPrevious(true);
            }
        }
        return this;
    }
    
    @Override
    public JSONWriter endObject() throws JSONIOException {
        if (! this.state.isEmpty()) {
            NodeState openNode = this.state.peek();
            // Graft example: after {"a":1 and graftChildren(true), startObject writes nothing.
            // propertyName("b") sees the outer node's hasPrevious and writes ,"b":, and value(2)
            // writes 2. This endObject then writes nothing, giving {"a":1,"b":2} once the outer
            // object closes. The flag is re-armed, so later child objects keep merging until
            // graftChildren(false).
            if (openNode.type == NodeState.Type.OBJECT && openNode.skipChildNodePop) {
                openNode.skipChildNodePop = false;
                openNode.skipChildNodePush = true;
            } else {
                this.state.pop();
                _closeBrace();
                hasPrevious(true);
            }
        }
        return this;
    }
    
    /**
     * Only Flushable streams are flushed; an IOException is rethrown through
     * JSONIOExceptionImpl.wrap.
     */
    public void flush() {
        if (this.stream instanceof Flushable) {
            try {
                ((Flushable)this.stream).flush();
            } catch (IOException e) {
                throw JSONIOExceptionImpl.wrap(e);
            }
        }
    }
    
    @Override
    public JSONWriter nullValue() throws JSONIOException {
        _nullValue();
        return this;
    }
    
    /**
     * A null value writes "name":null.
     */
    public JSONWriter property(String name, CharSequence value) throws JSONIOException {
        propertyName(name); value(value);
        return this;
    }
    
    @Override
    public JSONWriter propertyName(String name)
        throws JSONIOException {
        // A property name takes the member's comma and clears hasPrevious, so the value that
        // follows writes none and then sets the flag back to true.
        checkForPrevious(false);
        // _colon also writes the closing quote, so these three calls produce "name": with the name
        // escaped by JSONEncoder.
        _quote(); _escape(name); _colon();
        return this;
    }
    
    @Override
    public JSONWriter startArray() {
        if (!this.state.isEmpty()) {
            NodeState openNode = this.state.peek();
            // An armed graft is consumed: no bracket is written, and skipChildNodePop tells
            // endArray to swallow the matching end.
            if (openNode.type == NodeState.Type.ARRAY && openNode.skipChildNodePush) {
                openNode.skipChildNodePush = false;
                openNode.skipChildNodePop = true;
                return this;
            }
            // The comma for a nested container is written here; the parent's hasPrevious is only
            // set when the container ends.
            if (openNode.hasPrevious)
                _comma();
        }
        _openArray();
        this.state.push(new NodeState(NodeState.Type.ARRAY));
        return this;
    }
    
    @Override
    public JSONWriter startObject() throws JSONIOException {
        if (!this.state.isEmpty()) {
            NodeState openNode = this.state.peek();
            // Same graft check as startArray, for objects; this is the path graftChildren arms.
            if (openNode.type == NodeState.Type.OBJECT && openNode.skipChildNodePush) {
                openNode.skipChildNodePush = false;
                openNode.skipChildNodePop = true;
                return this;
            }
            if (openNode.hasPrevious)
                _comma();
        }
        _openBrace();
        this.state.push(new NodeState(NodeState.Type.OBJECT));
        return this;
    }
    
    /**
     * Has an effect only when the innermost node is an object; on an array, or with nothing open,
     * the call does nothing.
     */
    public JSONWriter graftChildren(boolean setting) {
        if (!this.state.isEmpty()) {
            NodeState openNode = this.state.peek();
            if (openNode.type == NodeState.Type.OBJECT) {
                openNode.skipChildNodePush = setting;
                openNode.skipChildNodePop = false;
            }
        }
        return this;
    }
    
    @Override
    public JSONWriter value(Boolean value)
        throws JSONIOException {
        if(value == null) {
            _nullValue();
        } else {
            // Booleans are written unquoted as the literals true or false.
            _value(string(value.booleanValue()));
        }
        return this;
    }
    
    @Override
    public JSONWriter value(CharSequence value)
        throws JSONIOException {
        if (value == null) {
            _nullValue();
        } else {
            // The builder is sized for the escaped text plus the two surrounding quotes.
            CharSequence   encoded = JSONEncoder.encode(value);
            StringBuilder  quoted  = new StringBuilder(encoded.length() + 2);
            quoted.append(QUOTE);
            quoted.append(encoded);
            quoted.append(QUOTE);
            _value(quoted);
        }
        return this;
    }
    
    @Override
    public JSONWriter value(Number value)
        throws JSONIOException {
        if(value == null) {
            _nullValue();
        } else {
            String text = string(value);
            _value(text);
        }
        return this;
    }
    
    @Override
    public JSONWriter value(Readable value)
        throws JSONIOException {
        if(value == null) {
            _nullValue();
        } else {
            // As in the CharSequence overload, except that the encoder reads the content from the
            // Readable.
            CharSequence   encoded = JSONEncoder.encode(value);
            StringBuilder  quoted  = new StringBuilder(encoded.length() + 2);
            quoted.append(QUOTE);
            quoted.append(encoded);
            quoted.append(QUOTE);
            _value(quoted);
        }
        return this;
    }
    
    private void _closeArray() {
        print("]");
    }
    
    private void _closeBrace() {
        print("}");
    }
    
    // closes the property name quote and separates it from the value
    private void _colon() {
        print("\":");
    }
    
    private void _comma() {
        print(",");
    }
    
    private void _escape(CharSequence value) {
        print(JSONEncoder.encode(value));
    }
    
    private void _null() {
        print("null");
    }
    
    /**
     * A null value follows the same comma bookkeeping as any other value.
     */
    private void _nullValue() {
        checkForPrevious(true);
        _null();
        hasPrevious(true);
    }
    
    private void _openArray() {
        print("[");
    }
    
    private void _openBrace() {
        print("{");
    }
    
    private void _quote() {
        print(QUOTE);
    }
    
    /**
     * This is the shared path for scalars. The text is appended exactly as given, so strings must
     * already be quoted and escaped.
     */
    private void _value(CharSequence value) {
        checkForPrevious(true);
        if (value == null) {
            _null();
        } else {
            try {
                stream.append(value);
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }
        hasPrevious(true);
    }
    
    /**
     * At top level nothing is written, so consecutive top-level values get no separator.
     */
    private void checkForPrevious(boolean withinArray) {
        boolean doComma = false;
        if (! this.state.isEmpty()) {
            NodeState state = this.state.peek();
            if (state.hasPrevious) {
                doComma = true;
            }
        }
        if(doComma) {
            _comma();
            hasPrevious(false);
        }
    }
    
    /**
     * With no open node this does nothing.
     */
    private void hasPrevious(boolean value) {
        if (! this.state.isEmpty()) {
            this.state.peek().hasPrevious = value;
        }
    }
    
    private void print(CharSequence s) {
        try {
            stream.append(s);
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
    }
    
    private final String string(boolean value) {
        return value ? TRUE : FALSE;
    }
    
    // non-finite numbers are written as quoted strings
    private static String string(Number value) {
        // JSON has no literal for NaN or infinity, so quoting keeps the output parseable. For
        // example, Double.NaN becomes the PrimitiveTypes text wrapped in double quotes.
        boolean quote = false;
        String text = PrimitiveTypes.string(value);
        if (value != null) {
            double d = value.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                quote = true;
            }
        }
        if(quote) {
            text = "\"" + text + "\"";
        }
        return text;
    }
    
    /**
     * The innermost open container is at the head; an empty deque means the writer is at top
     * level.
     */
    private final Deque<NodeState>        state  = new ArrayDeque<NodeState>();
    private final Appendable              stream;
    
    private static final String
    TRUE  = "true",
    FALSE = "false",
    QUOTE = "\"";
    
    /**
     * The type decides which start and end methods honour this node's skip flags.
     */
    private static final class NodeState {
        NodeState(Type type) {
            super();
            this.type = type;
        }
        
        static enum Type {
            ARRAY,
            OBJECT
        }
        
        /**
         * hasPrevious: a child was written, so the next child needs a comma. skipChildNodePush:
         * the next start of the same kind is swallowed. skipChildNodePop: a swallowed start is
         * open, and its end must be swallowed too.
         */
        boolean hasPrevious = false, skipChildNodePush = false, skipChildNodePop = false;
        
        final Type type;
    }
}
