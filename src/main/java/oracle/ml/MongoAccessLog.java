package oracle.ml;

/**
 * An access log is a record of MongoDB requests made to a MongoDB emulation
 * server.
 */
public interface MongoAccessLog {

    /**
     * log record
     */
    interface RequestLog {

        /**
         * write a key:value pair into struct record.
         */
        void write(String key, String val);

        /**
         * write a key:value pair into struct record.
         */
        void write(String key, long val);

        /**
         * write a key:value pair into struct record.
         */
        void write(String key, boolean val);

        /**
         * write an array of values into struct record.
         */
        void writeArray(String key, Object[] val);

        /**
         * write the beginning of a named object into struct record.
         */
        void writeBeginObject(String key);

        /**
         * write end of object.
         */
        void writeEndObject();

        /**
         * finish writing the record.
         */
        void endRequest(MongoContext ctx, MongoOp time);
    }

    /**
     * Reasons why a connection might be closed.
     */
    enum CloseReason {
        /**
         * IDLE through RATE_EXCEEDED are closes started by the server. HOST_NOT_FOUND through
         * SEVERE are closes started by the client. A logger can tell which side ended the
         * connection from the constant alone, and the error argument of close carries the detail.
         */
        IDLE,               //server closed idle connection.
        READ_TIMEOUT,       //server closed stalled connection.
        FAILURE,            //server closed connection on request before response.
        TOTAL_EXCEEDED,     //server closed excess connection.
        RATE_EXCEEDED,      //server closed excess connection.
        HOST_NOT_FOUND,     //client closed connection because the server was not available.
        INPUT_SHUTDOWN,     //client closed connection shutting down input before server.
        INVALID,            //client closed connection on receiving an invalid bson op.
        DATABASE_CHANGED,   //client closed connection on receiving a database change.
        SEVERE;             //client closed connection on receiving a fatal error.
    }

    /**
     * open client connection.
     */
    void open(String client_ip,
              int client_port,
              String client_info,
              String server_ip,
              String server_info);

    /**
     * close client connection.
     */
    void close(
        String client_ip,
        String client_info,
        String server_ip,
        String server_info,
        CloseReason reason,
        String error);

    /**
     * start request
     */
    RequestLog startRequest(
        MongoContext ctx,
        String connection_info,
        int requestId);
}
