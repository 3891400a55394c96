/*
 * Models MongoDB wire protocol messages and writes replies into a ByteBuffer. Msg is both received
 * and sent, Query is only received, and Reply answers a Query. writeHeader puts the total size,
 * request id, answered id and operation code as four ints in the buffer's own byte order, so the
 * caller must set little-endian order. Msg and Reply encode their documents on the first size() or
 * serialize() call and cache the bytes until reset. size() and the written length therefore agree
 * as long as the documents do not change between the two calls.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonWriterSettings;

/**
 * A message of the MongoDB wire protocol: a header (length, request id, id of the request
 * answered, operation code) and the body of the operation. Buffers are little-endian.
 */
public abstract class MongoOp {
    /**
     * Operation codes fixed by the wire protocol.
     */
    public static final int OP_REPLY = 1;
    public static final int OP_QUERY = 2004;
    public static final int OP_MSG = 2013;

    /**
     * Four 4-byte ints: length, request id, response-to and operation code.
     */
    protected static final int HEADER_SIZE = 16;

    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    protected int requestID;
    protected int responseTo;
    /**
     * Stays 0 for messages made by the constructors here.
     */
    protected int receivedSize = 0;

    /**
     * The size of a received message, as read from its header.
     */
    public int getReceivedSize() {
        return receivedSize;
    }

    public int getRequestID() {
        return requestID;
    }

    public abstract int getOpCode();

    /**
     * The whole message size in bytes, header included.
     */
    public abstract int size();

    /**
     * Writes the whole message at the buffer's position.
     */
    public abstract void serialize(ByteBuffer out);

    /**
     * Drops what the message holds once it is processed or sent.
     */
    public void reset() {
    }

    protected void writeHeader(ByteBuffer out) {
        // The length written first covers the whole message and comes from size(), which may
        // encode the documents on its first call.
        out.putInt(size());
        out.putInt(requestID);
        out.putInt(responseTo);
        out.putInt(getOpCode());
    }

    static byte[] encode(BsonDocument doc) {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        // try-with-resources closes the writer before the buffer's bytes are taken.
        try (BsonBinaryWriter writer = new BsonBinaryWriter(buffer)) {
            CODEC.encode(writer, doc, EncoderContext.builder().build());
        }
        return buffer.toByteArray();
    }

    static String toJson(BsonDocument doc) {
        // Renders a missing document as the text "null", so toString works on messages without
        // one.
        return (doc == null) ? "null" : doc.toJson(JsonWriterSettings.builder().build());
    }

    /**
     * OP_MSG: flag bits, a body document, and document sequences by identifier.
     */
    public static class Msg extends MongoOp {
        /**
         * OP_MSG flag bits: bit 0 marks a trailing checksum, and bit 1 tells the receiver that no
         * reply is expected.
         */
        public static final int CHECKSUM_PRESENT = 1;
        public static final int MORE_TO_COME = 2;

        private final int flagBits;
        private BsonDocument body;
        /**
         * Keeps insertion order, which decides which sequence MongoContext.execute takes as the
         * request's documents.
         */
        private final Map<String, List<BsonDocument>> sequences = new LinkedHashMap<String, List<BsonDocument>>();
        private byte[] bodyBytes = null;

        public Msg(int requestID, int responseTo, int flagBits, BsonDocument body) {
            this.requestID = requestID;
            this.responseTo = responseTo;
            this.flagBits = flagBits;
            this.body = body;
        }

        @Override
        public int getOpCode() {
            return OP_MSG;
        }

        public int getFlagBits() {
            return flagBits;
        }

        public BsonDocument getBody() {
            return body;
        }

        public Map<String, List<BsonDocument>> getSequences() {
            return sequences;
        }

        void addSequenceDocument(String identifier, BsonDocument doc) {
            // Creates the list on the first document of an identifier and appends later documents
            // in arrival order.
            List<BsonDocument> docs = sequences.get(identifier);
            if (docs == null) {
                docs = new ArrayList<BsonDocument>();
                sequences.put(identifier, docs);
            }
            docs.add(doc);
        }

        private byte[] bodyBytes() {
            if (bodyBytes == null) {
                bodyBytes = encode(body);
            }
            return bodyBytes;
        }

