/*
 * Translates a parsed SPARQL query into SQL text. optimize runs one of the rewrite lists over the
 * parse tree, and translate then dispatches on the query form. Each group graph pattern is built
 * into a Block, which collects join items, WHERE conditions and a Term (a set of SQL expressions)
 * for each variable. Nested patterns are turned into View objects and joined back through joinView
 * or optional. Value columns come from the value table only when materialize asks for them. All
 * aliases, table names, model ids, graph lists and options come from the shared SQLGenContext, so
 * every alias in one statement is distinct.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.TriplesBlock.Element;
import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Translates a parsed (and rewritten) SPARQL query to one SQL query over the RDF tables of a
 * network: the triples (RDF_LINK$) of the models queried and the values (RDF_VALUE$) they refer
 * to.
 * <p>
 * Each solution variable X comes out as eight columns: X (the value name), X$RDFVID (its value
 * id), X$_PREFIX, X$_SUFFIX, X$RDFVTYP (URI, LIT or BLN), X$RDFCLOB (a long value), X$RDFLTYP
 * (the datatype) and X$RDFLANG (the language). An ASK query gives one such group whose first
 * column holds true or false. A CONSTRUCT or DESCRIBE query gives one row per triple, in three
 * groups of ten columns (SUBJ, PRED, OBJ): the eight above, then $RDFTERM (the term in N-Triples
 * form) and $RDFCLBT (the same as a CLOB).
 * <p>
 * A group graph pattern becomes one query block: its triples are joins of RDF_LINK$, its nested
 * groups, UNIONs, sub-selects and VALUES are inline views, OPTIONAL is a left outer join and MINUS
 * and EXISTS are correlated subqueries. Values are joined in from RDF_VALUE$ only where a filter,
 * expression or the result needs them.
 */
public class QueryTranslator implements sparqlParseTreeConstants
{
  /**
   * The rewrites run on every query, in this order.
   */
  public static List<SparqlQueryOptimizer> queryOptimizers()
  {
    // A new list is built on every call, so a caller may add, drop or reorder rewrites without
    // changing the list any other translation gets.
    List<SparqlQueryOptimizer> l = new ArrayList<SparqlQueryOptimizer>();
    l.add(new BNPropListExpandOptimizer());
    l.add(new TurtleExpandOptimizer());
    l.add(new EFilterRewriteOptimizer());
    l.add(new PropertyPathZeroRewriteOptimizer());
    l.add(new PropertyPathSequenceRewriteOptimizer());
    l.add(new ConstructExpandOptimizer());
    l.add(new BindingsRewriteOptimizer());
    l.add(new BindVarRewriteOptimizer());
    l.add(new ConstBindRewriteOptimizer());
    l.add(new AggExprRewriteOptimizer());
    l.add(new OrderByExprRewriteOptimizer());
    l.add(new DistGroupConcatRewriteOptimizer());
    return l;
  }

  /**
   * The rewrites run on every update, in this order.
   */
  public static List<SparqlQueryOptimizer> updateOptimizers()
  {
    // The update list shares its first two rewrites with the query list. The third one runs last,
    // on the tree the shared two return.
    List<SparqlQueryOptimizer> l = new ArrayList<SparqlQueryOptimizer>();
    l.add(new BNPropListExpandOptimizer());
    l.add(new TurtleExpandOptimizer());
    l.add(new ModifyRewriteOptimizer());
    return l;
  }

  /**
   * Runs the rewrites on the tree.
   */
  public static Node optimize(Node root, List<SparqlQueryOptimizer> optimizers) throws RDFException, ParseException
  {
    // The tree is threaded through the list, so each rewrite works on the root the previous
    // rewrite returned rather than on the original. An empty list gives back the root unchanged.
    Node tree = root;
    for (SparqlQueryOptimizer o : optimizers)
    {
      // The returned node replaces the tree. A rewrite that builds a new root takes effect only
      // because of this assignment.
      tree = o.optimizeQuery(tree);
    }
    return tree;
  }

  // ------------------------------------------------------------------------- terms and scopes

  /**
   * A value as SQL expressions. A term read from the triples has only its value id until
   * something needs its value; a computed term has no id but its lexical form, kind (the SQL of
   * 'URI', 'LIT' or 'BLN'), datatype and language.
   */
  public static final class Term
  {
    /**
     * vid is the SQL expression for the value id. It may be a link-table column, a view column, a
     * constant-id lookup or an NVL of ids. It is null for a purely computed term.
     */
    public String vid;
    /**
     * The id may be NULL while the term is bound (a computed value).
     */
    public boolean vidPartial;
    /**
     * lex, vtyp, ltyp and lang are the value columns that filters, ordering and output read. They
     * stay null on an id-only term until materialize or readValue fills them.
     */
    public String lex;
    public String vtyp;
    public String ltyp;
    public String lang;
    /**
     * prefix, suffix and clob are filled only by readValue (a value-table join) or by constTerm.
     * Output code falls back to lex or to NULL when they are missing.
     */
    public String prefix;
    public String suffix;
    public String clob;
    /**
     * nullable marks a term that may be unbound on some rows, for example a term from OPTIONAL,
     * BIND or a UNION branch. compat, bindVar and merge then add IS NULL alternatives instead of
     * plain equalities.
     */
    public boolean nullable;
    /**
     * The number, when the term is a numeric constant.
     */
    public String numConst;
    /**
     * The number as an SQL expression, when the term is computed by arithmetic or an aggregate.
     */
    public String numExpr;
    /**
     * constAtom is set only by constTerm. It lets hasComparableId and idOf trust vid even though
     * vidPartial is true, and it keeps a constant bound by BIND or by a projection expression
     * non-nullable.
     */
    public ASTTripleAtom constAtom;
    /**
     * Taken from the block an EXISTS or MINUS subquery is correlated with.
     */
    public boolean outer;
    /**
     * Its value is read through a join of the block it belongs to.
     */
    public boolean local;

    public static Term ofId(String vid)
    {
      // Only vid is set and vidPartial stays false, so the term counts as a solid id. Its value
      // columns are read later, and only if materialize is called for it.
      Term t = new Term();
      t.vid = vid;
      return t;
    }

    public static Term computed(String lex, String vtyp, String ltyp, String lang)
    {
      Term t = new Term();
      t.lex = lex;
      t.vtyp = vtyp;
      t.ltyp = ltyp;
      t.lang = lang;
      return t;
    }

    public static Term unbound()
    {
      // All four columns are typed NULLs. This lets the term stand in a UNION ALL branch or a
      // VALUES row beside real values with matching column types. Its key() is the lex, which is
      // always NULL.
      Term t = computed("CAST(NULL AS VARCHAR2(4000))", "CAST(NULL AS VARCHAR2(3))", "CAST(NULL AS VARCHAR2(4000))", "CAST(NULL AS VARCHAR2(80))");
      t.nullable = true;
      return t;
    }

    public Term copy()
    {
      // The copy is field by field, so flags such as outer, local or nullable can be changed on
      // the copy while the term held by another block or variable stays as it was.
      Term t = new Term();
      t.vid = vid;
      t.vidPartial = vidPartial;
      t.lex = lex;
      t.vtyp = vtyp;
      t.ltyp = ltyp;
      t.lang = lang;
      t.prefix = prefix;
      t.suffix = suffix;
      t.clob = clob;
      t.nullable = nullable;
      t.numConst = numConst;
      t.numExpr = numExpr;
      t.constAtom = constAtom;
      t.outer = outer;
      t.local = local;
      return t;
    }

    /**
     * The id is there and is NULL only when the term is unbound.
     */
    public boolean hasSolidId()
    {
      // For example, a link column from ofId is solid. A constTerm is not, because its lookup may
      // be NULL while the constant is bound. A computed term is not, because its vid is null.
      return vid != null && !vidPartial;
    }

    /**
     * The id identifies the term whenever it is bound: a constant the network does not hold has
     * no id, and then equals no value that has one.
     */
    public boolean hasComparableId()
    {
      // A constant's lookup id counts as comparable even though it may be NULL. A NULL id then
      // equals nothing, which matches the rule in the Javadoc that an unknown constant equals no
      // stored value.
      return hasSolidId() || (constAtom != null && vid != null);
    }

    /**
     * An expression that is NULL exactly when the term is unbound.
     */
    public String key()
    {
      // A solid id is NULL exactly when the term is unbound, so it serves as the key. For partial
      // or computed terms the lexical form decides instead. For example, a constTerm gives its
      // quoted string, and Term.unbound gives CAST(NULL ...).
      return hasSolidId() || lex == null ? vid : lex;
    }

    public String toString()
    {
      return "Term[vid=" + vid + " lex=" + lex + " vtyp=" + vtyp + " nullable=" + nullable + "]";
    }
  }

  /**
   * Where an expression finds its variables.
   */
  public interface Scope
  {
    /**
     * The term of a variable (upper-cased name), or null when it is not bound here.
     */
    public Term term(String key);

    /**
     * Makes the lexical form, kind, datatype and language of the term available.
     */
    public void materialize(Term t) throws RDFException;

    /**
     * [NOT] EXISTS over the group, correlated with this scope.
     */
    public String exists(SimpleNode ggp, boolean negate) throws RDFException;

    public boolean allowsAggregates();

    public QueryTranslator translator();
  }

  /**
   * A graph pattern being built into one SQL query block.
   */
  private final class Block implements Scope
  {
    /**
     * Each entry is {kind, sql, on}. fromSql writes the first one bare, CROSS entries as CROSS
     * JOIN without ON, and all others as KIND JOIN ... ON (...).
     */
    final List<String[]> joins = new ArrayList<String[]>();
    /**
     * These are ANDed into the WHERE clause by whereSql. Triples add their join and restriction
     * conditions here, because CROSS joins carry no ON clause.
     */
    final List<String> conds = new ArrayList<String>();
    /**
     * Keys are upper-cased variable names. The insertion order fixes the column order of a view
     * built from the block.
     */
    final LinkedHashMap<String, Term> vars = new LinkedHashMap<String, Term>();
    /**
     * Holds the variable name as first written. It is filled only by addVar and never overwritten,
     * so a key bound again later keeps its first spelling.
     */
    final Map<String, String> names = new HashMap<String, String>();
    /**
     * FILTER expressions wait here until applyFilters runs after the whole group is built, so each
     * filter sees every variable the group binds. optional instead moves them into its ON clause.
     */
    List<SimpleNode> filters = new ArrayList<SimpleNode>();
    /**
     * graph is the GRAPH atom in effect, or null outside GRAPH. It is handed on to nested groups
     * and read by graphConds and pathTriple.
     */
    final ASTTripleAtom graph;
    /**
     * select sets this only on its projection block when the query is grouped. allowsAggregates
     * reports it to expression code.
     */
    boolean aggregates;

    Block(ASTTripleAtom graph)
    {
      this.graph = graph;
    }

    void join(String kind, String sql, String on)
    {
      joins.add(new String[] { kind, sql, on });
    }

    /**
     * put always replaces the term, but the name is recorded only the first time, so rebinding
     * through joinView, merge or bind keeps the original spelling.
     */
    void addVar(String key, String name, Term t)
    {
      vars.put(key, t);
      if (name != null && !names.containsKey(key))
      {
        names.put(key, name);
      }
    }

