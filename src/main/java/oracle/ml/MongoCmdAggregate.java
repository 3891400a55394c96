/*
 * Runs an aggregate command by turning its pipeline into a linked chain of stages, folding them
 * into one SQL statement with SQLStageBuilder, and answering with the first batch of that
 * statement's rows. executeCmd reads the message, then sets the session, transaction, handler and
 * collection, links the stages, and feeds them to the builder in pipeline order. A leading
 * $documents stage stands in for the collection as the source. Without one, a missing name or a
 * missing collection gives an empty batch. The reply registers a cursor that still has rows with
 * the manager under its number.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The aggregate command: the pipeline is turned into one SQL statement on the collection (or on
 * the $documents of the pipeline), whose rows are the result documents.
 */
public class MongoCmdAggregate extends MongoCmd {
    /**
     * Replaced by the "hint" field of each executed message, null when absent; getHint exposes it
     * to code handed this command, such as the builder.
     */
    private BsonValue hint = null;

    public MongoCmdAggregate(MongoContext ctx) {
        super(ctx, 0);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        // A fresh instance for the context: the hint of this one is not carried over.
        return new MongoCmdAggregate(ctx);
    }

    /**
     * The hint of the command, or null.
     */
    public BsonValue getHint() {
        return hint;
    }

    @Override
    public void executeCmd(String dbName, BsonDocument msg, List<BsonDocument> docs) throws MongoSodaException {
        BsonValue collValue = msg.get("aggregate");
        // Any non-string value, such as a number, leaves coll null, and then only a pipeline led
        // by $documents yields rows.
        String coll = (collValue != null && collValue.isString()) ? collValue.asString().getValue() : null;
        hint = msg.get("hint");
        BsonArray pipeline = getArrayField(msg, "pipeline", true);
        setSessionFromMsg(dbName, msg);
        mgr.setTransaction(msg, dbName, ctx);
        sodaHandler = mgr.getHandler(dbName);
        if (coll != null) {
            sodaHandler.setCollection(coll, "aggregate");
        }

        // Built from the last stage backwards, so each stage's preceding is the one after it.
        PipelineStage first = null;
        // For [$match, $project, $limit], i=2 makes $limit with no preceding, i=1 makes $project
        // pointing to $limit, i=0 makes $match pointing to $project, so first ends as $match; an
        // empty pipeline leaves first null.
        for (int i = pipeline.size() - 1; i >= 0; i--) {
            BsonDocument stage = PipelineStage.getStage(pipeline, i);
            String name = stage.getFirstKey();
            // The hint passed here is the "hint" key of the stage document itself, not the
            // command-level hint.
            first = PipelineStage.createStage(name, stage.get(name), first, stage.get("hint"));
        }

        SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this);
        PipelineStage stage = first;
        if (stage != null && stage.getStageType() == PipelineStage.StageType.DOCUMENTS) {
            builder.setDocumentsCollection((oracle.ml.agg.MongoStageDocuments) stage);
            stage = stage.getPreceding();
        } else {
            // Answers with an empty firstBatch and cursor id 0 without building any SQL; an empty
            // pipeline on an existing collection still builds a statement over the whole
            // collection.
            if (coll == null || !sodaHandler.isCollectionExists()) {
                reply(dbName, coll, new ArrayList<BsonDocument>(), null, msg);
                return;
            }
            builder.setStartingCollection(coll);
        }
        for (; stage != null; stage = stage.getPreceding()) {
            // An $out stage adds no SQL of its own; it only names where the builder writes, and
            // the loop goes on with later stages.
            if (stage.getStageType() == PipelineStage.StageType.OUT) {
                builder.setOutputCollection((oracle.ml.agg.MongoStageOut) stage);
                continue;
            }
            SQLStageBuilder.AddStageResult result = builder.addStage(stage);
            if (!result.success()) {
                // The first stage the builder cannot translate aborts the whole command with its
                // reason.
                throw new MongoSodaException(result.getFailureReason());
            }
        }
        oracle.ml.agg.MongoStageSQL sqlStage = builder.build();
        sqlStage.setHandler(sodaHandler, ctx);
        MongoCursor cursor = sodaHandler.createCursor(ctx, coll, sqlStage);
        reply(dbName, coll, null, cursor, msg);
    }

    private void reply(String dbName, String coll, List<BsonDocument> fixed, MongoCursor cursor, BsonDocument msg)
            throws MongoSodaException {
        int batchSize = MongoCmdDml.DEFAULT_BATCH_SIZE;
        BsonValue c = msg.get("cursor");
        if (c != null && c.isDocument() && c.asDocument().containsKey("batchSize")) {
            // cursor.batchSize overrides the default of 101.
            batchSize = c.asDocument().get("batchSize").asNumber().intValue();
        }
        // The fixed list is used only when there is no cursor.
        List<BsonDocument> batch = (cursor == null) ? fixed : cursor.nextBatch(batchSize);
        long id = 0;
        if (cursor != null) {
            // An exhausted cursor is closed and reported with id 0, so the client asks for nothing
            // more; otherwise it is stored under its number and its lock released for a later
            // getMore.
            if (cursor.isExhausted()) {
                mgr.closeCursor(cursor);
            } else {
                id = cursor.getNumber();
                mgr.storeCursor(cursor);
                cursor.releaseLock();
            }
        }
        BsonDocument result = new BsonDocument("id", new BsonInt64(id));
        // With dbName "test", coll null gives "test.$cmd.aggregate" and coll "orders" gives
        // "test.orders".
        result.put("ns", new BsonString(dbName + "." + (coll == null ? "$cmd.aggregate" : coll)));
        result.put("firstBatch", new BsonArray(new ArrayList<BsonValue>(batch)));
        response.getBody().put("cursor", result);
    }
}
