/*
 * Builds an exclusion projection from the names given to $unset, filling the projection, removeKey
 * and projectionMode fields inherited from MongoStageProject. Each name except _id becomes a name:
 * 0 entry; _id only sets removeKey.
 */
package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonArray;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $unset: a field name or an array of them, removed as an exclusion
 * projection.
 */
class MongoStageUnset extends MongoStageProject
{
  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonArray names;
    // A lone string is wrapped into a one-element array; an empty array or a value of any other
    // type is rejected with its BSON type.
    if (stageVal.isString())
    {
      names = new BsonArray();
      names.add(stageVal);
    }
    else if (stageVal.isArray() && !stageVal.asArray().isEmpty())
      names = stageVal.asArray();
    else
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$unset", stageVal.getBsonType().toString());
    projection = new MongoObjectExpr();
    for (BsonValue name : names)
    {
      if (!name.isString())
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$unset", name.getBsonType().toString());
      // _id is not added to the projection; it only sets removeKey.
      if (name.asString().getValue().equals("_id"))
      {
        removeKey = true;
        continue;
      }
      // Each name is given the value 0, the same entry an exclusion $project would hold, then
      // normalized by the inherited getNormalizedEntry and merged into the projection.
      Map.Entry<String, MongoExpression> e = getNormalizedEntry(
          new AbstractMap.SimpleEntry<String, BsonValue>(name.asString().getValue(), new BsonInt32(0)));
      merge(projection, e.getKey(), e.getValue());
    }
    // The mode is set only when it is still null; with ["_id"] alone the projection stays empty
    // and the mode still becomes EXCLUDE.
    if (projectionMode == null)
      projectionMode = ProjectionMode.EXCLUDE;
  }

  @Override
  public PipelineStage.StageType getStageType()
  {
    return PipelineStage.StageType.UNSET;
  }
}
