/*
 * Turns a parsed BSON value into a tree of expression nodes and holds the helpers the node classes
 * share. createExpression is the single entry point. A document whose first key starts with "$"
 * becomes one operator node, picked by name. Other documents, arrays, "$"-prefixed strings and any
 * other values become object, array, path and literal nodes. Each operator subclass's constructor
 * stores opName and, where used, an integer opType, then calls createExpression again on its
 * operands. validateOpFields, getFieldAsExpression and getFieldAsArray check a subclass's argument
 * document against getSupportedFields and report problems as MongoSodaException naming opName.
 * toString walks getChildExpressions to print the tree.
 */
package oracle.ml.agg.expr;

import java.util.Collections;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

public abstract class MongoExpression {

  static final int ANY_TYPE = -1;

  //type of expression
  public enum ExpressionType {
    ACCUMULATE_OP,
    ARRAY_EXPR,
    ARRAY_OP,
    BOOLEAN_OP,
    COMP_OP,
    COND_OP,
    CONVERT_OP,
    DATE_PARTS_OP,
    IF_NULL_OP,
    LITERAL,
    MERGE_OBJ,
    NUMERIC_1_OP,
    NUMERIC_OP,
    OBJ_EXPR,
    OBJ_TO_ARRAY,
    PATH_EXPR,
    RAND_OP,
    SET_FIELD_OP,
    SET_OP,
    SORT_ARRAY_OP,
    STRING_OP,
    TRIM_STRING_OP,
    SWITCH_OP,
    LET_OP
  }

  /**
   * Shared BSON null, undefined and NaN-double instances available to this package's expression
   * code; only BSON_NULL is public.
   */
  public static final BsonValue BSON_NULL = new BsonNull();
  static final BsonValue BSON_UNDEFINED = new BsonUndefined();
  static final BsonValue BSON_NaN = new BsonDouble(Double.NaN);

  /**
   * A zero-length array has no slots to change, so this one instance can be shared wherever an
   * empty expression list is needed.
   */
  public static final MongoExpression[] EMPTY_ARRAY = new MongoExpression[0];

  /**
   * Operator code whose meaning belongs to each subclass, e.g. MongoNumeric1Op stores SQRT (6) for
   * $sqrt; it stays 0 in subclasses that never assign it, such as MongoIfNullOp.
   */
  protected int opType;
  /**
   * Operator key exactly as written, e.g. "$ifNull", and used in error messages; MongoLiteralOp
   * sets "literal" instead.
   */
  protected String opName;

  /**
   * Package-private, so only classes in this package can subclass it; they set opName and opType
   * themselves.
   */
  MongoExpression() {
  }

  public abstract ExpressionType getExpressionType();

  /**
   * toString iterates this result and calls toString on each element, so a null array or a null
   * element would throw there.
   */
  public abstract MongoExpression[] getChildExpressions();

  /**
   *  Get the supported BSONs fields for cases where an expression may
   *  have multiple fields in it. Ones where the type is distinguished by
   *  the operator(begins with $) do not have to implement it.
   */
  public Set<String> getSupportedFields() throws MongoSodaException {
    // With this empty default, validateOpFields rejects every key, so a subclass that calls it
    // must override this, as MongoLetOp does with vars and in.
    return Collections.emptySet();
  }

  public int getOpType() {
    return opType;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Starts the recursive print at depth 0, so the root line has no indent.
    toString(builder, 0);
    return builder.toString();
  }

