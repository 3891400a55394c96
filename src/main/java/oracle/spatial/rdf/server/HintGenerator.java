package oracle.spatial.rdf.server;

import java.util.EnumMap;
import java.util.Map;

/**
 * Splits the text of a user hint into query options and SQL optimizer hints. The text is a list
 * of items separated by spaces, each a name with an optional parenthesized argument list, such as
 * "DEF_NON_NULL LEADING(t0 t1)".
 */
public class HintGenerator
{
  private String userHint;
  private final Map<Hint.QueryOption, String> queryOptions = new EnumMap<Hint.QueryOption, String>(Hint.QueryOption.class);
  private String sqlHint = "";

  public void setUserHint(String userHint)
  {
    this.userHint = userHint;
  }

  /**
   * Reads the user hint given last; what an earlier call read is dropped.
   */
  public void generateHint()
  {
    queryOptions.clear();
    StringBuilder sql = new StringBuilder();
    String text = userHint == null ? "" : userHint.trim();
    int i = 0;
    while (i < text.length())
    {
      while (i < text.length() && Character.isWhitespace(text.charAt(i)))
      {
        i++;
      }
      int start = i;
      while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '(')
      {
        i++;
      }
      String name = text.substring(start, i);
      String args = null;
      if (i < text.length() && text.charAt(i) == '(')
      {
        // The first ')' ends the arguments, so a nested '(' stays inside them and text after its
        // own ')' starts a new item.
        int close = text.indexOf(')', i);
        if (close < 0)
        {
          close = text.length() - 1;
        }
        args = text.substring(i + 1, close);
        i = close + 1;
      }
      // The text is trimmed, so an empty name comes only from an item that starts with '('; its
      // arguments are dropped.
      if (name.length() == 0)
      {
        continue;
      }
      Hint.QueryOption opt = Hint.QueryOption.fromName(name);
      if (opt != null)
      {
        // A repeated option keeps the arguments of its last occurrence; one without arguments maps
        // to "".
        queryOptions.put(opt, args == null ? "" : args);
      }
      else
      {
        // Unknown names pass through in order, single-space separated, e.g. "FULL(t0) LEADING(t0
        // t1)".
        sql.append(sql.length() > 0 ? " " : "").append(name);
        if (args != null)
        {
          sql.append("(").append(args).append(")");
        }
      }
    }
    sqlHint = sql.toString();
  }

  public Map<Hint.QueryOption, String> getQueryOptions()
  {
    // The map itself is returned, and the next generateHint clears it.
    return queryOptions;
  }

  /**
   * The SQL optimizer hints of the user hint, without comment markers; empty when there are none.
   */
  public String getSQLHint()
  {
    return sqlHint;
  }
}
