/*
 * Compiles an array-sorting operator from a document with input and sortBy. Input becomes the only
 * child expression, while sortBy is kept as raw BSON and read through getSortBy, so it is never
 * compiled or returned among the children.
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

public class MongoSortArrayOp extends MongoExpression {

  private MongoExpression input;
  private BsonValue sortBy;

  private static final Set<String> SUPPORTED_FIELDS = Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList("input", "sortBy")));

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.SORT_ARRAY_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    MongoExpression[] childExprs = { input };
    return childExprs;
  }

  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
  }
  
  public BsonValue getSortBy() {
    return sortBy;
  }

  MongoSortArrayOp(String op, BsonValue val) throws MongoSodaException {
    this.opName = op;
    validateOpFields(val);
    BsonDocument doc = val.asDocument();
    input = getFieldAsExpression(doc, "input", true);
    if (doc.containsKey("sortBy")) {
      // sortBy must be a number or a non-empty document: -1 and {a: 1} pass, {} and "a" throw.
      sortBy = doc.get("sortBy");
      if ((!sortBy.isDocument()) && (!sortBy.isNumber()) ||
          sortBy.isDocument() && sortBy.asDocument().size() == 0) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
    } else {
      // A missing sortBy gets its own message naming the field and operator.
      throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get("sortBy", opName));
    }
  }
}
