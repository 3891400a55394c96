/*
 * Parses a comparison into exactly two children in operand order, with opType holding which of the
 * seven comparisons it is.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Comparisons of two operands: $cmp (0), $eq (1), $gt (2), $gte (3), $lt (4), $lte (5), $ne (6).
 */
public class MongoCompOp extends MongoExpression {
  public static final int CMP = 0;
  public static final int EQ = 1;
  public static final int GT = 2;
  public static final int GTE = 3;
  public static final int LT = 4;
  public static final int LTE = 5;
  public static final int NE = 6;

  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COMP_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoCompOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    // Anything other than an array of exactly two elements fails, including a lone value, [a] or
    // [a, b, c]; the short-circuit keeps asArray away from non-arrays.
    if (!value.isArray() || value.asArray().size() != 2) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    BsonArray array = value.asArray();
    exprs = new MongoExpression[] { createExpression(array.get(0)), createExpression(array.get(1)) };
  }
}