    String fromSql()
    {
      // A block with no FROM items, such as one holding only BIND, selects from DUAL so that it
      // still yields exactly one row.
      if (joins.isEmpty())
      {
        return "DUAL";
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < joins.size(); i++)
      {
        String[] j = joins.get(i);
        if (i == 0)
        {
          // The kind of the first join is never written. Callers pass "FIRST", but an entry of any
          // kind at index 0 would come out bare.
          sb.append(j[1]);
        }
        else if (j[0].equals("CROSS"))
        {
          sb.append("\n  CROSS JOIN ").append(j[1]);
        }
        else
        {
          // Every kind other than CROSS needs its third element. optional passes "1=1" when it has
          // no condition, so the ON clause is never empty.
          sb.append("\n  ").append(j[0]).append(" JOIN ").append(j[1]).append(" ON (").append(j[2]).append(")");
        }
      }
      return sb.toString();
    }

    String whereSql()
    {
      if (conds.isEmpty())
      {
        return "";
      }
      StringBuilder sb = new StringBuilder("\nWHERE ");
      for (int i = 0; i < conds.size(); i++)
      {
        sb.append(i > 0 ? "\n  AND " : "").append(conds.get(i));
      }
      return sb.toString();
    }

    public Term term(String key)
    {
      return vars.get(key);
    }

    public void materialize(Term t) throws RDFException
    {
      // Terms that already carry value columns need nothing more. This includes computed terms,
      // constants and view terms with value columns.
      if (t.lex != null)
      {
        return;
      }
      if (t.vid == null)
      {
        throw new RDFException("Term without value: " + t);
      }
      // An outer term's id belongs to the correlating query, and a block with no joins has nothing
      // to join to. In both cases each column is read by a correlated scalar subquery instead.
      if (t.outer || joins.isEmpty())
      {
        scalarMaterialize(t);
        return;
      }
      // The LEFT OUTER join keeps rows whose id is NULL, so materializing an unbound variable
      // drops no solution. local records that this block's join supplies the value.
      String v = ctx.nextAlias("V");
      join("LEFT OUTER", ctx.valueTable + " " + v, v + ".VALUE_ID = " + t.vid);
      readValue(t, v);
      t.local = true;
    }

    public String exists(SimpleNode ggp, boolean negate) throws RDFException
    {
      // The subgroup receives outer copies of every variable of this block, so its triples
      // correlate through conditions on the outer id expressions. Its own filters are applied
      // before the subquery text is read.
      Block eb = group(ggp, graph, this);
      applyFilters(eb);
      return "(" + (negate ? "NOT " : "") + "EXISTS (SELECT 1 FROM " + eb.fromSql() + eb.whereSql() + "))";
    }

    public boolean allowsAggregates()
    {
      return aggregates;
    }

    public QueryTranslator translator()
    {
      return QueryTranslator.this;
    }
  }

  /**
   * The columns an inline view gives for one variable.
   */
  private static final class ViewVar
  {
    /**
     * name is the written spelling. hasVid means the view has an X$RDFVID column. vidPartial means
     * that id may be NULL while the variable is bound. hasLex means the four value columns are
     * there too. nullable means the variable may be unbound.
     */
    String name;
    boolean hasVid;
    boolean vidPartial;
    boolean hasLex;
    boolean nullable;
  }

  private static final class View
  {
    /**
     * sql never holds the ordering or row limit. joinView puts orderBy and rowLimit inside the
     * parentheses, while selectQuery and constructQuery place them themselves.
     */
    String sql;
    final LinkedHashMap<String, ViewVar> vars = new LinkedHashMap<String, ViewVar>();
    String orderBy;
    String rowLimit;
  }

  /**
   * The context is shared with Filter and the other helpers. Aliases from ctx.nextAlias keep every
   * generated name distinct within one statement.
   */
  private final SQLGenContext ctx;

  public QueryTranslator(SQLGenContext ctx)
  {
    this.ctx = ctx;
  }

  public SQLGenContext getContext()
  {
    return ctx;
  }

  // ------------------------------------------------------------------------- SQL helpers

  private String str(String s)
  {
    // Every string taken from the query reaches the SQL through ctx.sqlValue rather than being
    // quoted here.
    return ctx.sqlValue(s);
  }

  /**
   * The quoted SQL column name for a variable and a suffix: "X$RDFVID".
   */
  private static String col(String key, String suffix)
  {
    // Double quotes are removed from the key, so the key cannot end the quoted identifier early.
    // For example, key A"B with suffix $RDFLANG gives "AB$RDFLANG".
    return "\"" + key.replace("\"", "") + suffix + "\"";
  }

  private void readValue(Term t, String v)
  {
    t.lex = v + ".VALUE_NAME";
    // The value-table codes UR and URL both become URI, and BN becomes BLN. Any other code becomes
    // LIT, and so does the NULL of an outer-join miss, because DECODE falls through to the
    // default.
    t.vtyp = "DECODE(" + v + ".VALUE_TYPE,'UR','URI','URL','URI','BN','BLN','LIT')";
    t.ltyp = v + ".LITERAL_TYPE";
    t.lang = v + ".LANGUAGE_TYPE";
    t.prefix = v + ".VNAME_PREFIX";
    t.suffix = v + ".VNAME_SUFFIX";
    t.clob = v + ".LONG_VALUE";
  }

  private void scalarMaterialize(Term t)
  {
    // Each column is its own correlated scalar subquery on the id, so no join is needed. prefix,
    // suffix and clob stay null, and termColumns falls back to lex and NULL for them.
    String from = " FROM " + ctx.valueTable + " SV WHERE SV.VALUE_ID = " + t.vid + ")";
    t.lex = "(SELECT SV.VALUE_NAME" + from;
    t.vtyp = "(SELECT DECODE(SV.VALUE_TYPE,'UR','URI','URL','URI','BN','BLN','LIT')" + from;
    t.ltyp = "(SELECT SV.LITERAL_TYPE" + from;
    t.lang = "(SELECT SV.LANGUAGE_TYPE" + from;
  }

  /**
   * The value id of a constant, looked up in the value table when it was not resolved beforehand.
   */
  private String constId(ASTTripleAtom a, Element e)
  {
    // A TriplesBlock element that already knows its canonical id supplies the number directly, so
    // no lookup subquery is written.
    if (e != null && e.exists() && e.getCanonicalID() != null)
    {
      return e.getCanonicalID().toString();
    }
    if (a.type == 1)
    {
      // For type 1 the lookup is limited to UR and URL rows. MIN keeps the subquery scalar if
      // several rows match, and it yields NULL when none does.
      return "(SELECT MIN(X.VALUE_ID) FROM " + ctx.valueTable + " X WHERE X.VALUE_TYPE IN ('UR','URL') AND X.VALUE_NAME = " + str(a.name) + ")";
    }
    // For other types the canonical id is preferred through NVL, and IRIs and blank nodes are
    // excluded from the match.
    StringBuilder sb = new StringBuilder("(SELECT MIN(NVL(X.CANON_ID,X.VALUE_ID)) FROM " + ctx.valueTable + " X WHERE X.VALUE_NAME = ");
    sb.append(str(a.name)).append(" AND X.VALUE_TYPE NOT IN ('UR','URL','BN')");
    if (a.type == 3)
    {
      // Both sides are compared lower-cased, so a tag written "EN-us" finds a row stored as
      // "en-US".
      sb.append(" AND LOWER(X.LANGUAGE_TYPE) = ").append(str(a.litLang.toLowerCase(Locale.ENGLISH)));
    }
    else
    {
      sb.append(" AND X.LANGUAGE_TYPE IS NULL");
      // A literal with no datatype and an xsd:string literal are matched alike: both find rows
      // with no literal type or with xsd:string.
      if (a.litType == null || a.litType.equals(SQLGenContext.XSD + "string"))
      {
        sb.append(" AND (X.LITERAL_TYPE IS NULL OR X.LITERAL_TYPE = ").append(QueryUtils.sqlString(SQLGenContext.XSD + "string")).append(")");
      }
      else
      {
        sb.append(" AND X.LITERAL_TYPE = ").append(str(a.litType));
      }
    }
    return sb.append(")").toString();
  }

