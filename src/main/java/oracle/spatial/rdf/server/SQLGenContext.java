package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * What the translation of one query to SQL works with: the RDF tables of the network, the models
 * queried, the dataset, the query options, the functions known, and value ids already resolved.
 */
public class SQLGenContext
{
  public static final String XSD = "http://www.w3.org/2001/XMLSchema#";

  /**
   * Value ids of IRIs resolved before translation, by IRI. An IRI not in the map is looked up by
   * the generated SQL.
   */
  public final ValueIdMap URImap = new ValueIdMap();

  /**
   * Value ids of literals resolved before translation.
   */
  public final LiteralIdMap litMap = new LiteralIdMap();

  /**
   * Match literals by their exact value id rather than their canonical one.
   */
  public boolean useExactValue;

  /**
   * Whether aggregates, and other expressions, may yield long (CLOB) values.
   */
  public boolean clobAggSupport;
  public boolean clobExpSupport;

  /**
   * The extension functions known, by IRI, with the datatype IRI of their result.
   */
  public final Map<String, String> funcTypeMap = new HashMap<String, String>();

  /**
   * The handlers that translate extension functions, by function IRI.
   */
  public final Map<String, FilterFuncHandler> funcHandlers = new HashMap<String, FilterFuncHandler>();

  /**
   * The parser the query came from, which keeps its BINDs.
   */
  public sparqlParse parser;

  /**
   * The query options, upper-cased, with a space on either side.
   */
  public String options = " ";

  public String valueTable;
  public String linkTable;
  public String modelTable;

  /**
   * The SQL list of the model ids queried, in parentheses, or a subquery giving them.
   */
  public String modelIdList;

  /**
   * The values of the query that the SQL binds, by the index of their markers; null when the SQL
   * is run or shown as text, and holds them as literals.
   */
  public List<String> sqlValues;

  /**
   * Graph IRIs of the default graph and the named graphs, when the request or the query gives
   * them.
   */
  public final List<String> defaultGraphs = new ArrayList<String>();
  public final List<String> namedGraphs = new ArrayList<String>();

  /**
   * Labels of the text searches whose score a query reads.
   */
  public final Set<String> ancLabels = new LinkedHashSet<String>();

  private int aliasCount;

  public SQLGenContext()
  {
    TextFilterHandler text = new TextFilterHandler();
    funcHandlers.put(TextFilterHandler.ORATXT_CONTAINS, text);
    funcHandlers.put(TextFilterHandler.ORATXT_SCORE, text);
    funcHandlers.put(TextFilterHandler.ORATXT_LIKE, text);
    funcTypeMap.put(TextFilterHandler.ORATXT_CONTAINS, XSD + "boolean");
    funcTypeMap.put(TextFilterHandler.ORATXT_SCORE, XSD + "double");
    funcTypeMap.put(TextFilterHandler.ORATXT_LIKE, XSD + "boolean");
    for (String t : new String[] { "string", "integer", "decimal", "double", "float", "boolean", "dateTime", "date", "time" })
    {
      funcTypeMap.put(XSD + t, XSD + t);
    }
  }

  /**
   * A value of the query in the SQL: the marker of a parameter bound to it, or a literal when the
   * SQL is text.
   */
  public String sqlValue(String s)
  {
    if (sqlValues == null)
    {
      return QueryUtils.sqlString(s);
    }
    sqlValues.add(s);
    return OraBindValueProcessor.buildSqlValueKeyString(sqlValues.size() - 1);
  }

  public void setOptions(String options)
  {
    this.options = " " + (options == null ? "" : options.toUpperCase(Locale.ENGLISH)) + " ";
  }

  /**
   * True when the options hold the given NAME=VALUE (or bare flag), as a whole word.
   */
  public boolean hasOption(String option)
  {
    return options.matches("(?s).*[\\s,]" + java.util.regex.Pattern.quote(option.toUpperCase(Locale.ENGLISH)) + "[\\s,].*");
  }

  /**
   * A new alias made of the prefix and a number used by no other alias of the query.
   */
  public String nextAlias(String prefix)
  {
    return prefix + (aliasCount++);
  }

  /**
   * Value ids by name.
   */
  public static class ValueIdMap
  {
    public final Map<String, String> set = new HashMap<String, String>();

    public String get(String name)
    {
      return set.get(name);
    }

    public void put(String name, String id)
    {
      set.put(name, id);
    }
  }

  /**
   * Value ids of literals by lexical form, language and datatype: the canonical id, and the id of
   * the exact form written.
   */
  public static class LiteralIdMap
  {
    private final Map<String, String> canonical = new HashMap<String, String>();
    private final Map<String, String> exact = new HashMap<String, String>();

    private static String key(ASTTripleAtom atom)
    {
      return atom.name.trim() + "\u0000" + (atom.litLang == null ? "" : atom.litLang.toLowerCase(Locale.ENGLISH))
          + "\u0000" + (atom.litType == null ? "" : atom.litType);
    }

    public boolean containsLit(ASTTripleAtom atom)
    {
      return canonical.containsKey(key(atom));
    }

    public String get(ASTTripleAtom atom)
    {
      return canonical.get(key(atom));
    }

    public boolean containsExactLit(ASTTripleAtom atom)
    {
      return exact.containsKey(key(atom));
    }

    public String getExact(ASTTripleAtom atom)
    {
      return exact.get(key(atom));
    }

    public void put(ASTTripleAtom atom, String canonicalId, String exactId)
    {
      canonical.put(key(atom), canonicalId);
      exact.put(key(atom), exactId);
    }
  }
}
