/*
 * Adapts any Readable to Jackson's streaming parser and hands out its tokens as JSONToken objects,
 * one at a time, through an iterator. hasNext reads one token ahead into the next field by calling
 * advance, and next returns that token and clears the field. Jackson's failures become
 * JSONIOExceptionImpl, except a premature end, which becomes a JSONParserEOFException naming the
 * missing closer.
 */
package oracle.dbtools.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonEOFException;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.NoSuchElementException;

import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Reads JSON text as {@link JSONToken tokens}, with the streaming parser of
 * Jackson. Numbers are read as {@link java.math.BigDecimal}, so no precision
 * is lost. Several documents in a row are read one after the other; empty text
 * gives no tokens. Text that ends inside an object or array raises a
 * {@link JSONParserEOFException}.
 */
public class JSONReaderImpl implements JSONReader {

    /**
     * Creates a reader.
     *
     * @param source the JSON text
     */
    public JSONReaderImpl(Readable source) {
        try {
            // Sources that are not already a Reader are wrapped by reader(source) so that Jackson
            // can pull characters from them.
            this.parser = FACTORY.createParser(reader(source));
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }

    @Override
    public boolean hasNext() {
        // Parsing happens only while the lookahead is empty, so calling hasNext repeatedly does
        // not skip tokens.
        if (next == null) {
            next = advance();
        }
        return next != null;
    }

    @Override
    public JSONToken next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final JSONToken token = next;
        // Clearing the lookahead makes the following hasNext call parse a fresh token.
        next = null;
        return token;
    }

    private JSONToken advance() {
        try {
            final JsonToken token = parser.nextToken();
            // A null from nextToken means the input is exhausted, so hasNext reports false.
            if (token == null) {
                return null;
            }
            switch (token) {
            case START_OBJECT:
                return JSONTokenImpl.startObject();
            case END_OBJECT:
                return JSONTokenImpl.endObject();
            case START_ARRAY:
                return JSONTokenImpl.startArray();
            case END_ARRAY:
                return JSONTokenImpl.endArray();
            case FIELD_NAME:
                return JSONTokenImpl.propertyName(parser.currentName());
            case VALUE_STRING:
                return JSONTokenImpl.stringValue(parser.getText());
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Integers and fractions both become BigDecimal, so 0.1 stays exactly 0.1 rather
                // than the nearest double.
                return JSONTokenImpl.numericValue(parser.getDecimalValue());
            case VALUE_TRUE:
                return JSONTokenImpl.trueValue();
            case VALUE_FALSE:
                return JSONTokenImpl.falseValue();
            case VALUE_NULL:
                return JSONTokenImpl.nullValue();
            default:
                throw new JSONIOExceptionImpl("Unexpected JSON token: " + token, null);
            }
        } catch (JsonEOFException e) {
            // the text ended inside an object or array
            throw JSONParser.eof(parser.getParsingContext().inObject() ? "}" : parser.getParsingContext().inArray() ? "]" : "value");
        } catch (JsonProcessingException e) {
            // JsonEOFException extends JsonProcessingException, so it must be caught first;
            // getOriginalMessage leaves out Jackson's location suffix.
            throw new JSONIOExceptionImpl(e.getOriginalMessage(), e);
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
    }

    private static Reader reader(final Readable source) {
        if (source instanceof Reader) {
            return (Reader) source;
        }
        // The adapter's read fills the requested slice of cbuf directly, and close reaches the
        // source only when it is AutoCloseable.
        return new Reader() {
            @Override
            public void close() throws IOException {
                if (source instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) source).close();
                    } catch (IOException | RuntimeException e) {
                        // Reader.close may throw only IOException, so other checked exceptions are
                        // wrapped in one.
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                // The wrapped buffer limits writing to cbuf[off, off+len); the source returns a
                // count, or -1 at the end, as Reader.read does.
                return source.read(CharBuffer.wrap(cbuf, off, len));
            }
        };
    }

    /**
     * Lookahead token; null when none has been read or the input is exhausted.
     */
    private JSONToken next;
    private final JsonParser parser;

    private static final JsonFactory FACTORY = new JsonFactory();
}
