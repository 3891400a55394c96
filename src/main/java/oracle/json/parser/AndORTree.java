package oracle.json.parser;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.json.OracleJsonFactory;

/**
 * A filter specification (query by example) compiled into a JSON_EXISTS condition on the
 * content column. Conditions on fields ({"a": 1}, {"a": {"$gt": 1}}, "$in", "$nin", "$exists",
 * "$not") combine with "$and", "$or" and "$nor" into one SQL/JSON path filter whose values are
 * bound as PASSING variables. "$id" selects documents by key, and "$orderby" (beside "$query")
 * orders them.
 */
public class AndORTree
{
  private final JsonObject query;
  private final JsonObject orderBy;
  private final boolean strictMode;
  private final Set<String> keys = new LinkedHashSet<String>();
  private final List<JsonValue> bindValues = new ArrayList<JsonValue>();
  private String pathFilter = null;

  private AndORTree(JsonObject query, JsonObject orderBy, boolean strictMode)
  {
    this.query = query;
    this.orderBy = orderBy;
    this.strictMode = strictMode;
  }

  public static AndORTree createTree(JsonObject filter, boolean strictMode, boolean dualityView)
    throws QueryException
  {
    if (filter == null)
      throw new QueryException("The filter specification must be a JSON object");
    JsonObject query = filter;
    JsonObject orderBy = null;
    if (filter.containsKey("$query") || filter.containsKey("$orderby"))
    {
      query = object(filter.get("$query"), "$query");
      orderBy = object(filter.get("$orderby"), "$orderby");
    }
    return new AndORTree(query, orderBy, strictMode);
  }

  private static JsonObject object(JsonValue v, String name) throws QueryException
  {
    if (v == null)
      return null;
    if (!(v instanceof JsonObject))
      throw new QueryException(name + " must be an object");
    return (JsonObject) v;
  }

  /**
   * Compiles the conditions into the path filter and the list of values to bind.
   */
  public void generateJsonExists() throws QueryException
  {
    keys.clear();
    bindValues.clear();
    pathFilter = null;
    if (query == null || query.isEmpty())
      return;
    String expr = conjunction(query, "");
    pathFilter = expr.isEmpty() ? null : expr;
  }

  private String conjunction(JsonObject obj, String prefix) throws QueryException
  {
    List<String> parts = new ArrayList<String>();
    for (Map.Entry<String, JsonValue> e : obj.entrySet())
    {
      String name = e.getKey();
      JsonValue value = e.getValue();
      if (name.equals("$id") && prefix.isEmpty())
        addKeys(value);
      else if (name.equals("$and") || name.equals("$or") || name.equals("$nor"))
        parts.add(logical(name, value, prefix));
      else if (name.startsWith("$"))
        throw new QueryException("Operator " + name + " is not supported here");
      else
      {
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        parts.add(field(path, value));
      }
    }
    return join(parts, " && ");
  }

  private void addKeys(JsonValue value) throws QueryException
  {
    if (value instanceof JsonString)
      keys.add(((JsonString) value).getString());
    else if (value instanceof JsonArray)
      for (JsonValue v : (JsonArray) value)
      {
        if (!(v instanceof JsonString))
          throw new QueryException("$id takes strings");
        keys.add(((JsonString) v).getString());
      }
    else
      throw new QueryException("$id takes a string or an array of strings");
  }

  private String logical(String op, JsonValue value, String prefix) throws QueryException
  {
    if (!(value instanceof JsonArray) || ((JsonArray) value).isEmpty())
      throw new QueryException(op + " takes a non-empty array");
    List<String> parts = new ArrayList<String>();
    for (JsonValue v : (JsonArray) value)
    {
      if (!(v instanceof JsonObject))
        throw new QueryException(op + " takes an array of objects");
      String part = conjunction((JsonObject) v, prefix);
      if (!part.isEmpty())
        parts.add(part);
    }
    String joined = join(parts, op.equals("$and") ? " && " : " || ");
    return op.equals("$nor") ? "!(" + joined + ")" : joined;
  }

  private String field(String path, JsonValue value) throws QueryException
  {
    if (value instanceof JsonObject)
    {
      JsonObject ops = (JsonObject) value;
      boolean operators = !ops.isEmpty() && ops.keySet().iterator().next().startsWith("$");
      if (!operators)
        return conjunction(ops, path);
      List<String> parts = new ArrayList<String>();
      for (Map.Entry<String, JsonValue> e : ops.entrySet())
        parts.add(operator(path, e.getKey(), e.getValue()));
      return join(parts, " && ");
    }
    return compare(path, "==", value);
  }