  /**
   * Writes the indented simple class name, then each child on a new line at depth + 1; there is no
   * trailing newline. For a $ifNull with two literal operands, the first line is MongoIfNullOp and
   * the two value lines that follow each start with three spaces.
   */
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);

    builder.append(getClass().getSimpleName());

    //tab it and print the args
    for (MongoExpression e : getChildExpressions()) {
      builder.append("\n");
      e.toString(builder, depth + 1);
    }
  }

  protected void indent(StringBuilder builder, int depth) {
    for (int i = 0; i < depth; i++) {
      // Three spaces per nesting level.
      builder.append("   ");
    }
  }

  public String getOp() {
    return opName;
  }

  /**
   * Returns null for null input, so callers must allow a null result; otherwise it dispatches on
   * the BSON type as described at the top of the file.
   */
  public static MongoExpression createExpression(BsonValue expr) throws MongoSodaException {

    if (expr == null) {
      return null;
    }

    MongoExpression root = null;

    if (expr.isDocument()) {
      BsonDocument doc = expr.asDocument();

      // Checked before getFirstKey, which needs at least one key; {} becomes an empty object
      // expression rather than an error.
      if (doc.isEmpty()) {
        return new MongoObjectExpr(expr);
      }

      // Only the first key decides the branch: {"a": 1, "$add": [1, 2]} has first key "a", so the
      // whole document becomes an object expression and $add is not treated as an operator.
      String op = doc.getFirstKey();
      BsonValue value = doc.get(op);
      // This might be an empty document or
      // an object with multiples fields
      // which are literals (i.e. not ops)

      if (!op.startsWith("$")) {
        // create an object expression out of the ones
        // that are not "query expressions" (i.e. don't start with "$")
        return new MongoObjectExpr(expr);
      }
      // An operator document may hold only that key: {"$add": [1, 2], "x": 1} throws PSH_BAD_EXPR
      // with "$add, x" as its argument.
      if (doc.size() > 1) {
        // an operator must be the only field in the document
        throw new MongoSodaException(
            MongoMessage.PSH_BAD_EXPR.get(new Object[] {String.join(", ", doc.keySet())}));
      }

      // Each case passes the operator name and an integer code that the subclass interprets.
      // Single-operand math uses MongoNumeric1Op's named constants, and other families use literal
      // codes. Any "$" key not listed reaches the default case and throws.
      switch (op) {
        case "$abs":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.ABS, value);
          break;
        case "$add":
          root = new MongoNumericOp(op, 0, value);
          break;
        case "$ceil":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.CEIL, value);
          break;
        case "$divide":
          root = new MongoNumericOp(op, 1, value);
          break;
        case "$exp":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.EXP, value);
          break;
        case "$floor":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.FLOOR, value);
          break;
        case "$ln":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.LN, value);
          break;
        case "$log10":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.LOG10, value);
          break;
        case "$log":
          root = new MongoNumericOp(op, 8, value);
          break;
        case "$sin":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.SIN, value);
          break;
        case "$cos":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.COS, value);
          break;
        case "$tan":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.TAN, value);
          break;
        case "$asin":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.ASIN, value);
          break;
        case "$acos":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.ACOS, value);
          break;
        case "$atan":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.ATAN, value);
          break;
        case "$atan2":
          root = new MongoNumericOp(op, 9, value);
          break;
        case "$sinh":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.SINH, value);
          break;
        case "$cosh":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.COSH, value);
          break;
        case "$tanh":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.TANH, value);
          break;
        case "$degreesToRadians":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.DEGTORAD, value);
          break;
        case "$radiansToDegrees":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.RADTODEG, value);
          break;

        case "$mod":
          root = new MongoNumericOp(op, 2, value);
          break;
        case "$multiply":
          root = new MongoNumericOp(op, 3, value);
          break;
        case "$pow":
          root = new MongoNumericOp(op, 4, value);
          break;
        case "$round":
          root = new MongoNumericOp(op, 5, value);
          break;
        case "$sqrt":
          root = new MongoNumeric1Op(op, MongoNumeric1Op.SQRT, value);
          break;
        case "$subtract":
          root = new MongoNumericOp(op, 6, value);
          break;
        case "$trunc":
          root = new MongoNumericOp(op, 7, value);
          break;

        case "$arrayElemAt":
          root = new MongoArrayOp(op, 12, value);
          break;
        case "$arrayToObject":
          root = new MongoArrayOp(op, 5, value);
          break;
        case "$concatArrays":
          root = new MongoArrayOp(op, 13, value);
          break;
        case "$filter":
          root = new MongoArrayOp(op, 0, value);
          break;
        case "$in":
          root = new MongoArrayOp(op, 1, value);
          break;
        case "$indexOfArray":
          root = new MongoArrayOp(op, 2, value);
          break;
        case "$isArray":
          root = new MongoArrayOp(op, 3, value);
          break;
        case "$map":
          root = new MongoArrayOp(op, 4, value);
          break;
        case "$rand":
          root = new MongoRandOp(op, value);
          break;
        case "$range":
          root = new MongoArrayOp(op, 6, value);
          break;
        case "$reduce":
          root = new MongoArrayOp(op, 7, value);
          break;
        case "$reverseArray":
          root = new MongoArrayOp(op, 8, value);
          break;
        case "$size":
          root = new MongoArrayOp(op, 9, value);
          break;
        case "$slice":
          root = new MongoArrayOp(op, 10, value);
          break;
        case "$zip":
          root = new MongoArrayOp(op, 11, value);
          break;
        case "$first":
          root = new MongoArrayOp(op, 14, value);
          break;
        case "$firstN":
          root = new MongoArrayOp(op, 16, value);
          break;
        case "$last":
          root = new MongoArrayOp(op, 15, value);
          break;
        case "$lastN":
          root = new MongoArrayOp(op, 17, value);
          break;

        case "$sortArray":
          root = new MongoSortArrayOp(op, value);
          break;

        case "$and":
          root = new MongoBooleanOp(op, 0, value);
          break;
        case "$not":
          root = new MongoBooleanOp(op, 2, value);
          break;
        case "$or":
          root = new MongoBooleanOp(op, 1, value);
          break;

        case "$cmp":
          root = new MongoCompOp(op, 0, value);
          break;
        case "$eq":
          root = new MongoCompOp(op, 1, value);
          break;
        case "$gt":
          root = new MongoCompOp(op, 2, value);
          break;
        case "$gte":
          root = new MongoCompOp(op, 3, value);
          break;
        case "$lt":
          root = new MongoCompOp(op, 4, value);
          break;
        case "$lte":
          root = new MongoCompOp(op, 5, value);
          break;
        case "$ne":
          root = new MongoCompOp(op, 6, value);
          break;

        case "$cond":
          root = new MongoCondOp(op, value);
          break;

        case "$switch":
          root = new MongoSwitchOp(op, value);
          break;

        case "$ifNull":
          root = new MongoIfNullOp(op, value);
          break;

        case "$dateFromParts":
          root = new MongoDatePartsOp(op, 13, value);
          break;
        case "$dateFromString":
          root = new MongoDatePartsOp(op, 15, value);
          break;
        case "$dateToParts":
          root = new MongoDatePartsOp(op, 13, value);
          break;
        case "$dayOfMonth":
          root = new MongoDatePartsOp(op, 1, value);
          break;
        case "$dayOfWeek":
          root = new MongoDatePartsOp(op, 0, value);
          break;
        case "$dayOfYear":
          root = new MongoDatePartsOp(op, 2, value);
          break;
        case "$hour":
          root = new MongoDatePartsOp(op, 3, value);
          break;
        case "$isoDayOfWeek":
          root = new MongoDatePartsOp(op, 4, value);
          break;
        case "$isoWeekYear":
          root = new MongoDatePartsOp(op, 6, value);
          break;
        case "$millisecond":
          root = new MongoDatePartsOp(op, 7, value);
          break;
        case "$minute":
          root = new MongoDatePartsOp(op, 8, value);
          break;
        case "$month":
          root = new MongoDatePartsOp(op, 9, value);
          break;
        case "$second":
          root = new MongoDatePartsOp(op, 10, value);
          break;
        case "$week":
          root = new MongoDatePartsOp(op, 11, value);
          break;
        case "$year":
          root = new MongoDatePartsOp(op, 12, value);
          break;

        case "$dateToString":
          root = new MongoDatePartsOp(op, 14, value);
          break;

        // Literal
        case "$literal":
          // The operand is wrapped without being parsed, so {"$literal": "$x"} stays the string
          // "$x" instead of becoming a path. The true flag records that $literal was explicit.
          root = new MongoLiteralOp(value, true);
          break;

        // Object ops
        case "$mergeObjects":
          root = new MongoMergeObjectOp(op, value);
          break;
        case "$objectToArray":
          root = new MongoObjectToArrayOp(op, value);
          break;
        case "$setField":
          // $setField and $unsetField share one class; the boolean is false here and true for
          // $unsetField.
          root = new MongoSetFieldOp(op, value, false);
          break;
        case "$unsetField":
          root = new MongoSetFieldOp(op, value, true);
          break;

        // Set
        case "$allElementsTrue":
          root = new MongoSetOp(op, 0, value);
          break;
        case "$anyElementTrue":
          root = new MongoSetOp(op, 1, value);
          break;
        case "$setDifference":
          root = new MongoSetOp(op, 2, value);
          break;
        case "$setEquals":
          root = new MongoSetOp(op, 3, value);
          break;
        case "$setIntersection":
          root = new MongoSetOp(op, 4, value);
          break;
        case "$setIsSubset":
          root = new MongoSetOp(op, 5, value);
          break;
        case "$setUnion":
          root = new MongoSetOp(op, 6, value);
          break;

        // strings
        case "$concat":
          root = new MongoStringOp(op, 0, value);
          break;
        case "$indexOfBytes":
          root = new MongoStringOp(op, 2, value);
          break;
        case "$indexOfCP":
          root = new MongoStringOp(op, 3, value);
          break;
        case "$ltrim":
          // $ltrim, $rtrim and $trim use MongoTrimStrOp with codes 1, 2 and 0, not MongoStringOp.
          root = new MongoTrimStrOp(op, 1, value);
          break;
        case "$rtrim":
          root = new MongoTrimStrOp(op, 2, value);
          break;
        case "$split":
          root = new MongoStringOp(op, 4, value);
          break;
        case "$strLenBytes":
          root = new MongoStringOp(op, 5, value);
          break;
        case "$strLenCP":
          root = new MongoStringOp(op, 6, value);
          break;
        case "$strcasecmp":
          root = new MongoStringOp(op, 7, value);
          break;
        case "$substr":
          root = new MongoStringOp(op, 8, value);
          break;
        case "$substrBytes":
          root = new MongoStringOp(op, 9, value);
          break;
        case "$substrCP":
          root = new MongoStringOp(op, 10, value);
          break;
        case "$toLower":
          root = new MongoStringOp(op, 11, value);
          break;
        case "$trim":
          root = new MongoTrimStrOp(op, 0, value);
          break;
        case "$toUpper":
          root = new MongoStringOp(op, 12, value);
          break;

        case "$replaceOne":
          root = new MongoStringOp(op, 13, value);
          break;
        case "$replaceAll":
          root = new MongoStringOp(op, 14, value);
          break;
        case "$binarySize":
          root = new MongoStringOp(op, 15, value);
          break;

        // conversion ops
        case "$convert":
          root = new MongoConvertOp(op, 0, value);
          break;
        case "$isNumber":
          root = new MongoConvertOp(op, 1, value);
          break;
        case "$toBool":
          root = new MongoConvertOp(op, 2, value);
          break;
        case "$toDate":
          root = new MongoConvertOp(op, 3, value);
          break;
        case "$toDecimal":
          root = new MongoConvertOp(op, 4, value);
          break;
        case "$toDouble":
          root = new MongoConvertOp(op, 5, value);
          break;
        case "$toInt":
          root = new MongoConvertOp(op, 6, value);
          break;
        case "$toLong":
          root = new MongoConvertOp(op, 7, value);
          break;
        case "$toObjectId":
          root = new MongoConvertOp(op, 8, value);
          break;
        case "$toString":
          root = new MongoConvertOp(op, 9, value);
          break;
        case "$type":
          root = new MongoConvertOp(op, 10, value);
          break;

        // Accumulation ops
        case "$avg":
          // Accumulation operators are identified by a MongoStageGroup.MongoAccumulator constant
          // rather than an integer code.
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$avg, value);
          break;
        case "$max":
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$max, value);
          break;
        case "$min":
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$min, value);
          break;
        case "$stdDevPop":
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$stdDevPop, value);
          break;
        case "$stdDevSamp":
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$stdDevSamp, value);
          break;
        case "$sum":
          root =
              new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$sum, value);
          break;

        // Vars
        case "$let":
          // $let takes a document with vars and in; MongoLetOp checks its shape.
          root = new MongoLetOp(op, value);
          break;

        default:
          // Unknown operator names, such as a misspelled "$ad", are reported by name with
          // PSH_EXPR_NOT_SUPPORT.
          throw new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(new Object[] {op}));
      }
    } else if (expr.isArray()) {

      // Build an array expression
      root = new MongoArrayExpr(expr);

    } else if (expr.isString()) {
      // see if it's a lone field "$" expression
      String str = expr.asString().getValue();
      // Any string starting with "$" becomes a path expression, with the "$" kept: "$a.b" gives
      // MongoPathExpr("$a.b"), and "$$v" is handled the same way. "abc" becomes a literal.
      if (str.startsWith("$")) {
        root = new MongoPathExpr(str);
      } else {
        // build a Literal for it
        root = new MongoLiteralOp(expr);
      }
    } else {
      // everything else is a literal;
      root = new MongoLiteralOp(expr);
    }

    // Reached by every branch except the early returns and throws.
    return root;
  }

  public static String[] parsePath(String path) throws MongoSodaException {
    // A NUL character anywhere in the path is rejected before splitting.
    if (path.indexOf('\0') != -1) {
      throw MongoSodaException.buildException(MongoMessage.RR_PATH_WITH_NULL_CHAR);
    }

    // Splits on literal dots; the regex escape is needed because a bare "." matches any character.
    // "a.b.c" gives [a, b, c]. String.split drops trailing empty strings, so "a.b." gives [a, b],
    // while ".a" gives ["", a].
    String[] arr = path.split("\\.");
    return arr;
  }

  /**
   * Requires a document argument and rejects the first key, in document order, that
   * getSupportedFields does not list. It does not check that any field is present; callers do that
   * with the getField helpers.
   */
  protected void validateOpFields(BsonValue value) throws MongoSodaException {
    if (value == null || !value.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }

    BsonDocument doc = value.asDocument();
    Set<String> supported = getSupportedFields();
    Set<String> allFields = doc.keySet();

    for (String field : allFields) {
      if (!supported.contains(field)) {
        throw new MongoSodaException(
            MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(new Object[] {field, opName}));
      }
    }
  }

  /**
   * Parses the named field with createExpression. If the field is absent, it returns null when
   * optional and throws PSH_OP_FIELD_MISSING when required.
   */
  protected MongoExpression getFieldAsExpression(BsonDocument doc, String fieldName,
      boolean isRequired)
        throws MongoSodaException {
    MongoExpression expr = null;

    if (doc.containsKey(fieldName)) {
      expr = createExpression(doc.get(fieldName));
    } else if (isRequired) {
      // required field is missing
      throw new MongoSodaException(
          MongoMessage.PSH_OP_FIELD_MISSING.get(new Object[] {fieldName, opName}));
    }

    return expr;
  }

  /**
   * Returns the field's raw BsonArray without parsing its elements. A present but non-array value
   * throws PSH_OP_INVALID_ARGS even when the field is optional; an absent optional field gives
   * null.
   */
  protected BsonArray getFieldAsArray(BsonDocument doc, String fieldName, boolean isRequired)
      throws MongoSodaException {
    BsonArray array = null;

    if (doc.containsKey(fieldName)) {
      BsonValue value = doc.get(fieldName);
      if (!value.isArray()) {
        // value of the field is not an array
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
      }

      array = value.asArray();
    } else if (isRequired) {
      // required field is missing
      throw new MongoSodaException(
          MongoMessage.PSH_OP_FIELD_MISSING.get(new Object[] {fieldName, opName}));
    }

    return array;
  }
}
