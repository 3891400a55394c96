/*
 * Parses $and, $or or $not into one child expression per operand, in order, with opType holding
 * which operator it is.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * $and (0), $or (1) and $not (2). A non-array operand counts as one operand; $not takes exactly
 * one.
 */
public class MongoBooleanOp extends MongoExpression {
  public static final int AND = 0;
  public static final int OR = 1;
  public static final int NOT = 2;

  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.BOOLEAN_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoBooleanOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    BsonArray array;
    // A non-array value is wrapped as a single operand, so {$and: x} gives one child.
    if (value.isArray()) {
      array = value.asArray();
    } else {
      array = new BsonArray();
      array.add(value);
    }
    // After wrapping, $not needs exactly one operand, so [] and [a, b] fail; $and: [] and $or: []
    // give zero children.
    if (opType == NOT && array.size() != 1) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    exprs = new MongoExpression[array.size()];
    for (int i = 0; i < exprs.length; i++) {
      exprs[i] = createExpression(array.get(i));
    }
  }
}
