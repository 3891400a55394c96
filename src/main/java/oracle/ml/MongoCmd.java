/*
 * Base for commands that a MongoDB client sends to the emulation server: each subclass implements
 * executeCmd against the decoded command document, and copy to get an instance bound to a given
 * context. The base holds the context and its response, plus per-request state that reset clears
 * or reloads: the SODA manager, the handler and the explain flag. It also holds a name built from
 * the simple class name and the subtype, which is used for ordering, help text and error messages.
 * Its helpers read typed fields from the command document, turn missing or mistyped fields into
 * MongoSodaException through buildException, check privileges through the context, and fill the
 * reply fields n, ok and writeErrors.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

/**
 * Represents a command invoked by a MongoDB client and executed by the MongoDB
 * emulation server.
 */
public abstract class MongoCmd implements Comparable<MongoCmd>{

    /**
     * dbNameFromMsg reads its database name from this field, and setSessionFromMsg reads its
     * session document from LSID_FIELD_NAME.
     */
    static final String DB_FIELD_NAME = "$db";
    static final String LSID_FIELD_NAME = "lsid";

    protected final static Logger log =
        Logger.getLogger(MongoCmd.class.getName());

    /**
     * Null when built by the constructors that take no context; response is then null as well.
     */
    protected final MongoContext ctx;

    protected final MongoResponse response;

    /**
     * Reloaded from the context on each reset; createDatabase looks up handlers through it.
     */
    protected MongoSodaManager mgr = null;

    /**
     * Cleared on reset; while it stays null, checkPermission(col, action) returns without checking
     * anything.
     */
    protected MongoSodaHandler sodaHandler = null;

    protected final int subType;

    protected final String commandName;
    
    protected boolean explain = false;

    // Field Types
    protected static final int BSON_ANY_TYPE_FIELD = 0;
    /**
     * Codes for checkKeyAndType; BSON_ANY_TYPE_FIELD and any code not listed there accept every
     * type.
     */
    protected static final int BSON_DOCUMENT_FIELD = 1;
    protected static final int BSON_ARRAY_FIELD = 2;
    protected static final int BSON_STRING_FIELD = 3;
    protected static final int BSON_NUMBER_FIELD = 4;
    protected static final int BSON_LONG_FIELD = 5;
    protected static final int BSON_INT_FIELD = 6;
    protected static final int BSON_DOUBLE_FIELD = 7;
    protected static final int BSON_BOOLEAN_FIELD = 8;

    /**
     * The name comes from the runtime subclass, so a subclass Foo built with subType 2 is named
     * Foo_2.
     */
    protected
        String getCommandName(int subType) {
        return getClass().getSimpleName() + "_" + Integer.toString(subType);
    }

    public String getCommandName() { return commandName; }
    
    protected void setExplain(boolean exp){
        this.explain = exp;
    }
    
    protected String getPlanText(){
        return null; 
    }
    
    protected BsonDocument getFilter(){
        return null; 
    }

