/*
 * Holds one child expression per element of an array literal, in element order; an empty array
 * gives an empty child array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * An array literal whose elements are expressions.
 */
public class MongoArrayExpr extends MongoExpression {
  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoArrayExpr(BsonValue value) throws MongoSodaException {
    // Callers must pass an array, because asArray throws BsonInvalidOperationException for any
    // other BSON type.
    BsonArray array = value.asArray();
    exprs = new MongoExpression[array.size()];
    for (int i = 0; i < exprs.length; i++) {
      exprs[i] = createExpression(array.get(i));
    }
  }
}
