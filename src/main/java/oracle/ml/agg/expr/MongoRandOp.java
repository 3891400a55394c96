/*
 * Validates a random-number operator, which takes no operands: only an empty document such as
 * {$rand: {}} is accepted, anything else throws, and no child expressions exist.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoRandOp extends MongoExpression {
	public ExpressionType getExpressionType() {
		return ExpressionType.RAND_OP;
	}

	public MongoExpression[] getChildExpressions() {
		return new MongoExpression[0];
	}

	MongoRandOp(String op, BsonValue value) throws MongoSodaException {
		this.opName = op;
		if (value.isDocument() && value.asDocument().size() == 0) {
			return;
		}
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	}
}
