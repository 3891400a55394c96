/*
 * Compiles a field-setting operator from a document into three child expressions, field, input and
 * value, returned in that order; with unset true the value may be absent.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

class MongoSetFieldOp extends MongoExpression {
	MongoExpression field;
	MongoExpression input;
	MongoExpression setVal;
	boolean unset;
	
	public ExpressionType getExpressionType() {
		return ExpressionType.SET_FIELD_OP;
	}

	public MongoExpression[] getChildExpressions() {
		MongoExpression[] exprs = { field, input, setVal };
		return exprs;
	}
	
	MongoSetFieldOp(String op, BsonValue value, boolean unset) throws MongoSodaException {
		this.opName = op;
		this.unset = unset;
		if (value.isDocument() == false) {
			throw new MongoSodaException("Invalid $setField");
		}
		BsonDocument doc = value.asDocument();
		BsonValue val = doc.get("field");
		// A missing key, BSON null and undefined are all rejected alike for field and input.
		if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED) {
			throw new MongoSodaException("Invalid $setField");
		}
		field = createExpression(val);
		val = doc.get("input");
		if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED) {
			throw new MongoSodaException("Invalid $setField");
		}
		input = createExpression(val);
		
		val = doc.get("value");
		// Only when unset is false is value required; for unset, its absence is not checked before
		// it is compiled.
		if ((!unset) && (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED)) {
			throw new MongoSodaException("Invalid $setField");
		}
		setVal = createExpression(val);
		
	}
	
}
