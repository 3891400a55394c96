package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $skip field in an aggregation pipeline.
 */
class MongoStageSkip extends PipelineStage
{
  private long skip;

  public long getSkip()
  {
    return skip;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // A negative skip is refused here, so the OFFSET clause written later never gets a negative
    // row count.
    skip = assertLong(stageVal);
    if (skip < 0)
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
  }

  @Override
  public StageType getStageType()
  {
    return StageType.SKIP;
  }
}
