package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Helpers for SQL names, RDF network object names, term escaping and hints.
 */
public class QueryUtils
{
  private static final Logger LOG = Logger.getLogger(QueryUtils.class.getName());
  private static final Pattern SIMPLE_SQL_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

  private QueryUtils()
  {
  }

  /**
   * Checks that name is a simple SQL name (a letter, then letters, digits, _, $ or #) of at most
   * maxLen characters, and returns it.
   *
   * @throws SQLException ORA-44003 when it is not
   */
  public static String simpleSQLName(String name, int maxLen) throws SQLException
  {
    if (name == null || name.length() > maxLen || !SIMPLE_SQL_NAME.matcher(name).matches())
    {
      throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
    }
    return name;
  }

  /**
   * The name in double quotes, its case kept. A name already in double quotes is returned as it
   * is.
   *
   * @throws SQLException ORA-44003 when the name is empty or holds a double quote inside
   */
  public static String enquoteNameSQLName(String name) throws SQLException
  {
    if (name == null)
    {
      throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
    }
    String inner = name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
    if (inner.length() == 0 || inner.indexOf('"') >= 0 || inner.indexOf('\u0000') >= 0)
    {
      throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
    }
    return "\"" + inner + "\"";
  }

  /**
   * The name without enclosing double quotes, if it has them.
   */
  public static String checkRemoveEnclosingQuotes(String name)
  {
    if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
    {
      return name.substring(1, name.length() - 1);
    }
    return name;
  }

  /**
   * The enquoted network owner, or "MDSYS" enquoted when none is given.
   */
  public static String getNetworkOwnerOrMdsys(String networkOwner)
  {
    String owner = checkRemoveEnclosingQuotes(networkOwner);
    if (owner == null || owner.length() == 0)
    {
      owner = "MDSYS";
    }
    return "\"" + owner.replace("\"", "") + "\"";
  }

  public static String getNetworkNameOrEmptyString(String networkName)
  {
    return networkName == null ? "" : networkName;
  }

  /**
   * What precedes the name of a network's objects: "NET1#" for network NET1, nothing for the
   * MDSYS network.
   */
  public static String getNetworkNamePfx(String networkName)
  {
    return networkName == null || networkName.length() == 0 ? "" : networkName + "#";
  }

  /**
   * Splits s into numChunks pieces of at most chunkSize characters; pieces past its end are null.
   */
  public static String[] chunkString(String s, int chunkSize, int numChunks)
  {
    String[] chunks = new String[numChunks];
    for (int i = 0; i < numChunks; i++)
    {
      int start = i * chunkSize;
      if (start < s.length())
      {
        chunks[i] = s.substring(start, Math.min(s.length(), start + chunkSize));
      }
    }
    return chunks;
  }

  /**
   * Escapes backslash, double quote and line breaks as in N-Triples: a"b gives a\"b.
   */
  public static String escapeSpecialChars(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Undoes {@link #escapeSpecialChars(String)}.
   */
  public static String unescapeSpecialChars(String s)
  {
    if (s == null || s.indexOf('\\') < 0)
    {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length())
      {
        char e = s.charAt(++i);
        switch (e)
        {
          case 'n':
            sb.append('\n');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 't':
            sb.append('\t');
            break;
          default:
            sb.append(e);
        }
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The text inside HINT0={ ... } of a comment or option string, or null.
   */
  public static String extractHint0Contents(String text)
  {
    if (text == null)
    {
      return null;
    }
    int i = text.toUpperCase().indexOf("HINT0={");
    if (i < 0)
    {
      return null;
    }
    int start = i + "HINT0={".length();
    int end = text.indexOf('}', start);
    return (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
  }

  public static Set<String> getCommonVars(Set<String> a, Set<String> b)
  {
    Set<String> common = new HashSet<String>(a);
    common.retainAll(b);
    return common;
  }

  /**
   * Lets the expression treat the variables that are not in dset as unbound.
   */
  public static void processUnDefVars(Filter expr, Set<String> dset, SQLGenContext ctx)
  {
    Set<String> undef = new HashSet<String>(expr.getVars());
    undef.removeAll(dset);
    expr.setUnDefVars(undef);
  }

  /**
   * Cuts a value down to a 4000 byte VARCHAR2, for comparisons on networks with extended strings.
   */
  public static String wrapFor4kVc(String expr)
  {
    return "CAST(SUBSTR(" + expr + ",1,4000) AS VARCHAR2(4000))";
  }

  public static OracleDatabaseVersion getDatabaseVersion(Connection conn) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData();
    return new OracleDatabaseVersion(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
  }

  /**
   * Writes a diagnostic line to the log of this class.
   */
  public static void log(String msg)
  {
    LOG.info(msg);
  }

  /**
   * s as an SQL string literal, single quotes doubled.
   */
  public static String sqlString(String s)
  {
    return "'" + s.replace("'", "''") + "'";
  }
}
