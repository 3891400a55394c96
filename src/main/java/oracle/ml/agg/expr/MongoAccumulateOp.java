package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * An accumulator used as an expression ($sum, $avg, $max, $min, $stdDevPop, $stdDevSamp): over
 * the elements of its one array operand, or over its several operands.
 */
public class MongoAccumulateOp extends MongoExpression {
  private final MongoStageGroup.MongoAccumulator accumulator;
  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ACCUMULATE_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public MongoStageGroup.MongoAccumulator getAccumulator() {
    return accumulator;
  }

  /**
   * An array of any length but one, including an empty array, becomes a single array-literal
   * child. A one-element array is unwrapped, so [x] accumulates exactly as x would.
   */
  MongoAccumulateOp(String op, MongoStageGroup.MongoAccumulator accumulator, BsonValue value)
      throws MongoSodaException {
    opName = op;
    this.accumulator = accumulator;
    // Empty and several-element arrays both take this branch, so an empty array yields a child
    // with no elements.
    if (value.isArray() && value.asArray().size() != 1) {
      // several operands accumulate as one array of them
      exprs = new MongoExpression[] { new MongoArrayExpr(value) };
    } else {
      BsonValue operand = value.isArray() ? value.asArray().get(0) : value;
      exprs = new MongoExpression[] { createExpression(operand) };
    }
  }
}
