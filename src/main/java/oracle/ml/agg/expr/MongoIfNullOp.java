/*
 * Node for $ifNull, whose operand must be an array of at least two elements. Every element but the
 * last is parsed into an input expression, and the last one into the replacement expression.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoIfNullOp extends MongoExpression {

  MongoExpression[] inputs;
  MongoExpression replace;
  /**
   * Number of inputs, which is the array length minus one, so it is at least 1.
   */
  int size;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.IF_NULL_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // Inputs in order, then the replacement last: [a, b, c] yields children a, b, c, with c as the
    // replacement.
    MongoExpression[] allExprs = Arrays.copyOf(inputs, inputs.length + 1);
    allExprs[inputs.length] = replace;
    return allExprs;
  }

  MongoIfNullOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;

    // [x] alone is rejected; [x, y] gives one input x and replacement y.
    if (!value.isArray() || value.asArray().size() < 2) {
      // field value must be an array with at least 2 elems
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }

    BsonArray array = value.asArray();

    size = array.size() - 1;
    inputs = new MongoExpression[size];
    // build the list of input expressions; the last element is the replacement
    for (int i = 0; i < size; i++) {
      inputs[i] = MongoExpression.createExpression(array.get(i));
    }

    replace = MongoExpression.createExpression(array.get(size));
  }
}