  /**
   * The term of an IRI or literal of the query.
   */
  public Term constTerm(ASTTripleAtom a)
  {
    Term t = new Term();
    t.constAtom = a;
    // a constant the network does not hold has no id, but is still bound
    t.vid = constId(a, null);
    // Because vidPartial is set, view and union also emit the constant's value columns, so its
    // text survives even when the id lookup yields NULL.
    t.vidPartial = true;
    t.lex = str(a.name);
    // The whole lexical form goes in the prefix column and the suffix is NULL, so output columns
    // of a constant need no value-table row.
    t.prefix = t.lex;
    t.suffix = "NULL";
    t.clob = "NULL";
    switch (a.type)
    {
      case 1:
        t.vtyp = "'URI'";
        t.ltyp = "NULL";
        t.lang = "NULL";
        break;
      case 11:
        t.vtyp = "'BLN'";
        t.ltyp = "NULL";
        t.lang = "NULL";
        break;
      default:
        t.vtyp = "'LIT'";
        t.ltyp = a.litType == null ? "NULL" : str(a.litType);
        t.lang = a.litLang == null ? "NULL" : str(a.litLang.toLowerCase(Locale.ENGLISH));
        // numConst is set only when the datatype appears in Filter.NUMERIC_TYPE_LIST and the
        // trimmed text is a plain decimal or exponent number. For example, text " -2.5 " gives
        // "(-2.5)", while text "abc" or "0x1F" gives none.
        if (a.litType != null && Filter.NUMERIC_TYPE_LIST.contains("'" + a.litType + "'") && a.name.trim().matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?"))
        {
          t.numConst = "(" + a.name.trim() + ")";
        }
    }
    return t;
  }

  /**
   * The value id of a term: its id, or for a computed term the id of the value it equals.
   */
  private String idOf(Term t)
  {
    // Solid ids and constant lookups are returned as they are. A constant's lookup may be NULL,
    // which then equals nothing.
    if (t.hasSolidId() || t.constAtom != null)
    {
      return t.vid;
    }
    // A computed value is found by name, kind, datatype and language. DECODE treats two NULLs as
    // equal, so a literal with ltyp NULL matches only rows whose LITERAL_TYPE is NULL.
    String lookup = "(SELECT MIN(NVL(X.CANON_ID,X.VALUE_ID)) FROM " + ctx.valueTable + " X WHERE X.VALUE_NAME = " + t.lex
        + " AND DECODE(X.VALUE_TYPE,'UR','URI','URL','URI','BN','BLN','LIT') = " + t.vtyp + " AND DECODE(X.LITERAL_TYPE," + t.ltyp
        + ",1,0) = 1 AND DECODE(LOWER(X.LANGUAGE_TYPE),LOWER(" + t.lang + "),1,0) = 1)";
    // A partial id is used when it is bound, and only when it is NULL does the lookup run. For
    // example, a UNION column filled by one branch from the triples and by another from BIND works
    // this way.
    return t.vid != null ? "NVL(" + t.vid + "," + lookup + ")" : lookup;
  }

  private static String isNull(Term t)
  {
    return t.key() + " IS NULL";
  }

  /**
   * Equal terms, without reading values the terms do not already have.
   */
  private String termEq(Term l, Term r)
  {
    // When both ids identify their terms, comparing ids is enough, and neither side has to read
    // its value.
    if (l.hasComparableId() && r.hasComparableId())
    {
      return l.vid + " = " + r.vid;
    }
    // Two computed terms without ids are compared on all four columns. DECODE makes a pair of NULL
    // datatypes or languages count as equal.
    if (l.lex != null && r.lex != null && l.vid == null && r.vid == null)
    {
      return "(" + l.lex + " = " + r.lex + " AND " + l.vtyp + " = " + r.vtyp + " AND DECODE(" + l.ltyp + "," + r.ltyp
          + ",1,0) = 1 AND DECODE(LOWER(" + l.lang + "),LOWER(" + r.lang + "),1,0) = 1)";
    }
    // Mixed cases compare ids. The computed side is resolved through idOf, so a computed value the
    // network does not hold gives NULL and matches no row.
    return idOf(l) + " = " + idOf(r);
  }

  /**
   * Compatible bindings: equal, or unbound on either side.
   */
  private String compat(Term l, Term r)
  {
    String eq = termEq(l, r);
    if (!l.nullable && !r.nullable)
    {
      return eq;
    }
    // This follows the SPARQL join rule that an unbound value is compatible with anything. For
    // example, a nullable ?x from OPTIONAL joined with a triple column T1.START_NODE_ID gives (key
    // IS NULL OR T1.START_NODE_ID IS NULL OR ids equal).
    return "(" + isNull(l) + " OR " + isNull(r) + " OR " + eq + ")";
  }

  /**
   * The binding after joining two compatible bindings of a variable.
   */
  private Term merge(Block b, Term l, Term r) throws RDFException
  {
    // A side that is always bound wins. compat has already forced the other side to equal it or to
    // be NULL.
    if (!l.nullable)
    {
      return l;
    }
    if (!r.nullable)
    {
      return r;
    }
    if (l.hasSolidId() && r.hasSolidId())
    {
      // When both sides are solid ids, NVL takes the left id when it is bound and the right one
      // otherwise. The result stays nullable because both may be NULL.
      Term t = Term.ofId("NVL(" + l.vid + "," + r.vid + ")");
      t.nullable = true;
      return t;
    }
    // Otherwise both sides are materialized, and each value column takes the right expression only
    // where the left key is NULL. The merged term has no id, so later comparisons go through
    // lexical forms or idOf lookups.
    b.materialize(l);
    b.materialize(r);
    String when = "CASE WHEN " + isNull(l) + " THEN ";
    Term t = Term.computed(when + r.lex + " ELSE " + l.lex + " END", when + r.vtyp + " ELSE " + l.vtyp + " END", when + r.ltyp + " ELSE "
        + l.ltyp + " END", when + r.lang + " ELSE " + l.lang + " END");
    t.nullable = true;
    return t;
  }

  // ------------------------------------------------------------------------- graph patterns

  /**
   * Translates a group; its filters stay pending in the block returned.
   *
   * @param outer the scope an EXISTS is correlated with, or null
   */
  private Block group(SimpleNode ggp, ASTTripleAtom graph, Block outer) throws RDFException
  {
    Block b = new Block(graph);
    if (outer != null)
    {
      // Outer variables are copied with outer set, so triples here join to them by conditions,
      // view never projects them, and materialize reads them through scalar subqueries. local is
      // cleared because any value join belongs to the outer block.
      for (Map.Entry<String, Term> e : outer.vars.entrySet())
      {
        Term t = e.getValue().copy();
        t.outer = true;
        t.local = false;
        b.addVar(e.getKey(), outer.names.get(e.getKey()), t);
      }
    }
    // Children are handled in order. A BIND therefore sees only the variables bound before it,
    // while filters wait for the whole group.
    for (int i = 0; i < ggp.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) ggp.jjtGetChild(i);
      switch (c.id)
      {
        case JJTTRIPLESBLOCK:
          triples(b, c);
          break;
        case JJTSELECTQUERY:
          joinView(b, select((ASTSelectQuery) c, false, graph), false);
          break;
        case JJTGRAPHPATTERNNOTTRIPLES:
          patternNotTriples(b, c);
          break;
        default:
          throw new RDFException("Unexpected " + c + " in a group graph pattern");
      }
    }
    return b;
  }

  private void applyFilters(Block b) throws RDFException
  {
    // The pending list is replaced before the loop, so calling this twice adds nothing twice. Each
    // condition is built against the whole block, whose materialize may append value joins to it.
    List<SimpleNode> filters = b.filters;
    b.filters = new ArrayList<SimpleNode>();
    for (SimpleNode f : filters)
    {
      b.conds.add(filter(f).toCondition(b));
    }
  }

  private Filter filter(SimpleNode expr) throws RDFException
  {
    Filter f = new Filter(expr, ctx);
    // init and validateFilter run before the Filter is handed back. Every caller then uses
    // toCondition or toTerm on it.
    f.init();
    f.validateFilter(ctx.funcTypeMap);
    return f;
  }

  private void patternNotTriples(Block b, SimpleNode gpnt) throws RDFException
  {
    for (int i = 0; i < gpnt.jjtGetNumChildren(); i++)
    {
      SimpleNode n = (SimpleNode) gpnt.jjtGetChild(i);
      switch (n.id)
      {
        case JJTGROUPGRAPHPATTERN:
        {
          // A nested group becomes its own block and view. Its filters are applied inside it,
          // before the join, so they see only its own variables.
          Block nb = group(n, b.graph, null);
          applyFilters(nb);
          joinView(b, view(nb, false, null), false);
          break;
        }
        case JJTGROUPORUNIONGRAPHPATTERN:
          joinView(b, union(n, b.graph), false);
          break;
        case JJTOPTIONALGRAPHPATTERN:
          optional(b, (SimpleNode) n.jjtGetChild(0));
          break;
        case JJTMINUSGRAPHPATTERN:
          minus(b, (SimpleNode) n.jjtGetChild(0));
          break;
        case JJTGRAPHGRAPHPATTERN:
        {
          // Child 0 of the GRAPH pattern is the graph atom and child 1 the group. The inner block
          // uses that atom for graph conditions on every triple it holds.
          Block gb = group((SimpleNode) n.jjtGetChild(1), (ASTTripleAtom) n.jjtGetChild(0), null);
          applyFilters(gb);
          joinView(b, view(gb, false, null), false);
          break;
        }
        case JJTSERVICEGRAPHPATTERN:
          throw new RDFException("SERVICE is not supported");
        case JJTFILTER:
          // Only the expression is kept, and it is applied later by applyFilters or by optional.
          // Where the FILTER appears in the group does not change which bindings it sees.
          b.filters.add((SimpleNode) n.jjtGetChild(0));
          break;
        case JJTBIND:
          bind(b, (ASTBind) n);
          break;
        case JJTINLINEDATA:
          joinView(b, values((SimpleNode) n.jjtGetChild(0)), false);
          break;
        case JJTSELECTQUERY:
          joinView(b, select((ASTSelectQuery) n, false, b.graph), false);
          break;
        default:
          throw new RDFException("Unexpected " + n + " in a group graph pattern");
      }
    }
  }

  private void bind(Block b, ASTBind bind) throws RDFException
  {
    ASTTripleAtom var = (ASTTripleAtom) bind.jjtGetChild(1);
    String key = var.name.toUpperCase();
    // A variable this group already binds may not be bound again. An outer copy inherited inside
    // EXISTS may be, and it is replaced.
    if (b.vars.containsKey(key) && !b.vars.get(key).outer)
    {
      throw new RDFException("BIND variable ?" + var.name + " is already in scope");
    }
    // The copy lets nullable be set without changing the term toTerm returned. Non-constant
    // results count as possibly unbound, while a constant stays always bound.
    Term t = filter((SimpleNode) bind.jjtGetChild(0)).toTerm(b).copy();
    if (t.constAtom == null)
    {
      t.nullable = true;
    }
    b.addVar(key, var.name, t);
  }

  /**
   * Adds the triples of a triples block and of the blocks chained after it.
   */
  private void triples(Block b, SimpleNode tb) throws RDFException
  {
    SimpleNode cur = tb;
    while (cur != null)
    {
      // Chained triples hang off the fourth child, so each link must hold a subject, a predicate
      // and an object before the chain goes on.
      if (cur.jjtGetNumChildren() < 3)
      {
        throw new RDFException("Incomplete triple in " + cur);
      }
      SimpleNode s = (SimpleNode) cur.jjtGetChild(0);
      SimpleNode p = (SimpleNode) cur.jjtGetChild(1);
      SimpleNode o = (SimpleNode) cur.jjtGetChild(2);
      // Only the predicate may be something other than an atom, and such a predicate is sent to
      // pathTriple.
      if (s.id != JJTTRIPLEATOM || o.id != JJTTRIPLEATOM)
      {
        throw new RDFException("Unsupported term in triple: " + (s.id != JJTTRIPLEATOM ? s : o));
      }
      triple(b, (ASTTripleAtom) s, p, (ASTTripleAtom) o);
      cur = cur.jjtGetNumChildren() > 3 ? (SimpleNode) cur.jjtGetChild(3) : null;
      if (cur != null && cur.id != JJTTRIPLESBLOCK)
      {
        throw new RDFException("Unexpected " + cur + " after a triple");
      }
    }
  }

  private void triple(Block b, ASTTripleAtom s, SimpleNode p, ASTTripleAtom o) throws RDFException
  {
    if (p.id != JJTTRIPLEATOM)
    {
      pathTriple(b, s, p, o);
      return;
    }
    TriplesBlock tb = new TriplesBlock(new SimpleNode[] { s, p, o }, ctx);
    // Each triple gets a fresh link-table alias joined by CROSS JOIN. Its model, graph and three
    // positions then become WHERE conditions or variable bindings on that alias.
    String t = ctx.nextAlias("T");
    b.join("CROSS", ctx.linkTable + " " + t, null);
    b.conds.add(t + ".MODEL_ID IN " + ctx.modelIdList);
    graphConds(b, t + ".G_ID");
    position(b, s, tb.getSubject(), t + ".START_NODE_ID");
    position(b, (ASTTripleAtom) p, tb.getPredicate(), t + ".P_VALUE_ID");
    // The object is matched on CANON_END_NODE_ID. describeQuery, by contrast, reads END_NODE_ID
    // for its output.
    position(b, o, tb.getObject(), t + ".CANON_END_NODE_ID");
  }

  /**
   * Restricts the graph column of a triple to the active graph, and binds the graph variable.
   */
  private void graphConds(Block b, String gcol) throws RDFException
  {
    for (String c : graphScanConds(b.graph, gcol))
    {
      b.conds.add(c);
    }
    if (b.graph != null)
    {
      // Repeating the graph atom in all three slots lets TriplesBlock build an Element for it, so
      // position binds or restricts a graph variable like any other position.
      position(b, b.graph, new TriplesBlock(new SimpleNode[] { b.graph, b.graph, b.graph }, ctx).getSubject(), gcol);
    }
  }

  private List<String> graphScanConds(ASTTripleAtom graph, String gcol)
  {
    List<String> conds = new ArrayList<String>();
    // Outside GRAPH, a non-empty ctx.defaultGraphs limits the scan to those graphs. Without it,
    // STRICT_DEFAULT=T limits it to rows with G_ID NULL, and otherwise nothing is added.
    if (graph == null)
    {
      if (!ctx.defaultGraphs.isEmpty())
      {
        conds.add(gcol + " IN " + iriIdList(ctx.defaultGraphs));
      }
      else if (ctx.hasOption("STRICT_DEFAULT=T"))
      {
        conds.add(gcol + " IS NULL");
      }
    }
    else
    {
      // Inside GRAPH, rows with G_ID NULL never match, and a non-empty ctx.namedGraphs list
      // narrows the scan further.
      conds.add(gcol + " IS NOT NULL");
      if (!ctx.namedGraphs.isEmpty())
      {
        conds.add(gcol + " IN " + iriIdList(ctx.namedGraphs));
      }
    }
    return conds;
  }

