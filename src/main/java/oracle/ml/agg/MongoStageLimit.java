package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $limit field in an aggregation pipeline.
 */
class MongoStageLimit extends PipelineStage
{
  private long limit;

  public long getLimit()
  {
    return limit;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    limit = assertLong(stageVal);
    // Zero and negative limits are rejected, so {$limit: 0} fails with the same error as a wrong
    // type.
    if (limit <= 0)
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
  }

  @Override
  public StageType getStageType()
  {
    return StageType.LIMIT;
  }
}
