/*
 * Node for $mergeObjects. The operand must be an array, and each element is parsed in order into a
 * child expression; any non-array operand throws PSH_OP_INVALID_ARGS. An empty array gives zero
 * children.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoMergeObjectOp extends MongoExpression {

  MongoExpression[] exprArray = null;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.MERGE_OBJ;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprArray;
  }

  MongoMergeObjectOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;

    if (value.isArray()) {
      // build an array of expressions
      BsonArray array = value.asArray();

      int size = array.size();
      exprArray = new MongoExpression[size];

      for (int i = 0; i < size; i++) {
        exprArray[i] = MongoExpression.createExpression(array.get(i));
      }
      // Returning here skips the throw below, which is reached only for non-array operands.
      return;
    }

    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
  }
}
