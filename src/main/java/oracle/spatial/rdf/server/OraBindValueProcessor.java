package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the bind markers that the translation of a prepared SPARQL query leaves in its SQL into
 * JDBC parameters, and sets those parameters from the values given for the markers and from the
 * values of the query itself that the translation binds.
 */
public class OraBindValueProcessor
{
  /**
   * Group 1 tells a marker for a given value (BV) from a value of the query (SV), and group 2 is
   * its decimal index. Examples: "ORABV$3$" and "ORASV$0$".
   */
  private static final Pattern MARKER = Pattern.compile("ORA(BV|SV)\\$([0-9]+)\\$");

  /**
   * Must be set before processEncodedBindVars meets an ORASV marker, since that reads its values
   * list.
   */
  private OraBindValueInfo bvTypeInfo;
  /**
   * What each JDBC parameter stands for, in parameter order: the position of a bind marker
   * (Integer), or a value of the query (String).
   */
  private final List<Object> paramOrder = new ArrayList<Object>();

  /**
   * The text the translation writes where the value id of marker bindId goes.
   */
  public static String buildBvKeyString(int bindId)
  {
    return "ORABV$" + bindId + "$";
  }

  /**
   * The text the translation writes where the value of the query at index (in
   * {@link OraBindValueInfo#getSqlValues()}) goes.
   */
  public static String buildSqlValueKeyString(int index)
  {
    return "ORASV$" + index + "$";
  }

  public void setBvTypeInfo(OraBindValueInfo bvi)
  {
    this.bvTypeInfo = bvi;
  }

  /**
   * Replaces each marker in the SQL with a JDBC parameter, remembering which marker each is.
   */
  public String processEncodedBindVars(String sql)
  {
    // Cleared so the parameters describe only the last SQL processed, which is what the other
    // methods read.
    paramOrder.clear();
    Matcher m = MARKER.matcher(sql);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      int n = Integer.parseInt(m.group(2));
      // An ORASV index beyond the values list throws IndexOutOfBoundsException.
      paramOrder.add("BV".equals(m.group(1)) ? (Object) Integer.valueOf(n) : bvTypeInfo.getSqlValues().get(n));
      // Each occurrence becomes its own "?", so a marker written twice fills two parameters.
      m.appendReplacement(sb, "?");
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Checks that every marker of the query has a value.
   */
  public void validateBindValueInfo(OraBindValueInfo bvi) throws RDFException
  {
    for (Object i : paramOrder)
    {
      // Query values (String entries) need no value from the caller.
      if (i instanceof Integer && !bvi.hasValue((Integer) i))
      {
        throw new RDFException("No value set for bind variable " + i);
      }
    }
  }

  /**
   * Sets each JDBC parameter to the value id of its marker's value, or to the value of the query
   * it stands for; a value the network does not hold is set to NULL, so that it matches nothing.
   */
  public void setSQLBindVals(Connection con, PreparedStatement ps, OraBindValueInfo bvi, List<Clob> clobList) throws SQLException
  {
    // JDBC parameters are numbered from 1, so entry i sets parameter i + 1.
    for (int i = 0; i < paramOrder.size(); i++)
    {
      Object p = paramOrder.get(i);
      Long id = p instanceof Integer ? bvi.getValueId((Integer) p) : null;
      if (p instanceof String)
      {
        ps.setString(i + 1, (String) p);
      }
      else if (id == null)
      {
        ps.setNull(i + 1, Types.NUMERIC);
      }
      else
      {
        ps.setLong(i + 1, id);
      }
    }
  }

  public String toString()
  {
    return "OraBindValueProcessor params=" + paramOrder + " values=" + bvTypeInfo;
  }
}
