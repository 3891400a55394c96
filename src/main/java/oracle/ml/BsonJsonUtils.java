package oracle.ml;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import oracle.json.util.ByteArray;

import org.bson.BsonValue;

/**
 * Conversions between BSON values and their JSON text forms.
 */
public class BsonJsonUtils {

    private BsonJsonUtils() {
    }

    /**
     * Milliseconds since the epoch of an ISO-8601 date-time with offset.
     */
    public static long dateStringToMillis(String date) {
        // A string without an offset throws DateTimeParseException. Digits below the millisecond
        // are truncated.
        return OffsetDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
    }

    /**
     * The document key of an "_id" value: the hex of an ObjectId or binary, the text of a string,
     * the decimal form of a number, and the JSON of anything else.
     */
    public static String getKeyAsString(BsonValue key) {
        switch (key.getBsonType()) {
            case OBJECT_ID:
                // This gives 24 uppercase hex digits.
                return key.asObjectId().getValue().toHexString().toUpperCase();
            case STRING:
                return key.asString().getValue();
            case BINARY:
                return ByteArray.rawToHex(key.asBinary().getData());
            case INT32:
                return Integer.toString(key.asInt32().getValue());
            case INT64:
                return Long.toString(key.asInt64().getValue());
            case DOUBLE:
                // new BigDecimal(double) keeps the exact binary value, so 2.0 gives "2" but 0.1
                // gives a long expansion. toPlainString avoids exponents: 1e20 gives
                // "100000000000000000000". NaN and infinities throw NumberFormatException.
                return new java.math.BigDecimal(key.asDouble().getValue()).stripTrailingZeros().toPlainString();
            case DECIMAL128:
                return key.asDecimal128().getValue().bigDecimalValue().stripTrailingZeros().toPlainString();
            default:
                // toJson needs a document, so the value is wrapped under "k" and the wrapper text
                // is cut off again.
                return new org.bson.BsonDocument("k", key).toJson().replaceFirst("^\\{\"k\": ", "").replaceFirst("}$", "");
        }
    }
}
