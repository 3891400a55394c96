/*
 * Compiles a trim operator from a document with a required input and an optional chars field.
 * Input is always child 0 and chars, when present, child 1; a constant string chars is also kept
 * as code points in constantChars.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoTrimStrOp extends MongoExpression {
	private static final Set<String> SUPPORTED_FIELDS = 
			Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("input","chars")));

	public static final int TRIM = 0;
	public static final int LTRIM = 1;
	public static final int RTRIM = 2;

	MongoExpression[] exprs;
	int[] constantChars = null;
	int size;

	public ExpressionType getExpressionType() {
		return ExpressionType.TRIM_STRING_OP;
	}

	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	public Set<String> getSupportedFields() throws MongoSodaException {
		return SUPPORTED_FIELDS;
	}

	MongoTrimStrOp(String op, int type, BsonValue value) throws MongoSodaException {
		opType = type;
		opName = op;
		validateOpFields(value);
		BsonDocument doc = value.asDocument();
		size = doc.size();
		// One or two keys only, matching input alone or input with chars.
		if (size > 2 || size < 1) {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}
		exprs = new MongoExpression[size];
		exprs[0] = getFieldAsExpression(doc, "input", true);
		BsonValue val = doc.get("chars");
		if (val != null) {
			// Constant chars are kept as code points for direct use
			if (val.isString()) {
				// For chars "ab" this stores [97, 98]; a non-string chars leaves constantChars
				// null.
				constantChars = val.asString().getValue().codePoints().toArray();
			}
			exprs[1] = createExpression(val);
		}
	}
}