        /**
         * The reply written here carries its body only (one kind 0 section).
         */
        @Override
        public int size() {
            // Header plus 4 flag bytes, 1 section-kind byte and the body. A body of {"ok": 1.0}
            // encodes to 17 bytes, giving 16 + 4 + 1 + 17 = 38.
            return HEADER_SIZE + 4 + 1 + bodyBytes().length;
        }

        @Override
        public void serialize(ByteBuffer out) {
            writeHeader(out);
            // Flag bits are written as zero whatever flagBits holds, followed by section kind 0
            // and the body.
            out.putInt(0);
            out.put((byte) 0);
            out.put(bodyBytes());
        }

        @Override
        public void reset() {
            // Dropping the cached bytes makes the next size() or serialize() encode the body
            // again.
            bodyBytes = null;
        }

        @Override
        public String toString() {
            return "OP_MSG " + requestID + " " + toJson(body) + (sequences.isEmpty() ? "" : " " + sequences.keySet());
        }
    }

    /**
     * OP_QUERY, kept for the handshake of older clients (isMaster on admin.$cmd).
     */
    public static class Query extends MongoOp {
        private final int flags;
        private final String collectionName;
        private final int numberToSkip;
        private final int numberToReturn;
        private final BsonDocument query;

        public Query(int requestID, int responseTo, int flags, String collectionName, int numberToSkip,
                     int numberToReturn, BsonDocument query) {
            this.requestID = requestID;
            this.responseTo = responseTo;
            this.flags = flags;
            this.collectionName = collectionName;
            this.numberToSkip = numberToSkip;
            this.numberToReturn = numberToReturn;
            this.query = query;
        }

        @Override
        public int getOpCode() {
            return OP_QUERY;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public BsonDocument getQuery() {
            return query;
        }

        @Override
        public int size() {
            // Calling size() or serialize() on a received query throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("OP_QUERY is only received");
        }

        @Override
        public void serialize(ByteBuffer out) {
            throw new UnsupportedOperationException("OP_QUERY is only received");
        }

        @Override
        public String toString() {
            return "OP_QUERY " + requestID + " " + collectionName + " " + toJson(query);
        }
    }

    /**
     * OP_REPLY, the answer to an OP_QUERY.
     */
    public static class Reply extends MongoOp {
        private final int responseFlags;
        private final long cursorID;
        private final int startingFrom;
        private final List<BsonDocument> documents;
        private List<byte[]> encoded = null;

        public Reply(int requestID, int responseTo, int responseFlags, long cursorID, int startingFrom,
                     List<BsonDocument> documents) {
            this.requestID = requestID;
            this.responseTo = responseTo;
            this.responseFlags = responseFlags;
            this.cursorID = cursorID;
            this.startingFrom = startingFrom;
            this.documents = documents;
        }

        @Override
        public int getOpCode() {
            return OP_REPLY;
        }

        private List<byte[]> encoded() {
            if (encoded == null) {
                encoded = new ArrayList<byte[]>();
                for (BsonDocument doc : documents) {
                    encoded.add(encode(doc));
                }
            }
            return encoded;
        }

        @Override
        public int size() {
            // Header plus responseFlags (4), cursorID (8), startingFrom (4) and the document count
            // (4), then each document. One 17-byte document gives 36 + 17 = 53.
            int size = HEADER_SIZE + 4 + 8 + 4 + 4;
            for (byte[] doc : encoded()) {
                size += doc.length;
            }
            return size;
        }

        @Override
        public void serialize(ByteBuffer out) {
            writeHeader(out);
            out.putInt(responseFlags);
            out.putLong(cursorID);
            out.putInt(startingFrom);
            // The count comes from the same list that encoded() walks, so it matches the number of
            // documents written.
            out.putInt(documents.size());
            for (byte[] doc : encoded()) {
                out.put(doc);
            }
        }

        @Override
        public void reset() {
            // Drops the cached encodings, so the next size() encodes the documents again.
            encoded = null;
        }

        @Override
        public String toString() {
            // Shows responseTo rather than this message's own id, and at most the first document.
            return "OP_REPLY " + responseTo + " " + (documents.isEmpty() ? "" : toJson(documents.get(0)));
        }
    }
}
