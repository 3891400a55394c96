/*
 * Translates a parsed SPARQL expression tree into Oracle SQL text, either as a condition or as a
 * Term whose SQL expressions give the value's lexical form, kind, datatype and language. After
 * construction, init must run so that getVars and getfJoinVars hold the variables; the set*
 * methods copy caller sets that later steer the translation. toCondition and toTerm start a mutual
 * recursion: cond handles logical and comparison forms and falls back to term plus ebv, while term
 * handles values and wraps conditions with boolTerm. Each Term is materialized through the Scope
 * before its SQL fields are read, and the numConst and numExpr fields let numeric work skip
 * reparsing lexical forms.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.QueryTranslator.Scope;
import oracle.spatial.rdf.server.QueryTranslator.Term;
import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * A SPARQL expression (of a FILTER, BIND, select expression, GROUP BY, HAVING or ORDER BY) and its
 * translation to SQL. A condition becomes an SQL condition; a value becomes a {@link Term}: SQL
 * expressions for its lexical form, kind (URI, LIT, BLN), datatype and language.
 */
public class Filter implements Cloneable, sparqlParseTreeConstants
{
  /**
   * Full datatype IRIs below are this prefix plus a local name, so they can be compared directly
   * with a term's datatype expression.
   */
  private static final String XSD = SQLGenContext.XSD;
  private static final String XSD_INTEGER = XSD + "integer";
  private static final String XSD_DECIMAL = XSD + "decimal";
  private static final String XSD_DOUBLE = XSD + "double";
  private static final String XSD_BOOLEAN = XSD + "boolean";
  private static final String XSD_STRING = XSD + "string";
  /**
   * Local names of the datatypes counted as numbers; num, isNumeric, ebv and compare test a term's
   * datatype against the SQL list built from them.
   */
  private static final String[] NUMERIC_TYPES = {
    "integer", "decimal", "double", "float", "int", "long", "short", "byte", "nonNegativeInteger",
    "positiveInteger", "negativeInteger", "nonPositiveInteger", "unsignedLong", "unsignedInt",
    "unsignedShort", "unsignedByte"
  };
  static final String NUMERIC_TYPE_LIST;
  /**
   * Built once when the class loads: a parenthesised list of quoted full IRIs, ready to follow SQL
   * IN, e.g. ('<prefix>integer','<prefix>decimal',...).
   */
  static
  {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < NUMERIC_TYPES.length; i++)
    {
      // A comma goes only before the second and later entries, so the list never starts with one.
      sb.append(i > 0 ? "," : "").append("'").append(XSD).append(NUMERIC_TYPES[i]).append("'");
    }
    NUMERIC_TYPE_LIST = sb.append(")").toString();
  }
  /**
   * Built-ins whose result is a condition; both cond and term check this list so these go to
   * builtInCondition, and term wraps the result with boolTerm.
   */
  private static final String[] CONDITION_BUILT_INS = {
    "BOUND", "SAMETERM", "ISIRI", "ISURI", "ISBLANK", "ISLITERAL", "ISNUMERIC", "REGEX", "CONTAINS",
    "STRSTARTS", "STRENDS", "LANGMATCHES", "EXISTS", "NOT EXISTS"
  };

  private SimpleNode filterTree;
  private SQLGenContext ctx;
  /**
   * Starts empty so getVars returns an empty set before init; init replaces it.
   */
  private Set<String> vars = new HashSet<String>();
  private Set<String> joinVars = new HashSet<String>();
  /**
   * Read by the no-argument isCoalesceNonLexSpecialCase; empty until setLexVars is called.
   */
  private Set<String> lexVars = new HashSet<String>();
  /**
   * Stays null until setInScopeVars; clone keeps the null rather than making an empty set.
   */
  private Set<String> inScopeVars;
  private Set<String> defBoundVars = new HashSet<String>();
  /**
   * atomTerm checks this set, so a plain variable listed here translates as unbound even when the
   * scope has a column for it.
   */
  private Set<String> unDefVars = new HashSet<String>();

  /**
   * Only stores the tree and context; init must still be called before the variable sets are
   * filled.
   */
  public Filter(SimpleNode filterTree, SQLGenContext ctx)
  {
    this.filterTree = filterTree;
    this.ctx = ctx;
  }

  /**
   * Reads the variables of the expression.
   */
  public void init() throws RDFException
  {
    // Fresh sets on each call, so a second init does not keep names from an earlier run; names are
    // upper-cased to match the upper-case keys used in every lookup.
    vars = new HashSet<String>();
    for (ASTTripleAtom a : OptimizerUtils.collectAllVariables(filterTree))
    {
      vars.add(a.name.toUpperCase());
    }
    joinVars = new HashSet<String>();
    collectJoinVars(filterTree);
  }

  private void collectJoinVars(SimpleNode n)
  {
    // Descends only through AND nodes, so (?a = ?b && ?c = ?d) yields A, B, C and D, while an
    // equality under OR, NOT or brackets adds nothing.
    if (n.id == JJTCONDITIONALANDEXPRESSION)
    {
      for (int i = 0; i < n.jjtGetNumChildren(); i++)
      {
        collectJoinVars((SimpleNode) n.jjtGetChild(i));
      }
    }
    else if (n.id == JJTRELATIONALEXPRESSION && "=".equals(n.image) && isVar(n.jjtGetChild(0)) && isVar(n.jjtGetChild(1)))
    {
      joinVars.add(((ASTTripleAtom) n.jjtGetChild(0)).name.toUpperCase());
      joinVars.add(((ASTTripleAtom) n.jjtGetChild(1)).name.toUpperCase());
    }
  }

  private static boolean isVar(Node n)
  {
    // A variable is a triple atom of type 0; the id check comes first so the cast to ASTTripleAtom
    // cannot fail.
    return ((SimpleNode) n).id == JJTTRIPLEATOM && ((ASTTripleAtom) n).type == 0;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // The sets are copied so init or the setters on the clone leave the original untouched; the
    // tree and context stay shared.
    Filter f = (Filter) super.clone();
    f.vars = new HashSet<String>(vars);
    f.joinVars = new HashSet<String>(joinVars);
    f.lexVars = new HashSet<String>(lexVars);
    f.inScopeVars = inScopeVars == null ? null : new HashSet<String>(inScopeVars);
    f.defBoundVars = new HashSet<String>(defBoundVars);
    f.unDefVars = new HashSet<String>(unDefVars);
    return f;
  }

  public SimpleNode getFilterTree()
  {
    return filterTree;
  }

  /**
   * The upper-cased names of the variables the expression reads.
   */
  public Set<String> getVars()
  {
    return vars;
  }

  /**
   * The variables compared with each other by = at the top of the expression.
   */
  public Set<String> getfJoinVars()
  {
    return joinVars;
  }

  public boolean isSimpleVarExprFromSet(Set<String> vset)
  {
    // True only when the whole expression is one variable, e.g. ?x with vset {X}; an expression
    // merely containing ?x gives false.
    return isVar(filterTree) && vset.contains(((ASTTripleAtom) filterTree).name.toUpperCase());
  }

  public boolean isSimpleVarExprNotFromSet(Set<String> vset)
  {
    return isVar(filterTree) && !vset.contains(((ASTTripleAtom) filterTree).name.toUpperCase());
  }

  private boolean isCoalesceOfVars(Set<String> vset, boolean inSet)
  {
    // The whole expression must be a COALESCE call, and every argument must be a plain variable
    // whose membership in vset equals inSet; COALESCE(?a, "x") fails, and a COALESCE with no
    // arguments passes because the loop never runs.
    if (filterTree.id != JJTBUILTINCALL || !"COALESCE".equals(((ASTBuiltInCall) filterTree).name))
    {
      return false;
    }
    for (int i = 0; i < filterTree.jjtGetNumChildren(); i++)
    {
      Node c = filterTree.jjtGetChild(i);
      if (!isVar(c) || vset.contains(((ASTTripleAtom) c).name.toUpperCase()) != inSet)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * COALESCE over variables none of which is in vset (the variables that may hold long values).
   */
  public boolean isCoalesceNonLobSpecialCase(Set<String> vset)
  {
    return isCoalesceOfVars(vset, false);
  }

  /**
   * COALESCE over variables none of which is in vset (the variables read by their lexical value).
   */
  public boolean isCoalesceNonLexSpecialCase(Set<String> vset)
  {
    return isCoalesceOfVars(vset, false);
  }

  public boolean isCoalesceNonLexSpecialCase()
  {
    return isCoalesceOfVars(lexVars, false);
  }

  public void setLexVars(Set<String> vset)
  {
    // Copied so later changes to the caller's set do not reach this filter.
    lexVars = new HashSet<String>(vset);
  }

  public void setInScopeVars(Set<String> vset, Set<String> visibleVars)
  {
    // The in-scope set is the intersection, e.g. vset {A,B,C} with visible {B,C,D} gives {B,C}.
    inScopeVars = new HashSet<String>(vset);
    inScopeVars.retainAll(visibleVars);
  }

  public void setDefBoundVars(Set<String> dvars)
  {
    defBoundVars = new HashSet<String>(dvars);
  }

  /**
   * Variables to be read as unbound wherever the expression uses them.
   */
  public void setUnDefVars(Set<String> undef)
  {
    unDefVars = new HashSet<String>(undef);
  }

  /**
   * Checks that every extension function the expression calls is known.
   *
   * @param funcTypeMap the known functions, by IRI
   */
  public void validateFilter(Map<String, String> funcTypeMap) throws RDFException, TypeException
  {
    // Finds function calls and custom aggregates anywhere in the tree; the first child of each
    // holds its IRI.
    for (SimpleNode f : OptimizerUtils.collectNodesOfType(filterTree, new int[] { JJTFUNCTIONCALL, JJTCUSTOMAGGREGATE }))
    {
      String iri = ((ASTTripleAtom) f.jjtGetChild(0)).name;
      // A custom aggregate is always rejected, a null map rejects every function call, and the
      // first failing node found is the one reported.
      if (f.id == JJTCUSTOMAGGREGATE || funcTypeMap == null || !funcTypeMap.containsKey(iri))
      {
        throw new TypeException("Unsupported function <" + iri + ">");
      }
    }
  }

  // ------------------------------------------------------------------------- translation

  /**
   * The expression as an SQL condition (its effective boolean value).
   */
  public String toCondition(Scope s) throws RDFException
  {
    return cond(filterTree, s);
  }

  /**
   * The expression as a value.
   */
  public Term toTerm(Scope s) throws RDFException
  {
    return term(filterTree, s);
  }

  private String cond(SimpleNode n, Scope s) throws RDFException
  {
    // Gives SQL condition text; any node that is not a logical, comparison or condition built-in
    // form is translated as a value and tested with ebv.
    switch (n.id)
    {
      case JJTCONDITIONALOREXPRESSION:
      case JJTCONDITIONALANDEXPRESSION:
      {
        // Children are joined inside parentheses, e.g. three OR children A, B, C give (A OR B OR
        // C), so the grouping survives when nested in larger conditions.
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
          sb.append(i > 0 ? (n.id == JJTCONDITIONALOREXPRESSION ? " OR " : " AND ") : "");
          sb.append(cond(child(n, i), s));
        }
        return sb.append(")").toString();
      }
      case JJTUNARYEXPRESSION:
        // Only ! is logical negation; the other unary signs produce a number whose effective
        // boolean value is then tested.
        if ("!".equals(n.image))
        {
          return "NOT (" + cond(child(n, 0), s) + ")";
        }
        // term gets the unary node itself, not its child, so a minus sign is applied before the
        // value is tested.
        return ebv(term(n, s), s);
      case JJTRELATIONALEXPRESSION:
        return relational(n, s);
      case JJTBUILTINCALL:
        if (isConditionBuiltIn(((ASTBuiltInCall) n).name))
        {
          return builtInCondition((ASTBuiltInCall) n, s);
        }
        return ebv(term(n, s), s);
      case JJTFUNCTIONCALL:
      {
        String iri = ((ASTTripleAtom) n.jjtGetChild(0)).name;
        // These two text handlers return conditions directly; other function calls go through
        // functionTerm and then ebv.
        if (iri.equals(TextFilterHandler.ORATXT_CONTAINS) || iri.equals(TextFilterHandler.ORATXT_LIKE))
        {
          return handlerCall(n, iri, s);
        }
        return ebv(term(n, s), s);
      }
      default:
        return ebv(term(n, s), s);
    }
  }

  private Term term(SimpleNode n, Scope s) throws RDFException
  {
    switch (n.id)
    {
      // term yields a Term; condition-shaped nodes are handed to cond and wrapped by boolTerm, so
      // cond and term recurse into each other.
      case JJTTRIPLEATOM:
        return atomTerm((ASTTripleAtom) n, s);
      case JJTCONDITIONALOREXPRESSION:
      case JJTCONDITIONALANDEXPRESSION:
      case JJTRELATIONALEXPRESSION:
        return boolTerm(cond(n, s));
      case JJTUNARYEXPRESSION:
        if ("!".equals(n.image))
        {
          return boolTerm(cond(n, s));
        }
        // Unary + or - takes the operand's number and keeps its datatype expression, so -?x stays
        // an integer when ?x is one; typeOf materializes the operand.
        Term t = term(child(n, 0), s);
        String num = num(t, s);
        return numTerm("-".equals(n.image) ? "(-" + num + ")" : num, typeOf(t, s));
      case JJTADDITIVEEXPRESSION:
      case JJTMULTIPLICATIVEEXPRESSION:
        return arithmetic(n, s);
      case JJTBRACKETTEDEXPRESSION:
        return term(child(n, 0), s);
      case JJTBUILTINCALL:
        if (isConditionBuiltIn(((ASTBuiltInCall) n).name))
        {
          return boolTerm(builtInCondition((ASTBuiltInCall) n, s));
        }
        return builtInTerm((ASTBuiltInCall) n, s);
      case JJTFUNCTIONCALL:
        return functionTerm(n, s);
      case JJTAGGREGATE:
        return aggregate((ASTAggregate) n, s);
      case JJTCUSTOMAGGREGATE:
        // Custom aggregates are never translated here.
        throw new FilterException("Unsupported aggregate <" + ((ASTTripleAtom) n.jjtGetChild(0)).name + ">");
      default:
        throw new FilterException("Unexpected " + n + " in an expression");
    }
  }

  private Term atomTerm(ASTTripleAtom a, Scope s) throws RDFException
  {
    // Dispatch on the atom's type code; any code not listed is a constant built by the translator.
    switch (a.type)
    {
      case 0:
      {
        String key = a.name.toUpperCase();
        // The unDefVars set wins over the scope, and a variable the scope does not know also
        // becomes unbound rather than an error.
        Term t = unDefVars.contains(key) ? null : s.term(key);
        return t == null ? Term.unbound() : t;
      }
      case 9:
      {
        // A bind whose expression is a single atom is inlined as that constant; otherwise, or when
        // there is no parser, the value is read from the scope by name.
        ASTBind bind = ctx.parser == null ? null : ctx.parser.getBind(a.bindId);
        if (bind != null && ((SimpleNode) bind.jjtGetChild(0)).id == JJTTRIPLEATOM)
        {
          return s.translator().constTerm((ASTTripleAtom) bind.jjtGetChild(0));
        }
        Term t = s.term(a.name.toUpperCase());
        return t == null ? Term.unbound() : t;
      }
      case 10:
        // The term carries only an id expression, built from the bind id.
        return Term.ofId(OraBindValueProcessor.buildBvKeyString(a.bindId));
      case 11:
      {
        // Read from the scope without checking unDefVars, unlike the type 0 case.
        Term t = s.term(a.name.toUpperCase());
        return t == null ? Term.unbound() : t;
      }
      default:
        return s.translator().constTerm(a);
    }
  }

  // ------------------------------------------------------------------------- helpers on terms

  private static SimpleNode child(SimpleNode n, int i)
  {
    return (SimpleNode) n.jjtGetChild(i);
  }

  private static String str(String s)
  {
    return QueryUtils.sqlString(s);
  }

  private static Term boolTerm(String cond)
  {
    // The condition is evaluated inside a CASE, so a condition that is unknown (NULL) gives
    // 'false'; the result is an xsd:boolean literal with no language.
    Term t = Term.computed("(CASE WHEN " + cond + " THEN 'true' ELSE 'false' END)", "'LIT'", str(XSD_BOOLEAN), "NULL");
    return t;
  }

  private static Term numTerm(String numExpr, String typeExpr)
  {
    // numExpr keeps the raw number so num and compare reuse it instead of parsing the lexical form
    // back; nullable is set because the number may be NULL.
    Term t = Term.computed(numToLex(numExpr), "'LIT'", typeExpr, "NULL");
    t.numExpr = numExpr;
    t.nullable = true;
    return t;
  }

  /**
   * The canonical lexical form of a number: 0.5 rather than .5, no trailing point.
   */
  static String numToLex(String numExpr)
  {
    // TO_CHAR with 'TM9' gives the shortest text, which for a fraction below one starts with the
    // point; the regex adds the zero after any sign, e.g. .5 becomes 0.5 and -.25 becomes -0.25,
    // while 3 stays 3.
    return "REGEXP_REPLACE(TO_CHAR(" + numExpr + ",'TM9'),'^(-?)\\.','\\10.')";
  }

  private String lex(Term t, Scope s) throws RDFException
  {
    // The term must be materialized before its lex field is read; the same holds for typeOf below.
    s.materialize(t);
    return t.lex;
  }

  private String typeOf(Term t, Scope s) throws RDFException
  {
    s.materialize(t);
    return t.ltyp;
  }

  /**
   * The numeric value of a term; NULL when it is not a number.
   */
  private String num(Term t, Scope s) throws RDFException
  {
    // A known constant or computed number is used directly; otherwise the lexical form is parsed
    // only when the datatype is numeric, so the plain string "12" gives NULL and a malformed "abc"
    // typed as xsd:integer also gives NULL rather than an SQL error.
    if (t.numConst != null)
    {
      return t.numConst;
    }
    if (t.numExpr != null)
    {
      return t.numExpr;
    }
    s.materialize(t);
    return "(CASE WHEN " + t.ltyp + " IN " + NUMERIC_TYPE_LIST + " THEN TO_NUMBER(" + t.lex + " DEFAULT NULL ON CONVERSION ERROR) END)";
  }

  private String isNumeric(Term t, Scope s) throws RDFException
  {
    // Terms that already carry a number are numeric by construction, so the test is the
    // always-true 1=1.
    if (t.numConst != null || t.numExpr != null)
    {
      return "1=1";
    }
    s.materialize(t);
    return "(" + t.ltyp + " IN " + NUMERIC_TYPE_LIST + ")";
  }

  private static String key(Term t)
  {
    // The key expression is what boundness tests use: BOUND, the NOT IN guard and the != guards
    // check it for NULL.
    return t.key();
  }

  /**
   * The effective boolean value of a term as a condition.
   */
  private String ebv(Term t, Scope s) throws RDFException
  {
    if (t.numConst != null)
    {
      // A numeric constant is true when nonzero, e.g. 0 gives (0 <> 0), which is false.
      return "(" + t.numConst + " <> 0)";
    }
    s.materialize(t);
    // Tested in order: a non-literal is false, a boolean is true for 'true' or '1', a number is
    // true when it parses and is nonzero, and any other literal is true when its lexical form is
    // not NULL, so an empty string, which Oracle holds as NULL, is false. An unbound term skips
    // the first three tests and falls to ELSE 0.
    return "((CASE WHEN " + t.vtyp + " <> 'LIT' THEN 0"
        + " WHEN " + t.ltyp + " = " + str(XSD_BOOLEAN) + " THEN CASE WHEN " + t.lex + " IN ('true','1') THEN 1 ELSE 0 END"
        + " WHEN " + t.ltyp + " IN " + NUMERIC_TYPE_LIST + " THEN CASE WHEN TO_NUMBER(" + t.lex
        + " DEFAULT NULL ON CONVERSION ERROR) <> 0 THEN 1 ELSE 0 END"
        + " WHEN " + t.lex + " IS NOT NULL THEN 1 ELSE 0 END) = 1)";
  }

  /**
   * Equal RDF terms: same lexical form, kind, datatype and language.
   */
  private String sameTerm(Term l, Term r, Scope s) throws RDFException
  {
    // Ids alone decide when both sides have comparable ids; otherwise all four parts are compared,
    // with DECODE treating two NULL datatypes or languages as equal and languages compared
    // case-insensitively, so en-US matches en-us.
    if (l.hasComparableId() && r.hasComparableId())
    {
      return "(" + l.vid + " = " + r.vid + ")";
    }
    s.materialize(l);
    s.materialize(r);
    return "(" + l.lex + " = " + r.lex + " AND " + l.vtyp + " = " + r.vtyp + " AND DECODE(" + l.ltyp + "," + r.ltyp
        + ",1,0) = 1 AND DECODE(LOWER(" + l.lang + "),LOWER(" + r.lang + "),1,0) = 1)";
  }

  private String relational(SimpleNode n, Scope s) throws RDFException
  {
    String op = n.image;
    Term l = term(child(n, 0), s);
    // Each list member is compared with = and the results ORed, e.g. ?x IN (1, 2) gives ((?x vs 1)
    // OR (?x vs 2)); an empty list makes IN false and NOT IN true.
    if (op.equals("IN") || op.equals("NOT IN"))
    {
      SimpleNode list = child(n, 1);
      if (list.jjtGetNumChildren() == 0)
      {
        return op.equals("IN") ? "(1=0)" : "(1=1)";
      }
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < list.jjtGetNumChildren(); i++)
      {
        sb.append(i > 0 ? " OR " : "").append(compare(l, "=", term(child(list, i), s), s));
      }
      sb.append(")");
      // NOT IN also requires the left side to be bound, so an unbound ?x NOT IN (1, 2) is false.
      return op.equals("IN") ? sb.toString() : "(NOT " + sb + " AND " + key(l) + " IS NOT NULL)";
    }
    return compare(l, op, term(child(n, 1), s), s);
  }

  private String compare(Term l, String op, Term r, Scope s) throws RDFException
  {
    // Only != needs renaming; =, <, >, <= and >= are already SQL operators.
    String sqlOp = op.equals("!=") ? "<>" : op;
    // With any numeric constant the comparison is purely numeric; a non-numeric other side gives
    // NULL, so ?x > 5 with ?x = "abc" is never true.
    if (l.numConst != null || r.numConst != null)
    {
      return "(" + num(l, s) + " " + sqlOp + " " + num(r, s) + ")";
    }
    if (op.equals("=") && l.hasComparableId() && r.hasComparableId())
    {
      return "(" + l.vid + " = " + r.vid + ")";
    }
    if (op.equals("!=") && l.hasComparableId() && r.hasComparableId())
    {
      // Both sides must be bound; the different NVL fallbacks -1 and -2 make a NULL id count as
      // unequal instead of making the condition unknown.
      return "(" + key(l) + " IS NOT NULL AND " + key(r) + " IS NOT NULL AND NVL(" + l.vid + ",-1) <> NVL(" + r.vid + ",-2))";
    }
    s.materialize(l);
    s.materialize(r);
    String bothNum = isNumeric(l, s) + " AND " + isNumeric(r, s);
    String numCmp = "CASE WHEN " + num(l, s) + " " + sqlOp + " " + num(r, s) + " THEN 1 ELSE 0 END";
    // A NULL datatype is read as xsd:string, so a plain literal and an xsd:string literal count as
    // the same type.
    String sameType = "DECODE(NVL(" + l.ltyp + "," + str(XSD_STRING) + "),NVL(" + r.ltyp + "," + str(XSD_STRING) + "),1,0) = 1";
    if (op.equals("="))
    {
      // Numbers compare by value, e.g. "1" as xsd:integer equals "1.0" as xsd:decimal; anything
      // else must be the same term.
      return "((CASE WHEN " + bothNum + " THEN " + numCmp + " WHEN " + sameTerm(l, r, s) + " THEN 1 ELSE 0 END) = 1)";
    }
    if (op.equals("!="))
    {
      // Numbers compare by value; if either side is unbound the result is false; equal terms are
      // false; any other pair, including different kinds, counts as unequal.
      return "((CASE WHEN " + bothNum + " THEN " + numCmp + " WHEN " + key(l) + " IS NULL OR " + key(r)
          + " IS NULL THEN 0 WHEN " + sameTerm(l, r, s) + " THEN 0 ELSE 1 END) = 1)";
    }
    // Ordering holds between numbers by value, or between literals of the same datatype and
    // language by comparing lexical strings; every other pair gives false.
    return "((CASE WHEN " + bothNum + " THEN " + numCmp + " WHEN " + l.vtyp + " = 'LIT' AND " + r.vtyp + " = 'LIT' AND "
        + sameType + " AND DECODE(LOWER(" + l.lang + "),LOWER(" + r.lang + "),1,0) = 1 AND " + l.lex + " " + sqlOp + " " + r.lex
        + " THEN 1 ELSE 0 END) = 1)";
  }

  private Term arithmetic(SimpleNode n, Scope s) throws RDFException
  {
    Term l = term(child(n, 0), s);
    Term r = term(child(n, 1), s);
    String op = n.image;
    String expr = "(" + num(l, s) + " " + op + " " + num(r, s) + ")";
    // A numeric constant contributes its literal's datatype as a quoted string; other operands
    // contribute their datatype expression.
    String lt = l.numConst != null ? str(l.constAtom.litType) : typeOf(l, s);
    String rt = r.numConst != null ? str(r.constAtom.litType) : typeOf(r, s);
    String type;
    if (op.equals("/"))
    {
      // Division is xsd:double if either side is double, otherwise xsd:decimal, so 4 / 2 with two
      // integers gives a decimal.
      type = "(CASE WHEN " + lt + " = " + str(XSD_DOUBLE) + " OR " + rt + " = " + str(XSD_DOUBLE) + " THEN " + str(XSD_DOUBLE)
          + " ELSE " + str(XSD_DECIMAL) + " END)";
    }
    else
    {
      // Two integers give xsd:integer, a double on either side gives xsd:double, and every other
      // mix gives xsd:decimal, e.g. integer + decimal is decimal.
      type = "(CASE WHEN " + lt + " = " + str(XSD_INTEGER) + " AND " + rt + " = " + str(XSD_INTEGER) + " THEN " + str(XSD_INTEGER)
          + " WHEN " + lt + " = " + str(XSD_DOUBLE) + " OR " + rt + " = " + str(XSD_DOUBLE) + " THEN " + str(XSD_DOUBLE)
          + " ELSE " + str(XSD_DECIMAL) + " END)";
    }
    return numTerm(expr, type);
  }

  private static boolean isConditionBuiltIn(String name)
  {
    // Exact, case-sensitive match, so built-in names in the tree must be upper-case to be
    // recognised.
    for (String b : CONDITION_BUILT_INS)
    {
      if (b.equals(name))
      {
        return true;
      }
    }
    return false;
  }

  private String builtInCondition(ASTBuiltInCall n, Scope s) throws RDFException
  {
    String name = n.name;
    if (name.equals("EXISTS") || name.equals("NOT EXISTS"))
    {
      // The scope translates the graph pattern under the call; the flag selects NOT EXISTS.
      return s.exists(child(n, 0), name.equals("NOT EXISTS"));
    }
    // Arguments are translated once here and reused by every case below.
    List<Term> args = args(n, s);
    switch (name)
    {
      case "BOUND":
        return "(" + key(args.get(0)) + " IS NOT NULL)";
      case "SAMETERM":
        return sameTerm(args.get(0), args.get(1), s);
      case "ISIRI":
      case "ISURI":
        return kindIs(args.get(0), "URI", s);
      case "ISBLANK":
        return kindIs(args.get(0), "BLN", s);
      case "ISLITERAL":
        return kindIs(args.get(0), "LIT", s);
      case "ISNUMERIC":
        // Numeric means a parseable number of a numeric datatype, so "abc" typed as xsd:integer is
        // not numeric.
        return "(" + num(args.get(0), s) + " IS NOT NULL)";
      case "REGEX":
      {
        // Without a third argument the flags default to 'c', Oracle's case-sensitive matching.
        String flags = args.size() > 2 ? regexFlags(args.get(2), s) : "'c'";
        return "REGEXP_LIKE(" + lex(args.get(0), s) + "," + lex(args.get(1), s) + "," + flags + ")";
      }
      case "CONTAINS":
        // Either an INSTR hit or a NULL search string counts as contained, so an empty search
        // string always matches.
        return "(INSTR(" + lex(args.get(0), s) + "," + lex(args.get(1), s) + ") > 0 OR " + lex(args.get(1), s) + " IS NULL)";
      case "STRSTARTS":
        return "(SUBSTR(" + lex(args.get(0), s) + ",1,LENGTH(" + lex(args.get(1), s) + ")) = " + lex(args.get(1), s) + ")";
      case "STRENDS":
        // A negative SUBSTR position counts from the end, e.g. SUBSTR('abcdef',-3) is 'def'.
        return "(SUBSTR(" + lex(args.get(0), s) + ",-LENGTH(" + lex(args.get(1), s) + ")) = " + lex(args.get(1), s) + ")";
      case "LANGMATCHES":
      {
        String tag = lex(args.get(0), s);
        String range = lex(args.get(1), s);
        // '*' matches any non-NULL tag; otherwise the tag must equal the range or start with range
        // plus '-', case-insensitively, so en-GB matches en but eng does not.
        return "((" + range + " = '*' AND " + tag + " IS NOT NULL) OR LOWER(" + tag + ") = LOWER(" + range + ") OR LOWER(" + tag
            + ") LIKE LOWER(" + range + ") || '-%')";
      }
      default:
        throw new FilterException("Unsupported function " + name);
    }
  }

  private String kindIs(Term t, String kind, Scope s) throws RDFException
  {
    s.materialize(t);
    // An unbound term has a NULL kind, so the test is never true for it.
    return "(" + t.vtyp + " = '" + kind + "')";
  }

  private String regexFlags(Term t, Scope s) throws RDFException
  {
    // i ignores case, s lets . match line ends (Oracle n), m is multi-line, x ignores spaces
    return "TRANSLATE(NVL(" + lex(t, s) + ",'c'),'s','n')";
  }

  private List<Term> args(SimpleNode n, Scope s) throws RDFException
  {
    List<Term> args = new ArrayList<Term>();
    // Function calls carry their IRI as child 0, which is skipped; built-in calls start at child
    // 0.
    int start = n.id == JJTFUNCTIONCALL ? 1 : 0;
    for (int i = start; i < n.jjtGetNumChildren(); i++)
    {
      args.add(term(child(n, i), s));
    }
    return args;
  }

  private static Term plain(String lexExpr)
  {
    // A simple literal: kind LIT with no datatype and no language.
    Term t = Term.computed(lexExpr, "'LIT'", "NULL", "NULL");
    t.nullable = true;
    return t;
  }

  /**
   * A string result keeping the language of the first argument.
   */
  private static Term sameKindString(String lexExpr, Term like)
  {
    // Keeps the datatype and language of the term passed in, e.g. UCASE of "abc"@en gives
    // "ABC"@en.
    Term t = Term.computed(lexExpr, "'LIT'", like.ltyp, like.lang);
    t.nullable = true;
    return t;
  }

  private Term builtInTerm(ASTBuiltInCall n, Scope s) throws RDFException
  {
    String name = n.name;
    List<Term> args = args(n, s);
    for (Term t : args)
    {
      // Every argument is materialized up front so the cases below can read lex, vtyp, ltyp and
      // lang directly.
      s.materialize(t);
    }
    // a0 is null when the call has no arguments; BNODE, CONCAT and COALESCE check args.isEmpty()
    // before relying on it.
    Term a0 = args.isEmpty() ? null : args.get(0);
    switch (name)
    {
      case "STR":
        return plain(a0.lex);
      case "LANG":
        return plain(a0.lang);
      case "DATATYPE":
      {
        // A language-tagged value yields the rdf:langString IRI; otherwise its datatype, or
        // xsd:string for a plain literal; the result is a URI.
        Term t = Term.computed("(CASE WHEN " + a0.lang + " IS NOT NULL THEN " + str(sparqlParseRdf("langString")) + " ELSE NVL("
            + a0.ltyp + "," + str(XSD_STRING) + ") END)", "'URI'", "NULL", "NULL");
        t.nullable = true;
        return t;
      }
      case "IRI":
      case "URI":
      {
        Term t = Term.computed(a0.lex, "'URI'", "NULL", "NULL");
        t.nullable = true;
        return t;
      }
      case "BNODE":
      {
        // Without an argument each evaluation gets a new SYS_GUID label; with one the label is the
        // MD5 of its lexical form, so the same string gives the same label.
        String label = args.isEmpty() ? "RAWTOHEX(SYS_GUID())" : "LOWER(RAWTOHEX(STANDARD_HASH(" + a0.lex + ",'MD5')))";
        return Term.computed("('_:B' || " + label + ")", "'BLN'", "NULL", "NULL");
      }
      case "RAND":
        // DBMS_RANDOM.VALUE returns a number in [0, 1), typed xsd:double.
        return numTerm("DBMS_RANDOM.VALUE", str(XSD_DOUBLE));
      case "ABS":
      case "CEIL":
      case "FLOOR":
      case "ROUND":
      {
        String f = name.equals("ROUND") ? "ROUND" : name;
        // The result keeps the operand's datatype, e.g. ABS of a decimal stays a decimal.
        return numTerm(f + "(" + num(a0, s) + ")", a0.numConst != null ? str(a0.constAtom.litType) : a0.ltyp);
      }
      case "CONCAT":
      {
        if (args.isEmpty())
        {
          return plain("NULL");
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < args.size(); i++)
        {
          // Oracle's || treats NULL as empty, so an unbound argument adds nothing instead of
          // making the whole result NULL.
          sb.append(i > 0 ? " || " : "").append(args.get(i).lex);
        }
        return plain(sb.append(")").toString());
      }
      case "SUBSTR":
        // Oracle SUBSTR is 1-based like SPARQL, e.g. SUBSTR("hello", 2, 3) gives "ell"; the length
        // is added only when given.
        return sameKindString("SUBSTR(" + a0.lex + "," + num(args.get(1), s) + (args.size() > 2 ? "," + num(args.get(2), s) : "") + ")", a0);
      case "STRLEN":
        // NVL turns the NULL length of an empty string into 0.
        return numTerm("NVL(LENGTH(" + a0.lex + "),0)", str(XSD_INTEGER));
      case "REPLACE":
      {
        String flags = args.size() > 3 ? regexFlags(args.get(3), s) : "'c'";
        // $1 to $9 in the replacement become Oracle backreferences \1 to \9, e.g. "$1-x" becomes
        // "\1-x"; position 1 and occurrence 0 replace every match.
        String repl = "REGEXP_REPLACE(" + args.get(2).lex + ",'\\$([0-9])','\\\\\\1')";
        return sameKindString("REGEXP_REPLACE(" + a0.lex + "," + args.get(1).lex + "," + repl + ",1,0," + flags + ")", a0);
      }
      case "UCASE":
        return sameKindString("UPPER(" + a0.lex + ")", a0);
      case "LCASE":
        return sameKindString("LOWER(" + a0.lex + ")", a0);
      case "ENCODE_FOR_URI":
        // TRUE also escapes reserved characters, with UTF-8 encoding.
        return plain("UTL_URL.ESCAPE(" + a0.lex + ",TRUE,'UTF-8')");
      case "STRBEFORE":
        // INSTR returns 0 when the separator is absent, giving SUBSTR(x,1,-1), which is NULL; e.g.
        // STRBEFORE("abc","b") gives "a".
        return sameKindString("SUBSTR(" + a0.lex + ",1,INSTR(" + a0.lex + "," + args.get(1).lex + ")-1)", a0);
      case "STRAFTER":
        // Computed only when the separator is found, e.g. STRAFTER("abc","b") finds it at 2 and
        // takes from 3, giving "c"; otherwise NULL.
        return sameKindString("(CASE WHEN INSTR(" + a0.lex + "," + args.get(1).lex + ") > 0 THEN SUBSTR(" + a0.lex + ",INSTR(" + a0.lex + ","
            + args.get(1).lex + ")+LENGTH(" + args.get(1).lex + ")) END)", a0);
      case "YEAR":
        // The date parts are cut from the lexical form by regex: the year is the leading
        // optionally-signed digits, and the cases below pass group 1 to REGEXP_SUBSTR so only the
        // captured digits come back; no match gives NULL.
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'^-?[0-9]+'))", str(XSD_INTEGER));
      case "MONTH":
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'^-?[0-9]+-([0-9]{2})',1,1,NULL,1))", str(XSD_INTEGER));
      case "DAY":
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'^-?[0-9]+-[0-9]{2}-([0-9]{2})',1,1,NULL,1))", str(XSD_INTEGER));
      case "HOURS":
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'T([0-9]{2})',1,1,NULL,1))", str(XSD_INTEGER));
      case "MINUTES":
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'T[0-9]{2}:([0-9]{2})',1,1,NULL,1))", str(XSD_INTEGER));
      case "SECONDS":
        // Seconds keep any fraction, so they are typed xsd:decimal rather than xsd:integer.
        return numTerm("TO_NUMBER(REGEXP_SUBSTR(" + a0.lex + ",'T[0-9]{2}:[0-9]{2}:([0-9.]+)',1,1,NULL,1))", str(XSD_DECIMAL));
      case "TZ":
        // The trailing Z or ±hh:mm of the value; a value without a zone gives NULL.
        return plain("REGEXP_SUBSTR(" + a0.lex + ",'(Z|[+-][0-9]{2}:[0-9]{2})$')");
      case "TIMEZONE":
      {
        String tz = "REGEXP_SUBSTR(" + a0.lex + ",'(Z|[+-][0-9]{2}:[0-9]{2})$')";
        // Z gives PT0S; otherwise the sign is kept only when minus, TO_NUMBER drops the hour's
        // leading zero, and minutes appear only when not 00, so -05:30 gives -PT5H30M and +01:00
        // gives PT1H.
        Term t = Term.computed("(CASE WHEN " + tz + " = 'Z' THEN 'PT0S' WHEN " + tz + " IS NOT NULL THEN REPLACE(SUBSTR(" + tz
            + ",1,1),'+','') || 'PT' || TO_NUMBER(SUBSTR(" + tz + ",2,2)) || 'H' || DECODE(SUBSTR(" + tz + ",5,2),'00',NULL,TO_NUMBER(SUBSTR("
            + tz + ",5,2)) || 'M') END)", "'LIT'", str(XSD + "dayTimeDuration"), "NULL");
        t.nullable = true;
        return t;
      }
      case "NOW":
        // Current UTC time with milliseconds, typed xsd:dateTime.
        return Term.computed("TO_CHAR(SYS_EXTRACT_UTC(SYSTIMESTAMP),'YYYY-MM-DD\"T\"HH24:MI:SS.FF3\"Z\"')", "'LIT'", str(XSD + "dateTime"), "NULL");
      case "UUID":
        // The 32 hex digits of SYS_GUID are formatted as a UUID and prefixed to make a URN.
        return Term.computed("('urn:uuid:' || " + uuid() + ")", "'URI'", "NULL", "NULL");
      case "STRUUID":
        return Term.computed(uuid(), "'LIT'", "NULL", "NULL");
      case "MD5":
      case "SHA1":
      case "SHA256":
      case "SHA384":
      case "SHA512":
        // The function name is passed to STANDARD_HASH as the algorithm, and the digest is
        // returned as lower-case hex.
        return plain("LOWER(RAWTOHEX(STANDARD_HASH(" + a0.lex + ",'" + name + "')))");
      case "COALESCE":
      {
        if (args.isEmpty())
        {
          return Term.unbound();
        }
        StringBuilder lexE = new StringBuilder("(CASE");
        StringBuilder vtypE = new StringBuilder("(CASE");
        StringBuilder ltypE = new StringBuilder("(CASE");
        StringBuilder langE = new StringBuilder("(CASE");
        // All four CASE expressions test the same lex IS NOT NULL conditions, so every part comes
        // from the first argument with a value; with ?a unbound, COALESCE(?a, "x") gives "x" with
        // that literal's kind, datatype and language.
        for (Term t : args)
        {
          String when = " WHEN " + t.lex + " IS NOT NULL THEN ";
          lexE.append(when).append(t.lex);
          vtypE.append(when).append(t.vtyp);
          ltypE.append(when).append(t.ltyp);
          langE.append(when).append(t.lang);
        }
        Term t = Term.computed(lexE + " END)", vtypE + " END)", ltypE + " END)", langE + " END)");
        t.nullable = true;
        return t;
      }
      case "IF":
      {
        // The condition text is repeated in all four CASEs so every part comes from the same
        // branch; a false or unknown condition picks the third argument.
        String c = ebv(a0, s);
        Term a = args.get(1);
        Term b = args.get(2);
        Term t = Term.computed("(CASE WHEN " + c + " THEN " + a.lex + " ELSE " + b.lex + " END)", "(CASE WHEN " + c + " THEN " + a.vtyp
            + " ELSE " + b.vtyp + " END)", "(CASE WHEN " + c + " THEN " + a.ltyp + " ELSE " + b.ltyp + " END)", "(CASE WHEN " + c
            + " THEN " + a.lang + " ELSE " + b.lang + " END)");
        t.nullable = true;
        return t;
      }
      case "STRLANG":
      {
        // The language tag is lower-cased; STRDT below instead takes the datatype from the second
        // argument's lexical form.
        Term t = Term.computed(a0.lex, "'LIT'", "NULL", "LOWER(" + args.get(1).lex + ")");
        t.nullable = true;
        return t;
      }
      case "STRDT":
      {
        Term t = Term.computed(a0.lex, "'LIT'", args.get(1).lex, "NULL");
        t.nullable = true;
        return t;
      }
      default:
        throw new FilterException("Unsupported function " + name);
    }
  }

  private static String sparqlParseRdf(String local)
  {
    return "http://www.w3.org/1999/02/22-rdf-syntax-ns#" + local;
  }

  private static String uuid()
  {
    // Splits the 32 hex digits of SYS_GUID into groups of 8-4-4-4-12 joined by hyphens, in lower
    // case.
    return "LOWER(REGEXP_REPLACE(RAWTOHEX(SYS_GUID()),'(.{8})(.{4})(.{4})(.{4})(.{12})','\\1-\\2-\\3-\\4-\\5'))";
  }

  private Term functionTerm(SimpleNode n, Scope s) throws RDFException
  {
    String iri = ((ASTTripleAtom) n.jjtGetChild(0)).name;
    // A registered handler's SQL becomes an xsd:double number for the score function and a
    // condition wrapped by boolTerm for every other handler.
    if (ctx.funcHandlers.containsKey(iri))
    {
      String sql = handlerCall(n, iri, s);
      if (iri.equals(TextFilterHandler.ORATXT_SCORE))
      {
        return numTerm(sql, str(XSD_DOUBLE));
      }
      return boolTerm(sql);
    }
    // Apart from handlers, only datatype casts with exactly one argument after the IRI are
    // accepted.
    if (!iri.startsWith(XSD) || n.jjtGetNumChildren() != 2)
    {
      throw new FilterException("Unsupported function <" + iri + ">");
    }
    Term a = term(child(n, 1), s);
    s.materialize(a);
    String type = iri.substring(XSD.length());
    // 'true' and 'false' map to 1 and 0, anything else is parsed with NULL on failure; a numeric
    // constant argument uses its value directly.
    String castNum = "(CASE WHEN " + a.lex + " = 'true' THEN 1 WHEN " + a.lex + " = 'false' THEN 0 ELSE TO_NUMBER(" + a.lex
        + " DEFAULT NULL ON CONVERSION ERROR) END)";
    if (a.numConst != null)
    {
      castNum = a.numConst;
    }
    switch (type)
    {
      case "string":
      {
        Term t = Term.computed(a.lex, "'LIT'", str(XSD_STRING), "NULL");
        t.nullable = true;
        return t;
      }
      case "integer":
        // TRUNC cuts toward zero, so "3.9" gives 3 and "-3.9" gives -3.
        return numTerm("TRUNC(" + castNum + ")", str(XSD_INTEGER));
      case "decimal":
      case "double":
      case "float":
        // The value is kept and the cast IRI itself becomes the datatype.
        return numTerm(castNum, str(iri));
      case "boolean":
      {
        // Lexical boolean forms are checked first, then any nonzero number is true and zero false;
        // anything else gives NULL.
        Term t = Term.computed("(CASE WHEN " + a.lex + " IN ('true','1') THEN 'true' WHEN " + a.lex + " IN ('false','0') THEN 'false' WHEN "
            + castNum + " <> 0 THEN 'true' WHEN " + castNum + " = 0 THEN 'false' END)", "'LIT'", str(XSD_BOOLEAN), "NULL");
        t.nullable = true;
        return t;
      }
      case "dateTime":
      case "date":
      case "time":
      {
        // The lexical form is relabelled with the cast datatype without checking its format.
        Term t = Term.computed(a.lex, "'LIT'", str(iri), "NULL");
        t.nullable = true;
        return t;
      }
      default:
        throw new FilterException("Unsupported function <" + iri + ">");
    }
  }

  /**
   * Calls the handler of an extension function with its arguments described as it expects.
   */
  private String handlerCall(SimpleNode n, String iri, Scope s) throws RDFException
  {
    List<String[]> arglist = new ArrayList<String[]>();
    for (int i = 1; i < n.jjtGetNumChildren(); i++)
    {
      SimpleNode argNode = child(n, i);
      Term t = term(argNode, s);
      s.materialize(t);
      // Each argument after the IRI becomes a ten-slot array; slots 4 to 6 stay null, and the
      // defaults set here, with the tag EXPR, remain for every argument that is not a triple atom.
      String[] d = new String[10];
      d[0] = t.lex;
      d[1] = t.vtyp;
      d[2] = t.lex;
      d[3] = t.lex;
      d[7] = "30";
      d[8] = "EXPR";
      d[9] = t.lex;
      if (argNode.id == JJTTRIPLEATOM)
      {
        ASTTripleAtom a = (ASTTripleAtom) argNode;
        if (a.type == 0)
        {
          d[7] = "4";
          // Variables are tagged by the term's local flag.
          d[8] = t.local ? "LOCAL_VAR" : "OUTER_VAR";
        }
        else if (t.numConst != null)
        {
          d[7] = "12";
          // A numeric constant keeps its source text in slot 9.
          d[9] = a.name;
        }
        else if (a.type == 2)
        {
          d[7] = "20";
          // Type 2 atoms put their quoted name in slots 0 and 9.
          d[0] = str(a.name);
          d[9] = str(a.name);
        }
        else if (a.type == 1)
        {
          d[7] = "1";
        }
        else if (a.type >= 3 && a.type <= 6)
        {
          d[7] = "21";
          d[9] = str(a.name);
        }
      }
      arglist.add(d);
    }
    // With exactly three arguments whose third is a numeric constant, that constant's text is
    // added to ctx.ancLabels.
    if (iri.equals(TextFilterHandler.ORATXT_CONTAINS) && arglist.size() == 3 && "12".equals(arglist.get(2)[7]))
    {
      ctx.ancLabels.add(arglist.get(2)[9]);
    }
    // The handler builds the SQL from the argument arrays, the IRI and the context's options.
    return ctx.funcHandlers.get(iri).genSQL(arglist, iri, ctx.options);
  }

  private Term aggregate(ASTAggregate n, Scope s) throws RDFException
  {
    // The scope decides whether aggregates may appear, e.g. in a select expression but not inside
    // a plain FILTER.
    if (!s.allowsAggregates())
    {
      throw new FilterException("Aggregate " + n.name + " is not allowed here");
    }
    String distinct = n.distinct.length() > 0 ? "DISTINCT " : "";
    // An aggregate with no argument is COUNT(*), and a count is never NULL.
    if (n.jjtGetNumChildren() == 0)
    {
      Term t = numTerm("COUNT(*)", str(XSD_INTEGER));
      t.nullable = false;
      return t;
    }
    Term a = term(child(n, 0), s);
    switch (n.name)
    {
      case "COUNT":
      {
        // Counts by id when the term has one, otherwise by lexical form; COUNT skips NULLs, so
        // unbound values are not counted.
        String k = a.hasSolidId() ? a.vid : lex(a, s);
        Term t = numTerm("COUNT(" + distinct + k + ")", str(XSD_INTEGER));
        t.nullable = false;
        return t;
      }
      case "SUM":
      {
        String type = a.numConst != null ? str(a.constAtom.litType) : typeOf(a, s);
        // NVL makes an empty or all-non-numeric group sum to 0; the datatype is kept only when
        // every row has the same one, e.g. integers 1 and 2 give integer 3, while 1 and 2.5 give a
        // decimal.
        return numTerm("NVL(SUM(" + distinct + num(a, s) + "),0)", "(CASE WHEN MIN(" + type + ") = MAX(" + type + ") THEN MIN(" + type
            + ") ELSE " + str(XSD_DECIMAL) + " END)");
      }
      case "AVG":
        // AVG is always xsd:decimal, and an empty group gives 0.
        return numTerm("NVL(AVG(" + distinct + num(a, s) + "),0)", str(XSD_DECIMAL));
      case "MIN":
      case "MAX":
      {
        String f = n.name;
        s.materialize(a);
        String numAgg = f + "(" + num(a, s) + ")";
        // The numeric aggregate is tried first, so MAX of the integers 9 and 10 is 10, not the
        // string maximum "9"; only when no row is numeric does the lexical min or max apply, and
        // the datatype follows the same choice.
        Term t = Term.computed("NVL(" + numToLex(numAgg) + "," + f + "(" + a.lex + "))", f + "(" + a.vtyp + ")", "(CASE WHEN " + numAgg
            + " IS NOT NULL THEN " + f + "(CASE WHEN " + isNumeric(a, s) + " THEN " + a.ltyp + " END) ELSE " + f + "(" + a.ltyp + ") END)",
            f + "(" + a.lang + ")");
        t.nullable = true;
        return t;
      }
      case "SAMPLE":
      {
        // With ids, the smallest id stands for the sample; otherwise the smallest of each part is
        // taken.
        if (a.hasSolidId())
        {
          Term t = Term.ofId("MIN(" + a.vid + ")");
          t.nullable = true;
          return t;
        }
        s.materialize(a);
        Term t = Term.computed("MIN(" + a.lex + ")", "MIN(" + a.vtyp + ")", "MIN(" + a.ltyp + ")", "MIN(" + a.lang + ")");
        t.nullable = true;
        return t;
      }
      case "GROUP_CONCAT":
      {
        // The default separator is one space; ON OVERFLOW TRUNCATE cuts an over-long result
        // instead of raising an error, and values are joined in sorted order.
        String sep = n.separator == null ? " " : n.separator;
        String l = lex(a, s);
        return plain("LISTAGG(" + distinct + l + "," + str(sep) + " ON OVERFLOW TRUNCATE) WITHIN GROUP (ORDER BY " + l + ")");
      }
      default:
        throw new FilterException("Unsupported aggregate " + n.name);
    }
  }

  public String toString()
  {
    return "Filter " + filterTree.dumpToStr("");
  }
}
