/*
 * Handles the administrative commands of the MongoDB wire protocol: handshake and server info,
 * listings of databases and collections, creation and removal of collections and indexes,
 * transactions, PLAIN authentication, and users and roles. register puts one prototype per command
 * name into the shared table, with the row index as the subtype. Each request works on a copy
 * bound to its context, and executeCmd switches on subType, writing results into the inherited
 * response body. Most subtypes first call handler, which sets the session and, when allowed, the
 * transaction before it gets the SODA handler for the database.
 */
package oracle.ml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The commands on the server, databases, collections, indexes, sessions and users. The subtype
 * selects the command.
 */
public class MongoCmdAdmin extends MongoCmd {
    /**
     * Subtype codes; each equals the row index of its names in register, so the two lists must
     * stay in the same order.
     */
    static final int HELLO = 0;
    static final int PING = 1;
    static final int BUILD_INFO = 2;
    static final int LIST_DATABASES = 3;
    static final int LIST_COLLECTIONS = 4;
    static final int CREATE = 5;
    static final int DROP = 6;
    static final int CREATE_INDEXES = 7;
    static final int DROP_INDEXES = 8;
    static final int LIST_INDEXES = 9;
    static final int END_SESSIONS = 10;
    static final int COMMIT_TRANSACTION = 11;
    static final int ABORT_TRANSACTION = 12;
    static final int SASL_START = 13;
    static final int CREATE_USER = 14;
    static final int DROP_USER = 15;
    static final int USERS_INFO = 16;
    static final int GRANT_ROLES = 17;
    static final int REVOKE_ROLES = 18;

    /**
     * Limits announced in the handshake and build info replies; the document limit is 16 MiB.
     */
    static final int MAX_BSON_SIZE = 16 * 1024 * 1024;
    static final int MAX_MESSAGE_SIZE = 48000000;
    static final int MAX_WRITE_BATCH = 100000;

    /**
     * Keys are lower-cased, so "isMaster" is stored as "ismaster", and a key that is already
     * present is replaced.
     */
    static void register(Map<String, MongoCmd> commands) {
        String[][] names = {
            { "hello", "isMaster" }, { "ping" }, { "buildInfo" }, { "listDatabases" }, { "listCollections" },
            { "create" }, { "drop" }, { "createIndexes" }, { "dropIndexes" }, { "listIndexes" },
            { "endSessions" }, { "commitTransaction" }, { "abortTransaction" }, { "saslStart" },
            { "createUser" }, { "dropUser" }, { "usersInfo" }, { "grantRolesToUser" },
            { "revokeRolesFromUser" } };
        for (int i = 0; i < names.length; i++) {
            for (String name : names[i]) {
                // Prototypes carry no context; copy gives each request its own instance.
                commands.put(name.toLowerCase(), new MongoCmdAdmin(null, i));
            }
        }
    }

    MongoCmdAdmin(MongoContext ctx, int subType) {
        super(ctx, subType);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        // Keeps the subtype and binds the given context.
        return new MongoCmdAdmin(ctx, subType);
    }

    @Override
    protected boolean supportTxn() {
        // Only commit and abort count as transaction commands, which lets handler call
        // setTransaction for them even while a transaction is active.
        return subType == COMMIT_TRANSACTION || subType == ABORT_TRANSACTION;
    }

    private String stringArg(BsonDocument msg) throws MongoSodaException {
        // The command's own field holds its argument: for {drop: "orders"} the first key is drop
        // and its value is "orders".
        BsonValue v = msg.get(msg.getFirstKey());
        if (v == null || !v.isString()) {
            // A missing value or a value that is not a string is passed to throwInvalidType, named
            // by the first key.
            throwInvalidType(v == null ? new BsonString("") : v, msg.getFirstKey());
        }
        return v.asString().getValue();
    }

    private MongoSodaHandler handler(String dbName, BsonDocument msg) throws MongoSodaException {
        setSessionFromMsg(dbName, msg);
        // Outside a transaction every command calls setTransaction; inside one, only commands
        // whose supportTxn is true call it.
        if (supportTxn() || !mgr.inTxn()) {
            mgr.setTransaction(msg, dbName, ctx);
        }
        // Also kept in the inherited sodaHandler field.
        sodaHandler = mgr.getHandler(dbName);
        return sodaHandler;
    }

