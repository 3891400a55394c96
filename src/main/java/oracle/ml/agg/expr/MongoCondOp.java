/*
 * Parses $cond from either the array or the document form into three children that are always in
 * if, then, else order.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $cond, as [if, then, else] or {if, then, else}; the children are in that order.
 */
public class MongoCondOp extends MongoExpression {
  /**
   * Returned by getSupportedFields as the keys this operator's document form accepts.
   */
  private static final Set<String> FIELDS = new HashSet<String>(Arrays.asList("if", "then", "else"));

  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COND_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoCondOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;
    if (value.isArray()) {
      BsonArray array = value.asArray();
      // The array form must have exactly three elements.
      if (array.size() != 3) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      exprs = new MongoExpression[] {
        createExpression(array.get(0)), createExpression(array.get(1)), createExpression(array.get(2)) };
    } else {
      // Any value that is not an array takes this path; validateOpFields runs before asDocument,
      // and each of if, then and else is read as a required field.
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      exprs = new MongoExpression[] {
        getFieldAsExpression(doc, "if", true), getFieldAsExpression(doc, "then", true),
        getFieldAsExpression(doc, "else", true) };
    }
  }
}
