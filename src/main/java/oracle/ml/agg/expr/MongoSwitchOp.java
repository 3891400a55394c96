/*
 * Compiles a switch operator from a document holding a branches array and an optional default.
 * Each branch must be a document with exactly the keys case and then; the children are stored flat
 * as case, then pairs, with the default last when given, and getDefault also returns it
 * separately.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoSwitchOp extends MongoExpression {
	private static final Set<String> SUPPORTED_FIELDS = 
			Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("branches","default")));

	MongoExpression[] exprs;
	MongoExpression defaultExpr;

	public ExpressionType getExpressionType() {
		return ExpressionType.SWITCH_OP;
	}

	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	public MongoExpression getDefault() {
		return defaultExpr;
	}
	
	public Set<String> getSupportedFields() throws MongoSodaException {
		return SUPPORTED_FIELDS;
	}

	MongoSwitchOp(String op, BsonValue value) throws MongoSodaException {
		this.opName = op;
		BsonArray branches = null;

		if (value != null && value.isDocument()) {
			validateOpFields(value);
			BsonDocument doc = value.asDocument();
			BsonValue opv = doc.get("branches");
			if (opv != null && opv.isArray())
				branches = opv.asArray();
			else
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			opv = doc.get("default");
			if (opv != null) {
				defaultExpr = createExpression(opv);
				// Two branches with a default give length 5: case0, then0, case1, then1, default
				// at index 4.
				exprs = new MongoExpression[branches.size() * 2 + 1];
				exprs[exprs.length - 1] = defaultExpr;
			} else
				exprs = new MongoExpression[branches.size() * 2];
			int i = 0;
			for (BsonValue branch : branches) {
				BsonValue caseVal = null;
				BsonValue thenVal = null;
				// A non-document branch leaves caseVal null and throws below; so does a two-key
				// document lacking case or then.
				if (branch.isDocument() == true) {
					BsonDocument branchDoc = branch.asDocument();
					if (branchDoc.size() != 2) {
						throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
					}
					caseVal = branchDoc.get("case");
					thenVal = branchDoc.get("then");
				}
				if (caseVal == null || thenVal == null) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}

				exprs[i++] = createExpression(caseVal);
				exprs[i++] = createExpression(thenVal);
			}
		}

		// This also catches a non-document argument, which never sets branches, and an empty
		// branches array, which throws after the children are allocated.
		if (branches == null || branches.isEmpty()) {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}
	}
}