    /**
     * Default help text for commands with no documentation of their own, naming the command.
     */
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(
            MongoMessage.HLP_NO_DOCUMENTATION.get(getCommandName()));
    }

    protected
        MongoCmd(MongoContext ctx, int subType) {
        this.ctx = ctx;
        this.subType = subType;
        this.response = ctx == null ? null :ctx.getResponse();
        commandName = getCommandName(subType);
    }

    public MongoCmd(int subType) {
        this(null, subType);
    }

    public MongoCmd(MongoContext ctx) {
        this(ctx, 0);
    }

    public MongoCmd() {
        this(null);
    }

    protected boolean isLogged() {
        return true;
    }

    protected boolean supportTxn() {
        return true;
    }

    /**
     * Reads the manager from ctx, so it needs an instance built with a non-null context.
     */
    void reset() {
        sodaHandler = null;
        mgr = ctx.getSodaManager();
        explain = false;
    }

    /**
     * Returns null when $db is absent; a $db that is not a string makes the library throw, and
     * that is rethrown as MongoSodaException.
     */
    String dbNameFromMsg(BsonDocument msg)
        throws MongoSodaException {
        try {
            if (!msg.containsKey(DB_FIELD_NAME))
                return null;
            return msg.getString(DB_FIELD_NAME).getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }
    
    /**
     * Binds the context to the session whose binary id sits under lsid.id. A message without lsid
     * leaves the session as it is, and an lsid of the wrong shape fails as a MongoSodaException.
     */
    protected void setSessionFromMsg(String dbname, BsonDocument msg)
        throws MongoSodaException {
        try {
            if (msg.containsKey(LSID_FIELD_NAME)) {
                BsonDocument lsid = msg.getDocument(LSID_FIELD_NAME);
                ctx.setSession(lsid.getBinary("id").getData(), dbname);
            }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    public abstract void executeCmd(
        String dbName, BsonDocument msg, List<BsonDocument> docs)
        throws MongoSodaException;

    public abstract MongoCmd copy(MongoContext ctx);

    /**
     * Collection-not-found always maps to the one shared NSNOTFOUND exception and ignores params;
     * every other message is formatted with params and carries its message key.
     */
    public static MongoSodaException buildException(
        MongoMessage msg, Object ... params) {
        if (msg == MongoMessage.RR_COLL_NOT_EXIST)
            //Special case. 
            return MongoSodaException.MONGO_ERROR_NSNOTFOUND;
        else
            return new MongoSodaException(msg.get(params), msg.getKey());
    }

//get args.
    List<BsonDocument> getDocuments(
        BsonDocument cmd, String key, boolean skipNulls)
        throws MongoSodaException, BsonInvalidOperationException {
        // Returns null when the key is absent or null, and an empty list for an empty array; any
        // other value must be an array of documents. With skipNulls, [{a:1}, null] gives one
        // document; without it, the null element fails the document check and throws invalid-type.
        ArrayList<BsonDocument> documents = null;
        BsonValue aval = cmd.get(key);
        if (aval == null) return documents;
        if (aval.isNull()) return documents;
        if (!aval.isArray()) throwInvalidType(aval, key);
        BsonArray docArray = aval.asArray();
        int sz = docArray.size();
        if (sz == 0) return Collections.emptyList();
        documents = new ArrayList<BsonDocument>(sz);
        for (BsonValue bval : docArray) {
            if (bval.isNull() && skipNulls) continue;
            if (!(bval.isDocument())) throwInvalidType(bval, key);
            documents.add(bval.asDocument());
        }
        return documents;
    }

    /**
     * Appends {index: pos} plus the formatted error to body.writeErrors, creating the array on the
     * first error; if writeErrors holds a non-array value, the error is logged and dropped.
     */
    protected void addError(BsonDocument body, int pos, MongoSodaException ex) {
        BsonArray errors;
        try {
            if (body.containsKey("writeErrors")) {
                errors = body.getArray("writeErrors");
            } else {
                errors = new BsonArray();
                body.put("writeErrors", errors);
            }
        } catch (BsonInvalidOperationException e) {
            log.severe(e.getMessage());
            return;
        }
        BsonDocument err = new BsonDocument();
        err.put("index", new BsonInt32(pos));
        MongoContext.formatError(err, ex);
        errors.add(err);
    }

    /**
     * Tries the exact key and then the fully lower-cased key, so batchSize also matches batchsize;
     * other case mixes such as BATCHSIZE are not found.
     */
    protected BsonValue getIgnoreCase(BsonDocument cmd, String key)
        throws BsonInvalidOperationException {
        if (cmd.containsKey(key)) return cmd.get(key);
        key = key.toLowerCase();
        if (cmd.containsKey(key)) return cmd.get(key);
        return null;
    }

    /**
     * Always throws, naming the field and its actual BSON type.
     */
    static void throwInvalidType(BsonValue fldval, String fldname)
        throws MongoSodaException {
        throw buildException(
            MongoMessage.RR_INVALID_TYPE,
            fldname, fldval.getBsonType().toString());
    }

    protected String getStringIgnoreCase(BsonDocument cmd, String fldname)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = getIgnoreCase(cmd, fldname);
        if (fldval == null) return null;
        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asString().getValue();
    }

    /**
     * Undefined counts as missing. A missing required field fails with a missing-argument error
     * naming the field and this command, and any non-string value fails as invalid type.
     */
    protected String getStringValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;  // Treat undefined as null
        }
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, commandName);
            }
            return null; //Default
        }
        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asString().getValue();
    }

    /**
     * Returns null, not false, when the field is missing or undefined, so callers can tell absence
     * from false.
     */
    protected Boolean getBooleanValue(BsonDocument doc,
                                        String fldname)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;  // Treat undefined as null
        }
        if (fldval == null) {
            return null;
        }
        if (!fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asBoolean().getValue();
    }

    protected Integer getIntValue(BsonDocument doc,
                                  String fldname)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            return null; //Default
        }
        return null;
    }

    /**
     * Accepts any BSON numeric type and converts it with longValue, so a double 2.7 comes back as
     * 2.
     */
    protected Long getLongValue(BsonDocument doc,
                                String fldname,
                                boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;  // Treat undefined as null
        }
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, commandName);
            }
            return null; //Default
        }

        if (!fldval.isNumber()) {
            throwInvalidType(fldval, fldname);
        }
        BsonNumber bnum = fldval.asNumber();
        return bnum.longValue();
    }

    /**
     * Any numeric type is accepted and widened to double; a missing or undefined field gives null.
     */
    protected Double getDoubleValue(BsonDocument doc,
                                    String fldname)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;  // Treat undefined as null
        }
        if (fldval == null) {
            return null;  // Use default.
        }
        if (!fldval.isNumber()) {
            throwInvalidType(fldval, fldname);
        }
        BsonNumber bnum = fldval.asNumber();
        return bnum.doubleValue();
    }

    protected byte[] getBinaryValue(BsonDocument doc,
                                    String fldname,
                                    boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;  // Treat undefined as null
        }
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, commandName);
            }
            return null; //Default
        }

        if (!fldval.isBinary()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asBinary().getData();
    }

    protected BsonDocument getDocumentField(BsonDocument doc,
                                            String fldname,
                                            boolean required,
                                            boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, allowNull, commandName);
    }

    /**
     * With allowNull, an explicit null or undefined yields a new empty document instead of an
     * error, while a missing optional field still yields null, so the two cases stay apart.
     */
    static BsonDocument getDocumentField(BsonDocument doc,
                                            String fldname,
                                            boolean required,
                                            boolean allowNull,
                                            String cmdName)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, cmdName);
            }
            return null;
        }
        if (allowNull && (fldval.isNull() || fldval.getBsonType() == BsonType.UNDEFINED)) {
            return new BsonDocument();
        }
        if (!fldval.isDocument()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asDocument();
    }

    protected BsonDocument getDocumentField(BsonDocument doc,
                                            String fldname,
                                            boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, false);
    }

    protected BsonArray getArrayField(BsonDocument doc,
                                      String fldname,
                                      boolean required,
                                      boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, allowNull, commandName);
    }

    /**
     * Unlike getDocumentField, allowNull here covers only null: an undefined value reaches the
     * array check and fails as invalid type.
     */
    public static BsonArray getArrayField(BsonDocument doc,
                                          String fldname,
                                          boolean required,
                                          boolean allowNull,
                                          String cmdName)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, cmdName);
            }
            return null;
        }
        if (allowNull && fldval.isNull()) {
            return new BsonArray();
        }
        if (!fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asArray();
    }

    protected BsonArray getArrayField(BsonDocument doc,
                                      String fldname,
                                      boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, false);
    }
    
    /**
     * Only absence picks defaultVal; an explicit null or undefined is not a boolean and throws
     * invalid type.
     */
    protected boolean getBooleanDefaulted(BsonDocument doc,
                                            String fldname,
                                            boolean defaultVal)
    throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            return defaultVal;
        } else {
            if (!fldval.isBoolean()) {
                throwInvalidType(fldval, fldname);
            }
            return fldval.asBoolean().getValue();
        }
    }

    /**
     * A null array passes; each element must be a document, or null when allowNull is set.
     */
    protected void checkDocArray(String fldname, BsonArray arr, boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException {
        if (arr == null) return;
        for (BsonValue bval : arr) {
            if (!((allowNull && bval.isNull()) || bval.isDocument())) {
                throwInvalidType(bval, fldname);
            }
        }
    }

    /**
     * Returns false as soon as caseFirst is given or numericOrdering is true, before locale is
     * read, so in those cases a missing locale raises no missing-argument error; a locale of
     * simple returns true.
     */
    protected boolean checkCollation(BsonDocument collation)
        throws MongoSodaException {
        //US-ASCII Servers Collation rules.
        //The strength attribute should be 5 for no collation.
        String caseFirst = getStringValue(collation, "caseFirst", false);
        if (caseFirst != null) return false;
        Boolean norder = getBooleanValue(collation, "numericOrdering");
        if ((norder != null) && norder.booleanValue()) return false;
        String locale = getStringValue(collation, "locale", true);
        //Collation is required for Mongo.
        if (locale.equals("simple")) return true;
        Integer level = getIntValue(collation, "strength");
        if ((level != null) &&
            (level.intValue() == 5)) {
            return true;
        }
        return false;
    }

    /**
     * Values that fit 32 bits stay int32 and larger ones become doubles, so 5 becomes int32 5 and
     * 3000000000 becomes double 3.0E9; doubles hold integers exactly only up to 2^53.
     */
    protected BsonValue makeFlexibleNumber(long num) {
        if (num <= Integer.MAX_VALUE && num >= Integer.MIN_VALUE) {
            return new BsonInt32((int)num);
        }
        return new BsonDouble(num);
    }

    /**
     * Missing optional fields pass. LONG and INT demand that exact BSON width, so an int32 fails a
     * LONG check, while NUMBER accepts any numeric type.
     */
    protected
        void checkKeyAndType(BsonDocument doc, String fldname,
                             boolean required, int btype)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT,
                    fldname, commandName);
            }
            return;
        }
        boolean ok;
        switch (btype) {
        case BSON_DOCUMENT_FIELD: ok = fldval.isDocument(); break;
        case BSON_ARRAY_FIELD: ok = fldval.isArray(); break;
        case BSON_STRING_FIELD: ok = fldval.isString(); break;
        case BSON_NUMBER_FIELD: ok = fldval.isNumber(); break;
        case BSON_LONG_FIELD: ok = fldval.isInt64(); break;
        case BSON_INT_FIELD: ok = fldval.isInt32(); break;
        case BSON_DOUBLE_FIELD: ok = fldval.isDouble(); break;
        case BSON_BOOLEAN_FIELD: ok = fldval.isBoolean(); break;
        default: ok = true;
        }
        if (!ok) {
            throwInvalidType(fldval, fldname);
        }
    }

    /**
     * A named owner is searched first under that owner and then under the empty owner; the
     * ANY_SCHEMA constant itself is searched only under itself. On failure this returns false or,
     * with throwException, throws not-authorized naming the action and the owner, shown as * when
     * null.
     */
    protected boolean checkPermission(
        String owner, String col, long action, boolean throwException)
        throws MongoSodaException {
        if (owner != MongoPrivilege.ANY_SCHEMA) {
            if (ctx.findPermission(owner, col, action)) return true;
            if (ctx.findPermission("", col, action)) return true;
        } else {
            if (ctx.findPermission(MongoPrivilege.ANY_SCHEMA, col, action))
                return true;
        }
        if (throwException) {
            String oper = MongoPrivilege.getAction(action);
            if (owner == null) owner = "*";
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, oper, owner);
        }
        return false;
    }

    protected void
        checkPermission(String owner, String col, long action)
        throws MongoSodaException {
        checkPermission(owner, col, action, true);
    }

    /**
     * Checks against the schema of the current handler.
     */
    protected void
        checkPermission(String col, long action)
        throws MongoSodaException {
        if (sodaHandler == null) return;
        checkPermission(sodaHandler.getSchemaName(), col, action);
    }

    /**
     * Passes a null collection to the check.
     */
    protected void
        checkPermission(long action)
        throws MongoSodaException {
        checkPermission(null, action);
    }

    /**
     * Returns false without error when there is no DBA login or no handler for its database.
     * Otherwise a failed privilege check throws, and the result is whatever createSchema returns
     * for the schema mapped from dbName.
     */
    protected boolean
        createDatabase(String dbName)
        throws MongoSodaException {
        MongoLogin login = ctx.getDBALogin();
        String dbaName = login == null ? null : login.dbname;
        if (dbaName == null) return false;
        // Requires the create-database privilege on the DBA schema.
        checkPermission(
            MongoServer.schemaFromDb(dbaName),
            null,
            1099511627776L, true);
        //Find the Raw Soda Handler.
        MongoSodaHandler tempHandler = mgr.getHandler(dbaName);
        if (tempHandler == null) return false;
        return tempHandler.createSchema(MongoServer.schemaFromDb(dbName));
    }

    /**
     * Counts of zero or less are written as the shared zero value while the log keeps the raw n,
     * so n = -1 gives n: 0 in the reply and -1 in the log; a null body writes and logs nothing.
     */
    protected void returnCount(BsonDocument body, int n) {
        if (body != null) {
            BsonInt32 cnt = MongoContext.BSON_ZERO;
            if (n > 0) cnt = new BsonInt32(n);
            body.put("n", cnt);
            body.put("ok", MongoContext.BSON_ONE);
            ctx.logAttr("n", n);
       }
    }

    /**
     * Orders by command name; a null argument sorts after this command.
     */
    @Override
    public
        int compareTo(MongoCmd o) {
        return (o == null) ? -1 : getCommandName().compareTo(o.getCommandName());
    }
    
    public MongoContext getMongoContext() {
        return ctx;
    }	
}
