package oracle.ml.agg.expr;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonValue;

/**
 * The variables visible to the expressions of one pipeline stage ($$name), by name.
 */
public class MongoExprContext {
  private final Map<String, BsonValue> variables = new HashMap<String, BsonValue>();

  /**
   * Returns null when no variable of that name is set.
   */
  public BsonValue getVariable(String name) {
    return variables.get(name);
  }
}
