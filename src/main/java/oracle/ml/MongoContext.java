/*
 * Holds the state of one client connection and runs each request through execute. execute turns an
 * OP_MSG (its body with the document sequences merged in) or a legacy OP_QUERY into a command
 * document and a database name. It then checks for shutdown, the request rate, whether the command
 * exists and whether the client is logged in, and only then runs a per-request copy of the
 * registered command. The command writes into the shared MongoResponse, which is reset for each
 * request, and any failure becomes an "ok": 0 body with a code and errmsg. The document store
 * manager is built lazily by getSodaManager and dropped by close.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The state of one client connection and the execution of its requests: each message is turned
 * into a command document, run by the command of its first field, and answered with the reply
 * document of the command (or its error).
 */
public class MongoContext {
    static final Logger LOG = Logger.getLogger(MongoContext.class.getName());

    public static final BsonInt32 BSON_ZERO = new BsonInt32(0);
    public static final BsonInt32 BSON_ONE = new BsonInt32(1);

    /**
     * Shared by every context, so reply ids grow across all connections; incrementAndGet makes the
     * first id 1.
     */
    private static final AtomicInteger RESPONSE_IDS = new AtomicInteger();

    /**
     * The commands by name.
     */
    private static final Map<String, MongoCmd> COMMANDS = new HashMap<String, MongoCmd>();

    /**
     * Commands that run before authentication.
     */
    private static final java.util.Set<String> OPEN_COMMANDS = new java.util.HashSet<String>(
        java.util.Arrays.asList("hello", "ismaster", "ping", "buildinfo", "saslstart", "saslcontinue",
                                "endsessions", "getlasterror", "whatsmyuri", "hostinfo"));

    static {
        // Keys must be lower case, because execute looks names up with toLowerCase. The map is
        // filled only here and only read afterwards.
        MongoCmdAdmin.register(COMMANDS);
        MongoCmdDml.register(COMMANDS);
        // Put after the register calls, so this entry replaces any "aggregate" entry they added.
        // Like every entry, it is a prototype that execute copies for each request.
        COMMANDS.put("aggregate", new MongoCmdAggregate(null));
    }

    /**
     * Collects the help text of a command.
     */
    public static class HelpBuilder {
        private final StringBuilder text = new StringBuilder();