  private String operator(String path, String op, JsonValue value) throws QueryException
  {
    switch (op)
    {
      case "$eq":  return compare(path, "==", value);
      case "$ne":  return "!(" + compare(path, "==", value) + ")";
      case "$gt":  return compare(path, ">", value);
      case "$gte": return compare(path, ">=", value);
      case "$lt":  return compare(path, "<", value);
      case "$lte": return compare(path, "<=", value);
      case "$exists":
        boolean exists = value == JsonValue.TRUE
          || (value instanceof JsonNumber && ((JsonNumber) value).doubleValue() != 0);
        return (exists ? "" : "!") + "exists(" + step(path) + ")";
      case "$in":
      case "$nin":
      {
        if (!(value instanceof JsonArray))
          throw new QueryException(op + " takes an array");
        List<String> parts = new ArrayList<String>();
        for (JsonValue v : (JsonArray) value)
          parts.add(compare(path, "==", v));
        String joined = parts.isEmpty() ? "false" : join(parts, " || ");
        return op.equals("$in") ? joined : "!(" + joined + ")";
      }
      case "$not":
        return "!(" + field(path, value) + ")";
      default:
        throw new QueryException("Operator " + op + " is not supported");
    }
  }

  private String compare(String path, String op, JsonValue value) throws QueryException
  {
    String operand;
    switch (value.getValueType())
    {
      case TRUE:   operand = "true"; break;
      case FALSE:  operand = "false"; break;
      case NULL:   operand = "null"; break;
      case STRING:
      case NUMBER:
        operand = "$B" + bindValues.size();
        bindValues.add(value);
        break;
      default:
        throw new QueryException("Cannot compare " + path + " with " + value.getValueType());
    }
    return step(path) + " " + op + " " + operand;
  }

  private static String step(String path)
  {
    StringBuilder sb = new StringBuilder("@");
    for (String s : path.split("\\."))
    {
      sb.append('.');
      if (s.matches("[A-Za-z_][A-Za-z0-9_]*"))
        sb.append(s);
      else
        sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
    return sb.toString();
  }

  private static String join(List<String> parts, String op)
  {
    if (parts.size() == 1)
      return parts.get(0);
    StringBuilder sb = new StringBuilder();
    for (String p : parts)
    {
      if (sb.length() > 0)
        sb.append(op);
      sb.append('(').append(p).append(')');
    }
    return sb.toString();
  }

  public boolean hasFilterSpec()
  {
    return pathFilter != null;
  }

  /**
   * Appends JSON_EXISTS(column, '$?(...)' PASSING ? AS "B0", ...). The column is qualified by
   * the table alias when there is one; a text column is read as FORMAT JSON. With
   * treatAvailable the column is treated as JSON.
   */
  public void appendFilterSpec(StringBuilder sb, boolean textColumn, String column, String tableAlias,
                               boolean treatAvailable)
  {
    String col = (tableAlias == null) ? column : tableAlias + "." + column;
    sb.append("JSON_EXISTS(");
    if (treatAvailable)
      sb.append("TREAT(").append(col).append(" AS JSON)");
    else
      sb.append(col);
    if (textColumn)
      sb.append(" FORMAT JSON");
    sb.append(", '$?(").append(pathFilter.replace("'", "''")).append(")'");
    for (int i = 0; i < bindValues.size(); i++)
      sb.append(i == 0 ? " PASSING " : ", ").append("? AS \"B").append(i).append('"');
    sb.append(')');
  }

  /**
   * Binds the PASSING values after index; returns the last index used.
   */
  public int bind(PreparedStatement stmt, int index, OracleJsonFactory factory) throws SQLException
  {
    for (JsonValue v : bindValues)
    {
      ++index;
      if (v instanceof JsonString)
        stmt.setString(index, ((JsonString) v).getString());
      else
      {
        BigDecimal number = ((JsonNumber) v).bigDecimalValue();
        stmt.setBigDecimal(index, number);
      }
    }
    return index;
  }

  public boolean hasOrderBy()
  {
    return orderBy != null && !orderBy.isEmpty();
  }

  public void appendFilterSpecOrderBy(StringBuilder sb, String column, String tableAlias)
  {
    String col = (tableAlias == null) ? column : tableAlias + "." + column;
    boolean first = true;
    for (Map.Entry<String, JsonValue> e : orderBy.entrySet())
    {
      if (!first)
        sb.append(", ");
      first = false;
      String path = step(e.getKey()).substring(1);
      sb.append("JSON_VALUE(").append(col).append(", '$").append(path.replace("'", "''")).append("')");
      JsonValue dir = e.getValue();
      boolean descending = dir instanceof JsonNumber && ((JsonNumber) dir).intValue() < 0;
      sb.append(descending ? " desc" : " asc");
    }
  }

  public boolean hasKeys()
  {
    return !keys.isEmpty();
  }

  public Set<String> getKeys()
  {
    return keys;
  }
}
