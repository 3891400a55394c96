package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map.Entry;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage in an aggregation pipeline.
 * This class handles $project field in an aggregation pipeline.
 */
public class MongoStageProject extends PipelineStage
{
  /**
   * EXCLUDE and INCLUDE come from flag values such as 0, false, 1 or true. In SET mode any value
   * is read as an expression and no mode conflict is raised.
   */
  enum ProjectionMode
  {
    EXCLUDE,
    INCLUDE,
    SET
  };
  
  protected boolean removeKey;
  protected MongoObjectExpr projection;
  protected ProjectionMode projectionMode;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if (!stageVal.isDocument())
    {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$project",
          stageVal.getBsonType().toString());
    }
    
    BsonDocument selector =  stageVal.asDocument();
    int size = selector.size();
    if (size == 0)
      throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
    
    /* An inclusion/exclusion flag on _id is handled separately. */
    BsonValue idValue = selector.get("_id");
    // getIncExc gives null for a document or string, so a computed _id stays in the selector and
    // is projected like any other field.
    if (idValue != null)
    {
      Boolean incExclude = getIncExc(idValue);
      if (incExclude != null)
      {
        // A true or nonzero _id keeps the key and a false or zero one drops it. This flag never
        // decides the projection mode.
        removeKey = !incExclude;
        // The selector is the stage document itself, so the _id flag is removed from it and the
        // loop below never treats it as a field.
        selector.remove("_id");
        size--;
      } 
    }  

    /* 
     * If zero then the only field was _id. Create inclusion projection.
     */
    if (size == 0)
      projectionMode = ProjectionMode.INCLUDE;
    
    projection = new MongoObjectExpr();
    // The mode is fixed by the first flag or expression met while normalizing. A later entry of
    // the other kind throws RR_MIXED_PROJECT.
    for (Entry<String, BsonValue> entry : selector.entrySet())
    {
      Entry<String, MongoExpression> e = getNormalizedEntry(entry);
      merge(projection, e.getKey(), e.getValue());
    }
  }
  
  @Override
  public PipelineStage.StageType getStageType()
  {
    return PipelineStage.StageType.PROJECT;
  }
  
  /**
   * Entries that share a path prefix are combined. For example "a.b":1 and "a.c":1 give
   * a:{b:1,c:1}. The same leaf given twice, or a leaf and an object under one key, throws
   * RR_PROJECT_CONFLICT.
   */
  protected void merge(MongoObjectExpr result, String key, MongoExpression value)
      throws MongoSodaException
  {
    MongoExpression existing = result.getExpression(key);
    if (existing == null)
    {
      result.add(key, value);
      return;
    }

    if (existing.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR &&
        value.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR)
    {
      MongoObjectExpr existingChild = (MongoObjectExpr)existing;
      MongoObjectExpr newChild = (MongoObjectExpr)value;
      for (Entry<String, MongoExpression> e : newChild.getEntries())
        merge(existingChild, e.getKey(), e.getValue());
      return;
    }
    
    throw MongoCmd.buildException(MongoMessage.RR_PROJECT_CONFLICT, key);
  }

  /*
   * Returns a normalized entry in which a dotted key is expanded into
   * nested objects, e.g. "a.b": v becomes a: {b: v}.
   */
  protected Entry<String, MongoExpression> getNormalizedEntry(Entry<String, BsonValue> entry)
      throws MongoSodaException
  {
    String key = entry.getKey();
    MongoExpression value = getNormalizedExpression(entry.getValue());
    return normalizeEntry(key, value);
  }
  
  protected Entry<String, MongoExpression> normalizeEntry(String key, MongoExpression value)
      throws MongoSodaException
  {
    String[] steps = MongoExpression.parsePath(key);
    // The loop stops before index 0 so that the first step becomes the returned key. For "a.b.c"
    // with v it wraps c, then b, giving a:{b:{c:v}}.
    for (int j = steps.length-1; j > 0; j--)
      value = new MongoObjectExpr(steps[j], value);
    return new AbstractMap.SimpleEntry<>(steps[0],value);
  }

  /*
   * This determines if this projection is a text inclusion or exclusion projection
   * or if that cannot be determined yet.  Also, creates an MongoExpression from
   * the value.
   */
  private MongoExpression getNormalizedExpression(BsonValue value) throws MongoSodaException
  {
    // In SET mode a numeric or boolean value is kept as an expression rather than read as a flag.
    if (projectionMode == ProjectionMode.SET)
      return normalizeAndSetMode(MongoExpression.createExpression(value));

    Boolean b = getIncExc(value);
    if (b == null)
    {
      MongoExpression expr = MongoObjectExpr.createExpr(value, true);
      return normalizeAndSetMode(expr);
    }
    // Any nonzero number counts as inclusion, e.g. 5 or -1.
    if (b)
    {
      setMode(ProjectionMode.INCLUDE);
      return MongoLiteralOp.TRUE;
    }
    setMode(ProjectionMode.EXCLUDE);
    return MongoLiteralOp.FALSE;
  }
  
  /*
   * Returns null if the BsonValue is a BsonDocument or BsonArray since those
   * must be handled separately by MongoObjectExpr.
   */
  private Boolean getIncExc(BsonValue value) throws MongoSodaException
  {
    switch (value.getBsonType())
    {
      case BOOLEAN:
        return value.asBoolean().getValue();
        
      case DECIMAL128:
        // intValue drops the fraction, so a Decimal128 of 0.5 counts as exclusion while a double
        // of 0.5 counts as inclusion.
        return (value.asDecimal128().intValue() != 0);
        
      case DOUBLE:
        return value.asDouble().doubleValue() != 0.0;
        
      case INT64:
        return (value.asInt64().longValue() != 0);

      case INT32:
        return (value.asInt32().intValue() != 0);
        
      case ARRAY:
      case DOCUMENT:
      case JAVASCRIPT:
      case JAVASCRIPT_WITH_SCOPE:
      case STRING:
      default:
        return null;
    }
  }
  
  /*
   * Checks if the expression is an inclusion or exclusion projection and
   * if it converts it to a new projection or throws an error if the
   * projection is invalid or if it is a mode that does not match the
   * other expressions in the projection.
   */
  private MongoExpression normalizeAndSetMode(MongoExpression expr)
      throws MongoSodaException
  {
    switch (expr.getExpressionType())
    {
      case LITERAL:
      {
        if (projectionMode == ProjectionMode.SET)
          return expr;
        MongoLiteralOp op = (MongoLiteralOp)expr;
        BsonValue value = op.getValue();
        Boolean val = null;
        // A $literal value is never read as a flag. It stays an expression and puts the stage in
        // inclusion mode.
        if (!op.isDollarLiteral() && (val = getIncExc(value)) != null)
        {
          if (val)
          {
            setMode(ProjectionMode.INCLUDE);
            return MongoLiteralOp.TRUE;
          }
          else
          {
            setMode(ProjectionMode.EXCLUDE);
            return MongoLiteralOp.FALSE;
          }
        }
        else
        {
          setMode(ProjectionMode.INCLUDE);
          return expr;
        }
      }
      case OBJ_EXPR:
      {
        MongoObjectExpr obj = (MongoObjectExpr)expr;
        // An empty nested object such as a:{} cannot be made an inclusion or exclusion, so it is
        // rejected.
        if (obj.isEmpty())
          throw MongoCmd.buildException(MongoMessage.RR_BAD_NESTED_PROJECT);
        
        MongoObjectExpr newObject = new MongoObjectExpr();
        for (String key : obj.getKeys())
        {
          MongoExpression newExpr = normalizeAndSetMode(obj.getExpression(key));
          // Nested keys may themselves be dotted, so they are expanded again, e.g. a:{"b.c":1}
          // becomes a:{b:{c:1}}.
          Entry<String, MongoExpression> newEntry = normalizeEntry(key, newExpr);
          merge(newObject, newEntry.getKey(), newEntry.getValue());
        }

        return newObject;
      }
      default:
      {
        // A computed expression always means inclusion, so it cannot be mixed with exclusion
        // flags.
        setMode(ProjectionMode.INCLUDE);
        return expr;
      }
    }
  }
  
  /*
   * Checks for inconsistent projection modes.
   */
  private void setMode(ProjectionMode value) throws MongoSodaException
  {
    if (projectionMode == null)
    {
      projectionMode = value;
      return;
    }

    // Once the mode is SET, every later mode is accepted.
    if (projectionMode != value && projectionMode != ProjectionMode.SET)
      throw MongoCmd.buildException(MongoMessage.RR_MIXED_PROJECT);
  }
  
  public MongoObjectExpr getProjection()
  {
    return projection;
  }
  
  public ProjectionMode getMode()
  {
    return projectionMode;
  }
  
  public boolean removeKey()
  {
    return removeKey;
  }
}
