/*
 * Parses a numeric operator's argument into one child expression per operand and checks the
 * operand count against the operator code in opType, which callers pass from these constants.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

public class MongoNumericOp extends MongoExpression {
	public static final int ADD = 0;
	public static final int DIVIDE = 1;
	public static final int MOD = 2;
	public static final int MULT = 3;
	public static final int POW = 4;
	public static final int ROUND = 5;
	public static final int SUBTRT = 6;
	public static final int TRUNC = 7;
	public static final int LOG = 8;
	public static final int ATAN2 = 9;

	int size;
	MongoExpression[] exprs = null;

	public ExpressionType getExpressionType() {
		return ExpressionType.NUMERIC_OP;
	}

	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	MongoNumericOp(String op, int type, BsonValue expr) throws MongoSodaException {
		opType = type;
		opName = op;
		// A bare operand is wrapped, so {$add: 5} becomes [5], then [5, 0] below.
		if (!expr.isArray()) {
			BsonArray wrapper = new BsonArray();
			wrapper.add(expr);
			expr = wrapper;
		}
		BsonArray array = expr.asArray();
		int size = array.size();
		if (size == 1) {
			if (opType == ADD || opType == MULT) {
				// Pad with the identity element so a single operand is valid
				if (array.get(0).isDouble()) {
					// The identity follows the operand's kind: {$multiply: 2.5} gets 1.0,
					// {$multiply: 3} gets Int32 1; a given array is appended to in place.
					array.add(new BsonDouble(opType == ADD ? 0.0 : 1.0));
				} else {
					array.add(new BsonInt32(opType == ADD ? 0 : 1));
				}
				size = array.size();
			}
		}
		// Fewer than two operands fail unless ROUND or TRUNC; more than two fail unless ADD or
		// MULT, so {$pow: [2]} throws.
		if (size < 2 && opType != ROUND && opType != TRUNC ||
				size > 2 && opType != ADD && opType != MULT) {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}
		exprs = new MongoExpression[size];
		int i = 0;
		for (BsonValue val : array) {
			exprs[i++] = createExpression(val);
		}
	}
}
