/*
 * Compiles a string operator's argument into child expressions with an arity check chosen by the
 * operator code in opType. Array and document arguments size the child array first; each case then
 * checks the shape and count it needs and fills the children in order, replacing the array where
 * the count differs. Most cases need an array, the replace cases need a document, and the
 * single-operand cases accept either a bare value or a one-element array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStringOp extends MongoExpression {
	public static final int CONCAT = 0;
	static final int STR_TO_DATE = 1;
	static final int BYTES_IDX = 2;
	static final int CP_IDX = 3;
	static final int SPLIT = 4;
	static final int LEN_BYTES = 5;
	static final int LEN_CP = 6;
	public static final int CASE_COMP = 7;
	static final int SUBSTR = 8;
	static final int SUBSTR_BYTES = 9;
	public static final int SUBSTR_CP = 10;
	public static final int TO_LOWER = 11;
	public static final int TO_UPPER = 12;
	static final int REPLACE_ONE = 13;
	static final int REPLACE_ALL = 14;
	public static final int BINARY_SIZE = 15;

	private MongoExpression[] exprs;
	private int size;

	public ExpressionType getExpressionType() {
		return ExpressionType.STRING_OP;
	}

	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	MongoStringOp(String op, int type, BsonValue value) throws MongoSodaException {
		opType = type;
		opName = op;
		BsonArray array = null;
		BsonDocument doc = null;
		size = 0;
		if (value.isArray()) {
			array = value.asArray();
			size = array.size();
			exprs = new MongoExpression[size];
		} else if (value.isDocument()) {
			doc = value.asDocument();
			size = doc.size();
			exprs = new MongoExpression[size];
		}
		switch (opType) {
			case CONCAT:
				// Concatenation needs at least one element; [] or a non-array throws.
				if (array == null || size == 0) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				exprs = new MongoExpression[size];
				for (int i = 0; i < size; i++) {
					exprs[i] = createExpression(array.get(i));
				}
				break;
			case BYTES_IDX:
			case CP_IDX:
				// Index operators take two to four operands; exprs was sized from the array, so
				// slots 2 and 3 exist exactly when they are filled.
				if (array == null || size < 2 || size > 4) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				exprs[0] = createExpression(array.get(0));
				exprs[1] = createExpression(array.get(1));
				if (size > 2) {
					exprs[2] = createExpression(array.get(2));
				}
				if (size > 3) {
					exprs[3] = createExpression(array.get(3));
				}
				break;
			case SPLIT:
			case CASE_COMP:
				if (array == null || size != 2) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				exprs[0] = createExpression(array.get(0));
				exprs[1] = createExpression(array.get(1));
				break;
			case LEN_BYTES:
			case LEN_CP:
			case TO_LOWER:
			case TO_UPPER:
			case BINARY_SIZE:
				// {$toUpper: "$name"} and {$toUpper: ["$name"]} both yield one child; a bare
				// document is compiled as the operand itself.
				if (array != null) {
					if (size != 1) {
						throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
					}
					value = array.get(0);
				}
				exprs = new MongoExpression[1];
				exprs[0] = createExpression(value);
				break;
			case SUBSTR:
			case SUBSTR_BYTES:
			case SUBSTR_CP:
				// Substring variants need exactly three array operands.
				if (array == null || size != 3) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				exprs[0] = createExpression(array.get(0));
				exprs[1] = createExpression(array.get(1));
				exprs[2] = createExpression(array.get(2));
				break;
			case REPLACE_ONE:
			case REPLACE_ALL:
				// The document must have exactly three keys; children are ordered input, find,
				// replacement whatever the key order.
				if (doc == null || size != 3) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				exprs[0] = createExpression(doc.get("input"));
				exprs[1] = createExpression(doc.get("find"));
				exprs[2] = createExpression(doc.get("replacement"));
				if (exprs[0] == null || exprs[1] == null || exprs[2] == null) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				break;
		}
	}
}
