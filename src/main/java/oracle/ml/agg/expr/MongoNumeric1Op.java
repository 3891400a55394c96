/*
 * Node for single-operand math operators such as $abs, $sqrt and the trigonometric ones. The
 * constant passed in from createExpression is stored as opType, and the parsed operand is the only
 * child.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoNumeric1Op extends MongoExpression {

  /**
   * Distinct codes 0 to 17 that createExpression passes in and that are stored as opType.
   */
  public static final int ABS = 0;
  public static final int CEIL = 1;
  public static final int EXP = 2;
  public static final int FLOOR = 3;
  public static final int LN = 4;
  public static final int LOG10 = 5;
  public static final int SQRT = 6;

  public static final int SIN = 7;
  public static final int COS = 8;
  public static final int TAN = 9;
  public static final int ASIN = 10;
  public static final int ACOS = 11;
  public static final int ATAN = 12;
  public static final int SINH = 13;
  public static final int COSH = 14;
  public static final int TANH = 15;

  public static final int DEGTORAD = 16;
  public static final int RADTODEG = 17;

  private MongoExpression expr;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.NUMERIC_1_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // Always exactly one child.
    MongoExpression[] exprs = {expr};
    return exprs;
  }

  MongoNumeric1Op(String op, int stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;

    // Allow the single argument to be
    // specified as a one-element array or on its own
    if (value.isArray()) {
      BsonArray arr = value.asArray();
      if (arr.size() == 1) {
        value = arr.get(0);
      }
    }

    expr = MongoExpression.createExpression(value);
  }
}
