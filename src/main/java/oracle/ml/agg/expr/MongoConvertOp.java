/*
 * Parses $convert (type 0) into positional children input and to, followed optionally by onError
 * and onNull. Every other type code yields a single operand child, given either alone or as the
 * only element of an array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Type conversions: $convert (0) takes {input, to, onError, onNull}, whose children are in that
 * order (the last two when given); $isNumber, $toBool, ... $type (1-10) take one operand, alone or
 * in an array.
 */
public class MongoConvertOp extends MongoExpression {
  private final MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.CONVERT_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoConvertOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    if (opType == 0) {
      if (!value.isDocument()) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      BsonDocument doc = value.asDocument();
      // Both optional fields are read first, because they decide the length of the child array.
      MongoExpression onError = getFieldAsExpression(doc, "onError", false);
      MongoExpression onNull = getFieldAsExpression(doc, "onNull", false);
      // The array extends to the last optional field given: onNull present gives 4, only onError
      // gives 3, and neither gives 2.
      int n = (onNull != null) ? 4 : (onError != null) ? 3 : 2;
      exprs = new MongoExpression[n];
      exprs[0] = getFieldAsExpression(doc, "input", true);
      exprs[1] = getFieldAsExpression(doc, "to", true);
      if (n > 2) {
        // If onNull is given without onError, slot 2 gets a null-constant expression so that
        // onNull stays at index 3; {input, to, onNull: 0} becomes [input, to, null, 0].
        exprs[2] = (onError != null) ? onError : createExpression(BSON_NULL);
      }
      if (n > 3) {
        exprs[3] = onNull;
      }
    } else if (value.isArray()) {
      // The array form must hold exactly one element.
      if (value.asArray().size() != 1) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      exprs = new MongoExpression[] { createExpression(value.asArray().get(0)) };
    } else {
      // Any other value, a document included, is used as the operand itself.
      exprs = new MongoExpression[] { createExpression(value) };
    }
  }
}
