package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Date operators. $dateToString (14) takes {date, format} and $dateFromString (15) takes
 * {dateString, format}: the children are the date and the format. The date part operators
 * ($year, $month, ...) take the date, alone or as {date, timezone}; $dateFromParts and
 * $dateToParts (13) take their document's fields in order.
 */
public class MongoDatePartsOp extends MongoExpression {
  public static final int DATE_TO_STRING = 14;
  public static final int DATE_FROM_STRING = 15;

  private final MongoExpression[] exprs;
  /**
   * Set only for $dateToString and $dateFromString with a literal string format.
   */
  private String formatString = null;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.DATE_PARTS_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  /**
   * The format when it is a constant string, else null.
   */
  public String getFormatString() {
    return formatString;
  }

  MongoDatePartsOp(String op, int type, BsonValue value) throws MongoSodaException {
    opName = op;
    opType = type;
    if (opType == DATE_TO_STRING || opType == DATE_FROM_STRING) {
      if (!value.isDocument()) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      BsonDocument doc = value.asDocument();
      BsonValue format = doc.get("format");
      // A format given as an expression leaves formatString null but still becomes a child.
      if (format != null && format.isString()) {
        formatString = format.asString().getValue();
      }
      // The second child is null when no format is given, since that field is fetched as optional.
      exprs = new MongoExpression[] {
        getFieldAsExpression(doc, opType == DATE_TO_STRING ? "date" : "dateString", true),
        getFieldAsExpression(doc, "format", false) };
    } else if (opType == 13) {
      if (!value.isDocument()) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      BsonDocument doc = value.asDocument();
      // Children follow the document's key order, so field position rather than name identifies
      // each part.
      exprs = new MongoExpression[doc.size()];
      int i = 0;
      for (String field : doc.keySet()) {
        exprs[i++] = createExpression(doc.get(field));
      }
    } else if (value.isDocument() && value.asDocument().containsKey("date")) {
      BsonDocument doc = value.asDocument();
      exprs = doc.containsKey("timezone")
          ? new MongoExpression[] { getFieldAsExpression(doc, "date", true),
              getFieldAsExpression(doc, "timezone", true) }
          : new MongoExpression[] { getFieldAsExpression(doc, "date", true) };
    } else if (value.isArray()) {
      if (value.asArray().size() != 1) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      exprs = new MongoExpression[] { createExpression(value.asArray().get(0)) };
    } else {
      exprs = new MongoExpression[] { createExpression(value) };
    }
  }
}
