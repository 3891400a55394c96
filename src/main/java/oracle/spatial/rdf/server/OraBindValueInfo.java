/*
 * Collects the values given for the bind markers of a prepared query, checks each as it is set,
 * and later finds each one's id in a value table. Each typed setter builds a BindValue and passes
 * it to set, which stores it in an index-ordered map and replaces any earlier value for that
 * index. resolveValueIds must run on an open connection before getValueId can return anything but
 * null. It fills in each stored value's id in place.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values given for the bind markers ("?") of a prepared SPARQL query, by marker position
 * (from 1), and the value ids they resolve to in the network's value table; and the values of the
 * query itself that its SQL binds.
 */
public class OraBindValueInfo
{
  private static final String XSD = SQLGenContext.XSD;

  private final String networkStorageForm;
  private final String modelType;
  private final boolean usesIMVC;
  private final int networkMaxStringSize;
  /**
   * A TreeMap, so resolveValueIds and toString walk the values by ascending marker index.
   */
  private final Map<Integer, BindValue> values = new TreeMap<Integer, BindValue>();
  private final List<String> sqlValues = new ArrayList<String>();

  /**
   * One value: an IRI (type null, lang null, isUri set) or a literal.
   */
  static final class BindValue
  {
    final boolean isUri;
    final String lex;
    final String type;
    final String lang;
    /**
     * Not final, because resolveValueIds fills it in later. It stays null when no matching row
     * exists.
     */
    Long valueId;

    BindValue(boolean isUri, String lex, String type, String lang)
    {
      this.isUri = isUri;
      this.lex = lex;
      this.type = type;
      this.lang = lang;
    }

    public String toString()
    {
      // Language takes precedence over datatype. For example, setInt(1, 5) prints "5"^^<...int>
      // id=null until the id is resolved.
      return isUri ? "<" + lex + ">" : "\"" + lex + "\"" + (lang != null ? "@" + lang : type != null ? "^^<" + type + ">" : "")
          + " id=" + valueId;
    }
  }

  public OraBindValueInfo(String networkStorageForm, String modelType, boolean usesIMVC, int networkMaxStringSize)
  {
    this.networkStorageForm = networkStorageForm;
    this.modelType = modelType;
    this.usesIMVC = usesIMVC;
    this.networkMaxStringSize = networkMaxStringSize;
  }

  private void set(int index, BindValue v) throws RDFException
  {
    if (index < 1)
    {
      throw new RDFException("Invalid bind variable index " + index);
    }
    if (v.lex == null)
    {
      throw new RDFException("Null value for bind variable " + index);
    }
    // The limit is the network's maximum string size when positive, otherwise 4000. Only IRIs are
    // held to it, so a 5000-character literal passes where an IRI of that length is rejected.
    int max = networkMaxStringSize > 0 ? networkMaxStringSize : 4000;
    if (v.lex.length() > max && v.isUri)
    {
      throw new RDFException("Value of bind variable " + index + " is longer than " + max + " characters");
    }
    values.put(index, v);
  }

  public void setURI(int index, String uri) throws RDFException
  {
    if (uri != null)
    {
      for (int i = 0; i < uri.length(); i++)
      {
        char c = uri.charAt(i);
        // Rejects spaces, control characters and the listed delimiters. A null IRI skips this loop
        // and is rejected by set as a null value.
        if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
        {
          throw new RDFException("Invalid IRI for bind variable " + index);
        }
      }
    }
    set(index, new BindValue(true, uri, null, null));
  }

  public void setFloat(int index, float fval) throws RDFException
  {
    set(index, new BindValue(false, Float.toString(fval), XSD + "float", null));
  }

  public void setDouble(int index, double dval) throws RDFException
  {
    set(index, new BindValue(false, Double.toString(dval), XSD + "double", null));
  }

  public void setInt(int index, int ival) throws RDFException
  {
    set(index, new BindValue(false, Integer.toString(ival), XSD + "int", null));
  }

  public void setLong(int index, long lval) throws RDFException
  {
    set(index, new BindValue(false, Long.toString(lval), XSD + "long", null));
  }

  public void setPlainLiteral(int index, String val) throws RDFException
  {
    set(index, new BindValue(false, val, null, null));
  }

  public void setLangLiteral(int index, String val, String lang) throws RDFException
  {
    // A null tag is rejected here. "en" and "en-US" match, while "en_US" does not.
    if (lang == null || !lang.matches("[A-Za-z]+(-[A-Za-z0-9]+)*"))
    {
      throw new RDFException("Invalid language tag for bind variable " + index);
    }
    set(index, new BindValue(false, val, null, lang));
  }

  public void setTypedLiteral(int index, String val, String dtype) throws RDFException
  {
    if (dtype == null)
    {
      throw new RDFException("Null datatype for bind variable " + index);
    }
    set(index, new BindValue(false, val, dtype, null));
  }

  /**
   * The values of the query itself that the translation binds, by the index of their markers.
   */
  public List<String> getSqlValues()
  {
    return sqlValues;
  }

  public boolean hasValue(int index)
  {
    return values.containsKey(index);
  }

  /**
   * The value id the value at index resolved to, or null when the network does not hold it.
   */
  public Long getValueId(int index)
  {
    BindValue v = values.get(index);
    return v == null ? null : v.valueId;
  }

  /**
   * Looks up the value id of every value in the value table (canonical ids for literals).
   */
  public void resolveValueIds(Connection con, String rdfValueTabName) throws SQLException
  {
    String uriSql = "SELECT MIN(VALUE_ID) FROM " + rdfValueTabName + " WHERE VALUE_TYPE IN ('UR','URL') AND VALUE_NAME = ?";
    // DECODE treats two NULLs as equal, so a plain literal with null type and language only
    // matches rows whose columns are also null. LOWER makes the language match case-insensitive.
    // NVL prefers the canonical id, and MIN picks one id when several rows match.
    String litSql = "SELECT MIN(NVL(CANON_ID,VALUE_ID)) FROM " + rdfValueTabName
        + " WHERE VALUE_TYPE NOT IN ('UR','URL','BN') AND VALUE_NAME = ? AND DECODE(LITERAL_TYPE,?,1,0) = 1 AND DECODE(LOWER(LANGUAGE_TYPE),LOWER(?),1,0) = 1";
    for (BindValue v : values.values())
    {
      // One statement is prepared and closed for each value.
      PreparedStatement ps = con.prepareStatement(v.isUri ? uriSql : litSql);
      try
      {
        ps.setString(1, v.lex);
        if (!v.isUri)
        {
          ps.setString(2, v.type);
          ps.setString(3, v.lang);
        }
        ResultSet rs = ps.executeQuery();
        try
        {
          // Cleared first so an id from an earlier resolution is not kept. MIN over no rows still
          // returns a single row, holding NULL.
          v.valueId = null;
          if (rs.next())
          {
            long id = rs.getLong(1);
            // getLong gives 0 for SQL NULL, so wasNull is what tells "not found" apart from an id
            // of 0.
            v.valueId = rs.wasNull() ? null : id;
          }
        }
        finally
        {
          // The finally blocks close the result set and statement even when the query or a read
          // throws.
          rs.close();
        }
      }
      finally
      {
        ps.close();
      }
    }
  }

  public String getModelType()
  {
    return modelType;
  }

  public String toString()
  {
    return "OraBindValueInfo" + values;
  }
}
