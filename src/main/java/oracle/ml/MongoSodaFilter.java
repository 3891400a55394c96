/*
 * rewrite returns the filter unchanged unless id rewrites are enabled, the target is not a duality
 * view, and "_id" is present. Otherwise it turns a bare key, an {$eq: key}, or an {$in: [keys]} on
 * "_id" into "$id" key strings, copying the other fields as they are.
 */
package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Rewrites a MongoDB filter for the document store: a condition on "_id" by equality (or $in)
 * becomes a selection by key ("$id"), when the collection keys documents by their "_id".
 */
public class MongoSodaFilter {

    private MongoSodaFilter() {
    }

    public static BsonDocument rewrite(BsonDocument filter, boolean idRewrites, boolean dualityView,
                                       int dbMajorVersion) {
        if (filter == null || !idRewrites || dualityView || !filter.containsKey("_id")) {
            return filter;
        }
        BsonValue id = filter.get("_id");
        BsonValue keys = null;
        // A bare key value: {"_id": 5, "a": 1} becomes {"$id": <key string of 5>, "a": 1}.
        if (isKey(id)) {
            keys = new BsonString(BsonJsonUtils.getKeyAsString(id));
        } else if (id.isDocument() && id.asDocument().size() == 1) {
            BsonDocument op = id.asDocument();
            if (op.containsKey("$eq") && isKey(op.get("$eq"))) {
                keys = new BsonString(BsonJsonUtils.getKeyAsString(op.get("$eq")));
            } else if (op.containsKey("$in") && op.get("$in").isArray()) {
                BsonArray list = new BsonArray();
                for (BsonValue v : op.get("$in").asArray()) {
                    if (!isKey(v)) {
                        // One non-key element in $in cancels the whole rewrite, not just that
                        // element.
                        return filter;
                    }
                    list.add(new BsonString(BsonJsonUtils.getKeyAsString(v)));
                }
                keys = list;
            }
        }
        if (keys == null) {
            return filter;
        }
        // "$id" goes first, followed by the remaining fields in their original order.
        BsonDocument result = new BsonDocument("$id", keys);
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            if (!e.getKey().equals("_id")) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * ObjectId, string and 32- or 64-bit integer values count as keys; doubles, documents and
     * arrays do not.
     */
    private static boolean isKey(BsonValue v) {
        return v.isObjectId() || v.isString() || v.isInt32() || v.isInt64();
    }
}