  private String iriIdList(List<String> iris)
  {
    // IRIs are turned into ids inside the SQL, so an IRI the network does not hold simply adds no
    // id to the IN list.
    StringBuilder sb = new StringBuilder("(SELECT X.VALUE_ID FROM " + ctx.valueTable + " X WHERE X.VALUE_TYPE IN ('UR','URL') AND X.VALUE_NAME IN (");
    for (int i = 0; i < iris.size(); i++)
    {
      sb.append(i > 0 ? "," : "").append(str(iris.get(i)));
    }
    return sb.append("))").toString();
  }

  /**
   * Binds or restricts one position (a column of a triple) to the term written there.
   */
  private void position(Block b, ASTTripleAtom a, Element e, String column) throws RDFException
  {
    switch (a.type)
    {
      case 0:
        // For type 0, the name comes from the TriplesBlock element rather than from the atom.
        bindVar(b, e.getName().toUpperCase(), e.getName(), column);
        break;
      case 11:
        // For type 11 the label is bound as a variable, so the same label used twice in a group
        // joins like a repeated variable.
        bindVar(b, a.name.toUpperCase(), a.name, column);
        break;
      case 9:
      {
        // For type 9, when the parser holds a BIND for this atom whose expression is a single
        // atom, the column is restricted to that constant's id and the variable is still bound.
        // Otherwise the atom is bound like a plain variable.
        ASTBind bind = ctx.parser == null ? null : ctx.parser.getBind(a.bindId);
        if (bind == null || ((SimpleNode) bind.jjtGetChild(0)).id != JJTTRIPLEATOM)
        {
          bindVar(b, a.name.toUpperCase(), a.name, column);
          break;
        }
        Term c = constTerm((ASTTripleAtom) bind.jjtGetChild(0));
        b.conds.add(column + " = " + c.vid);
        bindVar(b, a.name.toUpperCase(), a.name, column);
        break;
      }
      case 10:
      case 7:
        // For types 10 and 7, the element's name is used as the SQL expression that the column
        // must equal.
        b.conds.add(column + " = " + e.getName());
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        // A constant the network lacks gets a NULL id from constId, and the condition then rejects
        // every row.
        b.conds.add(column + " = " + constId(a, e));
        break;
      default:
        throw new RDFException("Unsupported term in triple: " + a);
    }
  }

  private void bindVar(Block b, String key, String name, String column)
  {
    Term t = b.vars.get(key);
    // The first occurrence makes this column the binding.
    if (t == null)
    {
      Term nt = Term.ofId(column);
      b.addVar(key, name, nt);
      return;
    }
    if (t.nullable)
    {
      // once the column equals the binding (or the binding is unbound), the column is the binding
      b.conds.add("(" + isNull(t) + " OR " + column + " = " + idOf(t) + ")");
      Term nt = Term.ofId(column);
      b.vars.put(key, nt);
      return;
    }
    // An always-bound variable met again only adds an equality, so the first column stays the
    // binding.
    b.conds.add(column + " = " + idOf(t));
  }

  // ------------------------------------------------------------------------- property paths

