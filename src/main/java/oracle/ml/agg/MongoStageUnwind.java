/*
 * Parses $unwind into a field path split into segments, an optional name for the array-index
 * field, and the preserveNullAndEmptyArrays flag. The string form sets only the path, while the
 * document form also reads the two options. In both forms the path must begin with "$" followed by
 * at least one character, and that prefix is removed before splitting.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $unwind: "$path", or {path, includeArrayIndex, preserveNullAndEmptyArrays}.
 */
class MongoStageUnwind extends PipelineStage
{
  private String[] path;
  /**
   * Null means no index field is written.
   */
  private String includeArrayIndex = null;
  private boolean preserveNullAndEmptyArrays = false;

  public String[] getPath()
  {
    return path;
  }

  public String getIncludeArrayIndex()
  {
    return includeArrayIndex;
  }

  public boolean getPreserveNullAndEmptyArrays()
  {
    return preserveNullAndEmptyArrays;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    String fieldPath;
    if (stageVal != null && stageVal.isString())
      fieldPath = stageVal.asString().getValue();
    else
    {
      BsonDocument doc = assertDocument(stageVal);
      fieldPath = getString(doc, "path");
      BsonValue index = doc.get("includeArrayIndex");
      if (index != null)
      {
        includeArrayIndex = getString(doc, "includeArrayIndex");
        // The index field name must be non-empty and must not begin with "$".
        if (includeArrayIndex.isEmpty() || includeArrayIndex.startsWith("$"))
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION,
              "includeArrayIndex", getStageType().getName());
      }
      BsonValue preserve = doc.get("preserveNullAndEmptyArrays");
      if (preserve != null)
      {
        // A non-boolean value is rejected; an absent key leaves the flag false.
        if (!preserve.isBoolean())
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(),
              BsonType.BOOLEAN, "preserveNullAndEmptyArrays");
        preserveNullAndEmptyArrays = preserve.asBoolean().getValue();
      }
    }
    // A path without the "$" prefix, or "$" alone, is rejected; "$items.tags" passes "items.tags"
    // to parsePath.
    if (!fieldPath.startsWith("$") || fieldPath.length() < 2)
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, "path", getStageType().getName());
    path = MongoExpression.parsePath(fieldPath.substring(1));
  }

  @Override
  public StageType getStageType()
  {
    return StageType.UNWIND;
  }
}
