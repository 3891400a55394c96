package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Map;

import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExprContext;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

/**
 * One stage in an aggregation pipeline.
 */
public abstract class PipelineStage 
{
  public enum StageType 
  {
    DOCUMENTS("$documents"), BUCKET("$bucket"), UNIONWITH("$unionWith"), FACET(
        "$facet"), SAMPLE("$sample"), GROUP("$group"), COUNT("$count"), DB(
        "DB"), SQL("$sql"), INDEX_STATS("$indexStats"), MATCH("$match"), LIMIT(
        "$limit"), UNSET("$unset"), REPLACE_ROOT("$replaceRoot"), SORT("$sort"), UNWIND(
        "$unwind"), SKIP("$skip"), PROJECT("$project"), ADD_FIELDS(
        "$addFields"), LOOKUP("$lookup"), OUT("$out");

    String name;

    StageType(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * When fetching, the preceding step in the pipeline.
   */
  PipelineStage preceding;
  
  /* 
   * Content of $count field if there is one. 
   */
  BsonString countName;

  protected BsonValue hint;
  
  /**
   * The context for expression evaluation.  
   */
  protected MongoExprContext context = new MongoExprContext();

  /**
   * Called by createStage() to initalize the stage. The document and the
   * stage type are encapsulated in the PipelineStage instance.
   * 
   * @param stageVal the 'value' of the stage key.
   * @throws MongoSodaException if the argument is invalid.
   */
  abstract void init(BsonValue stageVal) throws MongoSodaException;

  /**
   * Stores the hint for this stage and then initializes the stage
   * from its value.
   * 
   * @param stageVal the 'value' of the stage key.
   * @param hintVal the hint given with the stage, or null.
   */
  void init(BsonValue stageVal, BsonValue hintVal) throws MongoSodaException
  {
    // The hint is stored before init so that subclass init code can already read it.
    hint = hintVal;
    init(stageVal);
  }

  /**
   * Stages that produce documents must override hasNext and next. The base versions always throw.
   */
  public boolean hasNext() throws MongoSodaException
  {
    throw new UnsupportedOperationException();
  }

  public BsonDocument next() throws MongoSodaException
  {
    throw new UnsupportedOperationException();
  }

  public abstract StageType getStageType();
  
  public void setPreceding(PipelineStage last)
  {
    this.preceding = last;
  }

  public PipelineStage getPreceding()
  {
    return this.preceding;
  }
  
  public void setPrefetch(int prefetch)
  {}

  void evaluate(MongoContext context) throws MongoSodaException
  {
  }
  
  /**
   * Closing a stage closes the whole chain through preceding, one stage at a time.
   */
  public void close() throws MongoSodaException
  {
    if (preceding != null)
      preceding.close();
  }

  public static PipelineStage createStage(String name, BsonValue stageVal, PipelineStage laststage, BsonValue hint)
      throws MongoSodaException 
  { 
    PipelineStage newstage = null;
    // $set and $replaceWith are aliases that build the same classes as $addFields and
    // $replaceRoot. Any name not listed falls through with newstage null and throws.
    switch(name)
    {
      case "$documents":
        newstage = new MongoStageDocuments();
        break;
      case "$bucket":
        newstage = new MongoStageBucket();
        break;
      case "$sample":
        newstage = new MongoStageSample();
        break;
      case "$sql":
        newstage = new MongoStageSQL();
        break;
      case "$set":
      case "$addFields":
        newstage = new MongoStageAddFields();
        break;
      case "$count":
        newstage = new MongoStageCount();
        break;
      case "$group":
        newstage = new MongoStageGroup();
        break;
      case "$indexStats":
        newstage = new MongoStageIndexStats();
        break;  
      case "$limit":
        newstage = new MongoStageLimit();
        break;
      case "$match":
        newstage = new MongoStageMatch();
        break;
      case "$project":
        newstage = new MongoStageProject();
        break;
      case "$unset":
        newstage = new MongoStageUnset();
        break;
      case "$replaceRoot":
      case "$replaceWith":
        newstage = new MongoStageReplaceRoot();
        break;
      case "$skip":
        newstage = new MongoStageSkip();
        break;
      case "$sort":
        newstage = new MongoStageSort();
        break;
      case "$unwind":
        newstage = new MongoStageUnwind();
        break;
      case "$lookup":
        newstage = new MongoStageLookup();
        break;
      case "$facet":
        newstage = new MongoStageFacet();
        break;
      case "$unionWith":
        newstage = new MongoStageUnionWith();
        break;
      case "$out":
        newstage = new MongoStageOut();
        break;
    }

    if (newstage != null) 
    {
      // init runs before setPreceding, so init cannot see the preceding stage. An init failure
      // throws before any link is made.
      newstage.init(stageVal, hint); /* all the 'next' stages need this */
      newstage.setPreceding(laststage);
      return newstage;
    }
    else 
    {
      throw new MongoSodaException("Aggregate stage " + name 
          + " not supported");
    }  
  }
  
  /**
   * A RawBsonDocument cannot be modified, so it is copied into a plain BsonDocument. Null and
   * non-raw documents are returned unchanged.
   */
  protected BsonDocument decode(BsonDocument rawdoc) throws MongoSodaException
  {
    if (rawdoc == null)
      return rawdoc;

    if (!(rawdoc instanceof RawBsonDocument))
      return rawdoc;

    try
    {
      BsonDocument doc = new BsonDocument();
      for (Map.Entry<String, BsonValue> e: rawdoc.entrySet())
        doc.append(e.getKey(), e.getValue());
      return doc;
    }
    catch(BsonInvalidOperationException e)
    {
      // Read failures while copying the raw entries are rethrown as MongoSodaException.
      throw new MongoSodaException(e);
    }
  }
 
  /*-------------------------------------------- ***** Functions To Extract Data From The Bson Objects And Do Basic Validation *****-------------------------------------------*/

  /**
   * Extracts string from a BsonDocument. Throw exception if not valid
   * 
   * @param doc the document we want to extract from
   * @param key the string we want to extract
   * @return the extracted string
   */
  protected String getString(BsonDocument doc, String key)
      throws MongoSodaException
  {
    // A missing key and a non-string value throw the same error.
    BsonValue v = doc.get(key);
    if (v != null && v.isString()) {
      return v.asString().getValue();
    }
    throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.STRING, key);
  }

