package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoObjectExpr extends MongoExpression {
	LinkedHashMap<String, MongoExpression> map = new LinkedHashMap<String, MongoExpression>();

	public MongoObjectExpr(BsonValue expr) throws MongoSodaException {
		this(expr, false);
	}

	public MongoObjectExpr() {

	}

	public MongoObjectExpr(BsonValue expr, boolean forProjection)
			throws MongoSodaException {
		this();
		BsonDocument doc = expr.asDocument();
		for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
			String key = e.getKey();
			validateFieldName(key, forProjection);
			map.put(key, createExpr(e.getValue(), forProjection));
		}
	}

	public static MongoExpression createExpr(BsonValue value, boolean forProjection)
			throws MongoSodaException {
		if (forProjection && value.isDocument()) {
			BsonDocument doc = (BsonDocument) value;
			if (!doc.isEmpty()) {
				String firstKey = doc.getFirstKey();
				if (!firstKey.startsWith("$")) {
					return new MongoObjectExpr(value, forProjection);
				}
			}
		}
		return createExpression(value);
	}

	public MongoObjectExpr(String key, MongoExpression value) {
		this();
		map.put(key, value);
	}

	public void toString(StringBuilder builder, int depth) {
		indent(builder, depth);
		builder.append("MongoObjectExpr {\n");
		boolean first = true;
		for (Map.Entry<String, MongoExpression> e : map.entrySet()) {
			if (!first) {
				builder.append(",\n");
			}
			indent(builder, depth + 1);
			builder.append(e.getKey());
			builder.append(" :\n");
			e.getValue().toString(builder, depth + 1);
			first = false;
		}
		builder.append("}");
	}

	public void add(String key, MongoExpression value) {
		map.put(key, value);
	}

	public MongoExpression getExpression(String key) {
		return map.get(key);
	}

	public ExpressionType getExpressionType() {
		return ExpressionType.OBJ_EXPR;
	}

	public MongoExpression[] getChildExpressions() {
		return map.values().toArray(new MongoExpression[0]);
	}

	/**
	 * Get entry set, use with care
	 */
	public Set<Map.Entry<String, MongoExpression>> getEntries() {
		return map.entrySet();
	}

	public Set<String> getKeys() {
		return map.keySet();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	private void validateFieldName(String key, boolean forProjection) throws MongoSodaException {
		if ((!forProjection) && key.indexOf('.') != -1) {
			throw new MongoSodaException(MongoMessage.RR_INVALID_CHAR_IN_NAME.get('.'));
		}
		if (key.indexOf('\u0000') != -1) {
			throw new MongoSodaException(MongoMessage.RR_INVALID_CHAR_IN_NAME.get("\u0000"));
		}
	}

}
