/*
 * Parses a $group stage into a key expression and three parallel arrays (output field names,
 * accumulators and operand expressions) that share one index per output field. init requires _id,
 * builds the key expression from it, and then passes the document to initAccumulators, which walks
 * the other entries in document order. For $top and $bottom, the sortBy document is stored in a
 * map keyed by the same field index, so it lines up with the arrays; the map stays null when
 * neither operator appears. Callers read the parsed form through the getters after init has run.
 */
package oracle.ml.agg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $group: {_id: key expression, field: {accumulator: expression}, ...}. The
 * fields, their accumulators and their expressions are kept in parallel arrays; $top and $bottom
 * keep their sortBy by field position.
 */
public class MongoStageGroup extends PipelineStage
{
  /**
   * The accumulators; the constant names are the operator names.
   */
  public enum MongoAccumulator
  {
    /**
     * The constant names must match the operator text exactly, because of() compares against
     * name().
     */
    $count, $sum, $avg, $max, $min, $stdDevPop, $stdDevSamp, $first, $last, $push, $top, $bottom, $addToSet;

    /**
     * Scans values() linearly and returns null for an unknown name or a name with different case;
     * initAccumulators turns that null into an error.
     */
    static MongoAccumulator of(String name)
    {
      for (MongoAccumulator a : values())
        if (a.name().equals(name))
          return a;
      return null;
    }
  }

  protected MongoExpression keyExpression;
  protected String[] fields;
  protected MongoAccumulator[] accumulators;
  protected MongoExpression[] expressions;
  /**
   * Created on the first $top or $bottom field, so null here means no field uses either operator.
   */
  protected Map<Integer, BsonDocument> topBottomSortBy = null;

  public MongoExpression getKeyExpression()
  {
    return keyExpression;
  }

  public String[] getFields()
  {
    return fields;
  }

  public MongoAccumulator[] getAccumulators()
  {
    return accumulators;
  }

  public MongoExpression[] getExpressions()
  {
    return expressions;
  }

  /**
   * The sortBy of each $top or $bottom field by position, or null when there is none.
   */
  public Map<Integer, BsonDocument> getTopBottomSortBy()
  {
    return topBottomSortBy;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonDocument doc = assertDocument(stageVal);
    // Only a missing _id key fails; an _id whose value is null still passes and becomes the key
    // expression.
    if (!doc.containsKey("_id"))
      throw MongoSodaException.buildException(MongoMessage.RR_MISSING_ARGUMENT, "_id", getStageType().getName());
    keyExpression = MongoExpression.createExpression(doc.get("_id"));
    // The key field's name is passed in so that initAccumulators skips that entry and treats every
    // other entry as an output field.
    initAccumulators(doc, "_id");
  }

  /**
   * Reads every field but the key field as {accumulator: expression}.
   */
  protected void initAccumulators(BsonDocument doc, String keyField) throws MongoSodaException
  {
    // The three lists grow in step, one entry per field, so index i of each list describes the
    // same output field.
    List<String> names = new ArrayList<String>();
    List<MongoAccumulator> accs = new ArrayList<MongoAccumulator>();
    List<MongoExpression> exprs = new ArrayList<MongoExpression>();
    for (Map.Entry<String, BsonValue> e : doc.entrySet())
    {
      if (e.getKey().equals(keyField))
        continue;
      BsonDocument spec = assertDocument(e.getValue());
      // Each field spec must hold exactly one key; {} or {$sum: 1, $avg: 1} is rejected and the
      // error names the field.
      if (spec.size() != 1)
        throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, e.getKey());
      String op = spec.getFirstKey();
      MongoAccumulator acc = MongoAccumulator.of(op);
      if (acc == null)
        throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, op);
      BsonValue operand = spec.get(op);
      MongoExpression expr;
      // $count takes no operand, so its slot in expressions holds null; code that reads
      // expressions must allow a null entry.
      if (acc == MongoAccumulator.$count)
        expr = null;
      else if (acc == MongoAccumulator.$top || acc == MongoAccumulator.$bottom)
      {
        BsonDocument arg = assertDocument(operand);
        BsonDocument sortBy = getDocumentIfExists(arg, "sortBy");
        // Both sortBy and output are required; a missing output fails here before any expression
        // is built.
        if (sortBy == null || !arg.containsKey("output"))
          throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, op);
        if (topBottomSortBy == null)
          topBottomSortBy = new HashMap<Integer, BsonDocument>();
        // names.size() is read before the add below, so it is this field's future index; for {_id:
        // 1, a: {$sum: 1}, b: {$top: ...}} the sortBy of b is stored under 1.
        topBottomSortBy.put(names.size(), sortBy);
        expr = MongoExpression.createExpression(arg.get("output"));
      }
      else
        expr = MongoExpression.createExpression(operand);
      names.add(e.getKey());
      accs.add(acc);
      exprs.add(expr);
    }
    // With only _id in the stage, all three arrays come out empty.
    fields = names.toArray(new String[names.size()]);
    accumulators = accs.toArray(new MongoAccumulator[accs.size()]);
    expressions = exprs.toArray(new MongoExpression[exprs.size()]);
  }

  @Override
  public StageType getStageType()
  {
    return StageType.GROUP;
  }
}