        public HelpBuilder addText(String line) {
            // Puts a newline between lines but none before the first: addText("a").addText("b")
            // gives "a\nb".
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    private final MongoSharedServices services;
    private final MongoStats stats;
    /**
     * One response object is reused for every request, and execute clears it before each command
     * runs.
     */
    private final MongoResponse response = new MongoResponse();
    private MongoSodaManager sodaManager = null;
    /**
     * Volatile, so a thread other than the executing one sees the current request's lastError and
     * execStartTime. execStartTime is 0 whenever no command is running.
     */
    private volatile MongoSodaException lastError = null;
    private volatile long execStartTime = 0;
    private MongoAccessLog.RequestLog requestLog = null;
    private int requestId = 0;
    private String clientAddress = null;
    /**
     * Both ports are -1 until setClientInfo is called, so getPortNumber returns "-1" before then.
     */
    private int clientPort = -1;
    private int loadBalancerPort = -1;
    /**
     * Null until setLogin is called. While it is null, execute refuses every command outside
     * OPEN_COMMANDS and findPermission denies everything.
     */
    private MongoLogin login = null;
    private MongoSession session = null;

    public MongoContext(MongoSharedServices services, MongoStats stats) {
        this.services = services;
        this.stats = stats;
    }

    public void setClientInfo(String address, int port, int loadBalancerPort) {
        this.clientAddress = address;
        this.clientPort = port;
        this.loadBalancerPort = loadBalancerPort;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getPortNumber() {
        return Integer.toString(clientPort);
    }

    public MongoStats getStats() {
        return stats;
    }

    public MongoSharedServices getSharedServices() {
        return services;
    }

    public MongoConnectionManager getConnectionManager() {
        return services.getConnectionManager();
    }

    public OracleJsonFactory getJsonFactory() {
        return services.getJsonFactory();
    }

    public MongoResponse getResponse() {
        return response;
    }

    public int getRequestId() {
        return requestId;
    }

    public MongoAccessLog.RequestLog getRequestLog() {
        return requestLog;
    }

    public long getExecStartTime() {
        return execStartTime;
    }

    public MongoSodaException getLastError() {
        return lastError;
    }

    public MongoSodaManager getSodaManager() {
        // Built on the first call and kept until close. close drops it, so the next call builds a
        // new one.
        if (sodaManager == null) {
            sodaManager = new MongoSodaManager(services, services.getMongoServer(), services.getMetricsCollector(),
                services.getJsonFactoryProvider(), services.getJsonFactory(),
                new BsonOsonCodecFactory(services.getJsonFactoryProvider()), this);
        }
        return sodaManager;
    }

    public boolean isInTransaction() {
        // Reports false without creating a manager when none exists yet.
        return sodaManager != null && sodaManager.inTxn();
    }

    /**
     * A malformed message is logged each time.
     */
    public boolean protocolViolation() {
        return true;
    }

    void setLogin(MongoLogin login) {
        this.login = login;
    }

    /**
     * The login that may create databases: the connection's login.
     */
    public MongoLogin getDBALogin() {
        return login;
    }

    /**
     * The database user whose schema holds the database.
     */
    public String getDatabaseUser(String account) {
        return MongoServer.schemaFromDb(account);
    }

    /**
     * A logged-in user may act on the schema of its own database; the owner "" stands for the
     * current one.
     */
    public boolean findPermission(String owner, String collection, long action) {
        // Checks run in order: with no login the answer is false; a null or empty owner means the
        // current schema and is allowed. Otherwise the owner must equal, ignoring case, the schema
        // of the login's database or of its user name. The collection and action are not
        // consulted.
        if (login == null) {
            return false;
        }
        if (owner == null || owner.isEmpty()) {
            return true;
        }
        return owner.equalsIgnoreCase(MongoServer.schemaFromDb(login.dbname))
            || owner.equalsIgnoreCase(MongoServer.schemaFromDb(login.username));
    }

    public void setSession(byte[] id, String dbname) {
        // A new session is made only when none exists or the id bytes differ. Repeating the same
        // id keeps the existing session object and its state.
        if (session == null || !java.util.Arrays.equals(session.getUuid(), id)) {
            session = new MongoSession(id);
        }
    }

    public MongoSession getSession() {
        return session;
    }

    public BsonValue stringToBson(String s) {
        return new BsonString(s);
    }

    public void logAttr(String key, int value) {
        // Does nothing outside execute, or when no access log is configured, because requestLog is
        // null then.
        if (requestLog != null) {
            requestLog.write(key, value);
        }
    }

    public boolean cancelSodaOperation() {
        // Reads the field once, so a concurrent close that nulls it between the test and the call
        // cannot cause a NullPointerException.
        MongoSodaManager mgr = sodaManager;
        return mgr != null && mgr.cancelOperation();
    }

    public void close() {
        if (sodaManager != null) {
            sodaManager.close();
            sodaManager = null;
        }
    }

    /**
     * Writes the error fields: the code and the message.
     */
    public static void formatError(BsonDocument err, MongoSodaException e) {
        err.put("code", new BsonInt32(e.getMongoErrorCode()));
        // Falls back to toString when the exception has no message, so errmsg still gets text.
        err.put("errmsg", new BsonString(e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    private MongoOp errorReply(int responseTo, MongoMessage msg) {
        // Used outside execute to reject connections over a limit. The reply carries "ok": 0 with
        // the message's code and text, flag bits 0, and responseTo naming the request it answers.
        BsonDocument body = new BsonDocument("ok", new BsonDouble(0));
        formatError(body, MongoCmd.buildException(msg));
        return new MongoOp.Msg(RESPONSE_IDS.incrementAndGet(), responseTo, 0, body);
    }

    public MongoOp getConnectTotalExceeded(int responseTo) {
        return errorReply(responseTo, MongoMessage.RR_CONNECT_TOTAL_EXCEEDED);
    }

    public MongoOp getConnectRateExceeded(int responseTo) {
        return errorReply(responseTo, MongoMessage.RR_CONNECT_RATE_EXCEEDED);
    }

    /**
     * Runs the command of a message and returns the reply, or null when the client asked for none.
     */
    public MongoOp execute(MongoOp op, boolean stopping) {
        // Per-request fields are reset first, so a previous request's error and start time do not
        // leak into this request's log or reply.
        requestId = op.getRequestID();
        lastError = null;
        execStartTime = System.currentTimeMillis();
        BsonDocument cmdDoc;
        String db;
        List<BsonDocument> docs = null;
        if (op instanceof MongoOp.Msg) {
            MongoOp.Msg msg = (MongoOp.Msg) op;
            cmdDoc = msg.getBody();
            // Each document sequence is merged into the body as an array under its identifier, and
            // docs ends up as the list of the last sequence in insertion order. For one
            // "documents" sequence of 3 inserts, cmdDoc gets a 3-element "documents" array and
            // docs holds those 3 documents.
            for (Map.Entry<String, List<BsonDocument>> seq : msg.getSequences().entrySet()) {
                BsonArray array = new BsonArray(new ArrayList<BsonValue>(seq.getValue()));
                cmdDoc.put(seq.getKey(), array);
                docs = seq.getValue();
            }
            BsonValue dbValue = cmdDoc.get(MongoCmd.DB_FIELD_NAME);
            // A missing or non-string database field falls back to "admin".
            db = (dbValue != null && dbValue.isString()) ? dbValue.asString().getValue() : "admin";
        } else {
            MongoOp.Query query = (MongoOp.Query) op;
            cmdDoc = query.getQuery();
            // Older clients may wrap the command in "$query"; in that case the inner document is
            // the command.
            if (cmdDoc.containsKey("$query") && cmdDoc.get("$query").isDocument()) {
                cmdDoc = cmdDoc.getDocument("$query");
            }
            String ns = query.getCollectionName();
            // The database is the part of the namespace before the first dot: "admin.$cmd" gives
            // "admin", and a name with no dot is used whole.
            int dot = ns.indexOf('.');
            db = (dot < 0) ? ns : ns.substring(0, dot);
        }
        // The first key names the command. An empty document yields "", which is reported as not
        // found unless a command is registered under that name.
        String cmdName = cmdDoc.isEmpty() ? "" : cmdDoc.getFirstKey();
        MongoAccessLog log = services.getAccessLog();
        // The request log starts before any check, so rejected requests are logged with their
        // error too.
        requestLog = (log == null) ? null : log.startRequest(this, cmdName, op.getReceivedSize());
        response.reset();
        BsonDocument body;
        try {
            // Checks run in this order: shutdown, request rate, unknown command, then
            // authentication. An unauthenticated client therefore still learns that a command name
            // does not exist.
            if (stopping) {
                throw MongoCmd.buildException(MongoMessage.RR_SHUTDOWN_IN_PROGRESS);
            }
            long rate = services.getRateMonitor().request();
            // A rate equal to the tenant's limit is allowed; only a higher rate is refused.
            if (rate > getConnectionManager().getRequestRate()) {
                throw MongoCmd.buildException(MongoMessage.RR_CONNECT_RATE_EXCEEDED);
            }
            MongoCmd prototype = COMMANDS.get(cmdName.toLowerCase());
            if (prototype == null) {
                throw MongoCmd.buildException(MongoMessage.RR_COMMAND_NOT_FOUND, cmdName);
            }
            if (login == null && !OPEN_COMMANDS.contains(cmdName.toLowerCase())) {
                throw MongoCmd.buildException(MongoMessage.RR_UNAUTHORIZED, cmdName);
            }
            // The registered prototype is shared by all contexts. The command runs on what
            // copy(this) returns, after reset, via executeCmd.
            MongoCmd cmd = prototype.copy(this);
            cmd.reset();
            cmd.executeCmd(db, cmdDoc, docs);
            body = response.getBody();
            // A command may set "ok" itself; the value 1 is added only when it did not.
            if (!body.containsKey("ok")) {
                body.put("ok", new BsonDouble(1));
            }
        } catch (MongoSodaException e) {
            lastError = e;
            body = new BsonDocument("ok", new BsonDouble(0));
            formatError(body, e);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are logged in full and wrapped, so the client still gets
            // an error reply instead of the exception leaving execute.
            LOG.severe(MongoServer.renderException(e));
            lastError = new MongoSodaException(e);
            body = new BsonDocument("ok", new BsonDouble(0));
            formatError(body, lastError);
        } finally {
            // Cleared in finally, so a failed command also shows as no longer running.
            execStartTime = 0;
        }
        MongoOp reply;
        if (op instanceof MongoOp.Msg) {
            // With moreToCome set, the client expects no answer. The command has still run and is
            // logged, but null is returned.
            if ((((MongoOp.Msg) op).getFlagBits() & MongoOp.Msg.MORE_TO_COME) != 0) {
                reply = null;
            } else {
                reply = new MongoOp.Msg(RESPONSE_IDS.incrementAndGet(), requestId, 0, body);
            }
        } else {
            List<BsonDocument> replyDocs = new ArrayList<BsonDocument>();
            replyDocs.add(body);
            // A legacy reply carries the body as its single document, with cursor id 0 and
            // starting position 0.
            reply = new MongoOp.Reply(RESPONSE_IDS.incrementAndGet(), requestId, 0, 0L, 0, replyDocs);
        }
        if (requestLog != null) {
            if (lastError != null) {
                // The error code is written before endRequest so it lands in this request's entry.
                // Clearing requestLog afterwards makes logAttr do nothing until the next request.
                requestLog.write("error", lastError.getMongoErrorCode());
            }
            requestLog.endRequest(this, reply);
            requestLog = null;
        }
        // Guarded because toJson renders the whole body even when the text would be discarded.
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(cmdName + " -> " + body.toJson());
        }
        return reply;
    }
}
