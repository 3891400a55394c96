package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $indexStats, whose argument must be an empty document.
 */
class MongoStageIndexStats extends PipelineStage
{
  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // Only an empty document is accepted. assertDocument has already checked the type, so
    // asDocument succeeds, and the error names the first key.
    if (!assertDocument(stageVal).isEmpty())
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION,
          stageVal.asDocument().getFirstKey(), getStageType().getName());
  }

  @Override
  public StageType getStageType()
  {
    return StageType.INDEX_STATS;
  }
}
