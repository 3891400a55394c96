/*
 * Handles seven document commands in one class, the subType choosing which: register puts one
 * prototype per command name, and copy makes a per-context instance with the same subtype.
 * executeCmd dispatches on subType; most cases first bind session, transaction, handler and
 * collection, then turn the filter and any sort into a SODA filter document through filterDocument
 * before calling the handler. find and getMore share cursorReply, which stores an unfinished
 * cursor only on its first batch so getMore can look it up by number, while killCursors closes
 * cursors by id. Insert, find's count form, delete and update report their totals through
 * returnCount.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

/**
 * The commands on the documents of a collection: insert, find, getMore, killCursors, delete,
 * update and count. The subtype selects the command.
 */
public class MongoCmdDml extends MongoCmd {
    /**
     * Each value equals the index of its name in the array in register, so the two orders must
     * stay in step.
     */
    static final int INSERT = 0;
    static final int FIND = 1;
    static final int GET_MORE = 2;
    static final int KILL_CURSORS = 3;
    static final int DELETE = 4;
    static final int UPDATE = 5;
    static final int COUNT = 6;

    /**
     * Used when batchSize is absent or not positive, and also by the aggregate command.
     */
    static final int DEFAULT_BATCH_SIZE = 101;

    static void register(Map<String, MongoCmd> commands) {
        String[] names = { "insert", "find", "getMore", "killCursors", "delete", "update", "count" };
        for (int i = 0; i < names.length; i++) {
            // Keys are lowercased, e.g. "getmore" and "killcursors"; prototypes have no context
            // until copy supplies one.
            commands.put(names[i].toLowerCase(), new MongoCmdDml(null, i));
        }
    }

    MongoCmdDml(MongoContext ctx, int subType) {
        super(ctx, subType);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdDml(ctx, subType);
    }

