/*
 * Holds the compiled single argument of an object-to-array operator; getChildExpressions returns
 * it as a one-element array, and no argument shape is checked here.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoObjectToArrayOp extends MongoExpression {

	MongoExpression expr;
	
	public ExpressionType getExpressionType() {
		return ExpressionType.OBJ_TO_ARRAY;
	}

	public MongoExpression[] getChildExpressions() {
		MongoExpression[] exprs = { expr };
		return exprs;
	}
	
	MongoObjectToArrayOp(String op, BsonValue value) throws MongoSodaException {
		this.opName = op;
		this.expr = createExpression(value);
	}
}
