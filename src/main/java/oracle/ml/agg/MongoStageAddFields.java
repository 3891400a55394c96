package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $addFields and $set: every field is set to its expression, as a projection
 * in SET mode.
 */
class MongoStageAddFields extends MongoStageProject
{
  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // Only a document is accepted. The error names $addFields even when the stage came in as $set.
    if (!stageVal.isDocument())
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$addFields",
          stageVal.getBsonType().toString());
    BsonDocument fields = stageVal.asDocument();
    projectionMode = ProjectionMode.SET;
    // A fresh projection is built on each init, so fields from an earlier call are not kept.
    projection = new MongoObjectExpr();
    // Entries are normalized and merged in document order into the one object expression.
    for (Map.Entry<String, BsonValue> entry : fields.entrySet())
    {
      Map.Entry<String, MongoExpression> e =
          normalizeEntry(entry.getKey(), MongoExpression.createExpression(entry.getValue()));
      merge(projection, e.getKey(), e.getValue());
    }
  }

  @Override
  public PipelineStage.StageType getStageType()
  {
    return PipelineStage.StageType.ADD_FIELDS;
  }
}