  /**
   * Extracts a BsonString from a BsonDocument. Throw exception if not valid
   * 
   * @param doc the document we want to extract from
   * @param key the string we want to extract
   * @return the extracted string in BsonString format
   */
  protected BsonString getBsonStringIfExists(BsonDocument doc, String key)
      throws MongoSodaException
  {
    BsonValue v = doc.get(key);
    // Absent means null, but a value that is present with another type throws. An explicit BSON
    // null therefore fails rather than returning null.
    if (v == null)
    {
      return null;
    }
    if (!v.isString()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.STRING, key );
    }
    return v.asString();
  }

  /**
   * Extracts a BsonDocument from a BsonDocument. Throw exception if not valid
   * 
   * @param doc the document we want to extract from
   * @param key the string we want to extract
   * @return the extracted document in BsonDocument format
   */
  protected BsonDocument getDocumentIfExists(BsonDocument doc, String key)
      throws MongoSodaException
  {
    BsonValue v = doc.get(key);
    if (v == null)
    {
      return null;
    }
    if (!v.isDocument()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.DOCUMENT, key );
    }
    return v.asDocument();
  }

  /**
   * Extracts a BsonArray from a BsonDocument. Throw exception if not valid
   * 
   * @param doc the document we want to extract from
   * @param key the string we want to extract
   * @return the extracted array in BsonArray format
   */
  protected BsonArray getArrayIfExists(BsonDocument doc, String key)
      throws MongoSodaException
  {
    BsonValue v = doc.get(key);
    if (v == null)
    {
      return null;
    }
    if (!v.isArray()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.ARRAY, key);
    }
    return v.asArray();
  }

  /**
   * Extracts a long from a BsonDocument. Throw exception if not valid
   * 
   * @param v the BsonValue we want to extract from
   * @return the extracted long
   */
  protected long assertLong(BsonValue v) throws MongoSodaException
  {
    if (v == null)
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName(), BsonType.INT64);

    // Only INT32, INT64 and integral doubles are accepted. Decimal128 and all other types fall to
    // the default and throw.
    switch (v.getBsonType())
    {
      case INT32:
      case INT64:
        return v.asNumber().longValue();
      case DOUBLE:
        BsonDouble dbl = v.asDouble();
        Double dv = dbl.doubleValue();
        // NaN and infinity are rejected first because BigDecimal.valueOf cannot represent them.
        if (Double.isInfinite(dv) || Double.isNaN(dv))
        {
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }
        BigDecimal decimal = BigDecimal.valueOf(dv);
        try {
          // longValueExact throws on a fraction or on overflow. 3.0 returns 3, while 3.5 or 1e19
          // is rejected.
          return decimal.longValueExact();
        } catch (ArithmeticException e) { // out of range
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }
      default: 
        throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
    }
  }
  
  /*
   * Many stage operations are given an object as the argument.
   * This function checks to see if the BsonValue is an object
   * and throws an exception if not.
   */
  protected BsonDocument assertDocument(BsonValue v) throws MongoSodaException
  {
    if (v != null) 
    {
      if (v.isDocument()) {
        return v.asDocument();
      }
      
    }
    throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE4,  getStageType().getName() );
  }

  /*
   * Many stage operations require the stage inputs to be objects.  So
   * they do not have to be checked again, this function checks to see if the 
   * BsonArray contains a valid BsonDocument for the stage they apply to.
   */
  public static BsonDocument getStage(BsonArray arr, int i) throws MongoSodaException
  {
    BsonValue value = arr.get(i);
    // A non-document or empty document is RR_STAGE_NOT_OBJECT. Otherwise, not counting "hint",
    // exactly one key must remain, so {"$match":{},"hint":"x"} passes and {"hint":"x"} is
    // RR_INVALID_STAGE.
    if (value.isDocument() && value.asDocument().size() != 0)
    {
      BsonDocument doc = value.asDocument();
      int size = doc.size();
      if (doc.containsKey("hint")) size--;
      if (size != 1) 
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE);
      return value.asDocument();
    } 
    else
    {
      throw MongoSodaException.buildException(MongoMessage.RR_STAGE_NOT_OBJECT);
    }
      
  }
  
  public BsonValue getHint()
  {
    return hint;
  }
}
