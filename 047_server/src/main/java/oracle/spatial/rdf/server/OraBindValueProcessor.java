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
 * JDBC parameters, and sets those parameters from the values given for the markers.
 */
public class OraBindValueProcessor
{
  private static final Pattern MARKER = Pattern.compile("ORABV\\$([0-9]+)\\$");

  private OraBindValueInfo bvTypeInfo;
  /**
   * The marker position each JDBC parameter stands for, in parameter order.
   */
  private final List<Integer> paramOrder = new ArrayList<Integer>();

  /**
   * The text the translation writes where the value id of marker bindId goes.
   */
  public static String buildBvKeyString(int bindId)
  {
    return "ORABV$" + bindId + "$";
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
    paramOrder.clear();
    Matcher m = MARKER.matcher(sql);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      paramOrder.add(Integer.valueOf(m.group(1)));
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
    for (Integer i : paramOrder)
    {
      if (!bvi.hasValue(i))
      {
        throw new RDFException("No value set for bind variable " + i);
      }
    }
  }

  /**
   * Sets each JDBC parameter to the value id of its marker's value; a value the network does not
   * hold is set to NULL, so that it matches nothing.
   */
  public void setSQLBindVals(Connection con, PreparedStatement ps, OraBindValueInfo bvi, List<Clob> clobList) throws SQLException
  {
    for (int i = 0; i < paramOrder.size(); i++)
    {
      Long id = bvi.getValueId(paramOrder.get(i));
      if (id == null)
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
