package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;

/**
 * A cursor of the MongoDB client: the documents of a find (from a document store cursor), of an
 * aggregation pipeline, or of a fixed list, handed out in batches.
 */
public class MongoCursor {
    private final long number;
    private final MongoSodaHandler handler;
    private final String collection;
    private final OracleCursor sodaCursor;
    private final PipelineStage stage;
    private final Iterator<BsonDocument> documents;
    /**
     * One permit: one request at a time may use the cursor.
     */
    private final Semaphore lock = new Semaphore(1);
    private String namespace = null;
    private long firstRowNumber = 0;
    private long returned = 0;
    /**
     * Volatile because getLastUsed is read without the lock.
     */
    private volatile long lastUsed = System.currentTimeMillis();
    private boolean closed = false;

    private MongoCursor(long number, MongoSodaHandler handler, String collection, OracleCursor sodaCursor,
                        PipelineStage stage, List<BsonDocument> documents) {
        this.number = number;
        this.handler = handler;
        this.collection = collection;
        this.sodaCursor = sodaCursor;
        this.stage = stage;
        this.documents = (documents == null) ? null : documents.iterator();
    }

    /**
     * An empty cursor.
     */
    public MongoCursor(long number) {
        this(number, null, null, null, null, new ArrayList<BsonDocument>());
    }

    public MongoCursor(long number, List<BsonDocument> documents) {
        this(number, null, null, null, null, documents);
    }

    public MongoCursor(long number, String collection, MongoSodaHandler handler, OracleCursor sodaCursor) {
        this(number, handler, collection, sodaCursor, null, null);
    }

    public MongoCursor(long number, MongoSodaHandler handler, String collection, PipelineStage stage) {
        this(number, handler, collection, null, stage, null);
    }

    public long getNumber() {
        return number;
    }

    public MongoSodaHandler getSodaHandler() {
        return handler;
    }

    public String getCollection() {
        return collection;
    }

    public void setSystemCollectionName(String namespace) {
        this.namespace = namespace;
    }

    public void setFirstRowNumber(long firstRowNumber) {
        this.firstRowNumber = firstRowNumber;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Takes the cursor for one request; waits up to timeout milliseconds, or for as long as it takes
     * when timeout is negative.
     */
    public boolean getLock(int timeout) {
        try {
            // A negative timeout waits without limit; an interrupt keeps the thread's flag set and
            // returns false.
            if (timeout < 0) {
                lock.acquire();
                return true;
            }
            return lock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void releaseLock() {
        lastUsed = System.currentTimeMillis();
        lock.release();
    }

    /**
     * The next batch of at most size documents (all when size is zero or less).
     */
    public List<BsonDocument> nextBatch(int size) throws MongoSodaException {
        List<BsonDocument> batch = new ArrayList<BsonDocument>();
        lastUsed = System.currentTimeMillis();
        // Size zero or less reads to the end. The end is seen only when a read finds nothing, so a
        // batch ending at the last document leaves the cursor open, and the next batch is empty.
        while ((size <= 0 || batch.size() < size) && !closed) {
            BsonDocument doc = nextDocument();
            if (doc == null) {
                closed = true;
                break;
            }
            batch.add(doc);
            returned++;
        }
        return batch;
    }

    private BsonDocument nextDocument() throws MongoSodaException {
        // A list takes precedence over a stage, and a stage over a store cursor; a cursor with
        // none of them is empty.
        if (documents != null) {
            return documents.hasNext() ? documents.next() : null;
        }
        if (stage != null) {
            return stage.hasNext() ? stage.next() : null;
        }
        if (sodaCursor != null) {
            try {
                OracleDocument doc = sodaCursor.next();
                return (doc == null) ? null : handler.convertDocumentToBson(doc, null, false);
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        }
        return null;
    }

    /**
     * True once every document was handed out.
     */
    public boolean isExhausted() {
        return closed;
    }

    /**
     * Closes the cursor inside a transaction: the handler stays with the transaction.
     */
    public void txnClose() throws IOException {
        // The result of closeCursor is ignored, so the handler is never closed here.
        closeSources();
        if (handler != null) {
            handler.closeCursor();
        }
    }

    /**
     * Closes the cursor; the last cursor of a handler without a session closes the handler.
     */
    public void close() throws IOException {
        closeSources();
        // closeCursor returns true for the handler's last cursor.
        if (handler != null && handler.closeCursor()) {
            handler.closeIfUnmanaged();
        }
    }

    private void closeSources() throws IOException {
        // Set first, so nextBatch returns nothing even if closing a source throws.
        closed = true;
        if (sodaCursor != null) {
            sodaCursor.close();
        }
        if (stage != null) {
            try {
                stage.close();
            } catch (MongoSodaException e) {
                // Wrapped so that close throws only IOException.
                throw new IOException(e);
            }
        }
    }
}
