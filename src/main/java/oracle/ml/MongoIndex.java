/*
 * Turns an index spec, an object that maps field paths to a numeric direction, into a "create
 * [unique] multivalue index" statement over json_table, and runs it. parseSpec merges the spec's
 * paths into a tree of Step nodes, where shared prefixes share nodes and the last step of each
 * path carries its key number (spec order) and direction. generateSql then walks that tree
 * recursively, emitting one nested columns clause per step and key columns named k0, k1 and so on.
 * create takes the table and column names from the handler, executes the SQL and tolerates error
 * 955.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.SQLStageBuilder;
import oracle.ml.agg.expr.MongoExpression;
import oracle.sql.json.OracleJsonNumber;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

/**
 * Builds and runs the SQL for a multivalue index described by an index spec.
 */
public class MongoIndex
{
  private static final Logger LOG = Logger.getLogger(MongoIndex.class.getName());
  

  /**
   * Tree node for one path step; children form a singly linked list through firstChild and
   * nextSibling, kept in insertion order so the generated columns follow the spec's order.
   */
  private static class Step {
    String step; // column of json table
    /**
     * -1 means the step is only a path segment; otherwise it is the number of the key column
     * emitted at this step.
     */
    int keyIdx = -1;   // the column index in the index key
    boolean ascending;
    Step nextSibling;
    Step firstChild;

    Step(String step) {
      this.step = step;
    }

    String getStep() {
      return step;
    }

    Step getFirstChild() {
      return firstChild;
    }

    Step getNextSibling() {
      return nextSibling;
    }

    boolean getAscending() {
      return ascending;
    }

    public boolean isKey() {
      return keyIdx != -1;
    }

    public void setKey(int keyIdx) {
      this.keyIdx = keyIdx;
    }

    void setNextSibling(Step nextSibling) {
      this.nextSibling = nextSibling;
    }

    void setAscending(boolean ascending) {
      this.ascending = ascending;
    }

    /**
     * Returns the child with this name, or appends a new one at the end of the sibling list. For
     * example, paths a.b then a.c give root→a→(b, c), with a shared.
     */
    public Step addOrGetChild(String name) {
      if (this.firstChild == null) {
        this.firstChild = new Step(name);
        return this.firstChild;
      } else {
        Step current = this.firstChild;
        Step result = null;
        while (current != null) {
          if (name.equals(current.getStep())) {
            result = current;
            break;
          } else if (current.getNextSibling() == null) {
            result = new Step(name);
            current.setNextSibling(result);
            break;
          }
          current = current.getNextSibling();
        }
        return result;
      }
    }

    public int getKeyIdx() {
      return this.keyIdx;
    }
  }

  public static void create(MongoSodaHandler sodaHandler, String idxName, OracleJsonObject spec, boolean unique) throws MongoSodaException {
    String tableName = sodaHandler.getDbObjectName();
    String columnName = sodaHandler.getContentColumnName();
    String sql = generateSql(tableName, columnName, idxName, spec, unique);
    if (LOG.isLoggable(Level.FINE))
      LOG.fine("CREATE INDEX SQL: \n" + sql);
    // The connection belongs to the handler and is not closed here; only the statement is closed
    // by try-with-resources.
    Connection con = sodaHandler.getConnection();
    try (Statement stmt = con.createStatement()) {
      stmt.execute(sql);
    } catch (SQLException e) {
      // name is already used by an existing object
      if (e.getErrorCode() == 955) {
        // Logging instead of throwing makes create return normally when an object with this name
        // already exists.
        LOG.severe(e.getMessage());
      } else {
        throw new MongoSodaException(e);
      }
    }
  }

  public static String generateSql(String tableName, String columnName, 
                                String idxName, OracleJsonObject spec, 
                                boolean unique)
  throws MongoSodaException {
    // Parsing comes first so that a bad spec throws before any SQL text is built.
    Step pathTree = parseSpec(spec);
    StringBuilder s = new StringBuilder();
    s.append("create ");
    if (unique) s.append("unique ");
    s.append("multivalue index ");

    appendId(s, idxName);

    s.append(" on ");
    appendId(s, tableName);

    s.append("(\n");
    indent(s, 1);

    s.append("json_table(");
    appendId(s, columnName);
    s.append(", '$' \n");

    indent(s, 2);
    s.append("error on error present on empty null on mismatch \n");

    // The cross-product clause and the alias list below are emitted only for compound keys. With a
    // single field, the json_table has one column and needs no aliases.
    if (spec.size() > 1) {
      indent(s, 2);
      s.append("minimal cross product with error on parallel arrays \n");
    }

    appendColumnsClause(s, 2, pathTree);

    indent(s, 1);

    s.append(")\n");
    if (spec.size() > 1) {
      indent(s, 1);
      // For spec {"a":1,"b":-1} this writes "as k0, k1", one alias per spec entry in order.
      for (int i = 0; i < spec.size(); i++) {
        s.append(i == 0 ? "as " : ", ");
        appendColumnName(s, i);
      }
      s.append("\n");
    }
    s.append(")\n");
    return s.toString();
  }

