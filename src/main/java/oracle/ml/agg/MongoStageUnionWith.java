/*
 * Reads a $unionWith stage given either as a bare collection name or as a document with a required
 * string coll and an optional pipeline array. Each pipeline entry becomes a stage through
 * createStage, with $out and $merge rejected, and the stages are chained through their preceding
 * links.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $unionWith field in an aggregation pipeline.
 */
class MongoStageUnionWith extends PipelineStage
{
  private String collection = null; // name of the collection
  private PipelineStage pipeline = null; // most recently added stage

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {

      if (stageVal.isString())
        collection = stageVal.asString().getValue();
      else {
        BsonDocument doc = assertDocument(stageVal);
        collection = getString(doc, "coll");
    
        BsonArray pipelineArr = getArrayIfExists(doc, "pipeline");
    
        // A missing or empty pipeline leaves pipeline null.
        if (pipelineArr == null) return;
        int size = pipelineArr.size();
        if (size == 0) return;
    
        /* Start from the last and work backwards. */
        for (int i = size - 1; i >= 0; i--)
        {
          BsonDocument stage = getStage(pipelineArr,i);
          String sname = stage.getFirstKey();
          if ("$out".equals(sname) || "$merge".equals(sname))
          {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION,
                sname, "$unionWith");
          }
          BsonValue sval = stage.get(sname);
          BsonValue hint = stage.get("hint");
          pipeline = createStage(sname, sval, pipeline, hint);
        }
      }
  }

  @Override
  public StageType getStageType()
  {
    return StageType.UNIONWITH;
  }

  public PipelineStage getPipeline()
  {
    return pipeline;
  }

  public String getCollection()
  {
    return collection;
  }

}
