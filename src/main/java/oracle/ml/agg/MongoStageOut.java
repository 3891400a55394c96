/*
 * Reads the $out target either as a bare collection-name string or as a document with a required
 * coll and an optional db; database stays null when db is not given.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $out field in an aggregation pipeline: "coll", or {db: ..., coll: ...}.
 */
public class MongoStageOut extends PipelineStage
{
  private String database = null;
  private String collection = null;

  public String getDatabase()
  {
    return database;
  }

  public String getCollection()
  {
    return collection;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    // The string form returns here, before the empty-name check below.
    if (stageVal != null && stageVal.isString())
    {
      collection = stageVal.asString().getValue();
      return;
    }
    BsonDocument doc = assertDocument(stageVal);
    collection = getString(doc, "coll");
    if (doc.containsKey("db"))
      database = getString(doc, "db");
    // Only the document form's coll value is checked for emptiness.
    if (collection.isEmpty())
      throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_COLL_NAME);
  }

  @Override
  public StageType getStageType()
  {
    return StageType.OUT;
  }
}
