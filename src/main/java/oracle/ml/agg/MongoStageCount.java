package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $count field in an aggregation pipeline: the name of the field that holds
 * the count, not empty, not starting with "$" and without ".".
 */
class MongoStageCount extends PipelineStage
{
  private String field;

  public String getField()
  {
    return field;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // A missing value is rejected with the same type error as a non-string.
    if (stageVal == null || !stageVal.isString())
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName(), BsonType.STRING);
    field = stageVal.asString().getValue();
    // Rejects names such as "", "$n" or "a.b".
    if (field.isEmpty() || field.startsWith("$") || field.indexOf('.') >= 0)
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, field, getStageType().getName());
    // The name is stored only after the checks pass.
    countName = stageVal.asString();
  }

  @Override
  public StageType getStageType()
  {
    return StageType.COUNT;
  }
}