  private PPNode ppTree(SimpleNode n) throws RDFException
  {
    switch (n.id)
    {
      case JJTTRIPLEATOM:
      {
        ASTTripleAtom a = (ASTTripleAtom) n;
        // Only atoms of type 1 may appear as steps in a path. Variables and literals in a path are
        // rejected.
        if (a.type != 1)
        {
          throw new RDFException("Unsupported term in property path: " + a);
        }
        return new PPNode(PPNode.Kind.IRI, a.name);
      }
      case JJTPATHELTORINVERSE:
        return new PPNode(PPNode.Kind.INVERSE, null).addChild(ppTree((SimpleNode) n.jjtGetChild(0)));
      case JJTPATHSEQUENCE:
      case JJTPATHALTERNATIVE:
      {
        PPNode p = new PPNode(n.id == JJTPATHSEQUENCE ? PPNode.Kind.SEQUENCE : PPNode.Kind.ALTERNATIVE, null);
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
          p.addChild(ppTree((SimpleNode) n.jjtGetChild(i)));
        }
        return p;
      }
      case JJTPATHELT:
      {
        // The second child holds the modifier. Anything other than "?" or "*" is taken as "+".
        SimpleNode mod = (SimpleNode) n.jjtGetChild(1);
        if (mod.id != JJTSIMPLEPATHMOD)
        {
          throw new RDFException("EFILTER is supported only on the predicate of a single triple");
        }
        String m = ((ASTSimplePathMod) mod).name;
        PPNode.Kind k = m.equals("?") ? PPNode.Kind.ZERO_OR_ONE : m.equals("*") ? PPNode.Kind.ZERO_OR_MORE : PPNode.Kind.ONE_OR_MORE;
        return new PPNode(k, null).addChild(ppTree((SimpleNode) n.jjtGetChild(0)));
      }
      case JJTPATHNEGATEDPROPERTYSET:
      {
        PPNode p = new PPNode(PPNode.Kind.NEGATED_SET, null);
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
          p.addChild(ppTree((SimpleNode) n.jjtGetChild(i)));
        }
        return p;
      }
      default:
        throw new RDFException("Unsupported property path element " + n);
    }
  }

  private void pathTriple(Block b, ASTTripleAtom s, SimpleNode p, ASTTripleAtom o) throws RDFException
  {
    PPNode path = ppTree(p);
    // The placeholder fills the predicate slot with type 8 and an empty name, so TriplesBlock can
    // be built with the path. Only the subject and object elements are read back.
    ASTTripleAtom placeholder = new ASTTripleAtom(JJTTRIPLEATOM);
    placeholder.type = 8;
    placeholder.name = "";
    TriplesBlock tb = new TriplesBlock(new SimpleNode[] { s, placeholder, o }, ctx, path);
    String alias = ctx.nextAlias("P");
    // The path query is joined in as a view with columns S, O and G. Its graph, subject and object
    // are then bound or restricted through position, just like link-table columns.
    b.join("CROSS", "(" + pathSql(tb.getPath(), b.graph) + ") " + alias, null);
    if (b.graph != null)
    {
      position(b, b.graph, new TriplesBlock(new SimpleNode[] { b.graph, b.graph, b.graph }, ctx).getSubject(), alias + ".G");
    }
    position(b, s, tb.getSubject(), alias + ".S");
    position(b, o, tb.getObject(), alias + ".O");
  }

  private String linkScan(String l, ASTTripleAtom graph)
  {
    // The result holds a FROM clause and a WHERE clause carrying the model and graph conditions,
    // so callers append more conditions with AND.
    StringBuilder sb = new StringBuilder(" FROM " + ctx.linkTable + " " + l + " WHERE " + l + ".MODEL_ID IN " + ctx.modelIdList);
    for (String c : graphScanConds(graph, l + ".G_ID"))
    {
      sb.append(" AND ").append(c);
    }
    return sb.toString();
  }

  /**
   * A query giving the pairs (S, O) of value ids the path connects, with the graph G of each.
   */
  private String pathSql(PPNode p, ASTTripleAtom graph) throws RDFException
  {
    switch (p.getKind())
    {
      case IRI:
      {
        String l = ctx.nextAlias("L");
        // A synthetic type 1 atom lets constId do the IRI lookup for the step's predicate.
        ASTTripleAtom iri = new ASTTripleAtom(JJTTRIPLEATOM);
        iri.type = 1;
        iri.name = p.getIri();
        return "SELECT " + l + ".START_NODE_ID S, " + l + ".CANON_END_NODE_ID O, " + l + ".G_ID G" + linkScan(l, graph) + " AND " + l
            + ".P_VALUE_ID = " + constId(iri, null);
      }
      case INVERSE:
      {
        String x = ctx.nextAlias("X");
        // The child's pairs are read with S and O swapped. For example, the pair (1, 2) of p
        // becomes (2, 1) of ^p.
        return "SELECT " + x + ".O S, " + x + ".S O, " + x + ".G G FROM (" + pathSql(p.getChildren().get(0), graph) + ") " + x;
      }
      case SEQUENCE:
      {
        // Each step is its own view, and consecutive steps join where one step's O equals the next
        // step's S. DECODE requires equal graphs and counts two NULL graphs as equal. For example,
        // a/b/c takes S from X1 and O from X3, with X1.O = X2.S and X2.O = X3.S.
        List<String> aliases = new ArrayList<String>();
        StringBuilder from = new StringBuilder();
        StringBuilder where = new StringBuilder();
        for (PPNode c : p.getChildren())
        {
          String x = ctx.nextAlias("X");
          from.append(aliases.isEmpty() ? "" : ", ").append("(").append(pathSql(c, graph)).append(") ").append(x);
          if (!aliases.isEmpty())
          {
            String prev = aliases.get(aliases.size() - 1);
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(prev).append(".O = ").append(x).append(".S AND DECODE(")
                .append(prev).append(".G,").append(x).append(".G,1,0) = 1");
          }
          aliases.add(x);
        }
        return "SELECT " + aliases.get(0) + ".S S, " + aliases.get(aliases.size() - 1) + ".O O, " + aliases.get(0) + ".G G FROM " + from + where;
      }
      case ALTERNATIVE:
      {
        // The branches are combined with UNION ALL, so a pair reached through two alternatives
        // appears twice.
        StringBuilder sb = new StringBuilder("SELECT S, O, G FROM (");
        for (int i = 0; i < p.getChildren().size(); i++)
        {
          sb.append(i > 0 ? " UNION ALL " : "").append(pathSql(p.getChildren().get(i), graph));
        }
        return sb.append(")").toString();
      }
      case ONE_OR_MORE:
        return oneOrMore(p.getChildren().get(0), graph);
      case ZERO_OR_MORE:
        // Zero or more is the DISTINCT union of the one-or-more pairs and the zero-length pairs of
        // every node in the scanned graphs.
        return "SELECT DISTINCT S, O, G FROM (" + oneOrMore(p.getChildren().get(0), graph) + " UNION ALL " + zeroLength(graph) + ")";
      case ZERO_OR_ONE:
        return "SELECT DISTINCT S, O, G FROM (" + pathSql(p.getChildren().get(0), graph) + " UNION ALL " + zeroLength(graph) + ")";
      case NEGATED_SET:
      {
        List<String> fwd = new ArrayList<String>();
        List<String> inv = new ArrayList<String>();
        for (PPNode c : p.getChildren())
        {
          if (c.getKind() == PPNode.Kind.INVERSE)
          {
            inv.add(c.getChildren().get(0).getIri());
          }
          else
          {
            fwd.add(c.getIri());
          }
        }
        List<String> parts = new ArrayList<String>();
        // The forward scan is built when there are forward members, or when there are none of
        // either kind. In that second case it runs with no exclusion. Inverse members scan with S
        // and O reversed.
        if (!fwd.isEmpty() || inv.isEmpty())
        {
          String l = ctx.nextAlias("L");
          parts.add("SELECT " + l + ".START_NODE_ID S, " + l + ".CANON_END_NODE_ID O, " + l + ".G_ID G" + linkScan(l, graph)
              + (fwd.isEmpty() ? "" : " AND " + l + ".P_VALUE_ID NOT IN " + iriIdList(fwd)));
        }
        if (!inv.isEmpty())
        {
          String l = ctx.nextAlias("L");
          parts.add("SELECT " + l + ".CANON_END_NODE_ID S, " + l + ".START_NODE_ID O, " + l + ".G_ID G" + linkScan(l, graph) + " AND " + l
              + ".P_VALUE_ID NOT IN " + iriIdList(inv));
        }
        // For example, !(a|^b) gives a forward scan excluding a and a reversed scan excluding b,
        // joined by UNION ALL.
        return parts.size() == 1 ? parts.get(0) : "SELECT S, O, G FROM (" + parts.get(0) + " UNION ALL " + parts.get(1) + ")";
      }
      default:
        throw new RDFException("Unsupported property path " + p.getKind());
    }
  }

  private String oneOrMore(PPNode step, ASTTripleAtom graph) throws RDFException
  {
    String r = ctx.nextAlias("R");
    String y = ctx.nextAlias("Y");
    String stepSql = pathSql(step, graph);
    // The recursive WITH starts from one step and extends a path by a step whose S equals the
    // path's O in the same graph. CYCLE on O stops a branch once an O repeats along it, so cyclic
    // data ends. DISTINCT removes pairs reached by several routes.
    return "SELECT S, O, G FROM (WITH " + r + " (S, O, G) AS (SELECT S, O, G FROM (" + stepSql + ") UNION ALL SELECT " + r + ".S, " + y
        + ".O, " + r + ".G FROM " + r + ", (" + stepSql + ") " + y + " WHERE " + y + ".S = " + r + ".O AND DECODE(" + y + ".G," + r
        + ".G,1,0) = 1) CYCLE O SET CYC$ TO 'Y' DEFAULT 'N' SELECT DISTINCT S, O, G FROM " + r + ")";
  }

  private String zeroLength(ASTTripleAtom graph)
  {
    String l1 = ctx.nextAlias("L");
    String l2 = ctx.nextAlias("L");
    // Every node that occurs as a subject or an object pairs with itself in its graph, and UNION
    // removes duplicates. For example, a triple (1, p, 2) in graph g gives (1, 1, g) and (2, 2,
    // g).
    return "SELECT N S, N O, G FROM (SELECT " + l1 + ".START_NODE_ID N, " + l1 + ".G_ID G" + linkScan(l1, graph) + " UNION SELECT " + l2
        + ".CANON_END_NODE_ID N, " + l2 + ".G_ID G" + linkScan(l2, graph) + ")";
  }

  // ------------------------------------------------------------------------- views and joins

  /**
   * The block as an inline view. Variables with an id give their id column; computed ones, and
   * those in materialize (or all with materializeAll), also give their value columns.
   */
  private View view(Block b, boolean materializeAll, Set<String> materialize) throws RDFException
  {
    // Outer copies are left out, because the correlating query owns them.
    List<String> keys = new ArrayList<String>();
    for (Map.Entry<String, Term> e : b.vars.entrySet())
    {
      if (!e.getValue().outer)
      {
        keys.add(e.getKey());
      }
    }
    // Materializing happens before the select list and fromSql are read, so any value joins it
    // adds are already in FROM.
    for (String k : keys)
    {
      if (materializeAll || (materialize != null && materialize.contains(k)))
      {
        b.materialize(b.vars.get(k));
      }
    }
    View v = new View();
    StringBuilder sel = new StringBuilder();
    for (String k : keys)
    {
      Term t = b.vars.get(k);
      ViewVar vv = new ViewVar();
      vv.name = b.names.get(k);
      vv.nullable = t.nullable;
      boolean forced = materializeAll || (materialize != null && materialize.contains(k));
      if (t.vid != null)
      {
        vv.hasVid = true;
        vv.vidPartial = t.vidPartial;
        sel.append(sel.length() > 0 ? ", " : "").append(t.vid).append(" ").append(col(k, "$RDFVID"));
      }
      // An id-only term gives just X$RDFVID. A partial or computed term, or a variable that is
      // forced, also gives its four value columns, so the outer side can still read the value when
      // the id is NULL.
      if (t.vid == null || t.vidPartial || forced)
      {
        vv.hasLex = true;
        sel.append(sel.length() > 0 ? ", " : "").append(t.lex).append(" ").append(col(k, "")).append(", ").append(t.vtyp).append(" ")
            .append(col(k, "$RDFVTYP")).append(", ").append(t.ltyp).append(" ").append(col(k, "$RDFLTYP")).append(", ").append(t.lang)
            .append(" ").append(col(k, "$RDFLANG"));
      }
      v.vars.put(k, vv);
    }
    if (sel.length() == 0)
    {
      // A SELECT list may not be empty, so a block with no variables projects the constant column
      // ONE$ and keeps its row count.
      sel.append("1 ONE$");
    }
    v.sql = "SELECT " + sel + "\nFROM " + b.fromSql() + b.whereSql();
    return v;
  }

  /**
   * The terms of a view's variables, read through the alias.
   */
  private LinkedHashMap<String, Term> viewTerms(View v, String alias, boolean nullable)
  {
    LinkedHashMap<String, Term> terms = new LinkedHashMap<String, Term>();
    for (Map.Entry<String, ViewVar> e : v.vars.entrySet())
    {
      ViewVar vv = e.getValue();
      String k = e.getKey();
      Term t = new Term();
      if (vv.hasVid)
      {
        t.vid = alias + "." + col(k, "$RDFVID");
        t.vidPartial = vv.vidPartial;
      }
      if (vv.hasLex)
      {
        t.lex = alias + "." + col(k, "");
        t.vtyp = alias + "." + col(k, "$RDFVTYP");
        t.ltyp = alias + "." + col(k, "$RDFLTYP");
        t.lang = alias + "." + col(k, "$RDFLANG");
      }
      // The nullable argument is ORed into each variable's own flag. Every caller here passes
      // false.
      t.nullable = vv.nullable || nullable;
      terms.put(k, t);
    }
    return terms;
  }

  /**
   * Joins an inline view into the block.
   */
  private void joinView(Block b, View v, boolean left) throws RDFException
  {
    String q = ctx.nextAlias("Q");
    // The ordering and row limit stay inside the parentheses, so a sub-select's LIMIT applies
    // before the join.
    String sql = "(" + v.sql + (v.orderBy != null ? "\n" + v.orderBy : "") + (v.rowLimit != null ? "\n" + v.rowLimit : "") + ") " + q;
    LinkedHashMap<String, Term> terms = viewTerms(v, q, false);
    // The view becomes the first FROM item or a CROSS JOIN. Its join conditions go into conds,
    // through compat.
    if (b.joins.isEmpty())
    {
      b.join("FIRST", sql, null);
    }
    else
    {
      b.join("CROSS", sql, null);
    }
    for (Map.Entry<String, Term> e : terms.entrySet())
    {
      String k = e.getKey();
      Term l = b.vars.get(k);
      Term r = e.getValue();
      // A new variable takes the view's term. A shared one adds a compat condition and, unless it
      // is an outer copy, is replaced by the merge. The outer block keeps owning outer bindings.
      if (l == null)
      {
        b.addVar(k, v.vars.get(k).name, r);
      }
      else
      {
        b.conds.add(compat(l, r));
        if (!l.outer)
        {
          b.vars.put(k, merge(b, l, r));
        }
      }
    }
  }

  private void optional(Block b, SimpleNode ggp) throws RDFException
  {
    Block ob = group(ggp, b.graph, null);
    // The optional group's filters are kept for the ON clause rather than the WHERE clause. Their
    // variables are materialized in the view so the conditions can read value columns.
    List<SimpleNode> onFilters = ob.filters;
    ob.filters = new ArrayList<SimpleNode>();
    Set<String> filterVars = new HashSet<String>();
    for (SimpleNode f : onFilters)
    {
      for (ASTTripleAtom a : OptimizerUtils.collectAllVariables(f))
      {
        filterVars.add(a.name.toUpperCase());
      }
    }
    View v = view(ob, false, filterVars);
    String q = ctx.nextAlias("Q");
    LinkedHashMap<String, Term> right = viewTerms(v, q, false);
    // the scope of the filters: the variables of both sides, as bound when the right side matches
    Block on = new Block(b.graph);
    // on starts with b's join list, so filters may refer to left-side aliases. Any value joins the
    // filters add land after joinsBefore.
    on.joins.addAll(b.joins);
    for (Map.Entry<String, Term> e : b.vars.entrySet())
    {
      on.addVar(e.getKey(), b.names.get(e.getKey()), e.getValue());
    }
    List<String> onConds = new ArrayList<String>();
    for (Map.Entry<String, Term> e : right.entrySet())
    {
      Term l = b.vars.get(e.getKey());
      if (l != null)
      {
        onConds.add(compat(l, e.getValue()));
      }
      // A right term takes over in the filter scope when the left side lacks the variable or may
      // leave it unbound. An always-bound left term stays, since compat forces equality.
      if (l == null || l.nullable)
      {
        on.vars.put(e.getKey(), e.getValue());
      }
    }
    int joinsBefore = on.joins.size();
    for (SimpleNode f : onFilters)
    {
      onConds.add(filter(f).toCondition(on));
    }
    // value joins the filters needed on the left side go before the outer join
    for (int i = joinsBefore; i < on.joins.size(); i++)
    {
      b.joins.add(on.joins.get(i));
    }
    if (b.joins.isEmpty())
    {
      // A LEFT OUTER JOIN needs a left side. DUAL supplies one row when OPTIONAL comes first in
      // its group.
      b.join("FIRST", "DUAL", null);
    }
    StringBuilder onSql = new StringBuilder();
    for (String c : onConds)
    {
      onSql.append(onSql.length() > 0 ? " AND " : "").append(c);
    }
    // An empty ON clause is written 1=1, so every right row pairs with every left row.
    b.join("LEFT OUTER", "(" + v.sql + ") " + q, onSql.length() == 0 ? "1=1" : onSql.toString());
    for (Map.Entry<String, Term> e : right.entrySet())
    {
      Term r = e.getValue();
      // Right-side terms become nullable because the outer join may find no match.
      r.nullable = true;
      Term l = b.vars.get(e.getKey());
      if (l == null)
      {
        b.addVar(e.getKey(), v.vars.get(e.getKey()).name, r);
      }
      else if (!l.outer)
      {
        b.vars.put(e.getKey(), merge(b, l, r));
      }
    }
  }

  private void minus(Block b, SimpleNode ggp) throws RDFException
  {
    Block mb = group(ggp, b.graph, null);
    applyFilters(mb);
    Set<String> shared = new LinkedHashSet<String>(mb.vars.keySet());
    shared.retainAll(b.vars.keySet());
    // When the two sides share no variable, nothing is removed and no condition is added, as
    // SPARQL MINUS requires.
    if (shared.isEmpty())
    {
      return;
    }
    View v = view(mb, false, null);
    String m = ctx.nextAlias("M");
    LinkedHashMap<String, Term> right = viewTerms(v, m, false);
    StringBuilder compatSql = new StringBuilder();
    StringBuilder someShared = new StringBuilder();
    for (String k : shared)
    {
      Term l = b.vars.get(k);
      Term r = right.get(k);
      compatSql.append(" AND ").append(compat(l, r));
      // A right row removes a left row only if at least one shared variable is bound on both sides
      // and every shared variable is compatible. For example, with shared ?x and ?y and the left
      // ?y unbound, the row goes when both ?x values are bound and equal.
      someShared.append(someShared.length() > 0 ? " OR " : "").append("(").append(l.key()).append(" IS NOT NULL AND ").append(r.key())
          .append(" IS NOT NULL)");
    }
    b.conds.add("NOT EXISTS (SELECT 1 FROM (" + v.sql + ") " + m + " WHERE (" + someShared + ")" + compatSql + ")");
  }

  /**
   * UNION: every branch gives the value columns of all variables of the union.
   */
  private View union(SimpleNode union, ASTTripleAtom graph) throws RDFException
  {
    List<Block> branches = new ArrayList<Block>();
    LinkedHashMap<String, String> all = new LinkedHashMap<String, String>();
    for (int i = 0; i < union.jjtGetNumChildren(); i++)
    {
      Block bb = group((SimpleNode) union.jjtGetChild(i), graph, null);
      applyFilters(bb);
      // Variables are collected in first-seen order across the branches, and every branch's view
      // has to list all of them.
      for (String k : bb.vars.keySet())
      {
        if (!all.containsKey(k))
        {
          all.put(k, bb.names.get(k));
        }
      }
      branches.add(bb);
    }
    View v = new View();
    for (Map.Entry<String, String> e : all.entrySet())
    {
      ViewVar vv = new ViewVar();
      vv.name = e.getValue();
      vv.hasVid = true;
      vv.hasLex = true;
      // A variable is nullable when any branch lacks it or may leave it unbound. It is vidPartial
      // when any branch computes it, for example through BIND.
      for (Block bb : branches)
      {
        Term t = bb.vars.get(e.getKey());
        if (t == null || t.nullable)
        {
          vv.nullable = true;
        }
        if (t != null && (t.vid == null || t.vidPartial))
        {
          vv.vidPartial = true;
        }
      }
      v.vars.put(e.getKey(), vv);
    }
    StringBuilder sql = new StringBuilder();
    for (Block bb : branches)
    {
      for (String k : all.keySet())
      {
        Term t = bb.vars.get(k);
        if (t != null)
        {
          // Every branch materializes its variables, so each branch lists the same five columns
          // per variable in the same order, as UNION ALL requires.
          bb.materialize(t);
        }
      }
      StringBuilder sel = new StringBuilder();
      for (String k : all.keySet())
      {
        Term t = bb.vars.get(k);
        if (t == null)
        {
          t = Term.unbound();
        }
        // A branch without an id for a variable writes a NUMBER-typed NULL, keeping the column
        // types aligned.
        sel.append(sel.length() > 0 ? ", " : "").append(t.vid != null ? t.vid : "CAST(NULL AS NUMBER)").append(" ").append(col(k, "$RDFVID"))
            .append(", ").append(t.lex).append(" ").append(col(k, "")).append(", ").append(t.vtyp).append(" ").append(col(k, "$RDFVTYP"))
            .append(", ").append(t.ltyp).append(" ").append(col(k, "$RDFLTYP")).append(", ").append(t.lang).append(" ")
            .append(col(k, "$RDFLANG"));
      }
      if (sel.length() == 0)
      {
        sel.append("1 ONE$");
      }
      sql.append(sql.length() > 0 ? "\nUNION ALL\n" : "").append("SELECT ").append(sel).append("\nFROM ").append(bb.fromSql()).append(bb.whereSql());
    }
    v.sql = "SELECT * FROM (" + sql + ")";
    return v;
  }

  /**
   * VALUES: one row a line of the data block.
   */
  private View values(SimpleNode block) throws RDFException
  {
    // Child 0 lists the variables, and every later child is one data row whose atoms are in the
    // same order.
    SimpleNode vars = (SimpleNode) block.jjtGetChild(0);
    View v = new View();
    List<String> keys = new ArrayList<String>();
    for (int i = 0; i < vars.jjtGetNumChildren(); i++)
    {
      ASTTripleAtom a = (ASTTripleAtom) vars.jjtGetChild(i);
      String k = a.name.toUpperCase();
      keys.add(k);
      ViewVar vv = new ViewVar();
      vv.name = a.name;
      vv.hasVid = true;
      vv.vidPartial = true;
      vv.hasLex = true;
      v.vars.put(k, vv);
    }
    StringBuilder sql = new StringBuilder();
    for (int r = 1; r < block.jjtGetNumChildren(); r++)
    {
      SimpleNode row = (SimpleNode) block.jjtGetChild(r);
      StringBuilder sel = new StringBuilder();
      for (int i = 0; i < keys.size(); i++)
      {
        ASTTripleAtom a = (ASTTripleAtom) row.jjtGetChild(i);
        String k = keys.get(i);
        Term t;
        if (a.type == -1)
        {
          // An atom of type -1 gives typed NULLs in that cell and marks the variable nullable for
          // the whole view.
          t = Term.unbound();
          t.vid = "CAST(NULL AS NUMBER)";
          v.vars.get(k).nullable = true;
        }
        else
        {
          // A constant's id may be NULL when the network does not hold it, which is why each
          // VALUES variable is marked vidPartial.
          t = constTerm(a);
        }
        sel.append(sel.length() > 0 ? ", " : "").append(t.vid).append(" ").append(col(k, "$RDFVID")).append(", ").append(t.lex).append(" ")
            .append(col(k, "")).append(", ").append(t.vtyp).append(" ").append(col(k, "$RDFVTYP")).append(", ").append(t.ltyp).append(" ")
            .append(col(k, "$RDFLTYP")).append(", ").append(t.lang).append(" ").append(col(k, "$RDFLANG"));
      }
      if (sel.length() == 0)
      {
        sel.append("1 ONE$");
      }
      sql.append(sql.length() > 0 ? "\nUNION ALL\n" : "").append("SELECT ").append(sel).append(" FROM DUAL");
    }
    // A block with no rows still yields a typed column list with WHERE 1=0. The join keeps its
    // shape and gives no solutions.
    if (sql.length() == 0)
    {
      StringBuilder sel = new StringBuilder();
      for (String k : keys)
      {
        Term t = Term.unbound();
        sel.append(sel.length() > 0 ? ", " : "").append("CAST(NULL AS NUMBER) ").append(col(k, "$RDFVID")).append(", ").append(t.lex).append(" ")
            .append(col(k, "")).append(", ").append(t.vtyp).append(" ").append(col(k, "$RDFVTYP")).append(", ").append(t.ltyp).append(" ")
            .append(col(k, "$RDFLTYP")).append(", ").append(t.lang).append(" ").append(col(k, "$RDFLANG"));
      }
      sql.append("SELECT ").append(sel.length() == 0 ? "1 ONE$" : sel).append(" FROM DUAL WHERE 1=0");
    }
    v.sql = "SELECT * FROM (" + sql + ")";
    return v;
  }

  // ------------------------------------------------------------------------- select

  /**
   * A SELECT as an inline view: the pattern in an inner block (R), the projection, grouping and
   * ordering over it. For the top select, ordering and row limits are left to the caller.
   */
  private View select(ASTSelectQuery q, boolean top, ASTTripleAtom graph) throws RDFException
  {
    SimpleNode where = null;
    for (int i = 0; i < q.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) q.jjtGetChild(i);
      if (c.id == JJTGROUPGRAPHPATTERN)
      {
        where = c;
      }
      else if (c.id == JJTVALUESCLAUSE)
      {
        throw new RDFException("Unexpected VALUES clause after the rewrite of " + q);
      }
    }
    if (where == null)
    {
      throw new RDFException("SELECT without a WHERE clause");
    }
    // ctx.ancLabels is compared before and after the pattern is translated. Each label added in
    // between gets a SCORE(label) column named ANC$label.
    Set<String> ancBefore = new LinkedHashSet<String>(ctx.ancLabels);
    Block b = group(where, graph, null);
    applyFilters(b);
    Set<String> anc = new LinkedHashSet<String>(ctx.ancLabels);
    anc.removeAll(ancBefore);
    View inner = view(b, false, null);
    StringBuilder innerSql = new StringBuilder(inner.sql);
    if (!anc.isEmpty())
    {
      StringBuilder scores = new StringBuilder();
      for (String label : anc)
      {
        scores.append(", SCORE(").append(label).append(") ANC$").append(label);
      }
      int from = innerSql.indexOf("\nFROM ");
      // The first "\nFROM " in the view text is the one view writes straight after its select
      // list, so the score columns join that list.
      innerSql.insert(from, scores);
    }
    String hint = sqlHint();
    if (top && hint != null)
    {
      // The hint goes right after the first SELECT of the inner query, and only for the top-level
      // select.
      innerSql.insert("SELECT".length(), " /*+ " + hint + " */");
    }

    Block s = new Block(graph);
    // The projection block reads the inner view through alias R, so grouping keys, expressions,
    // HAVING and ordering are all built over R's columns.
    s.join("FIRST", "(" + innerSql + ") R", null);
    for (Map.Entry<String, Term> e : viewTerms(inner, "R", false).entrySet())
    {
      s.addVar(e.getKey(), inner.vars.get(e.getKey()).name, e.getValue());
    }
    SparqlSolnModDesc mod = q.getsolnMod();
    boolean grouped = mod.hasGroupBy() || mod.hasHaving() || q.getselDesc().containsAggregate();
    List<Term> groupKeys = new ArrayList<Term>();
    if (grouped)
    {
      for (SelectExpression ge : mod.getGroupByConds())
      {
        Term t;
        if (ge.getExprTree() == null)
        {
          t = s.term(ge.getVarStr());
          if (t == null)
          {
            // A plain GROUP BY variable that the pattern does not bind is skipped, and adds no
            // key.
            continue;
          }
        }
        else
        {
          t = filter((SimpleNode) ge.getExprTree()).toTerm(s).copy();
          if (ge.getVar() != null)
          {
            s.addVar(ge.getVarStr(), ge.getVar().name, t);
          }
        }
        groupKeys.add(t);
      }
      // allowsAggregates is true from here on, so it applies to projection, HAVING and ORDER BY
      // but not to the group keys built above.
      s.aggregates = true;
    }

    // the projection
    LinkedHashMap<String, Term> proj = new LinkedHashMap<String, Term>();
    Map<String, String> projNames = new HashMap<String, String>();
    if (q.getselDesc().getSelectAll())
    {
      for (String k : inner.vars.keySet())
      {
        // SELECT * never projects keys starting with "_:". At the top level it also skips keys
        // containing "$".
        if (k.startsWith("_:") || (top && k.contains("$")))
        {
          continue;
        }
        proj.put(k, s.term(k));
        projNames.put(k, inner.vars.get(k).name);
      }
    }
    else
    {
      for (SelectExpression se : q.getselDesc().getSelectExpressions())
      {
        String k = se.getVarStr();
        Term t;
        if (se.getExprTree() == null)
        {
          t = s.term(k);
          if (t == null)
          {
            t = Term.unbound();
          }
        }
        else
        {
          t = filter((SimpleNode) se.getExprTree()).toTerm(s).copy();
          if (t.constAtom == null)
          {
            t.nullable = true;
          }
          // An expression's result is added to the block, so HAVING and ORDER BY can refer to its
          // variable.
          s.addVar(k, se.getVar().name, t);
        }
        proj.put(k, t);
        projNames.put(k, se.getVar().name);
      }
    }
    List<String> having = new ArrayList<String>();
    if (mod.hasHaving())
    {
      SimpleNode conds = (SimpleNode) mod.getHavingTree().jjtGetChild(0);
      for (int i = 0; i < conds.jjtGetNumChildren(); i++)
      {
        having.add(filter((SimpleNode) conds.jjtGetChild(i)).toCondition(s));
      }
    }
    List<String> orderCols = new ArrayList<String>();
    List<String> orderDirs = new ArrayList<String>();
    for (OrderCond oc : mod.getOrderConds())
    {
      Term t;
      if (oc.getVar() != null)
      {
        t = s.term(oc.getVar().name.toUpperCase());
        if (t == null)
        {
          t = Term.unbound();
        }
      }
      else
      {
        t = filter((SimpleNode) oc.getExprTree()).toTerm(s);
      }
      // Ordering reads value columns, so a view term holding only an id gets a value join or
      // scalar subqueries here.
      s.materialize(t);
      String dir = oc.isDescending() ? " DESC NULLS LAST" : " ASC NULLS FIRST";
      // Each condition gives three sort keys: a kind rank, a numeric value and the lexical form.
      // For example, ascending over "10" and "9" of a numeric type and <a> puts <a> first (rank 2
      // before 3) and then 9 before 10 by number. Text that fails to convert sorts as NULL.
      orderCols.add("(CASE WHEN " + t.key() + " IS NULL THEN 0 WHEN " + t.vtyp + " = 'BLN' THEN 1 WHEN " + t.vtyp + " = 'URI' THEN 2 ELSE 3 END)");
      orderDirs.add(dir);
      orderCols.add("(CASE WHEN " + t.ltyp + " IN " + Filter.NUMERIC_TYPE_LIST + " THEN TO_NUMBER(" + t.lex + " DEFAULT NULL ON CONVERSION ERROR) END)");
      orderDirs.add(dir);
      orderCols.add(t.lex);
      orderDirs.add(dir);
    }

    View v = new View();
    StringBuilder sel = new StringBuilder();
    for (Map.Entry<String, Term> e : proj.entrySet())
    {
      String k = e.getKey();
      Term t = e.getValue();
      ViewVar vv = new ViewVar();
      vv.name = projNames.get(k);
      vv.nullable = t.nullable;
      if (t.vid != null)
      {
        vv.hasVid = true;
        vv.vidPartial = t.vidPartial;
        sel.append(sel.length() > 0 ? ", " : "").append(t.vid).append(" ").append(col(k, "$RDFVID"));
      }
      if (t.vid == null || t.vidPartial)
      {
        vv.hasLex = true;
        sel.append(sel.length() > 0 ? ", " : "").append(t.lex).append(" ").append(col(k, "")).append(", ").append(t.vtyp).append(" ")
            .append(col(k, "$RDFVTYP")).append(", ").append(t.ltyp).append(" ").append(col(k, "$RDFLTYP")).append(", ").append(t.lang)
            .append(" ").append(col(k, "$RDFLANG"));
      }
      v.vars.put(k, vv);
    }
    for (int i = 0; i < orderCols.size(); i++)
    {
      // The sort keys are selected as ORD$1, ORD$2 and so on, so ordering can refer to them after
      // DISTINCT and from the enclosing query.
      sel.append(sel.length() > 0 ? ", " : "").append(orderCols.get(i)).append(" ORD$").append(i + 1);
    }
    if (sel.length() == 0)
    {
      sel.append("1 ONE$");
    }
    String distinct = "DISTINCT".equals(q.getselDesc().getSelectModifier()) ? "DISTINCT " : "";
    StringBuilder sql = new StringBuilder("SELECT " + distinct + sel + "\nFROM " + s.fromSql() + s.whereSql());
    if (grouped)
    {
      StringBuilder gb = new StringBuilder();
      for (Term t : groupKeys)
      {
        // Every non-null expression of each group key is grouped by, so a key with both an id and
        // value columns groups on all five.
        for (String c : new String[] { t.vid, t.lex, t.vtyp, t.ltyp, t.lang })
        {
          // constants, and the values bound in their place, are not grouped by
          if (c != null && !c.startsWith("'") && !c.startsWith("ORASV$") && !c.equals("NULL"))
          {
            gb.append(gb.length() > 0 ? ", " : "").append(c);
          }
        }
      }
      // When no key columns survive, for example with aggregates but no GROUP BY, the clause is
      // left out and the whole result is one group.
      if (gb.length() > 0)
      {
        sql.append("\nGROUP BY ").append(gb);
      }
      for (int i = 0; i < having.size(); i++)
      {
        sql.append(i == 0 ? "\nHAVING " : " AND ").append(having.get(i));
      }
    }
    v.sql = sql.toString();
    if (!orderCols.isEmpty())
    {
      StringBuilder ob = new StringBuilder("ORDER BY ");
      for (int i = 0; i < orderCols.size(); i++)
      {
        ob.append(i > 0 ? ", " : "").append("ORD$").append(i + 1).append(orderDirs.get(i));
      }
      v.orderBy = ob.toString();
    }
    if (mod.hasOffset() || mod.hasLimit())
    {
      // For example, OFFSET 10 and LIMIT 5 give "OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY". A LIMIT
      // alone gives only the FETCH clause.
      v.rowLimit = (mod.hasOffset() ? "OFFSET " + mod.getOffset() + " ROWS" : "") + (mod.hasLimit() ? (mod.hasOffset() ? " " : "")
          + "FETCH NEXT " + mod.getLimit() + " ROWS ONLY" : "");
    }
    return v;
  }

  private String sqlHint()
  {
    String hint0 = QueryUtils.extractHint0Contents(ctx.options);
    if (hint0 == null)
    {
      return null;
    }
    HintGenerator hg = new HintGenerator();
    hg.setUserHint(hint0);
    hg.generateHint();
    // Null when the options hold no HINT0 or when the generator produces empty text. select then
    // adds no hint.
    return hg.getSQLHint().length() == 0 ? null : hg.getSQLHint();
  }

  // ------------------------------------------------------------------------- query forms

  /**
   * The SQL of the query whose parse tree (rewritten) is given.
   *
   * @param origVarMap filled with the result column of each variable and the variable's name as
   *                   written; may be null
   */
  public String translate(SimpleNode root, Map<String, String> origVarMap) throws RDFException
  {
    if (root.id != JJTQUERYUNIT)
    {
      throw new RDFException("Not a query: " + root);
    }
    SimpleNode full = (SimpleNode) root.jjtGetChild(0);
    ASTTopLevelQueryNode top = (ASTTopLevelQueryNode) full.jjtGetChild(0);
    // A VALUES clause after the query should already have been rewritten away, so its presence is
    // an error.
    if (full.jjtGetNumChildren() > 1)
    {
      throw new RDFException("Unexpected VALUES clause after the rewrite of the query");
    }
    switch (top.id)
    {
      case JJTSELECTQUERY:
        return selectQuery((ASTSelectQuery) top, origVarMap);
      case JJTASKQUERY:
        return askQuery(top);
      case JJTCONSTRUCTQUERY:
        return constructQuery(top);
      case JJTDESCRIBEQUERY:
        return describeQuery(top);
      default:
        throw new RDFException("Unsupported query form " + top);
    }
  }

  private String selectQuery(ASTSelectQuery q, Map<String, String> origVarMap) throws RDFException
  {
    View v = select(q, true, null);
    StringBuilder sel = new StringBuilder();
    StringBuilder joins = new StringBuilder();
    for (Map.Entry<String, ViewVar> e : v.vars.entrySet())
    {
      String k = e.getKey();
      ViewVar vv = e.getValue();
      Term t = new Term();
      if (vv.hasVid)
      {
        t.vid = "S." + col(k, "$RDFVID");
      }
      String[] out = new String[8];
      if (vv.hasVid)
      {
        // Each variable with an id gets its own LEFT OUTER join to the value table, which supplies
        // all eight columns and keeps rows where the variable is unbound.
        String val = ctx.nextAlias("V");
        joins.append("\n  LEFT OUTER JOIN ").append(ctx.valueTable).append(" ").append(val).append(" ON (").append(val).append(".VALUE_ID = ")
            .append(t.vid).append(")");
        readValue(t, val);
        if (vv.hasLex)
        {
          // When the view also carries value columns, the stored value is used while the id is
          // bound, and the computed one otherwise. For example, BIND("a" AS ?x) with "a" not held
          // has a NULL id, so the view's lex is output.
          String bound = t.vid + " IS NOT NULL THEN ";
          out[0] = "CASE WHEN " + bound + t.lex + " ELSE S." + col(k, "") + " END";
          out[2] = "CASE WHEN " + bound + t.prefix + " ELSE S." + col(k, "") + " END";
          out[4] = "CASE WHEN " + bound + t.vtyp + " ELSE S." + col(k, "$RDFVTYP") + " END";
          out[6] = "CASE WHEN " + bound + t.ltyp + " ELSE S." + col(k, "$RDFLTYP") + " END";
          out[7] = "CASE WHEN " + bound + t.lang + " ELSE S." + col(k, "$RDFLANG") + " END";
        }
        else
        {
          out[0] = t.lex;
          out[2] = t.prefix;
          out[4] = t.vtyp;
          out[6] = t.ltyp;
          out[7] = t.lang;
        }
        out[1] = t.vid;
        out[3] = t.suffix;
        out[5] = t.clob;
      }
      else
      {
        // A variable with only value columns gets a NULL id, its lex as prefix, a NULL suffix and
        // a NULL CLOB.
        out[0] = "S." + col(k, "");
        out[1] = "CAST(NULL AS NUMBER)";
        out[2] = "S." + col(k, "");
        out[3] = "CAST(NULL AS VARCHAR2(4000))";
        out[4] = "S." + col(k, "$RDFVTYP");
        out[5] = "TO_CLOB(NULL)";
        out[6] = "S." + col(k, "$RDFLTYP");
        out[7] = "S." + col(k, "$RDFLANG");
      }
      String[] suffixes = { "", "$RDFVID", "$_PREFIX", "$_SUFFIX", "$RDFVTYP", "$RDFCLOB", "$RDFLTYP", "$RDFLANG" };
      for (int i = 0; i < 8; i++)
      {
        sel.append(sel.length() > 0 ? ",\n  " : "").append(out[i]).append(" ").append(col(k, suffixes[i]));
      }
      if (origVarMap != null)
      {
        origVarMap.put(k, vv.name);
      }
    }
    if (sel.length() == 0)
    {
      sel.append("1 ONE$");
    }
    StringBuilder sql = new StringBuilder("SELECT ").append(sel).append("\nFROM (").append(v.sql).append(") S").append(joins);
    if (v.orderBy != null)
    {
      // The sort keys are columns of the inner view S, so every ORD$ reference is qualified with
      // S.
      sql.append("\n").append(v.orderBy.replace("ORD$", "S.ORD$"));
    }
    if (v.rowLimit != null)
    {
      sql.append("\n").append(v.rowLimit);
    }
    return sql.toString();
  }

  private SimpleNode whereOf(SimpleNode q)
  {
    for (int i = 0; i < q.jjtGetNumChildren(); i++)
    {
      if (((SimpleNode) q.jjtGetChild(i)).id == JJTGROUPGRAPHPATTERN)
      {
        return (SimpleNode) q.jjtGetChild(i);
      }
    }
    return null;
  }

  private String askQuery(ASTTopLevelQueryNode q) throws RDFException
  {
    Block b = group(whereOf(q), null, null);
    applyFilters(b);
    String k = "ASK$RDFBOOL";
    // EXISTS needs just one matching row. The result is a single row whose first column holds
    // 'true' or 'false', typed as xsd:boolean.
    return "SELECT CASE WHEN EXISTS (SELECT 1 FROM " + b.fromSql() + b.whereSql() + ") THEN 'true' ELSE 'false' END " + col(k, "")
        + ", CAST(NULL AS NUMBER) " + col(k, "$RDFVID") + ", CAST(NULL AS VARCHAR2(4000)) " + col(k, "$_PREFIX")
        + ", CAST(NULL AS VARCHAR2(4000)) " + col(k, "$_SUFFIX") + ", 'LIT' " + col(k, "$RDFVTYP") + ", TO_CLOB(NULL) " + col(k, "$RDFCLOB")
        + ", " + QueryUtils.sqlString(SQLGenContext.XSD + "boolean") + " " + col(k, "$RDFLTYP") + ", CAST(NULL AS VARCHAR2(80)) " + col(k, "$RDFLANG")
        + "\nFROM DUAL";
  }

  /**
   * The ten output columns of a constructed term: the eight of a variable, then the term in
   * N-Triples form as text and as a CLOB.
   */
  private String termColumns(Block b, Term t, String name) throws RDFException
  {
    // materialize runs first, so lex, vtyp, ltyp and lang exist before the N-Triples expressions
    // are built from them.
    b.materialize(t);
    String prefix = t.prefix != null ? t.prefix : t.lex;
    String suffix = t.suffix != null ? t.suffix : "NULL";
    String clob = t.clob != null ? t.clob : "TO_CLOB(NULL)";
    // A language tag takes precedence over a datatype, and neither gives NULL, which Oracle
    // concatenation treats as empty. For example, "chat"@fr gives "chat"@fr, and a plain x gives
    // "x".
    String litEnd = "CASE WHEN " + t.lang + " IS NOT NULL THEN '@' || " + t.lang + " WHEN " + t.ltyp + " IS NOT NULL THEN '^^<' || " + t.ltyp
        + " || '>' END";
    String term = "CASE WHEN " + t.vtyp + " = 'URI' THEN '<' || " + t.lex + " || '>' WHEN " + t.vtyp + " = 'BLN' THEN " + t.lex
        + " ELSE '\"' || " + t.lex + " || '\"' || " + litEnd + " END";
    // The CLOB form uses the long value when there is one and the lexical form otherwise. Blank
    // nodes are written bare in both forms.
    String clobTerm = "CASE WHEN " + t.vtyp + " = 'URI' THEN TO_CLOB('<') || NVL(" + clob + ",TO_CLOB(" + t.lex + ")) || '>' WHEN " + t.vtyp
        + " = 'BLN' THEN TO_CLOB(" + t.lex + ") ELSE TO_CLOB('\"') || NVL(" + clob + ",TO_CLOB(" + t.lex + ")) || '\"' || " + litEnd + " END";
    String[] out = { t.lex, t.vid != null ? t.vid : "CAST(NULL AS NUMBER)", prefix, suffix, t.vtyp, clob, t.ltyp, t.lang, term, clobTerm };
    String[] suffixes = { "", "$RDFVID", "$_PREFIX", "$_SUFFIX", "$RDFVTYP", "$RDFCLOB", "$RDFLTYP", "$RDFLANG", "$RDFTERM", "$RDFCLBT" };
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 10; i++)
    {
      sb.append(sb.length() > 0 ? ",\n  " : "").append(out[i]).append(" ").append(col(name, suffixes[i]));
    }
    return sb.toString();
  }

  private void templateTriples(SimpleNode n, List<ASTTripleAtom[]> out) throws RDFException
  {
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) n.jjtGetChild(i);
      if (c.id == JJTTRIPLESBLOCK)
      {
        SimpleNode cur = c;
        while (cur != null)
        {
          for (int j = 0; j < 3; j++)
          {
            // A template triple whose subject, predicate or object is not a plain atom is
            // rejected.
            if (cur.jjtGetNumChildren() < 3 || ((SimpleNode) cur.jjtGetChild(j)).id != JJTTRIPLEATOM)
            {
              throw new RDFException("Unsupported term in CONSTRUCT template: " + cur);
            }
          }
          out.add(new ASTTripleAtom[] { (ASTTripleAtom) cur.jjtGetChild(0), (ASTTripleAtom) cur.jjtGetChild(1), (ASTTripleAtom) cur.jjtGetChild(2) });
          cur = cur.jjtGetNumChildren() > 3 ? (SimpleNode) cur.jjtGetChild(3) : null;
        }
      }
      else if (c.id == JJTQUADSNOTTRIPLES)
      {
        // Every child after the first is moved into a new QUADS node and scanned recursively.
        // Triples inside such a block are added without their first child.
        SimpleNode body = new SimpleNode(JJTQUADS);
        for (int j = 1; j < c.jjtGetNumChildren(); j++)
        {
          body.jjtAddChild(c.jjtGetChild(j), j - 1);
        }
        templateTriples(body, out);
      }
    }
  }

  private Term templateTerm(Block b, ASTTripleAtom a) throws RDFException
  {
    switch (a.type)
    {
      case 0:
      case 9:
      {
        Term t = b.term(a.name.toUpperCase());
        // A template variable the query does not bind becomes unbound. constructQuery then drops
        // every row of that triple through its IS NOT NULL conditions.
        return t == null ? Term.unbound() : t;
      }
      case 11:
      {
        // A blank node in the template reads the variable named by OptimizerUtils.bnVarName, and
        // that variable must be bound by the rewritten query.
        Term t = b.term(OptimizerUtils.bnVarName(a.name).toUpperCase());
        if (t == null)
        {
          throw new RDFException("No value for blank node " + a.name + " of the template");
        }
        return t;
      }
      default:
        return constTerm(a);
    }
  }

  private String constructQuery(ASTTopLevelQueryNode q) throws RDFException
  {
    if (q.jjtGetNumChildren() < 2 || ((SimpleNode) q.jjtGetChild(1)).id != JJTSELECTQUERY)
    {
      throw new RDFException("CONSTRUCT query was not rewritten");
    }
    View v = select((ASTSelectQuery) q.jjtGetChild(1), false, null);
    List<ASTTripleAtom[]> triples = new ArrayList<ASTTripleAtom[]>();
    templateTriples((SimpleNode) q.jjtGetChild(0), triples);
    // Q is computed once under the MATERIALIZE hint. Each template triple then becomes one UNION
    // ALL branch reading from it.
    StringBuilder sql = new StringBuilder("WITH Q AS (SELECT /*+ MATERIALIZE */ * FROM (" + v.sql + (v.orderBy != null ? "\n" + v.orderBy : "")
        + (v.rowLimit != null ? "\n" + v.rowLimit : "") + "))\n");
    boolean first = true;
    for (ASTTripleAtom[] t : triples)
    {
      // A new block per triple keeps the value joins that materialize adds separate for each UNION
      // ALL branch.
      Block b = new Block(null);
      b.join("FIRST", "Q", null);
      for (Map.Entry<String, Term> e : viewTerms(v, "Q", false).entrySet())
      {
        b.addVar(e.getKey(), v.vars.get(e.getKey()).name, e.getValue());
      }
      Term s = templateTerm(b, t[0]);
      Term p = templateTerm(b, t[1]);
      Term o = templateTerm(b, t[2]);
      String cols = termColumns(b, s, "SUBJ") + ",\n  " + termColumns(b, p, "PRED") + ",\n  " + termColumns(b, o, "OBJ");
      // Rows with an unbound part are dropped, as are rows with a literal subject or a non-IRI
      // predicate, so every output row is a valid RDF triple.
      b.conds.add(s.key() + " IS NOT NULL");
      b.conds.add(p.key() + " IS NOT NULL");
      b.conds.add(o.key() + " IS NOT NULL");
      b.conds.add(s.vtyp + " <> 'LIT'");
      b.conds.add(p.vtyp + " = 'URI'");
      sql.append(first ? "" : "\nUNION ALL\n").append("SELECT ").append(cols).append("\nFROM ").append(b.fromSql()).append(b.whereSql());
      first = false;
    }
    if (first)
    {
      throw new RDFException("An empty CONSTRUCT template is not allowed");
    }
    return sql.toString();
  }

  private String describeQuery(ASTTopLevelQueryNode q) throws RDFException
  {
    SimpleNode targets = (SimpleNode) q.jjtGetChild(0);
    SimpleNode where = whereOf(q);
    List<String> ids = new ArrayList<String>();
    View v = null;
    if (where != null)
    {
      Block b = group(where, null, null);
      applyFilters(b);
      v = view(b, false, null);
    }
    // DESCRIBE * describes every variable of the WHERE pattern except keys starting with "_:".
    if (targets.jjtGetNumChildren() == 0)
    {
      if (v == null)
      {
        throw new RDFException("DESCRIBE * needs a WHERE clause");
      }
      for (String k : v.vars.keySet())
      {
        if (!k.startsWith("_:"))
        {
          // idOf gives computed variables an id through a value-table lookup, so a BIND result can
          // be described as well.
          ids.add("SELECT " + idOf(viewTerms(v, "D", false).get(k)) + " ID FROM (" + v.sql + ") D");
        }
      }
    }
    for (int i = 0; i < targets.jjtGetNumChildren(); i++)
    {
      ASTTripleAtom a = (ASTTripleAtom) targets.jjtGetChild(i);
      if (a.type == 0)
      {
        String k = a.name.toUpperCase();
        // A target variable the WHERE pattern does not bind adds no ids.
        if (v != null && v.vars.containsKey(k))
        {
          ids.add("SELECT " + idOf(viewTerms(v, "D", false).get(k)) + " ID FROM (" + v.sql + ") D");
        }
      }
      else
      {
        ids.add("SELECT " + constId(a, null) + " ID FROM DUAL");
      }
    }
    if (ids.isEmpty())
    {
      // A typed empty query keeps the UNION and the join valid when nothing is described.
      ids.add("SELECT CAST(NULL AS NUMBER) ID FROM DUAL WHERE 1=0");
    }
    Block b = new Block(null);
    StringBuilder idSql = new StringBuilder();
    for (String s : ids)
    {
      // UNION removes duplicate ids, so a resource named by several targets is described once.
      idSql.append(idSql.length() > 0 ? " UNION " : "").append(s);
    }
    b.join("FIRST", "(" + idSql + ") DT", null);
    String t = ctx.nextAlias("T");
    b.join("CROSS", ctx.linkTable + " " + t, null);
    // Only triples whose subject is a described id are returned, scanned like triples outside
    // GRAPH.
    b.conds.add(t + ".START_NODE_ID = DT.ID");
    b.conds.add(t + ".MODEL_ID IN " + ctx.modelIdList);
    for (String c : graphScanConds(null, t + ".G_ID"))
    {
      b.conds.add(c);
    }
    Term s = Term.ofId(t + ".START_NODE_ID");
    Term p = Term.ofId(t + ".P_VALUE_ID");
    // The object is read from END_NODE_ID rather than the canonical column used for matching.
    Term o = Term.ofId(t + ".END_NODE_ID");
    return "SELECT " + termColumns(b, s, "SUBJ") + ",\n  " + termColumns(b, p, "PRED") + ",\n  " + termColumns(b, o, "OBJ") + "\nFROM "
        + b.fromSql() + b.whereSql();
  }
}
