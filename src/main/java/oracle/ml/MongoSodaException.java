package oracle.ml;

/**
 * An error reported to the MongoDB client, with its MongoDB error code.
 */
@SuppressWarnings("serial")
public class MongoSodaException extends Exception {

    /**
     * The shared "namespace not found" error.
     */
    public static final MongoSodaException MONGO_ERROR_NSNOTFOUND =
        new MongoSodaException(MongoMessage.RR_COLL_NOT_EXIST.get(), MongoMessage.RR_COLL_NOT_EXIST.getKey());

    private final int code;

    public MongoSodaException(String message) {
        // A message without a code is reported to the client as an internal error.
        this(message, MongoMessage.EX_INTERNAL.getKey());
    }

    public MongoSodaException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * The message with its parameters, and its code.
     */
    public MongoSodaException(MongoMessage msg, Object... params) {
        this(msg.get(params), msg.getKey());
    }

    /**
     * Wraps a failure; a wrapped MongoSodaException keeps its code.
     */
    public MongoSodaException(Throwable cause) {
        super(cause.getMessage(), cause);
        // Re-wrapping keeps the client-visible code, so nesting a MongoSodaException does not turn
        // its error into an internal one.
        this.code = (cause instanceof MongoSodaException)
            ? ((MongoSodaException) cause).code : MongoMessage.EX_INTERNAL.getKey();
    }

    public static MongoSodaException buildException(MongoMessage msg, Object... params) {
        return MongoCmd.buildException(msg, params);
    }

    public int getMongoErrorCode() {
        return code;
    }
}
