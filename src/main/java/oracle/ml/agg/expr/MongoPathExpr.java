/*
 * Parses a field path such as "$a.b" or "$$ROOT.x" into a variable name and the dot-separated
 * steps after it; callers read the result through getVariable and getSteps.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

public class MongoPathExpr extends MongoExpression {
	/**
	 * Of these names only VAR_CURRENT is assigned here, for paths starting with one $.
	 */
	public static final String VAR_CURRENT = "CURRENT";
	public static final String VAR_ROOT = "ROOT";
	public static final String VAR_NOW = "NOW";
	public static final String VAR_CLUSTER_TIME = "CLUSTER_TIME";
	public static final String VAR_REMOVE = "REMOVE";
	public static final String VAR_DESCEND = "DESCEND";
	public static final String VAR_PRUNE = "PRUNE";
	public static final String VAR_KEEP = "KEEP";

	private String var;
	private String[] steps = null;

	public MongoPathExpr(String path) throws MongoSodaException {
		steps = path.split("\\.");
		String field = steps[0];
		// For "$$ROOT.x" the variable is "ROOT" and steps become ["x"]; "$$ROOT" alone leaves no
		// steps.
		if (field.startsWith("$$")) {
			var = steps[0].substring(2);
			String[] newSteps = new String[steps.length - 1];
			for (int i = 1; i < steps.length; i++)
				newSteps[i - 1] = steps[i];
			steps = newSteps;
		} else if (field.startsWith("$")) {
			var = VAR_CURRENT;
			steps[0] = steps[0].substring(1);
			// Only single-$ paths are checked: "$a..b" and a bare "$" each yield an empty step and
			// throw.
			for (String step : steps) {
				if (step.length() == 0) {
					throw new MongoSodaException(MongoMessage.RR_EMPTY_PATH_EXPR);
				}
			}
		} else {
			throw new MongoSodaException("Invalid path: " + path);
		}
	}

	public ExpressionType getExpressionType() {
		return ExpressionType.PATH_EXPR;
	}

	public MongoExpression[] getChildExpressions() {
		return new MongoExpression[0];
	}

	public String[] getSteps() {
		return steps;
	}

	public String getVariable() {
		return var;
	}
}
