/*
 * Compiles a set operator's operands into child expressions, checking the count by operator code.
 * An array argument gives one child per element; only UNION also accepts a single non-array
 * operand, and any other shape, or null, throws.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoSetOp extends MongoExpression {
  static final int ALLTRUE = 0;
  static final int ANYTRUE = 1;
  static final int DIFFERENCE = 2;
  static final int EQUALS = 3;
  static final int INTERSECT = 4;
  static final int SUBSET = 5;
  public static final int UNION = 6;

  private MongoExpression[] exprs = null;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.SET_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoSetOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    if (value != null && (value.isArray() || opType == UNION)) {
      if (value.isArray()) {
        BsonArray array = value.asArray();
        int size = array.size();
        // An empty array is padded in place with one empty-array literal, so [] becomes [[]] and
        // passes the one-operand checks.
        if (size == 0) {
          array.add(new BsonArray());
          size = 1;
        }
        // EQUALS, INTERSECT and UNION have no case here and take any count of one or more.
        switch (opType) {
          case ALLTRUE:
          case ANYTRUE:
            if (size != 1) {
              throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
            }
            break;
          case DIFFERENCE:
          case SUBSET:
            if (size != 2) {
              throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
            }
            break;
        }
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++) {
          exprs[i] = MongoExpression.createExpression(array.get(i));
        }
      } else {
        // {$setUnion: "$tags"} reaches this branch and yields one child.
        exprs = new MongoExpression[1];
        exprs[0] = MongoExpression.createExpression(value);
      }
      return;
    }
    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
  }
}
