/*
 * Leaf node wrapping a constant BSON value. It has no children, prints the value itself instead of
 * a class name, and records whether it came from an explicit $literal.
 */
package oracle.ml.agg.expr;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

public class MongoLiteralOp extends MongoExpression {

  /**
   * Shared boolean literal nodes.
   */
  public static MongoLiteralOp TRUE = new MongoLiteralOp(new BsonBoolean(true));
  public static MongoLiteralOp FALSE = new MongoLiteralOp(new BsonBoolean(false));

  BsonValue value;
  /**
   * True only when createExpression built this node for a $literal operator; values that are plain
   * literals leave it false.
   */
  boolean dollarLiteral;

  public MongoLiteralOp(BsonValue expr, boolean dollarLiteral) {
    opName = "literal";
    this.dollarLiteral = dollarLiteral;
    value = expr;
  }

  public MongoLiteralOp(BsonValue value) {
    this(value, false);
  }

  @Override
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);

    // Prints the wrapped value's own toString at the given indent instead of the class name.
    builder.append(value.toString());
  }

  public BsonValue getValue() {
    return value;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return new MongoExpression[0];
  }

  public boolean isDollarLiteral() {
    return dollarLiteral;
  }
}