    /**
     * Writes {cursor: {id: 0, ns, firstBatch}}.
     */
    private void cursorReply(String ns, List<BsonDocument> batch) {
        BsonDocument cursor = new BsonDocument();
        // Cursor id 0 tells the client there are no further batches, so all results go in
        // firstBatch.
        cursor.put("id", new BsonInt64(0));
        cursor.put("ns", new BsonString(ns));
        cursor.put("firstBatch", new BsonArray(new ArrayList<BsonValue>(batch)));
        response.getBody().put("cursor", cursor);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument msg, List<BsonDocument> docs) throws MongoSodaException {
        BsonDocument body = response.getBody();
        switch (subType) {
            case HELLO: {
                // Clients sending the older isMaster form get the ismaster field, and a hello
                // command gets isWritablePrimary.
                boolean legacy = !msg.getFirstKey().equals("hello");
                body.put(legacy ? "ismaster" : "isWritablePrimary", BsonBoolean.TRUE);
                body.put("helloOk", BsonBoolean.TRUE);
                body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_SIZE));
                body.put("maxMessageSizeBytes", new BsonInt32(MAX_MESSAGE_SIZE));
                body.put("maxWriteBatchSize", new BsonInt32(MAX_WRITE_BATCH));
                body.put("localTime", new BsonDateTime(new Date().getTime()));
                body.put("logicalSessionTimeoutMinutes", new BsonInt32(30));
                body.put("minWireVersion", new BsonInt32(0));
                body.put("maxWireVersion", new BsonInt32(8));
                body.put("readOnly", BsonBoolean.FALSE);
                // The mechanism list is sent only when the client asks for it, and it names PLAIN
                // alone, the one mechanism saslStart accepts.
                if (msg.containsKey("saslSupportedMechs")) {
                    body.put("saslSupportedMechs", new BsonArray(java.util.Collections.<BsonValue>singletonList(
                        new BsonString("PLAIN"))));
                }
                return;
            }
            case PING:
            // Nothing is added beyond the default reply body.
            case END_SESSIONS:
                return;
            case BUILD_INFO: {
                body.put("version", new BsonString("4.2.14"));
                BsonArray version = new BsonArray();
                for (int v : new int[] { 4, 2, 14, 0 }) {
                    version.add(new BsonInt32(v));
                }
                body.put("versionArray", version);
                body.put("bits", new BsonInt32(64));
                body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_SIZE));
                return;
            }
            case LIST_DATABASES: {
                MongoCursor cursor = mgr.listDatabases(ctx);
                // The whole listing is taken in one batch, and the cursor is closed right after.
                List<BsonDocument> names = cursor.nextBatch(0);
                mgr.closeCursor(cursor);
                BsonArray dbs = new BsonArray();
                for (BsonDocument d : names) {
                    // Sizes are reported as 0, and every database as not empty.
                    d.put("sizeOnDisk", new BsonInt64(0));
                    d.put("empty", BsonBoolean.FALSE);
                    dbs.add(d);
                }
                body.put("databases", dbs);
                body.put("totalSize", new BsonInt64(0));
                return;
            }
            case LIST_COLLECTIONS: {
                List<BsonDocument> batch = new ArrayList<BsonDocument>();
                for (String name : handler(dbName, msg).listCollections()) {
                    BsonDocument c = new BsonDocument("name", new BsonString(name));
                    c.put("type", new BsonString("collection"));
                    c.put("options", new BsonDocument());
                    batch.add(c);
                }
                // The namespace follows the db.$cmd.listCollections form, as in
                // shop.$cmd.listCollections.
                cursorReply(dbName + ".$cmd.listCollections", batch);
                return;
            }
            case CREATE:
                // No options are passed, so createCollection gets null for them.
                handler(dbName, msg).createCollection(stringArg(msg), null);
                return;
            case DROP:
                // A false result means the collection did not exist, which is answered with
                // RR_COLL_NOT_EXIST.
                if (!handler(dbName, msg).dropCollection(stringArg(msg))) {
                    throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
                }
                // The reply names the dropped namespace, as in shop.orders.
                body.put("ns", new BsonString(dbName + "." + stringArg(msg)));
                return;
            case CREATE_INDEXES: {
                MongoSodaHandler h = handler(dbName, msg);
                String coll = stringArg(msg);
                BsonArray indexes = getArrayField(msg, "indexes", true);
                for (BsonValue v : indexes) {
                    BsonDocument index = v.asDocument();
                    // Each index is rewritten by indexSpec and passed on as JSON text; an
                    // exception in one index stops the loop after the earlier ones were sent.
                    h.createIndex(coll, h.createDocument(null, indexSpec(index).toJson()));
                }
                // Counted as the requested indexes plus one, so two indexes in the request give 3,
                // without checking which indexes already existed.
                body.put("numIndexesAfter", new BsonInt32(indexes.size() + 1));
                return;
            }
            case DROP_INDEXES: {
                MongoSodaHandler h = handler(dbName, msg);
                BsonValue index = msg.get("index");
                // Only an index name given as a string is handled; a key-pattern document or a
                // missing field is answered as not implemented.
                if (index == null || !index.isString()) {
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, "dropIndexes");
                }
                h.dropIndex(stringArg(msg), index.asString().getValue(), null);
                return;
            }
            case LIST_INDEXES: {
                MongoSodaHandler h = handler(dbName, msg);
                String coll = stringArg(msg);
                // A false result from setCollection means there is no such collection, answered
                // with RR_COLL_NOT_EXIST.
                if (!h.setCollection(coll, "listIndexes")) {
                    throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
                }
                List<BsonDocument> batch = new ArrayList<BsonDocument>();
                // Every spec from the first one onward is listed, each parsed from its JSON text
                // into BSON.
                for (OracleDocument spec : h.listIndexes(0, MongoSodaHandler.UNLIMITED_ROWS)) {
                    try {
                        batch.add(BsonDocument.parse(spec.getContentAsString()));
                    } catch (OracleException e) {
                        // OracleException is wrapped so the method keeps its single exception
                        // type.
                        throw new MongoSodaException(e);
                    }
                }
                cursorReply(dbName + "." + coll, batch);
                return;
            }
            case COMMIT_TRANSACTION:
            case ABORT_TRANSACTION:
                // These commands skip handler: only the session is set before the transaction is
                // committed (true) or aborted (false).
                setSessionFromMsg(dbName, msg);
                mgr.endTransaction(msg, subType == COMMIT_TRANSACTION);
                return;
            case SASL_START:
                saslStart(dbName, msg);
                return;
            case CREATE_USER: {
                MongoSodaHandler h = handler(dbName, msg);
                String user = stringArg(msg);
                BsonValue data = msg.get("customData");
                // customData is stored as its string form; a null userid prevents the role grant
                // below.
                byte[] userid = h.createUser(user, data == null ? null : data.toString());
                // roles is optional here, unlike in grant and revoke.
                BsonArray roles = getArrayField(msg, "roles", false);
                if (roles != null && userid != null) {
                    h.grantRoles(userid, roleNames(roles));
                }
                return;
            }
            case DROP_USER:
                handler(dbName, msg).dropUser(stringArg(msg));
                return;
            case USERS_INFO: {
                MongoSodaHandler h = handler(dbName, msg);
                BsonArray users = new BsonArray();
                for (MongoUser u : h.listUsers()) {
                    // _id joins the database and the user name, as in shop.reporter.
                    BsonDocument d = new BsonDocument("_id", new BsonString(dbName + "." + u.user));
                    d.put("user", new BsonString(u.user));
                    d.put("db", new BsonString(dbName));
                    BsonArray roles = new BsonArray();
                    // Each role is listed as {role, db}, with the database that the role records.
                    for (MongoRole r : h.getRoles(u.userid)) {
                        roles.add(new BsonDocument("role", new BsonString(r.role)).append("db", new BsonString(r.db)));
                    }
                    d.put("roles", roles);
                    users.add(d);
                }
                body.put("users", users);
                return;
            }
            case GRANT_ROLES:
            case REVOKE_ROLES: {
                MongoSodaHandler h = handler(dbName, msg);
                byte[] userid = h.getUserID(stringArg(msg));
                // An unknown user is answered with RR_KEY_NOT_FOUND.
                if (userid == null) {
                    throw buildException(MongoMessage.RR_KEY_NOT_FOUND);
                }
                // roles is required for both grant and revoke.
                List<String> roles = roleNames(getArrayField(msg, "roles", true));
                if (subType == GRANT_ROLES) {
                    h.grantRoles(userid, roles);
                } else {
                    h.revokeRoles(userid, roles);
                }
                return;
            }
            default:
                // register creates only subtypes 0 to 18, so this branch is reached only by an
                // instance made with another code.
                throw buildException(MongoMessage.RR_COMMAND_NOT_FOUND, getCommandName());
        }
    }

    /**
     * Accepts plain names and {role, db} documents but keeps only the role name: ["read", {role:
     * "dbAdmin", db: "x"}] gives read and dbAdmin. Any other value is kept as its toString text.
     */
    private static List<String> roleNames(BsonArray roles) {
        List<String> names = new ArrayList<String>();
        for (BsonValue r : roles) {
            names.add(r.isString() ? r.asString().getValue()
                : r.isDocument() && r.asDocument().containsKey("role") ? r.asDocument().getString("role").getValue()
                : r.toString());
        }
        return names;
    }

    /**
     * The document store's index specification of a MongoDB index: {key: {a: 1}, name, unique}.
     */
    private BsonDocument indexSpec(BsonDocument index) throws MongoSodaException {
        // key and name are required; unique is copied as given, whatever its BSON type.
        BsonDocument key = getDocumentField(index, "key", true);
        BsonDocument spec = new BsonDocument("name", new BsonString(getStringValue(index, "name", true)));
        if (index.containsKey("unique")) {
            spec.put("unique", index.get("unique"));
        }
        BsonArray fields = new BsonArray();
        for (Map.Entry<String, BsonValue> e : key.entrySet()) {
            BsonDocument field = new BsonDocument("path", new BsonString(e.getKey()));
            // A negative numeric value means descending. A string such as "text", or a fraction
            // like -0.5 whose intValue is 0, gives ascending. So {a: 1, b: -1} becomes fields a
            // asc and b desc, in key order.
            boolean desc = e.getValue().isNumber() && e.getValue().asNumber().intValue() < 0;
            field.put("order", new BsonString(desc ? "desc" : "asc"));
            fields.add(field);
        }
        spec.put("fields", fields);
        return spec;
    }

    /**
     * PLAIN authentication: the payload is authzid NUL user NUL password, checked by the
     * database.
     */
    private void saslStart(String dbName, BsonDocument msg) throws MongoSodaException {
        // Only PLAIN is accepted; any other mechanism is reported as unsupported.
        String mechanism = getStringValue(msg, "mechanism", true);
        if (!"PLAIN".equals(mechanism)) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_OPTION, mechanism);
        }
        byte[] payload = getBinaryValue(msg, "payload", true);
        String text = new String(payload, StandardCharsets.UTF_8);
        // Limit -1 keeps trailing empty parts, so an empty password still yields three parts:
        // "\0user\0" splits into "", "user" and "". A password containing NUL gives four parts and
        // fails.
        String[] parts = text.split("\0", -1);
        if (parts.length != 3) {
            throw buildException(MongoMessage.RR_AUTH_FAILED);
        }
        // The authzid in parts[0] is not used.
        String user = parts[1];
        char[] password = parts[2].toCharArray();
        // The connection manager checks the credentials, and a failure gives RR_AUTH_FAILED.
        if (!ctx.getConnectionManager().authenticate(user, password, ctx.getRequestLog())) {
            throw buildException(MongoMessage.RR_AUTH_FAILED);
        }
        // The login is bound to the database that the command named.
        ctx.setLogin(new MongoLogin(dbName, user));
        BsonDocument body = response.getBody();
        // The exchange completes in one step: done is true and the reply payload is empty.
        body.put("conversationId", new BsonInt32(1));
        body.put("done", BsonBoolean.TRUE);
        body.put("payload", new BsonBinary(new byte[0]));
    }
}
