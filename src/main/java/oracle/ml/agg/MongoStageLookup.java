/*
 * Parses $lookup into the from and as names, an optional equality join on parsed dotted paths, an
 * optional sub-pipeline and a raw join hint. The sub-pipeline is built from its last stage back to
 * its first: each createStage call receives the stage built just before it, so the pipeline field
 * ends up holding the first stage. At least one of the two join forms must be present.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $lookup: {from, localField, foreignField, as} or {from, pipeline, as}, with an
 * optional join hint.
 */
class MongoStageLookup extends PipelineStage
{
  private String from;
  private String as;
  private String[] localField = null;
  private String[] foreignField = null;
  private PipelineStage pipeline = null;
  private BsonValue joinHint = null;

  public String getFrom()
  {
    return from;
  }

  public String getAs()
  {
    return as;
  }

  public String[] getLocalField()
  {
    return localField;
  }

  public String[] getForeignField()
  {
    return foreignField;
  }

  /**
   * The first stage of the sub-pipeline; each stage's preceding is the one after it.
   */
  public PipelineStage getPipeline()
  {
    return pipeline;
  }

  public BsonValue getJoinHint()
  {
    return joinHint;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonDocument doc = assertDocument(stageVal);
    from = getString(doc, "from");
    as = getString(doc, "as");
    // Kept as the raw BSON value, null when the key is absent.
    joinHint = doc.get("joinHint");
    // If either key is present, getString is called for both, so localField and foreignField must
    // be given together.
    if (doc.containsKey("localField") || doc.containsKey("foreignField"))
    {
      localField = MongoExpression.parsePath(getString(doc, "localField"));
      foreignField = MongoExpression.parsePath(getString(doc, "foreignField"));
    }
    BsonArray arr = getArrayIfExists(doc, "pipeline");
    if (arr != null)
    {
      // The loop runs backwards so that each stage is created with the later stage as its
      // argument; after the loop, pipeline is the stage at index 0.
      for (int i = arr.size() - 1; i >= 0; i--)
      {
        BsonDocument stage = getStage(arr, i);
        String sname = stage.getFirstKey();
        // $out and $merge are refused inside the sub-pipeline, and the check runs before
        // createStage.
        if ("$out".equals(sname) || "$merge".equals(sname))
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, sname, "$lookup");
        // The stage's own hint key is passed along and is null when absent.
        pipeline = createStage(sname, stage.get(sname), pipeline, stage.get("hint"));
      }
    }
    // With neither join form the error names "pipeline"; an empty pipeline array passes, because
    // only arr's presence is checked.
    if (localField == null && arr == null)
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, "pipeline", "$lookup");
  }

  @Override
  public StageType getStageType()
  {
    return StageType.LOOKUP;
  }
}
