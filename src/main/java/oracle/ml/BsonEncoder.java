/*
 * Converts JSON text or in-memory BsonDocument trees into the binary RawBsonDocument form. JSON
 * text goes through a streaming parser whose events are replayed onto a BsonBinaryWriter, which
 * picks int32, int64 or double for each number. Document trees are written by two mutually
 * recursive methods, one for documents and one for values, and already-raw documents are piped
 * through unchanged. BSON library errors are logged and reported as a MongoSodaException carrying
 * the invalid-conversion message.
 */
package oracle.ml;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.logging.Logger;

import oracle.json.common.JsonFactoryProvider;

import org.bson.BSONException;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.io.ByteBufferBsonInput;

/**
 * Converts back and forth between JSON and BSON documents.
 */
public final class BsonEncoder {

    private static final Logger LOG =
        Logger.getLogger(
            BsonEncoder.class.getName());

    private BsonEncoder() {
        //dont instantiate 
    }

    /**
     * A raw input is returned as is, with no copy; any other document is serialized into a fresh
     * buffer and wrapped.
     */
    public static RawBsonDocument
        toRawBsonDocument(BsonDocument doc)
            throws MongoSodaException {
        try {
            if (doc instanceof RawBsonDocument)
                return (RawBsonDocument)doc;
            BasicOutputBuffer out = new BasicOutputBuffer();
            BsonBinaryWriter writer = new BsonBinaryWriter(out);
            encodeDocAsBson(doc, writer);
            // The writer is flushed before the bytes are read out, and the writer and buffer are
            // closed only after toByteArray has taken them.
            writer.flush();
            byte[] bytes = out.toByteArray();
            writer.close();
            out.close();
            return new RawBsonDocument(bytes);
        } catch (BSONException e) {
            // BSON library errors are logged in full but reach the caller only as the generic
            // invalid-conversion message.
            LOG.severe(MongoServer.renderException(e));
            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
    }

    /**
     * JSON syntax errors keep the parser's own message, while BSON writer errors become the
     * invalid-conversion message.
     */
    public static RawBsonDocument
        toRawBsonDocument(String jsonText, JsonFactoryProvider provider)
            throws MongoSodaException {
        try {
            StringReader sreader = new StringReader(jsonText);
            JsonParser parser =
                provider.getParserFactory().createParser(sreader);
            return new RawBsonDocument(convertJsonToBson(parser));
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        } catch (BSONException e) {
            LOG.severe(MongoServer.renderException(e));
            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }

    }

    /**
     * Replays each parser event onto a binary writer, so the BSON nesting mirrors the JSON
     * nesting; the writer throws a BSON exception for events its state does not allow, such as a
     * scalar or an array outside a top-level document.
     */
    private static
        byte[] convertJsonToBson(JsonParser parser)
            throws JsonException, MongoSodaException {

        BasicOutputBuffer out = new BasicOutputBuffer();
        BsonBinaryWriter writer = new BsonBinaryWriter(out);
        while (parser.hasNext()) {
            JsonParser.Event ev = parser.next();
            switch (ev) {
            case START_OBJECT:
                writer.writeStartDocument();
                break;
            case START_ARRAY:
                writer.writeStartArray();
                break;
            case END_OBJECT:
                writer.writeEndDocument();
                break;
            case END_ARRAY:
                writer.writeEndArray();
                break;
            case KEY_NAME:
                writer.writeName(parser.getString());
                break;
            case VALUE_STRING:
                writer.writeString(parser.getString());
                break;
            case VALUE_NUMBER:
                {
                    // Numbers are typed by their decimal scale: a scale of zero, as in 42, becomes
                    // an integer, and any other scale, as in 1.5 (scale 1), becomes a double.
                    BigDecimal decval = parser.getBigDecimal();
                    int scale = decval.scale();
                    if (scale == 0) {
                        try {
                            long lv = decval.longValueExact();
                            // Values that fit 32 bits become int32, so 42 gives int32 and
                            // 3000000000 gives int64; a value past the long range, such as
                            // 99999999999999999999, makes longValueExact throw and is reported as
                            // out of range.
                            if (lv <= Integer.MAX_VALUE && lv >= Integer.MIN_VALUE) {
                                writer.writeInt32((int)lv);
                            } else {
                                writer.writeInt64(lv);
                            }
                        } catch (ArithmeticException e) {
                            throw new MongoSodaException(
                                MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE, decval);
                        }
                    } else {
                        double value = decval.doubleValue();
                        // doubleValue turns magnitudes beyond the double range into infinity, so a
                        // value such as 1.0E+400 is rejected here rather than stored as infinity.
                        if (!Double.isFinite(value)) {
                            throw new MongoSodaException(
                                MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE, decval);
                        }
                        writer.writeDouble(value);
                    }
                }
                break;
            case VALUE_NULL:
                writer.writeNull();
                break;
            case VALUE_TRUE:
                writer.writeBoolean(true);
                break;
            case VALUE_FALSE:
                writer.writeBoolean(false);
                break;
            // Every event kind that JsonParser.Event defines has a case above.
            default:
                break;
            }
        }
        parser.close();
        writer.flush();
        writer.close();
        return out.toByteArray();
    }

    /**
     * Raw documents are copied by piping a binary reader over their byte buffer straight into the
     * writer, which keeps every field and type. Other documents are written entry by entry in
     * their map's iteration order, with each value going through encodeItemAsBson.
     */
    private static
        void encodeDocAsBson(BsonDocument doc, BsonWriter writer)
            throws MongoSodaException {
        if (doc instanceof RawBsonDocument) {
            RawBsonDocument rdoc = (RawBsonDocument)doc;
            writer.pipe(new BsonBinaryReader(new ByteBufferBsonInput(rdoc.getByteBuffer())));
        } else {
            writer.writeStartDocument();
            for (Map.Entry<String, BsonValue> nvpair : doc.entrySet()) {
                String key = nvpair.getKey();
                BsonValue val = nvpair.getValue();
                writer.writeName(key);
                encodeItemAsBson(val, writer);
            }
            writer.writeEndDocument();
        }
    }

    /**
     * Arrays recurse element by element, and nested documents go back to encodeDocAsBson. That
     * works both after a field name and inside an array.
     */
    private static
        void encodeItemAsBson(BsonValue val, BsonWriter writer)
            throws MongoSodaException {
        BsonType vtype = val.getBsonType();
        switch (vtype) {
        case ARRAY:
            {
                writer.writeStartArray();
                for (BsonValue a : val.asArray()) encodeItemAsBson(a, writer);
                writer.writeEndArray();
            }
            break;
        case DOCUMENT:
            encodeDocAsBson(val.asDocument(), writer);
            break;
        case STRING:
            writer.writeString(val.asString().getValue());
            break;
        case INT32:
            writer.writeInt32(val.asInt32().getValue());
            break;
        case INT64:
            writer.writeInt64(val.asInt64().getValue());
            break;
        case BOOLEAN:
            writer.writeBoolean(val.asBoolean().getValue());
            break;
        case DOUBLE:
            writer.writeDouble(val.asDouble().getValue());
            break;
        case DECIMAL128:
            writer.writeDecimal128(val.asDecimal128().getValue());
            break;
        case DATE_TIME:
            writer.writeDateTime(val.asDateTime().getValue());
            break;
        case TIMESTAMP:
            writer.writeTimestamp(val.asTimestamp());
            break;
        case NULL:
            writer.writeNull();
            break;
        case BINARY:
            writer.writeBinaryData(val.asBinary());
            break;
        case OBJECT_ID:
            writer.writeObjectId(val.asObjectId().getValue());
            break;
        case JAVASCRIPT:
            writer.writeJavaScript(val.asJavaScript().getCode());
            break;
        case REGULAR_EXPRESSION:
            writer.writeRegularExpression(val.asRegularExpression());
            break;
        // Types with no case above, such as symbol, undefined or min/max key, stop the whole
        // conversion with an invalid-type error naming the type.
        default:
            throw new MongoSodaException(
                MongoMessage.RR_INVALID_BSON_TYPE, vtype);
        }
    }
}
