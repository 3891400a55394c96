/*
 * Lists the messages the MongoDB emulation reports, each pairing the MongoDB error code sent to
 * clients with a MessageFormat pattern. getKey gives the code, and get fills the pattern's
 * numbered placeholders from its arguments, returning the pattern untouched when there are none.
 * Codes are not unique: many constants share 2, 6, 13, 14 or 26, so a code alone does not identify
 * a message.
 */
package oracle.ml;

import java.text.MessageFormat;

import oracle.json.common.MessageKey;

/**
 * Messages of the MongoDB emulation, each with the MongoDB error code reported with it.
 */
public enum MongoMessage implements MessageKey {
    EX_INTERNAL(1, "Internal error"),
    EX_NO_CONNECTION(6, "No database connection for {0}"),
    EX_NO_DATABASE(26, "No database selected for {0}"),
    EX_NO_COLLECTION(26, "No collection selected for {0}"),
    EX_BAD_DB_VERSION(2, "Database version {0} is not supported; version {1} or later is required"),
    /**
     * Carries code 0, unlike every other constant here.
     */
    HLP_NO_DOCUMENTATION(0, "No documentation for {0}"),
    PSH_ACCUM_NOT_SUPPORT2(2, "Accumulator {0} is not supported in {1}"),
    PSH_BAD_EXPR(15983, "An expression must have exactly one operator field: {0}"),
    PSH_BAD_OUT2(2, "$out cannot write to another database: {0}"),
    PSH_BAD_OUT3(20, "$out is not allowed in a transaction"),
    PSH_BAD_OUT4(2, "$out needs a collection name"),
    PSH_BAD_QUOT_ID(2, "Invalid quoted identifier {0}"),
    PSH_EXPR_NOT_SUPPORT(168, "Expression {0} is not supported"),
    PSH_NON_OBJECT_INPUT(2, "Input of {0} must be an object"),
    PSH_OP_FIELD_MISSING(2, "Field {0} is missing in {1}"),
    PSH_OP_FIELD_NOT_SUPPORT(2, "Field {0} is not supported in {1}"),
    PSH_OP_INVALID_ARGS(2, "Invalid arguments for {0}"),
    PSH_OP_NON_ARRAY_INPUT(2, "Input of {0} must be an array"),
    PSH_OP_NOT_SUPPORT(168, "Operator {0} is not supported"),
    PSH_STAGE_FIELD_NOT_SUPPORT(2, "Field {0} is not supported in stage {1}"),
    PSH_STAGE_NOT_SUPPORT(40324, "Stage {0} is not supported"),
    RR_BAD_BATCH_NO_ARR(2, "{0} must be an array"),
    RR_BAD_BIND_NAME(2, "Invalid bind name {0}"),
    RR_BAD_BIND_TYPE(2, "Invalid bind type {0}"),
    RR_BAD_COLL_NAME(73, "Invalid collection name"),
    RR_BAD_NESTED_PROJECT(2, "Invalid nested projection {0}"),
    /**
     * Placeholders are positional, not in reading order: get("find", "string", "filter") gives
     * "find: field filter must be of type string".
     */
    RR_BAD_TYPE1(14, "{0}: field {2} must be of type {1}"),
    RR_BAD_TYPE2(14, "{0}: invalid argument type"),
    RR_BAD_TYPE4(15955, "{0}: the argument must be an object"),
    RR_BIND_MISMATCH(2, "Bind count mismatch: {0}"),
    RR_BIND_TYPE_NOT_SUPP(2, "Bind type {0} is not supported"),
    RR_COLL_NOT_EXIST(26, "ns does not exist"),
    RR_DATABASE_CHANGED(6, "The database has changed; reconnect"),
    RR_DB_UNAVAILABLE(6, "The database is not available"),
    RR_DB_UNAVAILABLE2(6, "The database is not available: {0}"),
    RR_EMPTY_COLL_NAME(73, "Collection names cannot be empty"),
    RR_EMPTY_PATH_EXPR(2, "Empty path expression"),
    RR_EMPTY_PROJECT(51272, "Projection cannot be empty"),
    RR_INVALID_BIND_INDEX(2, "Invalid bind index {0}"),
    RR_INVALID_BSON_CONVERTION(2, "Invalid BSON conversion: {0}"),
    RR_INVALID_BSON_TYPE(2, "Invalid BSON type {0}"),
    RR_INVALID_CHAR_IN_NAME(2, "Invalid character in field name {0}"),
    RR_INVALID_DATE_VALUE(2, "Invalid date value {0}"),
    RR_INVALID_HINT_IN_DB(2, "Invalid hint {0}"),
    RR_INVALID_INDEX(2, "Invalid index {0}"),
    RR_INVALID_PROBABILITY(2, "Invalid probability {0}"),
    /**
     * Shares code 40323 with RR_STAGE_NOT_OBJECT, so clients see the same code for both stage
     * errors.
     */
    RR_INVALID_STAGE(40323, "A pipeline stage must have exactly one field"),
    RR_INVALID_STAGE_OPTION(2, "Invalid option {0} of {1}"),
    RR_INVALID_SUBTYPE(2, "Invalid binary subtype {0}"),
    RR_INVALID_TYPE(14, "Field {0} has the invalid type {1}"),
    RR_INVALID_VERSION(2, "Invalid metadata version"),
    RR_KEY_NOT_FOUND(2, "The document key was not found"),
    RR_MISSING_ARGUMENT(9, "Field {0} is required by {1}"),
    RR_MISSING_DATATYPE(2, "Missing data type for {0}"),
    RR_MIXED_BINDS(2, "Named and positional binds cannot be mixed"),
    RR_MIXED_BINDS2(2, "Named and positional binds cannot be mixed: {0}"),
    RR_MIXED_PROJECT(31254, "Inclusion and exclusion cannot be mixed in a projection"),
    RR_NON_ASCII(2, "Non-ASCII character in {0}"),
    RR_NOT_AUTHORIZED(13, "Not authorized to {0} on {1}"),
    RR_NOT_IMPLEMENTED(238, "Not implemented: {0}"),
    RR_NOT_OBJECT(2, "{0} is not an object"),
    RR_NO_BINARY_FORMAT(2, "The binary format {0} is not available"),
    RR_NUMERIC_VALUE_OUT_OF_RANGE(2, "Numeric value out of range: {0}"),
    RR_PATH_WITH_NULL_CHAR(16411, "A path cannot contain a null character"),
    RR_PROJECT_CONFLICT(31250, "Path collision at {0}"),
    RR_READ_ONLY(2, "Collection {0} is read-only"),
    RR_SAMPLE_INVALID_DOC(28745, "$sample needs a document"),
    RR_SAMPLE_INVALID_NUM(28746, "$sample size must be a non-negative number"),
    RR_SCHEMA_UNAVAILABLE(6, "The database schema is not available"),
    RR_STAGE_NOT_OBJECT(40323, "A pipeline stage must be an object"),
    RR_TRANSACTION_ERROR(251, "Transaction error: {0}"),
    RR_UNSUPPORTED_COLLECTION_TYPE(2, "The collection type is not supported"),
    RR_UNSUPPORTED_COLUMN(2, "Column {0} is not supported"),
    RR_UNSUPPORTED_DIALECT(2, "Dialect {0} is not supported"),
    RR_UNSUPPORTED_FORMAT(2, "Format {0} is not supported"),
    RR_UNSUPPORTED_GROUP(15952, "Unsupported group accumulator {0}"),
    RR_UNSUPPORTED_IDX_ARRAY_STEP(2, "Array steps are not supported in index paths: {0}"),
    RR_UNSUPPORTED_OPTION(2, "Option {0} is not supported"),
    RR_VAR_NOT_SUPPORTED(2, "Variable {0} is not supported"),
    RR_WRONG_IDX_SPEC_VALUE(2, "Invalid index specification value {0}"),
    /**
     * Two single quotes are MessageFormat's escape for one literal quote, so get("foo") gives "no
     * such command: 'foo'".
     */
    RR_COMMAND_NOT_FOUND(59, "no such command: ''{0}''"),
    RR_AUTH_FAILED(18, "Authentication failed."),
    /**
     * MongoContext.execute sends this when a command outside the open set arrives before login.
     * RR_NOT_AUTHORIZED shares its code 13.
     */
    RR_UNAUTHORIZED(13, "Command {0} requires authentication"),
    RR_CURSOR_NOT_FOUND(43, "cursor id {0} not found"),
    /**
     * These two reject requests. MongoContext uses the first for too many connections and the
     * second both for the connection rate and when the request rate is over the tenant's limit.
     */
    RR_CONNECT_TOTAL_EXCEEDED(6, "Too many connections"),
    RR_CONNECT_RATE_EXCEEDED(6, "Connection rate exceeded"),
    /**
     * Code 91 is what MongoContext.execute reports when it is called while the server is stopping.
     */
    RR_SHUTDOWN_IN_PROGRESS(91, "The server is shutting down"),
    RR_OP_NOT_SUPPORTED(2, "Wire operation {0} is not supported");

    private final int code;
    private final String text;

    MongoMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * The MongoDB error code.
     */
    public int getKey() {
        // Returns the numeric MongoDB error code, not a text key.
        return code;
    }

    @Override
    public String get(Object... params) {
        // Without arguments, the pattern is returned verbatim with its quotes and placeholders:
        // RR_COMMAND_NOT_FOUND.get() yields "no such command: ''{0}''".
        if (params == null || params.length == 0) {
            return text;
        }
        // MessageFormat formats numeric arguments with the default locale, so a Long cursor id of
        // 12345 shows as "12,345" in an English locale. A malformed pattern makes this throw
        // IllegalArgumentException.
        return MessageFormat.format(text, params);
    }
}