  private static void indent(StringBuilder s, int l) {
    for (int i = 0; i < l; i++) {
      s.append("  ");
    }
  }

  private static void appendColumnsClause(StringBuilder s, int indent, Step root) {
    indent(s, indent);
    s.append("columns ( \n");
    Step child = root.getFirstChild();
    for (; child != null; child = nextSiblingAndNewLine(s,child)) {
      appendNestedColumnsClause(s, indent + 1, child);
    }
    indent(s, indent);
    s.append(")\n");
  }

  /**
   * Advances to the next sibling and writes the separator: ",\n" between siblings and a bare
   * newline after the last, so the list never ends with a comma.
   */
  private static Step nextSiblingAndNewLine(StringBuilder s, Step child) {
    child = child.getNextSibling();
    if (child != null) {
      s.append(",\n");
    } else {
      s.append("\n");
    }
    return child;
  }

  /**
   * Each step becomes nested '$.step[*]' columns (...), so recursion depth equals path length. A
   * key column reads path '$' relative to its own nested level, and a comma follows it only when
   * child clauses come after.
   */
  private static void appendNestedColumnsClause(StringBuilder s, int indent, Step step) {
    indent(s, indent);
    s.append("nested '$.");
    SQLStageBuilder.appendQuotedPathIdentifier(step.getStep(), s);
    s.append("[*]' columns (\n");
    if (step.isKey()) {
      int keyIdx = step.getKeyIdx();
      indent(s, indent + 1);
      appendColumnName(s, keyIdx);
      s.append(" any ora_rawcompare path '$'");
      if (!step.getAscending()) {
        s.append(" DESC");
      }
      if (step.getFirstChild() != null) {
        s.append(",\n");
      } else {
        s.append("\n");
      }
    }
    Step child = step.getFirstChild();
    for (; child != null; child = nextSiblingAndNewLine(s,child)) {
      appendNestedColumnsClause(s, indent + 1, child);
    }
    indent(s, indent);
    s.append(")");
  }

  private static void appendColumnName(StringBuilder s, int i) {
    s.append("k").append(String.valueOf(i));
  }

  /**
   * The root has a null name and is never emitted itself. Only its children start columns clauses.
   */
  public static Step parseSpec(OracleJsonObject spec) throws MongoSodaException {
    Step root = new Step(null);
    int keyIdx = 0;
    for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
      OracleJsonValue value = e.getValue();
      // Each value must be a JSON number. An int value of -1 or lower means descending, and
      // anything else, including 0, means ascending.
      int iValue = ((OracleJsonNumber)value).intValue();
      Boolean ascending;
      if (iValue <= -1) {
        ascending = false;
      } else {
        ascending = true;
      }
      Step current = root;
      String[] path = MongoExpression.parsePath(e.getKey());
      for (int i = 0; i < path.length; i++) {
        // A step after the first that consists only of digits would address an array position,
        // which is rejected. The first step may be numeric.
        if (i > 0 && path[i].codePoints().asLongStream().allMatch(c -> Character.isDigit((int) c))) {
          throw new MongoSodaException(MongoMessage.RR_UNSUPPORTED_IDX_ARRAY_STEP.get());
        }
        current = current.addOrGetChild(path[i]);
      }
      current.setAscending(ascending);
      current.setKey(keyIdx++);
    }
    return root;
  }

  /**
   * Validates before quoting, so an identifier that cannot be written as a quoted SQL identifier
   * raises PSH_BAD_QUOT_ID instead of producing SQL.
   */
  private static void appendId(StringBuilder s, String identifier) throws MongoSodaException {
    if (!SQLStageBuilder.isValidSqlQuotedIdentifier(identifier)) { 
      throw(new MongoSodaException(MongoMessage.PSH_BAD_QUOT_ID.get()));
    }
    s.append("\"").append(identifier).append("\"");
  }
}
