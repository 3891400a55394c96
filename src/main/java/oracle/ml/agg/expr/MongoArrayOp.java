/*
 * Parses an array operator selected by the integer type code. The number and order of child
 * expressions depend on that code, and some forms also carry extras: the variable name for $filter
 * and $map, the limit for $filter, and the defaults and longest flag for $zip. Document-form
 * operators go through document(), which rejects anything that is not a document. All other codes
 * take positional operands, and the single-operand ones also accept a bare value.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Array operators. The children by operator:
 *   $filter (0)  {input, as, cond, limit}      input, cond; as is the name, limit the limit
 *   $map (4)     {input, as, in}               input, in
 *   $reduce (7)  {input, initialValue, in}     input, initialValue, in
 *   $zip (11)    {inputs, useLongestLength, defaults}  the inputs; defaults and longest apart
 *   $firstN (16), $lastN (17)  {input, n}      input, n
 * and the others take their operands as an array (a single operand may stand alone).
 */
public class MongoArrayOp extends MongoExpression {
  public static final int FILTER = 0;
  public static final int IN = 1;
  public static final int INDEX_OF_ARRAY = 2;
  public static final int IS_ARRAY = 3;
  public static final int MAP = 4;
  public static final int ARRAY_TO_OBJECT = 5;
  public static final int RANGE = 6;
  public static final int REDUCE = 7;
  public static final int REVERSE_ARRAY = 8;
  public static final int SIZE = 9;
  public static final int SLICE = 10;
  public static final int ZIP = 11;
  public static final int ARRAY_ELEM_AT = 12;
  public static final int CONCAT_ARRAYS = 13;
  public static final int FIRST = 14;
  public static final int LAST = 15;
  public static final int FIRST_N = 16;
  public static final int LAST_N = 17;

  /**
   * The order of children for each type code is what consumers rely on.
   */
  private MongoExpression[] exprs;
  /**
   * Stays "this" for operators that have no as option.
   */
  private String name = "this";
  /**
   * Zero means no limit; a set limit is always at least 1.
   */
  private long limit = 0;
  private MongoExpression defaults = null;
  private boolean longest = false;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  /**
   * The variable name of $filter and $map ("this" by default).
   */
  public String getName() {
    return name;
  }

  /**
   * The limit of $filter, 0 for none.
   */
  public long getLimit() {
    return limit;
  }

  public MongoExpression getDefaults() {
    return defaults;
  }

  public boolean isLongest() {
    return longest;
  }

  MongoArrayOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    switch (opType) {
      case FILTER:
      case MAP: {
        BsonDocument doc = document(value);
        name = asName(doc);
        exprs = new MongoExpression[] {
          getFieldAsExpression(doc, "input", true),
          getFieldAsExpression(doc, opType == FILTER ? "cond" : "in", true) };
        // The limit must be a number whose long value is at least 1; a double 2.7 truncates to 2
        // and is accepted, while 0.5 truncates to 0 and fails.
        if (opType == FILTER && doc.containsKey("limit")) {
          BsonValue l = doc.get("limit");
          if (!l.isNumber() || l.asNumber().longValue() < 1) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          limit = l.asNumber().longValue();
        }
        break;
      }
      case REDUCE: {
        BsonDocument doc = document(value);
        exprs = new MongoExpression[] {
          getFieldAsExpression(doc, "input", true),
          getFieldAsExpression(doc, "initialValue", true),
          getFieldAsExpression(doc, "in", true) };
        break;
      }
      case ZIP: {
        BsonDocument doc = document(value);
        // Each element of inputs becomes one child in the same order; inputs is required.
        BsonArray inputs = getFieldAsArray(doc, "inputs", true);
        exprs = new MongoExpression[inputs.size()];
        for (int i = 0; i < exprs.length; i++) {
          exprs[i] = createExpression(inputs.get(i));
        }
        BsonValue l = doc.get("useLongestLength");
        // Only a boolean true sets longest; a missing key, a false value or a non-boolean leaves
        // it false.
        longest = l != null && l.isBoolean() && l.asBoolean().getValue();
        defaults = getFieldAsExpression(doc, "defaults", false);
        // defaults is allowed only when useLongestLength is true.
        if (defaults != null && !longest) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        break;
      }
      case FIRST_N:
      case LAST_N: {
        BsonDocument doc = document(value);
        // n is kept as an expression and is not range-checked here.
        exprs = new MongoExpression[] {
          getFieldAsExpression(doc, "input", true), getFieldAsExpression(doc, "n", true) };
        break;
      }
      default: {
        // The one-operand operators take their operand alone or as the only element of an array.
        boolean single = opType == FIRST || opType == LAST || opType == SIZE || opType == REVERSE_ARRAY
          || opType == IS_ARRAY || opType == ARRAY_TO_OBJECT;
        BsonArray array;
        // For a single-operand code, an array is unwrapped only at length 1, so {$size: ["$a"]}
        // gives the child "$a" while {$size: [1, 2]} keeps the whole array as one literal child.
        // Other codes wrap a non-array value into a one-element list.
        if (value.isArray() && (!single || value.asArray().size() == 1)) {
          array = value.asArray();
        } else {
          array = new BsonArray();
          array.add(value);
        }
        exprs = new MongoExpression[array.size()];
        for (int i = 0; i < exprs.length; i++) {
          exprs[i] = createExpression(array.get(i));
        }
      }
    }
  }

  private BsonDocument document(BsonValue value) throws MongoSodaException {
    // A null or non-document value fails with the operator's name.
    if (value == null || !value.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    return value.asDocument();
  }

  private String asName(BsonDocument doc) throws MongoSodaException {
    BsonValue as = doc.get("as");
    // A missing as gives "this"; a non-string or an empty string is rejected.
    if (as == null) {
      return "this";
    }
    if (!as.isString() || as.asString().getValue().isEmpty()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    return as.asString().getValue();
  }
}
