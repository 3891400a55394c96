package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $bucket: {groupBy, boundaries, default, output}. The output fields are read
 * like those of $group; without output, each bucket gets a count.
 */
class MongoStageBucket extends MongoStageGroup
{
  private BsonArray boundaries;
  private BsonValue defaultValue = null;

  public BsonArray getBoundaries()
  {
    return boundaries;
  }

  public BsonValue getDefault()
  {
    return defaultValue;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonDocument doc = assertDocument(stageVal);
    if (!doc.containsKey("groupBy"))
      throw MongoSodaException.buildException(MongoMessage.RR_MISSING_ARGUMENT, "groupBy", getStageType().getName());
    keyExpression = MongoExpression.createExpression(doc.get("groupBy"));
    boundaries = getArrayIfExists(doc, "boundaries");
    // At least two boundaries are needed, since n boundaries make n-1 buckets: [0, 10, 20] gives
    // two. Fewer is reported as a missing argument.
    if (boundaries == null || boundaries.size() < 2)
      throw MongoSodaException.buildException(MongoMessage.RR_MISSING_ARGUMENT, "boundaries", getStageType().getName());
    // Null when "default" is absent.
    defaultValue = doc.get("default");
    BsonDocument output = getDocumentIfExists(doc, "output");
    if (output == null)
    {
      // Without output, each bucket gets {count: {$sum: 1}}.
      output = new BsonDocument("count", new BsonDocument("$sum", new BsonInt32(1)));
    }
    // With a null key field, no output field is skipped, unlike $group, which skips _id.
    initAccumulators(output, null);
  }

  @Override
  public StageType getStageType()
  {
    return StageType.BUCKET;
  }
}
