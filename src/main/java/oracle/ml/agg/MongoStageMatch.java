package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $match field in an aggregation pipeline.
 */
class MongoStageMatch extends PipelineStage
{
  private BsonDocument filter;

  public BsonDocument getFilter()
  {
    return filter;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // The stage value must be a document. The filter kept is the result of decoding it, not the
    // raw value.
    filter = decode(assertDocument(stageVal));
  }

  @Override
  public StageType getStageType()
  {
    return StageType.MATCH;
  }
}
