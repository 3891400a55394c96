package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $facet: {name: [stages], ...}, one sub-pipeline per output field.
 */
class MongoStageFacet extends PipelineStage
{
  private final List<PipelineStage> pipelines = new ArrayList<PipelineStage>();
  private final List<String> objectNames = new ArrayList<String>();

  public List<PipelineStage> getPipelines()
  {
    return pipelines;
  }

  public List<String> getObjectNames()
  {
    return objectNames;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonDocument doc = assertDocument(stageVal);
    for (Map.Entry<String, BsonValue> e : doc.entrySet())
    {
      // Each key of the stage document names one output field, and its value is that field's stage
      // array.
      BsonArray arr = getArrayIfExists(doc, e.getKey());
      PipelineStage pipeline = null;
      // Built from the last stage backwards, so each stage's preceding is the one after it.
      for (int i = arr.size() - 1; i >= 0; i--)
      {
        BsonDocument stage = getStage(arr, i);
        String sname = stage.getFirstKey();
        // $out, $merge and a nested $facet are rejected inside any sub-pipeline.
        if ("$out".equals(sname) || "$facet".equals(sname) || "$merge".equals(sname))
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, sname, "$facet");
        // Each stage's own hint, if any, is passed along with it.
        pipeline = createStage(sname, stage.get(sname), pipeline, stage.get("hint"));
      }
      // objectNames and pipelines stay parallel: entry i of each belongs to the same output field,
      // in document order. An empty stage array adds a null pipeline.
      objectNames.add(e.getKey());
      pipelines.add(pipeline);
    }
  }

  @Override
  public StageType getStageType()
  {
    return StageType.FACET;
  }
}
