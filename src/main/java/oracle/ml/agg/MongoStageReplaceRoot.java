/*
 * Turns $replaceRoot or $replaceWith into a single expression that gives the new document root.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $replaceRoot ({newRoot: expression}) and $replaceWith (expression).
 */
class MongoStageReplaceRoot extends PipelineStage
{
  private MongoExpression expression;

  public MongoExpression getExpression()
  {
    return expression;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonValue root = stageVal;
    // A document is unwrapped only when newRoot is its sole key; {newRoot: x, other: y} or any
    // other document is parsed whole as the root expression, which is how a document passed to
    // $replaceWith is read.
    if (stageVal.isDocument())
    {
      BsonDocument doc = stageVal.asDocument();
      if (doc.size() == 1 && doc.containsKey("newRoot"))
        root = doc.get("newRoot");
    }
    expression = MongoExpression.createExpression(root);
  }

  @Override
  public StageType getStageType()
  {
    return StageType.REPLACE_ROOT;
  }
}
