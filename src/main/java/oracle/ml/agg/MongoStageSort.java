/*
 * Holds a $sort specification after checking that the stage value is a document whose every value
 * is a number; the document itself is kept unchanged and exposed through getSortSpec and
 * getSpecSize.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $sort field in an aggregation pipeline.
 */
class MongoStageSort extends PipelineStage
{
  private BsonDocument sortSpec;
  
  public BsonDocument getSortSpec()
  {
    return sortSpec;
  }

  public int getSpecSize()
  {
    return sortSpec.size();
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    sortSpec = assertDocument(stageVal);
    for (Map.Entry<String, BsonValue> e : sortSpec.entrySet())
    {
      BsonValue val = e.getValue();
      // Only the type is checked here; the sign or size of each sort value is not.
      if (!val.isNumber())
      {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE,
            "sort", val.getBsonType().toString());
      }
    }
  }

  @Override
  public StageType getStageType()
  {
    return StageType.SORT;
  }
}