    /**
     * A filter with a sort: {"$query": filter, "$orderby": sort}, or the filter alone without sort.
     */
    public static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort, BsonValue hint,
                                                 boolean alwaysWrap) {
        // Without a sort and without alwaysWrap the filter comes back as given, even when null.
        if ((sort == null || sort.isEmpty()) && !alwaysWrap) {
            return filter;
        }
        // Filter {a:1} with sort {b:-1} gives {"$query":{a:1},"$orderby":{b:-1}}; a null filter
        // with alwaysWrap and no sort gives {"$query":{}}.
        BsonDocument result = new BsonDocument("$query", filter == null ? new BsonDocument() : filter);
        if (sort != null && !sort.isEmpty()) {
            result.put("$orderby", sort);
        }
        return result;
    }

    private String collectionArg(BsonDocument msg) throws MongoSodaException {
        // The collection is the value of the command's first key, e.g. {find:"orders", ...} yields
        // "orders"; a missing value is reported to throwInvalidType as an empty string.
        BsonValue v = msg.get(msg.getFirstKey());
        if (v == null || !v.isString()) {
            throwInvalidType(v == null ? new BsonString("") : v, msg.getFirstKey());
        }
        return v.asString().getValue();
    }

    private OracleDocument filterDocument(BsonDocument filter, BsonDocument sort) throws MongoSodaException {
        // Null is returned when there is neither filter nor sort, so the handler gets no filter
        // document at all.
        if ((filter == null || filter.isEmpty()) && (sort == null || sort.isEmpty())) {
            return null;
        }
        // A null filter is rewritten as an empty document; the rewrite depends on whether the
        // collection is duality-view based and on the database major version, and the result is
        // wrapped with the sort only if one is present.
        BsonDocument rewritten = MongoSodaFilter.rewrite(filter == null ? new BsonDocument() : filter, true,
            sodaHandler.isCollectionDualityViewBased(), sodaHandler.getDbMajorVersion());
        return sodaHandler.bsonToOsonDocument(combineFilterSort(rewritten, sort, null, false), null, false);
    }

    private void bind(String dbName, BsonDocument msg, String coll) throws MongoSodaException {
        // Same order as in the aggregate command: session from the message, then transaction, then
        // the handler for dbName, then the collection if a name was given.
        setSessionFromMsg(dbName, msg);
        mgr.setTransaction(msg, dbName, ctx);
        sodaHandler = mgr.getHandler(dbName);
        if (coll != null) {
            sodaHandler.setCollection(coll, getCommandName());
        }
    }

    /**
     * Writes {cursor: {id, ns, firstBatch|nextBatch}}; an exhausted cursor is closed and given id 0.
     */
    private void cursorReply(MongoCursor cursor, String ns, int batchSize, boolean first) throws MongoSodaException {
        // A null cursor yields an empty batch and id 0, the reply for a find on a missing
        // collection.
        List<BsonDocument> batch = (cursor == null) ? new ArrayList<BsonDocument>() : cursor.nextBatch(batchSize);
        long id = 0;
        if (cursor != null) {
            if (cursor.isExhausted()) {
                mgr.closeCursor(cursor);
            } else {
                id = cursor.getNumber();
                // Only a first batch registers the cursor; a getMore cursor came from the manager
                // already, yet both paths release the lock taken on it.
                if (first) {
                    mgr.storeCursor(cursor);
                }
                cursor.releaseLock();
            }
        }
        BsonDocument c = new BsonDocument("id", new BsonInt64(id));
        c.put("ns", new BsonString(ns));
        c.put(first ? "firstBatch" : "nextBatch", new BsonArray(new ArrayList<BsonValue>(batch)));
        response.getBody().put("cursor", c);
    }

    private int batchSize(BsonDocument msg) throws MongoSodaException {
        Long size = getLongValue(msg, "batchSize", false);
        // An absent, zero or negative batchSize falls back to 101, e.g. batchSize 0 gives 101.
        return (size == null || size <= 0) ? DEFAULT_BATCH_SIZE : size.intValue();
    }

    @Override
    public void executeCmd(String dbName, BsonDocument msg, List<BsonDocument> docs) throws MongoSodaException {
        BsonDocument body = response.getBody();
        switch (subType) {
            case INSERT: {
                // Every document lacking _id gets a new ObjectId; all converted documents go to
                // the handler in one call and the count is how many were converted, zero for an
                // empty or absent list.
                String coll = collectionArg(msg);
                bind(dbName, msg, coll);
                List<BsonDocument> documents = getDocuments(msg, "documents", false);
                List<OracleDocument> batch = new ArrayList<OracleDocument>();
                if (documents != null) {
                    for (BsonDocument doc : documents) {
                        BsonValue id = doc.get("_id");
                        if (id == null) {
                            id = new BsonObjectId(new ObjectId());
                        }
                        sodaHandler.forceCreate("insert");
                        batch.add(sodaHandler.convertBsonToDocument(doc, id, true));
                    }
                }
                if (!batch.isEmpty()) {
                    sodaHandler.putDocuments(batch);
                }
                returnCount(body, batch.size());
                return;
            }
            case FIND:
            case COUNT: {
                String coll = collectionArg(msg);
                bind(dbName, msg, coll);
                BsonDocument filter = getDocumentField(msg, subType == FIND ? "filter" : "query", false, true);
                Long skip = getLongValue(msg, "skip", false);
                Long limit = getLongValue(msg, "limit", false);
                // An absent or zero limit means unlimited, and a negative one counts by its
                // magnitude, e.g. -5 gives 5.
                int lim = (limit == null || limit == 0) ? MongoSodaHandler.UNLIMITED_ROWS : (int) Math.abs(limit);
                BsonValue hint = msg.get("hint");
                // A missing collection is not an error: count answers 0 and find an empty first
                // batch with id 0.
                if (!sodaHandler.isCollectionExists()) {
                    if (subType == COUNT) {
                        returnCount(body, 0);
                    } else {
                        cursorReply(null, dbName + "." + coll, 0, true);
                    }
                    return;
                }
                if (subType == COUNT) {
                    long n = sodaHandler.count(filterDocument(filter, null), skip == null ? 0 : skip, lim, hint);
                    returnCount(body, (int) n);
                    return;
                }
                BsonDocument sort = getDocumentField(msg, "sort", false, true);
                BsonDocument projection = getDocumentField(msg, "projection", false, true);
                // An empty projection means none; otherwise its JSON text becomes the projection
                // document.
                OracleDocument proj = (projection == null || projection.isEmpty()) ? null
                    : sodaHandler.createDocument(null, projection.toJson());
                MongoCursor cursor = sodaHandler.findDocuments(filterDocument(filter, sort), proj,
                    skip == null ? 0 : skip, lim, false, null, 0, false, true, hint);
                cursorReply(cursor, dbName + "." + coll, batchSize(msg), true);
                return;
            }
            case GET_MORE: {
                // Only the session is set here; the collection name serves just to form ns, and an
                // unknown id or a lock that cannot be taken gives cursor-not-found.
                Long id = getLongValue(msg, "getMore", true);
                String coll = getStringValue(msg, "collection", true);
                setSessionFromMsg(dbName, msg);
                MongoCursor cursor = mgr.getCursor(id);
                if (cursor == null || !cursor.getLock(-1)) {
                    throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND, id);
                }
                cursorReply(cursor, dbName + "." + coll, batchSize(msg), false);
                return;
            }
            case KILL_CURSORS: {
                BsonArray ids = getArrayField(msg, "cursors", true);
                BsonArray killed = new BsonArray();
                BsonArray notFound = new BsonArray();
                // For ids [5, 9] with only 5 open, cursorsKilled is [5] and cursorsNotFound is
                // [9].
                for (BsonValue v : ids) {
                    long id = v.asNumber().longValue();
                    (mgr.closeCursor(id) ? killed : notFound).add(new BsonInt64(id));
                }
                body.put("cursorsKilled", killed);
                body.put("cursorsNotFound", notFound);
                return;
            }
            case DELETE: {
                String coll = collectionArg(msg);
                bind(dbName, msg, coll);
                int n = 0;
                for (BsonDocument stmt : getDocuments(msg, "deletes", false)) {
                    // Existence is checked per statement, so once the collection is missing the
                    // rest are skipped and the count so far is kept.
                    if (!sodaHandler.isCollectionExists()) {
                        break;
                    }
                    BsonDocument q = getDocumentField(stmt, "q", true, true);
                    Long limit = getLongValue(stmt, "limit", false);
                    // With limit 1 one matching document is read and then deleted by its _id; any
                    // other limit deletes every match.
                    if (limit != null && limit == 1) {
                        MongoCursor cursor = sodaHandler.findDocuments(filterDocument(q, null), null, 0, 1, true,
                            null, 0, false, true, stmt.get("hint"));
                        List<BsonDocument> one = (cursor == null) ? new ArrayList<BsonDocument>() : cursor.nextBatch(1);
                        if (cursor != null) {
                            // The cursor is closed right after its single document is read; a
                            // close failure is only logged.
                            closeQuietly(cursor);
                        }
                        for (BsonDocument d : one) {
                            n += sodaHandler.deleteDocument(BsonJsonUtils.getKeyAsString(d.get("_id")));
                        }
                    } else {
                        n += sodaHandler.deleteDocuments(filterDocument(q, null), null, stmt.get("hint"));
                    }
                }
                returnCount(body, n);
                return;
            }
            case UPDATE: {
                String coll = collectionArg(msg);
                bind(dbName, msg, coll);
                long matched = 0;
                for (BsonDocument stmt : getDocuments(msg, "updates", false)) {
                    // Each statement's matched count is summed, and nModified reports that same
                    // total.
                    matched += update(stmt);
                }
                returnCount(body, (int) matched);
                body.put("nModified", new BsonInt32((int) matched));
                return;
            }
            default:
                throw buildException(MongoMessage.RR_COMMAND_NOT_FOUND, getCommandName());
        }
    }

    private void closeQuietly(MongoCursor cursor) {
        try {
            cursor.close();
        } catch (java.io.IOException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * One update statement: a replacement document, or "$set" fields applied as a merge patch.
     */
    private long update(BsonDocument stmt) throws MongoSodaException {
        BsonDocument q = getDocumentField(stmt, "q", true, true);
        BsonDocument u = getDocumentField(stmt, "u", true);
        boolean upsert = getBooleanDefaulted(stmt, "upsert", false);
        boolean multi = getBooleanDefaulted(stmt, "multi", false);
        // Operator form is chosen by the first key alone; every key must then be $set, so {$inc:
        // ...} fails as an unsupported option.
        boolean operators = !u.isEmpty() && u.getFirstKey().startsWith("$");
        // Without the collection and without upsert nothing happens and 0 is returned.
        if (!sodaHandler.isCollectionExists() && !upsert) {
            return 0;
        }
        if (operators) {
            for (String op : u.keySet()) {
                if (!op.equals("$set")) {
                    throw buildException(MongoMessage.RR_UNSUPPORTED_OPTION, op);
                }
            }
            if (upsert) {
                sodaHandler.forceCreate("update");
            }
            OracleDocument patch = sodaHandler.createDocument(null, u.getDocument("$set").toJson());
            long n = sodaHandler.updateDocuments(filterDocument(q, null), patch,
                multi ? MongoSodaHandler.UNLIMITED_ROWS : 1, stmt.get("hint"));
            // On upsert with no match, a new document is built from the query's plain equality
            // fields: keys starting with $ or containing a dot and operator values are dropped.
            // E.g. q {name:"a", age:{$gt:5}, "x.y":1} with $set {k:2} gives {name:"a", k:2}; $set
            // entries overwrite equal keys.
            if (n == 0 && upsert) {
                BsonDocument doc = new BsonDocument();
                for (Map.Entry<String, BsonValue> e : q.entrySet()) {
                    BsonValue v = e.getValue();
                    boolean opValue = v.isDocument() && !v.asDocument().isEmpty()
                        && v.asDocument().getFirstKey().startsWith("$");
                    if (!e.getKey().startsWith("$") && !e.getKey().contains(".") && !opValue) {
                        doc.put(e.getKey(), v);
                    }
                }
                doc.putAll(u.getDocument("$set"));
                // The new _id comes from the query or $set, else a fresh ObjectId.
                BsonValue newId = doc.get("_id");
                if (newId == null) {
                    newId = new BsonObjectId(new ObjectId());
                }
                List<OracleDocument> batch = new ArrayList<OracleDocument>();
                batch.add(sodaHandler.convertBsonToDocument(doc, newId, true));
                sodaHandler.putDocuments(batch);
                n = 1;
            }
            return n;
        }
        // A replacement document is matched only by the _id of its query, which also becomes the
        // replacement's key; the upsert flag is passed on to replaceDocument.
        BsonValue id = q.get("_id");
        if (id == null) {
            throw buildException(MongoMessage.RR_KEY_NOT_FOUND);
        }
        sodaHandler.forceCreate("update");
        OracleDocument doc = sodaHandler.convertBsonToDocument(u, id, true);
        return sodaHandler.replaceDocument(BsonJsonUtils.getKeyAsString(id), doc, upsert);
    }
}
