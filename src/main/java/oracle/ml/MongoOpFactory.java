/*
 * Decodes one MongoDB wire-protocol message from a little-endian buffer into a MongoOp.
 * readOperation reads the header words, then dispatches on the opcode to readMsg or readQuery.
 * Both of those read the body through readDocument and readCString, which advance the buffer
 * position as they go, and both leave the position at the limit. The one codec is reused for every
 * document decoded.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.bson.BsonBinaryReader;
import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;

/**
 * Reads wire protocol messages. Not shared between threads.
 */
public class MongoOpFactory {
    /**
     * One decoder is kept for the life of the factory and used by every readDocument call.
     */
    private final BsonDocumentCodec codec = new BsonDocumentCodec();

    /**
     * Reads the message in the buffer, positioned after the length word and limited to the
     * message; the buffer is little-endian.
     */
    public MongoOp readOperation(ByteBuffer in) {
        int requestID = in.getInt();
        int responseTo = in.getInt();
        int opCode = in.getInt();
        MongoOp op;
        switch (opCode) {
            case MongoOp.OP_MSG:
                op = readMsg(in, requestID, responseTo);
                break;
            case MongoOp.OP_QUERY:
                op = readQuery(in, requestID, responseTo);
                break;
            default:
                // Only OP_MSG and OP_QUERY are decoded; any other opcode ends the read with an
                // exception that carries the opcode.
                throw new IllegalArgumentException(MongoMessage.RR_OP_NOT_SUPPORTED.get(opCode));
        }
        // The size recorded is the buffer limit, taken after the reader has moved the position to
        // that limit.
        op.receivedSize = in.limit();
        return op;
    }

    private MongoOp.Msg readMsg(ByteBuffer in, int requestID, int responseTo) {
        int flagBits = in.getInt();
        int end = in.limit();
        if ((flagBits & MongoOp.Msg.CHECKSUM_PRESENT) != 0) {
            end -= 4;
        }
        BsonDocument body = null;
        MongoOp.Msg msg = null;
        // Sequence documents are held here because the Msg is built from the body, and the body
        // section may come after the sequence sections.
        java.util.List<Object[]> pending = new java.util.ArrayList<Object[]>();
        while (in.position() < end) {
            byte kind = in.get();
            if (kind == 0) {
                // If several kind-0 sections appear, the last one read is kept.
                body = readDocument(in);
            } else if (kind == 1) {
                // The section size counts from its own size word. For example, size 20 with the
                // identifier "docs" (4 bytes plus NUL) leaves 20 - 4 - 5 = 11 bytes of documents.
                int start = in.position();
                int size = in.getInt();
                String identifier = readCString(in);
                while (in.position() < start + size) {
                    pending.add(new Object[] { identifier, readDocument(in) });
                }
            } else {
                throw new IllegalArgumentException("Invalid OP_MSG section kind " + kind);
            }
        }
        in.position(in.limit());
        // A message made only of sequence sections is rejected.
        if (body == null) {
            throw new IllegalArgumentException("OP_MSG without a body");
        }
        msg = new MongoOp.Msg(requestID, responseTo, flagBits, body);
        for (Object[] p : pending) {
            msg.addSequenceDocument((String) p[0], (BsonDocument) p[1]);
        }
        return msg;
    }

    private MongoOp.Query readQuery(ByteBuffer in, int requestID, int responseTo) {
        int flags = in.getInt();
        String collection = readCString(in);
        int skip = in.getInt();
        int toReturn = in.getInt();
        BsonDocument query = readDocument(in);
        // Any bytes after the query document are not parsed; the position jumps to the limit.
        in.position(in.limit());
        return new MongoOp.Query(requestID, responseTo, flags, collection, skip, toReturn, query);
    }

    private BsonDocument readDocument(ByteBuffer in) {
        int start = in.position();
        // The absolute read looks at the size without moving the position. A BSON size counts its
        // own 4 bytes and the trailing zero, so 5 is the smallest valid size, that of an empty
        // document.
        int size = in.getInt(start);
        if (size < 5 || start + size > in.limit()) {
            throw new IllegalArgumentException("Invalid document size " + size);
        }
        // The duplicate leaves the caller's position and limit untouched. slice() makes a view of
        // just this document starting at 0. Because a slice is big-endian by default, the order is
        // set again.
        ByteBuffer slice = in.duplicate();
        slice.position(start);
        slice.limit(start + size);
        slice = slice.slice().order(ByteOrder.LITTLE_ENDIAN);
        BsonDocument doc;
        try (BsonBinaryReader reader = new BsonBinaryReader(slice)) {
            doc = codec.decode(reader, DecoderContext.builder().build());
        }
        // The codec read from the slice, so the outer buffer is moved past the document here.
        in.position(start + size);
        return doc;
    }

    private static String readCString(ByteBuffer in) {
        int start = in.position();
        int end = start;
        // The scan uses absolute gets up to the NUL byte. If no NUL comes before the limit, an
        // IndexOutOfBoundsException ends it.
        while (in.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - start];
        in.get(bytes);
        // Consumes the terminating NUL so the next field starts right after the string.
        in.get();
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
