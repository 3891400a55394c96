package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $documents field in an aggregation pipeline: an expression giving the
 * array of documents.
 */
public class MongoStageDocuments extends PipelineStage
{
  MongoExpression expression;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // No type check is done here. The stage value becomes an expression as it is.
    expression = MongoExpression.createExpression(stageVal);
  }

  @Override
  public StageType getStageType()
  {
    return StageType.DOCUMENTS;
  }
}
