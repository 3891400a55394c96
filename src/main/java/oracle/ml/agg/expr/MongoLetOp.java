/*
 * Node for $let, whose argument is a document with a vars document and an in expression. Each
 * variable's value is parsed in key order, then in is parsed. The child array holds the variable
 * values followed by the in expression in its last slot. getVarNames returns the names at the same
 * indices as their values.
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

public class MongoLetOp extends MongoExpression {

  /**
   * Read by validateOpFields through getSupportedFields, so any other key in the $let document is
   * rejected.
   */
  private static final Set<String> SUPPORTED_FIELDS =
        Collections.unmodifiableSet(new HashSet<String>(
              Arrays.asList( new String[] {"vars", "in"})));

  /**
   * Length is the number of variables plus one; index i pairs with varNames[i], and the final slot
   * holds in.
   */
  private MongoExpression[] exprs;
  private String[] varNames;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LET_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public String[] getVarNames() {
    return varNames;
  }

  @Override
  public Set<String> getSupportedFields() {
    return SUPPORTED_FIELDS;
  }

  public MongoLetOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;

    if (value == null || !value.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }

    // Rejects keys other than vars and in; presence of both is checked below.
    validateOpFields(value); // check for supported fields

    BsonDocument doc = value.asDocument();
    BsonValue opv = doc.get("vars");

    // vars must exist and be a document. {"vars": {}} is accepted and leaves exprs with a single
    // slot for in.
    if (opv == null || !opv.isDocument()) {
      // we require vars field
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }

    BsonDocument vars = opv.asDocument();

    varNames = new String[vars.size()];
    exprs = new MongoExpression[vars.size()+1];

    int i = 0;
    // Follows the vars document's key order, keeping names and values on matching indices.
    for(String key: vars.keySet()) {
      varNames[i] = key;
      exprs[i] = createExpression(vars.get(key));
      i ++;
    }

    opv = doc.get("in");

    // in is required but may be any value, including a plain literal.
    if (opv == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }

    exprs[exprs.length - 1] = createExpression(opv);
  }
}
