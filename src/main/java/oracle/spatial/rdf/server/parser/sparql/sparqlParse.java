/*
 * Turns SPARQL query or update text into a tree of SimpleNode objects in two stages. First a
 * private Lexer splits the whole text into a list of Token values ending in one EOF token. Then
 * recursive-descent methods, mostly one per grammar rule, walk that list through a shared cursor,
 * pos, and most of them build and return their own subtree. The cursor, the prefix map, the base
 * IRI and the counters for BIND clauses, bind markers and anonymous blank nodes are instance state
 * shared by all rule methods, so one instance parses one text at a time. The prologue is read
 * first, and whether the next keyword is a query form decides between the query and update
 * branches. Grammar errors surface as ParseException with a line and column, while characters the
 * lexer cannot read raise TokenMgrError.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parser for SPARQL 1.1 queries and updates. {@link #parse(String, String)} reads the text into a
 * parse tree of {@link SimpleNode}s whose kinds are listed in {@link sparqlParseTreeConstants}.
 * Prefixed names are expanded to full IRIs and relative IRIs resolved against the base while
 * parsing, so the tree holds absolute IRIs only.
 * <p>
 * A query gives QueryUnit, FullSPARQLQuery, then the query form node (a SELECT, CONSTRUCT, ASK or
 * DESCRIBE) and an optional trailing VALUES clause. An update gives UpdateUnit with one child per
 * operation.
 * <p>
 * Besides the standard grammar: a "?" standing alone is a positional bind marker whose value is
 * supplied at execution, and a predicate may be followed by EFILTER(expression), a filter on the
 * edge.
 */
public class sparqlParse implements sparqlParseTreeConstants
{
  /**
   * Namespace under which the keyword a and the empty collection () are expanded, giving its type
   * and nil names.
   */
  public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  /**
   * Namespace for the datatype IRIs attached to numeric and boolean literals, followed by integer,
   * decimal, double or boolean.
   */
  public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

  /**
   * Upper-case names that builtInCall accepts as functions. Keyword tokens are upper-cased with
   * the English locale before lookup, so STR, str and Str all match. A keyword found neither here,
   * nor in AGGREGATES, nor equal to EXISTS or NOT makes startsConstraint false and makes
   * builtInCall throw.
   */
  private static final String[] BUILT_INS = {
    "STR", "LANG", "LANGMATCHES", "DATATYPE", "BOUND", "IRI", "URI", "BNODE", "RAND", "ABS", "CEIL",
    "FLOOR", "ROUND", "CONCAT", "SUBSTR", "STRLEN", "REPLACE", "UCASE", "LCASE", "ENCODE_FOR_URI",
    "CONTAINS", "STRSTARTS", "STRENDS", "STRBEFORE", "STRAFTER", "YEAR", "MONTH", "DAY", "HOURS",
    "MINUTES", "SECONDS", "TIMEZONE", "TZ", "NOW", "UUID", "STRUUID", "MD5", "SHA1", "SHA256",
    "SHA384", "SHA512", "COALESCE", "IF", "STRLANG", "STRDT", "SAMETERM", "ISIRI", "ISURI",
    "ISBLANK", "ISLITERAL", "ISNUMERIC", "REGEX"
  };

  /**
   * Names that builtInCall routes to aggregate() instead of an ordinary built-in call; they are
   * checked before BUILT_INS.
   */
  private static final String[] AGGREGATES = {
    "COUNT", "SUM", "MIN", "MAX", "AVG", "SAMPLE", "GROUP_CONCAT"
  };

  /**
   * Read only by parse(); parse(String, String) ignores it.
   */
  private final Reader input;
  /**
   * The full text of the current parse, kept so error() can count lines and columns up to a
   * token's start offset.
   */
  private String text;
  /**
   * Tokens of the current text, always ending with one EOF token; peek and next rely on that final
   * token to stay within the list.
   */
  private List<Token> tokens;
  /**
   * Index of the current token in tokens. Rule methods move it forward through next and the accept
   * and expect helpers. iri and builtInCall step it back by one before reporting an error, so the
   * message points at the offending token.
   */
  private int pos;
  /**
   * Current base IRI, set from the parse argument and replaced by any BASE declaration; null turns
   * off relative resolution in iriRef.
   */
  private String base;
  /**
   * Maps a prefix label to its namespace IRI. Entries come from addPrefixes and PREFIX
   * declarations, and a later entry for the same label replaces the earlier one. parse does not
   * clear the map, so entries stay in effect for later texts parsed by the same instance.
   */
  private final Map<String, String> prefixes = new LinkedHashMap<String, String>();
  /**
   * BIND nodes keyed by their bindId; cleared at the start of each parse.
   */
  private final Map<Integer, ASTBind> binds = new HashMap<Integer, ASTBind>();
  /**
   * Last bindId handed out; the first BIND of a text gets 1.
   */
  private int bindCount;
  /**
   * Number of ? bind markers seen so far, which is also the id given to the latest one, so markers
   * are numbered 1, 2, 3 in text order.
   */
  private int oraBindCount;
  /**
   * Counter for generated anonymous blank node labels. parse does not reset it, so labels keep
   * rising across texts parsed by this instance.
   */
  private int anonCount;
  /**
   * Root of the last completed parse: a QueryUnit or an UpdateUnit node.
   */
  private SimpleNode root;
  /**
   * Assigned only in queryUnit, to the SELECT, CONSTRUCT, DESCRIBE or ASK node it builds.
   */
  private ASTTopLevelQueryNode topLevel;

  /**
   * @param input the text to parse when {@link #parse()} is called; may be null when the text is
   *              given to {@link #parse(String, String)}
   */
  public sparqlParse(Reader input)
  {
    this.input = input;
  }

  /**
   * Parses the text of the reader given to the constructor.
   */
  public void parse() throws ParseException
  {
    // The whole reader is buffered because the lexer works on one complete String. The loop ends
    // at the first read that returns no characters, including -1 at the end of the stream.
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    try
    {
      int n;
      while ((n = input.read(buf)) > 0)
      {
        sb.append(buf, 0, n);
      }
    }
    catch (IOException e)
    {
      // An I/O failure is reported as a ParseException, so callers handle a single checked
      // exception type.
      throw new ParseException("Unable to read SPARQL text: " + e.getMessage());
    }
    // No base is passed, so relative IRIs stay unresolved unless the text itself has a BASE
    // declaration.
    parse(sb.toString(), null);
  }

  /**
   * Parses a query or an update.
   *
   * @param sparql the query or update text
   * @param baseURI the IRI relative IRIs are resolved against, or null or empty for none
   */
  public void parse(String sparql, String baseURI) throws ParseException
  {
    this.text = sparql;
    // An empty base is treated like null, meaning relative IRIs are kept as written.
    this.base = (baseURI == null || baseURI.length() == 0) ? null : baseURI;
    // The whole text is tokenized before any grammar rule runs, so a lexical error anywhere in it
    // raises TokenMgrError even when the grammar would have failed earlier in the text.
    this.tokens = new Lexer(sparql).tokenize();
    this.pos = 0;
    // The counters and the BIND map restart for each text, so bind ids and bind marker ids start
    // again at 1.
    this.bindCount = 0;
    this.oraBindCount = 0;
    this.binds.clear();
    // The prologue must be consumed before the first keyword test, because BASE and PREFIX come
    // before the query form.
    prologue();
    // Anything that does not begin with a query form keyword is parsed as an update; if it is not
    // one either, updateUnit reports the error.
    if (isKeyword("SELECT") || isKeyword("CONSTRUCT") || isKeyword("DESCRIBE") || isKeyword("ASK"))
    {
      root = queryUnit();
    }
    else
    {
      root = updateUnit();
    }
    // Rule methods stop at the first token they cannot use. Leftover tokens, such as a second
    // query or a stray brace, are caught only here.
    if (peek().kind != Kind.EOF)
    {
      throw error("Unexpected text");
    }
  }

  /**
   * Adds prefix declarations that apply to the text parsed next, as if declared in its prologue.
   */
  public void addPrefixes(Map<String, String> aliases)
  {
    // A null map is ignored. Entries go into the same map that PREFIX declarations write to, so a
    // PREFIX in the text with the same label overrides them.
    if (aliases != null)
    {
      prefixes.putAll(aliases);
    }
  }

  public SimpleNode getRootNode()
  {
    // Null until the first parse completes; a parse that throws leaves the previous tree in place.
    return root;
  }

  /**
   * The query form node of a query; null for an update.
   */
  public ASTTopLevelQueryNode getTopLevelQueryNode()
  {
    return topLevel;
  }

  public boolean isUpdate()
  {
    // False before any parse has completed, while root is still null.
    return root != null && root.id == JJTUPDATEUNIT;
  }

  /**
   * The BIND numbered bindId, as parsed.
   */
  public ASTBind getBind(int bindId)
  {
    // Ids run from 1 in the order the BIND clauses appear in the text, including those inside
    // nested groups and subqueries; an unknown id gives null.
    return binds.get(bindId);
  }

  /**
   * How many positional bind markers the text holds.
   */
  public int getOraBindCount()
  {
    // Markers in subject, predicate, object and expression positions all count.
    return oraBindCount;
  }

  // ---------------------------------------------------------------- prologue and query forms

  private void prologue() throws ParseException
  {
    // BASE and PREFIX may appear any number of times, in any order; the loop ends at the first
    // token that is neither.
    while (true)
    {
      if (acceptKeyword("BASE"))
      {
        // The new base is itself resolved against the previous base, so a relative BASE builds on
        // the earlier one.
        base = iriRef(expect(Kind.IRIREF).image);
      }
      else if (acceptKeyword("PREFIX"))
      {
        // A prefix label is lexed as a prefixed name with an empty local part, so "ex:" gives
        // prefix ex and an empty local part. Anything after the colon makes the declaration
        // invalid.
        Token t = expect(Kind.PNAME);
        if (t.local.length() > 0)
        {
          throw error("Invalid prefix declaration " + t.image);
        }
        // Namespace IRIs are resolved against the base in force at this point, so a later BASE
        // does not change prefixes already declared.
        prefixes.put(t.prefix, iriRef(expect(Kind.IRIREF).image));
      }
      else
      {
        return;
      }
    }
  }

  /**
   * Builds a QueryUnit over a FullSPARQLQuery node. The caller has already checked that the
   * current token is one of the four query form keywords, which is why the last branch can assume
   * ASK.
   */
  private SimpleNode queryUnit() throws ParseException
  {
    SimpleNode unit = new SimpleNode(this, JJTQUERYUNIT);
    SimpleNode full = new SimpleNode(this, JJTFULLSPARQLQUERY);
    unit.addLast(full);
    if (isKeyword("SELECT"))
    {
      topLevel = selectQuery(false);
    }
    else if (isKeyword("CONSTRUCT"))
    {
      topLevel = constructQuery();
    }
    else if (isKeyword("DESCRIBE"))
    {
      topLevel = describeQuery();
    }
    else
    {
      topLevel = askQuery();
    }
    full.addLast(topLevel);
    // Only the outer query can take a trailing VALUES here; a subquery reads its own inside
    // selectQuery.
    if (isKeyword("VALUES"))
    {
      full.addLast(valuesClause());
    }
    return unit;
  }

  /**
   * sub is true for a subquery inside braces. A subquery reads no FROM clauses, and any VALUES
   * after it becomes a child of the select itself.
   */
  private ASTSelectQuery selectQuery(boolean sub) throws ParseException
  {
    ASTSelectQuery q = new ASTSelectQuery(this, JJTSELECTQUERY);
    q.addLast(selectClause());
    if (!sub)
    {
      datasetClauses(q);
    }
    q.addLast(whereClause());
    solutionModifier(q);
    if (sub && isKeyword("VALUES"))
    {
      q.addLast(valuesClause());
    }
    // These calls come after q has all its children, including the where clause, solution modifier
    // and any VALUES, and each is handed q itself.
    q.selDesc.setIsTopSelect(!sub);
    q.selDesc.populateSelDesc(q, false);
    q.solnMod.populateSolnMod(q);
    return q;
  }

  /**
   * DISTINCT or REDUCED is kept in the clause's image. SELECT * returns a clause with no children.
   */
  private ASTSelectClause selectClause() throws ParseException
  {
    expectKeyword("SELECT");
    ASTSelectClause sc = new ASTSelectClause(this, JJTSELECTCLAUSE);
    if (acceptKeyword("DISTINCT"))
    {
      sc.image = "DISTINCT";
    }
    else if (acceptKeyword("REDUCED"))
    {
      sc.image = "REDUCED";
    }
    if (acceptPunct("*"))
    {
      return sc;
    }
    while (true)
    {
      // Projection items are read until a token that is neither a variable nor '('. For example,
      // SELECT ?a (?b+1 AS ?c) WHERE gives two children, a variable atom and a SelectExpression,
      // and stops at WHERE.
      Token t = peek();
      if (t.kind == Kind.VAR)
      {
        sc.addLast(var());
      }
      else if (t.is("("))
      {
        next();
        ASTSelectExpression se = new ASTSelectExpression(this, JJTSELECTEXPRESSION);
        // The text of the last # comment line before the '(' travels with the expression node.
        se.comment = t.comment;
        se.addLast(expression());
        expectKeyword("AS");
        se.addLast(var());
        expectPunct(")");
        sc.addLast(se);
      }
      else
      {
        break;
      }
    }
    // An empty projection, such as SELECT WHERE, is rejected here; SELECT * has already returned
    // above.
    if (sc.jjtGetNumChildren() == 0)
    {
      throw error("Expected a variable, select expression or *");
    }
    return sc;
  }

  /**
   * FROM IRIs go into lists on the query node rather than into the tree, and FROM NAMED IRIs go
   * into the named list. Repeated graphs are kept as given.
   */
  private void datasetClauses(ASTTopLevelQueryNode q) throws ParseException
  {
    while (acceptKeyword("FROM"))
    {
      if (acceptKeyword("NAMED"))
      {
        q.fromNamedGraphs.add(iri());
      }
      else
      {
        q.fromGraphs.add(iri());
      }
    }
  }

  private ASTGroupGraphPattern whereClause() throws ParseException
  {
    // The WHERE keyword is optional before the group.
    acceptKeyword("WHERE");
    return groupGraphPattern();
  }

  private ASTConstructQuery constructQuery() throws ParseException
  {
    expectKeyword("CONSTRUCT");
    ASTConstructQuery q = new ASTConstructQuery(this, JJTCONSTRUCTQUERY);
    // With a template, the form is CONSTRUCT {template} FROM ... WHERE {pattern}. Without one, it
    // is the short form CONSTRUCT WHERE {triples}, where the pattern doubles as the template;
    // those triples are parsed straight onto the query node, and GRAPH blocks are not allowed
    // there.
    if (peek().is("{"))
    {
      ASTConstructTemplate tmpl = new ASTConstructTemplate(this, JJTCONSTRUCTTEMPLATE);
      quads(tmpl, true);
      q.addLast(tmpl);
      datasetClauses(q);
      q.addLast(whereClause());
    }
    else
    {
      datasetClauses(q);
      expectKeyword("WHERE");
      quads(q, false);
    }
    solutionModifier(q);
    q.solnMod.populateSolnMod(q);
    return q;
  }

  private ASTTopLevelQueryNode describeQuery() throws ParseException
  {
    expectKeyword("DESCRIBE");
    ASTTopLevelQueryNode q = new ASTTopLevelQueryNode(this, JJTDESCRIBEQUERY);
    SimpleNode targets = new SimpleNode(this, JJTDESCRIBETARGET);
    q.addLast(targets);
    // DESCRIBE * leaves the target node with no children.
    if (!acceptPunct("*"))
    {
      // Targets are read while the next token is a variable, IRI or prefixed name, so DESCRIBE ?x
      // <a> ex:b gives three target children.
      do
      {
        targets.addLast(varOrIri());
      }
      while (peek().kind == Kind.VAR || peek().kind == Kind.IRIREF || peek().kind == Kind.PNAME);
    }
    datasetClauses(q);
    // For DESCRIBE the WHERE clause is optional; it is read when WHERE or an opening brace
    // follows.
    if (isKeyword("WHERE") || peek().is("{"))
    {
      q.addLast(whereClause());
    }
    solutionModifier(q);
    q.solnMod.populateSolnMod(q);
    return q;
  }

  private ASTTopLevelQueryNode askQuery() throws ParseException
  {
    expectKeyword("ASK");
    ASTTopLevelQueryNode q = new ASTTopLevelQueryNode(this, JJTASKQUERY);
    datasetClauses(q);
    q.addLast(whereClause());
    solutionModifier(q);
    q.solnMod.populateSolnMod(q);
    return q;
  }

  private void solutionModifier(SimpleNode q) throws ParseException
  {
    // Clauses are recognised only in the fixed order GROUP BY, HAVING, ORDER BY, then LIMIT and
    // OFFSET. A clause out of this order is left unread, and parse then reports it as unexpected
    // text.
    ASTSolutionModifier sm = new ASTSolutionModifier(this, JJTSOLUTIONMODIFIER);
    if (isKeyword("GROUP"))
    {
      next();
      expectKeyword("BY");
      ASTGroupClause gc = new ASTGroupClause(this, JJTGROUPCLAUSE);
      // At least one condition is required; more are read while the next token can begin one.
      do
      {
        gc.addLast(groupCondition());
      }
      while (startsGroupCondition());
      sm.addLast(gc);
    }
    if (acceptKeyword("HAVING"))
    {
      SimpleNode hc = new SimpleNode(this, JJTHAVINGCLAUSE);
      SimpleNode conds = new SimpleNode(this, JJTHAVINGCONDITIONS);
      hc.addLast(conds);
      do
      {
        conds.addLast(constraint());
      }
      while (startsConstraint());
      sm.addLast(hc);
    }
    if (isKeyword("ORDER"))
    {
      next();
      expectKeyword("BY");
      ASTOrderClause oc = new ASTOrderClause(this, JJTORDERCLAUSE);
      do
      {
        ASTOrderCondition cond = new ASTOrderCondition(this, JJTORDERCONDITION);
        // ASC and DESC take a bracketed expression and record the direction upper-cased. A bare
        // variable or another constraint leaves dir unset.
        if (isKeyword("ASC") || isKeyword("DESC"))
        {
          cond.dir = next().image.toUpperCase(Locale.ENGLISH);
          cond.addLast(brackettedExpression());
        }
        else if (peek().kind == Kind.VAR)
        {
          cond.addLast(var());
        }
        else
        {
          cond.addLast(constraint());
        }
        oc.addLast(cond);
      }
      while (isKeyword("ASC") || isKeyword("DESC") || peek().kind == Kind.VAR || startsConstraint());
      sm.addLast(oc);
    }
    // Two passes let LIMIT and OFFSET appear in either order; OFFSET 10 LIMIT 5 gives an
    // OffsetClause, then a LimitClause. Only unsigned integer tokens are taken, and each value is
    // kept as the token text.
    for (int i = 0; i < 2; i++)
    {
      if (acceptKeyword("LIMIT"))
      {
        SimpleNode l = new SimpleNode(this, JJTLIMITCLAUSE);
        l.image = expect(Kind.INTEGER).image;
        sm.addLast(l);
      }
      else if (acceptKeyword("OFFSET"))
      {
        SimpleNode o = new SimpleNode(this, JJTOFFSETCLAUSE);
        o.image = expect(Kind.INTEGER).image;
        sm.addLast(o);
      }
    }
    // A solution modifier node is added only when at least one clause was present, so a query
    // without modifiers has no such child.
    if (sm.jjtGetNumChildren() > 0)
    {
      q.addLast(sm);
    }
  }

  private boolean startsGroupCondition()
  {
    // '(' is listed for the (expression AS ?var) form; startsConstraint also accepts '(', so the
    // two tests overlap.
    return peek().kind == Kind.VAR || peek().is("(") || startsConstraint();
  }

  private ASTGroupCondition groupCondition() throws ParseException
  {
    ASTGroupCondition gc = new ASTGroupCondition(this, JJTGROUPCONDITION);
    if (peek().kind == Kind.VAR)
    {
      gc.addLast(var());
    }
    else if (acceptPunct("("))
    {
      gc.addLast(expression());
      // AS ?var is optional inside the parentheses; when present, the variable is the second
      // child.
      if (acceptKeyword("AS"))
      {
        gc.addLast(var());
      }
      expectPunct(")");
    }
    else
    {
      gc.addLast(constraint());
    }
    return gc;
  }

  private ASTValuesClause valuesClause() throws ParseException
  {
    expectKeyword("VALUES");
    ASTValuesClause vc = new ASTValuesClause(this, JJTVALUESCLAUSE);
    vc.addLast(dataBlock());
    return vc;
  }

  private SimpleNode dataBlock() throws ParseException
  {
    // Both forms give the same shape: a BindingsVars node as the first child, then one BindingsRow
    // per row.
    SimpleNode block = new SimpleNode(this, JJTBINDINGSCLAUSE);
    SimpleNode vars = new SimpleNode(this, JJTBINDINGSVARS);
    block.addLast(vars);
    // In the single-variable form, VALUES ?x { 1 2 }, each value is its own row of one value, so
    // there is no count to check.
    if (peek().kind == Kind.VAR)
    {
      vars.addLast(var());
      expectPunct("{");
      while (!acceptPunct("}"))
      {
        SimpleNode row = new SimpleNode(this, JJTBINDINGSROW);
        row.addLast(dataBlockValue());
        block.addLast(row);
      }
      return block;
    }
    // In the multi-variable form, VALUES (?a ?b) { (1 2) (UNDEF 3) }, an empty variable list () is
    // accepted, and so are empty rows when the variable list is empty.
    expectPunct("(");
    while (!acceptPunct(")"))
    {
      vars.addLast(var());
    }
    expectPunct("{");
    while (!acceptPunct("}"))
    {
      expectPunct("(");
      SimpleNode row = new SimpleNode(this, JJTBINDINGSROW);
      while (!acceptPunct(")"))
      {
        row.addLast(dataBlockValue());
      }
      // Every row must hold exactly as many values as there are variables; two variables with the
      // row (1) give an error naming 1 and 2.
      if (row.jjtGetNumChildren() != vars.jjtGetNumChildren())
      {
        throw error("VALUES row has " + row.jjtGetNumChildren() + " values for " + vars.jjtGetNumChildren() + " variables");
      }
      block.addLast(row);
    }
    return block;
  }

  private ASTTripleAtom dataBlockValue() throws ParseException
  {
    // UNDEF becomes an atom with type -1 and the name UNDEF.
    if (acceptKeyword("UNDEF"))
    {
      ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
      a.type = -1;
      a.name = "UNDEF";
      return a;
    }
    Token t = peek();
    if (t.kind == Kind.IRIREF || t.kind == Kind.PNAME)
    {
      return iriAtom();
    }
    // A sign before a number is folded into the literal text, even with space between them: "- 5"
    // becomes -5, and "+5" becomes 5 with the plus dropped.
    if ((t.is("-") || t.is("+")) && isNumber(peek(1)))
    {
      next();
      return numericLiteral(t.is("-") ? "-" : "");
    }
    // Anything else must be a string, number or boolean; otherwise literal throws.
    return literal();
  }

  // ---------------------------------------------------------------- graph patterns

  private ASTGroupGraphPattern groupGraphPattern() throws ParseException
  {
    // A group that starts with SELECT holds exactly that subquery, and the closing brace must
    // follow it directly.
    expectPunct("{");
    ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(this, JJTGROUPGRAPHPATTERN);
    if (isKeyword("SELECT"))
    {
      ggp.addLast(selectQuery(true));
      expectPunct("}");
      return ggp;
    }
    // Each round takes an optional triples block, then one non-triples pattern, whose trailing '.'
    // is optional. For example, { ?s ?p ?o . FILTER(?o > 1) ?s ?q ?r } gives a TriplesBlock, a
    // GraphPatternNotTriples and another TriplesBlock. The loop ends at the first round without a
    // non-triples pattern.
    while (true)
    {
      if (startsTriples())
      {
        ggp.addLast(triplesBlock());
      }
      if (startsPatternNotTriples())
      {
        ggp.addLast(graphPatternNotTriples());
        acceptPunct(".");
      }
      else
      {
        break;
      }
    }
    expectPunct("}");
    return ggp;
  }

  private boolean startsPatternNotTriples()
  {
    Token t = peek();
    return t.is("{") || isKeyword("OPTIONAL") || isKeyword("MINUS") || isKeyword("GRAPH") || isKeyword("SERVICE")
        || isKeyword("FILTER") || isKeyword("BIND") || isKeyword("VALUES");
  }

  private boolean startsTriples()
  {
    // A subject can start with a variable, bind marker, IRI, blank node, literal, true or false,
    // '[', '(', or a sign followed by a number.
    Token t = peek();
    switch (t.kind)
    {
      case VAR:
      case IRIREF:
      case PNAME:
      case BNODE:
      case STRING:
      case INTEGER:
      case DECIMAL:
      case DOUBLE:
      case QMARK:
        return true;
      case KEYWORD:
        return t.image.equals("true") || t.image.equals("false");
      case PUNCT:
        return t.is("[") || t.is("(") || ((t.is("+") || t.is("-")) && isNumber(peek(1)));
      default:
        return false;
    }
  }

  private SimpleNode graphPatternNotTriples() throws ParseException
  {
    ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(this, JJTGRAPHPATTERNNOTTRIPLES);
    if (peek().is("{"))
    {
      // A group followed by UNION is gathered, with every further alternative, into one
      // GroupOrUnionGraphPattern; otherwise the group stands alone.
      ASTGroupGraphPattern first = groupGraphPattern();
      if (isKeyword("UNION"))
      {
        SimpleNode union = new SimpleNode(this, JJTGROUPORUNIONGRAPHPATTERN);
        union.addLast(first);
        while (acceptKeyword("UNION"))
        {
          union.addLast(groupGraphPattern());
        }
        gpnt.addLast(union);
      }
      else
      {
        gpnt.addLast(first);
      }
    }
    else if (acceptKeyword("OPTIONAL"))
    {
      SimpleNode opt = new SimpleNode(this, JJTOPTIONALGRAPHPATTERN);
      opt.addLast(groupGraphPattern());
      gpnt.addLast(opt);
    }
    else if (acceptKeyword("MINUS"))
    {
      SimpleNode minus = new SimpleNode(this, JJTMINUSGRAPHPATTERN);
      minus.addLast(groupGraphPattern());
      gpnt.addLast(minus);
    }
    else if (acceptKeyword("GRAPH"))
    {
      ASTGraphGraphPattern g = new ASTGraphGraphPattern(this, JJTGRAPHGRAPHPATTERN);
      g.addLast(varOrIri());
      g.addLast(groupGraphPattern());
      gpnt.addLast(g);
    }
    else if (acceptKeyword("SERVICE"))
    {
      SimpleNode s = new SimpleNode(this, JJTSERVICEGRAPHPATTERN);
      if (acceptKeyword("SILENT"))
      {
        s.image = "SILENT";
      }
      s.addLast(varOrIri());
      s.addLast(groupGraphPattern());
      gpnt.addLast(s);
    }
    else if (acceptKeyword("FILTER"))
    {
      ASTFilter f = new ASTFilter(this, JJTFILTER);
      f.addLast(constraint());
      gpnt.addLast(f);
    }
    else if (acceptKeyword("BIND"))
    {
      expectPunct("(");
      ASTBind b = new ASTBind(this, JJTBIND);
      b.addLast(expression());
      expectKeyword("AS");
      b.addLast(var());
      expectPunct(")");
      // The id is assigned before the node is stored, so getBind(1) returns the first BIND in the
      // text.
      b.bindId = ++bindCount;
      binds.put(b.bindId, b);
      gpnt.addLast(b);
    }
    else
    {
      // VALUES is the only case left that startsPatternNotTriples admits.
      expectKeyword("VALUES");
      SimpleNode data = new SimpleNode(this, JJTINLINEDATA);
      data.addLast(dataBlock());
      gpnt.addLast(data);
    }
    return gpnt;
  }

  /**
   * Triples in a WHERE group: one subject with its property list, then the block of the triples
   * after the '.' as last child.
   */
  private ASTTriplesBlock triplesBlock() throws ParseException
  {
    // Uses path syntax for predicates, as allowed in WHERE groups.
    ASTTriplesBlock tb = triplesSameSubject(true);
    // The '.' is consumed even when no further triple follows, so a trailing dot before '}' or
    // before a non-triples pattern is accepted. The recursion nests each later subject's block as
    // the last child of the block before it.
    if (acceptPunct(".") && startsTriples())
    {
      tb.addLast(triplesBlock());
    }
    return tb;
  }

  private ASTTriplesBlock triplesSameSubject(boolean path) throws ParseException
  {
    ASTTriplesBlock tb = new ASTTriplesBlock(this, JJTTRIPLESBLOCK);
    // '[ ]' is an anonymous blank node subject that still needs a property list. '[ p o ]' is a
    // subject whose own properties sit inside the brackets, and it may have more properties
    // outside them.
    if (peek().is("["))
    {
      Token after = peek(1);
      if (after.is("]"))
      {
        next();
        next();
        tb.addLast(anon());
        propertyList(tb, path, true);
      }
      else
      {
        tb.addLast(blankNodePropertyList(path));
        propertyList(tb, path, false);
      }
    }
    else if (peek().is("(") && !peek(1).is(")"))
    {
      throw error("RDF collections are not supported in graph patterns");
    }
    else
    {
      tb.addLast(varOrTerm());
      propertyList(tb, path, true);
    }
    return tb;
  }

  /**
   * Reads verb/object-list pairs and adds them to target: as a verb and an object (or object list)
   * when there is one pair, otherwise as one property list.
   */
  private void propertyList(SimpleNode target, boolean path, boolean required) throws ParseException
  {
    // Verbs and objects are added in pairs, so items always has an even length.
    List<SimpleNode> items = new ArrayList<SimpleNode>();
    // When the list is not required, as after '[ p o ]', a missing verb adds nothing.
    if (!startsVerb())
    {
      if (required)
      {
        throw error("Expected a predicate");
      }
      return;
    }
    while (true)
    {
      items.add(path ? verbPath() : verb());
      items.add(objectList(path));
      if (!acceptPunct(";"))
      {
        break;
      }
      // Repeated semicolons are skipped. A trailing ';' before '.', ']' or '}' ends the list
      // without error.
      while (acceptPunct(";"))
      {
      }
      if (!startsVerb())
      {
        break;
      }
    }
    // A single pair is added straight onto target: ?s ex:p ?o gives TriplesBlock children subject,
    // verb and object. With more pairs, ?s ex:p ?o ; ex:q ?r gives the subject plus one property
    // list node with four children.
    if (items.size() == 2)
    {
      target.addLast(items.get(0));
      target.addLast(items.get(1));
    }
    else
    {
      SimpleNode pl = new SimpleNode(this, path ? JJTPROPERTYLISTPATHNOTEMPTY : JJTPROPERTYLISTNOTEMPTY);
      for (SimpleNode n : items)
      {
        pl.addLast(n);
      }
      target.addLast(pl);
    }
  }

  private boolean startsVerb()
  {
    Token t = peek();
    // 'a', '^', '!' and '(' can open a predicate path, and a standalone '?' is accepted as a bind
    // marker predicate.
    return t.kind == Kind.VAR || t.kind == Kind.IRIREF || t.kind == Kind.PNAME || t.kind == Kind.QMARK
        || (t.kind == Kind.KEYWORD && t.image.equals("a")) || t.is("^") || t.is("!") || t.is("(");
  }

  private SimpleNode objectList(boolean path) throws ParseException
  {
    List<SimpleNode> objs = new ArrayList<SimpleNode>();
    do
    {
      objs.add(graphNode(path));
    }
    while (acceptPunct(","));
    // A single object is returned bare; two or more, as in ex:p ?a, ?b, go under an object list
    // node.
    if (objs.size() == 1)
    {
      return objs.get(0);
    }
    SimpleNode ol = new SimpleNode(this, path ? JJTOBJECTLISTPATH : JJTOBJECTLIST);
    for (SimpleNode n : objs)
    {
      ol.addLast(n);
    }
    return ol;
  }

  private SimpleNode graphNode(boolean path) throws ParseException
  {
    if (peek().is("[") && !peek(1).is("]"))
    {
      return blankNodePropertyList(path);
    }
    if (peek().is("(") && !peek(1).is(")"))
    {
      throw error("RDF collections are not supported in graph patterns");
    }
    return varOrTerm();
  }

  private SimpleNode blankNodePropertyList(boolean path) throws ParseException
  {
    expectPunct("[");
    SimpleNode bnpl = new SimpleNode(this, path ? JJTBLANKNODEPROPERTYLISTPATH : JJTBLANKNODEPROPERTYLIST);
    propertyList(bnpl, path, true);
    expectPunct("]");
    return bnpl;
  }

  private SimpleNode verb() throws ParseException
  {
    // Template verbs are plain: 'a' expands to the type IRI, otherwise a variable or IRI is read,
    // with no path operators.
    if (peek().kind == Kind.KEYWORD && peek().image.equals("a"))
    {
      next();
      return iriAtom(RDF_NS + "type");
    }
    return varOrIri();
  }

  private SimpleNode verbPath() throws ParseException
  {
    // A variable or bind marker predicate is returned as a term and skips path parsing, so it
    // carries no path modifier.
    if (peek().kind == Kind.VAR || peek().kind == Kind.QMARK)
    {
      return varOrTerm();
    }
    return pathAlternative();
  }

  private SimpleNode pathAlternative() throws ParseException
  {
    // Alternation binds more loosely than sequence, so a/b|c parses as
    // PathAlternative(PathSequence(a, b), c). A single element is returned without a wrapper node.
    SimpleNode first = pathSequence();
    if (!peek().is("|"))
    {
      return first;
    }
    ASTPathAlternative alt = new ASTPathAlternative(this, JJTPATHALTERNATIVE);
    alt.addLast(first);
    while (acceptPunct("|"))
    {
      alt.addLast(pathSequence());
    }
    return alt;
  }

  private SimpleNode pathSequence() throws ParseException
  {
    SimpleNode first = pathEltOrInverse();
    if (!peek().is("/"))
    {
      return first;
    }
    ASTPathSequence seq = new ASTPathSequence(this, JJTPATHSEQUENCE);
    seq.addLast(first);
    while (acceptPunct("/"))
    {
      seq.addLast(pathEltOrInverse());
    }
    return seq;
  }

  private SimpleNode pathEltOrInverse() throws ParseException
  {
    if (acceptPunct("^"))
    {
      SimpleNode inv = new SimpleNode(this, JJTPATHELTORINVERSE);
      inv.addLast(pathElt());
      return inv;
    }
    return pathElt();
  }

  private SimpleNode pathElt() throws ParseException
  {
    SimpleNode primary = pathPrimary();
    Token t = peek();
    // A '?' directly attached to the element before it, as in ex:p?, is the zero-or-one modifier.
    // The lexer gives it as QMARK, and spaceBefore tells it apart from a separated '?', which
    // starts a bind marker object. A '*' or '+' is a modifier whatever the spacing.
    boolean mod = (t.is("*") || t.is("+")) || (t.kind == Kind.QMARK && !t.spaceBefore);
    if (mod)
    {
      next();
      ASTPathElt elt = new ASTPathElt(this, JJTPATHELT);
      elt.addLast(primary);
      ASTSimplePathMod m = new ASTSimplePathMod(this, JJTSIMPLEPATHMOD);
      m.name = t.kind == Kind.QMARK ? "?" : t.image;
      elt.addLast(m);
      return elt;
    }
    // EFILTER(expr) after a path primary wraps it like a modifier, with an EFilter node as the
    // second child. An element gets either a modifier or EFILTER, never both, because the modifier
    // branch returns first.
    if (acceptKeyword("EFILTER"))
    {
      ASTPathElt elt = new ASTPathElt(this, JJTPATHELT);
      elt.addLast(primary);
      ASTEFilter ef = new ASTEFilter(this, JJTEFILTER);
      ef.addLast(brackettedExpression());
      elt.addLast(ef);
      return elt;
    }
    return primary;
  }

  private SimpleNode pathPrimary() throws ParseException
  {
    Token t = peek();
    if (t.kind == Kind.KEYWORD && t.image.equals("a"))
    {
      next();
      return iriAtom(RDF_NS + "type");
    }
    if (acceptPunct("!"))
    {
      // !(a|^b) gives a negated set with one child per member, '!()' gives an empty set, and '!a'
      // gives one member without parentheses.
      SimpleNode nps = new SimpleNode(this, JJTPATHNEGATEDPROPERTYSET);
      if (acceptPunct("("))
      {
        if (!peek().is(")"))
        {
          do
          {
            nps.addLast(pathOneInPropertySet());
          }
          while (acceptPunct("|"));
        }
        expectPunct(")");
      }
      else
      {
        nps.addLast(pathOneInPropertySet());
      }
      return nps;
    }
    if (acceptPunct("("))
    {
      // Parentheses only group here; no node is made for them.
      SimpleNode p = pathAlternative();
      expectPunct(")");
      return p;
    }
    return iriAtom();
  }

  private SimpleNode pathOneInPropertySet() throws ParseException
  {
    // Inverse members nest recursively, so ^^a is read as an inverse of an inverse.
    if (acceptPunct("^"))
    {
      SimpleNode inv = new SimpleNode(this, JJTPATHELTORINVERSE);
      inv.addLast(pathOneInPropertySet());
      return inv;
    }
    if (peek().kind == Kind.KEYWORD && peek().image.equals("a"))
    {
      next();
      return iriAtom(RDF_NS + "type");
    }
    return iriAtom();
  }

  /**
   * Quads in braces, added to target: triples blocks (their triples chained) and GRAPH blocks.
   * Templates use the forms without property paths.
   */
  private void quads(SimpleNode target, boolean allowGraph) throws ParseException
  {
    expectPunct("{");
    while (true)
    {
      if (startsTriples())
      {
        // Triples and GRAPH blocks may alternate in any order; the loop ends at the first token
        // that starts neither.
        target.addLast(triplesTemplate());
      }
      if (isKeyword("GRAPH"))
      {
        if (!allowGraph)
        {
          // The short CONSTRUCT WHERE form passes allowGraph as false.
          throw error("GRAPH is not allowed here");
        }
        next();
        SimpleNode q = new SimpleNode(this, JJTQUADSNOTTRIPLES);
        q.addLast(varOrIri());
        expectPunct("{");
        // A GRAPH block may be empty.
        if (startsTriples())
        {
          q.addLast(triplesTemplate());
        }
        expectPunct("}");
        target.addLast(q);
        acceptPunct(".");
      }
      else
      {
        break;
      }
    }
    expectPunct("}");
  }

  private ASTTriplesBlock triplesTemplate() throws ParseException
  {
    // Templates use no property paths, so verbs go through verb() and objects are plain terms.
    ASTTriplesBlock tb = triplesSameSubject(false);
    if (acceptPunct(".") && startsTriples())
    {
      tb.addLast(triplesTemplate());
    }
    return tb;
  }

  // ---------------------------------------------------------------- updates

  private SimpleNode updateUnit() throws ParseException
  {
    SimpleNode unit = new SimpleNode(this, JJTUPDATEUNIT);
    while (true)
    {
      // A prologue may come before each operation, so PREFIX declarations between operations apply
      // to the ones after them.
      prologue();
      // Reaching the end right after a prologue or a ';' ends the unit, so a trailing semicolon is
      // accepted.
      if (peek().kind == Kind.EOF)
      {
        break;
      }
      unit.addLast(update1());
      if (!acceptPunct(";"))
      {
        break;
      }
    }
    // Text holding only a prologue, or nothing at all, reaches this point with no operations and
    // is rejected.
    if (unit.jjtGetNumChildren() == 0)
    {
      throw error("Expected a query or an update");
    }
    return unit;
  }

  private SimpleNode update1() throws ParseException
  {
    Token t = peek();
    if (t.kind != Kind.KEYWORD)
    {
      throw error("Expected a query or an update");
    }
    // Operation keywords match whatever their case; the upper-cased text also picks the node kind
    // below.
    String kw = t.image.toUpperCase(Locale.ENGLISH);
    switch (kw)
    {
      case "LOAD":
      {
        next();
        // silent runs right after the operation keyword because SILENT comes before the operands.
        SimpleNode n = silent(new SimpleNode(this, JJTLOAD));
        n.addLast(iriAtom());
        if (acceptKeyword("INTO"))
        {
          expectKeyword("GRAPH");
          n.addLast(graphRef("GRAPH"));
        }
        return n;
      }
      case "CLEAR":
      case "DROP":
      {
        next();
        SimpleNode n = silent(new SimpleNode(this, kw.equals("CLEAR") ? JJTCLEAR : JJTDROP));
        n.addLast(graphRefAll());
        return n;
      }
      case "CREATE":
      {
        next();
        SimpleNode n = silent(new SimpleNode(this, JJTCREATE));
        expectKeyword("GRAPH");
        n.addLast(graphRef("GRAPH"));
        return n;
      }
      case "ADD":
      case "MOVE":
      case "COPY":
      {
        next();
        SimpleNode n = silent(new SimpleNode(this, kw.equals("ADD") ? JJTADD : kw.equals("MOVE") ? JJTMOVE : JJTCOPY));
        n.addLast(graphOrDefault());
        expectKeyword("TO");
        n.addLast(graphOrDefault());
        return n;
      }
      case "INSERT":
      case "DELETE":
        // INSERT DATA and DELETE DATA need two tokens of lookahead to be told apart from INSERT
        // {...} WHERE; both keywords are consumed before the quads are read.
        if (peek(1).kind == Kind.KEYWORD && peek(1).image.equalsIgnoreCase("DATA"))
        {
          next();
          next();
          SimpleNode n = new SimpleNode(this, kw.equals("INSERT") ? JJTINSERTDATA : JJTDELETEDATA);
          quads(n, true);
          return n;
        }
        // In DELETE WHERE {quads}, the same quads serve as both the pattern and what is deleted.
        if (kw.equals("DELETE") && peek(1).kind == Kind.KEYWORD && peek(1).image.equalsIgnoreCase("WHERE"))
        {
          next();
          next();
          SimpleNode n = new SimpleNode(this, JJTDELETEWHERE);
          quads(n, true);
          return n;
        }
        // Otherwise it is the DELETE/INSERT form; modify reads the same keyword again.
        return modify();
      case "WITH":
        return modify();
      default:
        throw error("Expected a query or an update");
    }
  }

  private SimpleNode silent(SimpleNode n) throws ParseException
  {
    if (acceptKeyword("SILENT"))
    {
      n.image = "SILENT";
    }
    return n;
  }

  /**
   * kind is stored as the node image, and the graph IRI is the only child.
   */
  private SimpleNode graphRef(String kind) throws ParseException
  {
    SimpleNode g = new SimpleNode(this, JJTGRAPHREF);
    g.image = kind;
    g.addLast(iriAtom());
    return g;
  }

  /**
   * GRAPH <g> gives a GraphRef with an IRI child. DEFAULT, NAMED and ALL give a GraphRef with that
   * word as its image and no children.
   */
  private SimpleNode graphRefAll() throws ParseException
  {
    if (acceptKeyword("GRAPH"))
    {
      return graphRef("GRAPH");
    }
    SimpleNode g = new SimpleNode(this, JJTGRAPHREF);
    if (acceptKeyword("DEFAULT"))
    {
      g.image = "DEFAULT";
    }
    else if (acceptKeyword("NAMED"))
    {
      g.image = "NAMED";
    }
    else
    {
      expectKeyword("ALL");
      g.image = "ALL";
    }
    return g;
  }

  private SimpleNode graphOrDefault() throws ParseException
  {
    if (acceptKeyword("DEFAULT"))
    {
      SimpleNode g = new SimpleNode(this, JJTGRAPHREF);
      g.image = "DEFAULT";
      return g;
    }
    // The GRAPH keyword is optional here, so ADD <a> TO <b> and ADD GRAPH <a> TO GRAPH <b> give
    // the same tree.
    acceptKeyword("GRAPH");
    return graphRef("GRAPH");
  }

  private ASTModify modify() throws ParseException
  {
    ASTModify m = new ASTModify(this, JJTMODIFY);
    if (acceptKeyword("WITH"))
    {
      SimpleNode w = new SimpleNode(this, JJTWITHCLAUSE);
      w.addLast(iriAtom());
      m.addLast(w);
    }
    // At least one of DELETE {..} and INSERT {..} must be present, and in that order when both
    // appear.
    boolean any = false;
    if (acceptKeyword("DELETE"))
    {
      SimpleNode d = new SimpleNode(this, JJTDELETECLAUSE);
      quads(d, true);
      m.addLast(d);
      any = true;
    }
    if (acceptKeyword("INSERT"))
    {
      SimpleNode i = new SimpleNode(this, JJTINSERTCLAUSE);
      quads(i, true);
      m.addLast(i);
      any = true;
    }
    if (!any)
    {
      throw error("Expected DELETE or INSERT");
    }
    // Each USING clause becomes its own child, with NAMED recorded in its image.
    while (acceptKeyword("USING"))
    {
      SimpleNode u = new SimpleNode(this, JJTUSINGCLAUSE);
      if (acceptKeyword("NAMED"))
      {
        u.image = "NAMED";
      }
      u.addLast(iriAtom());
      m.addLast(u);
    }
    // Character offset, in the original text, of the token that starts the WHERE clause, taken
    // before whereClause consumes it. Since the WHERE keyword is optional, this may be the offset
    // of the opening brace.
    m.whereOffset = peek().start;
    m.addLast(whereClause());
    return m;
  }

  // ---------------------------------------------------------------- expressions

  private boolean startsConstraint()
  {
    // Tells whether a FILTER, HAVING, ORDER BY or GROUP BY item can start here: a bracketed
    // expression, an IRI or function call, or a known built-in, aggregate, EXISTS or NOT.
    Token t = peek();
    if (t.is("(") || t.kind == Kind.IRIREF || t.kind == Kind.PNAME)
    {
      return true;
    }
    if (t.kind == Kind.KEYWORD)
    {
      String kw = t.image.toUpperCase(Locale.ENGLISH);
      return isBuiltIn(kw) || isAggregate(kw) || kw.equals("EXISTS") || kw.equals("NOT");
    }
    return false;
  }

  private SimpleNode constraint() throws ParseException
  {
    if (peek().is("("))
    {
      return brackettedExpression();
    }
    if (peek().kind == Kind.IRIREF || peek().kind == Kind.PNAME)
    {
      // An IRI not followed by '(' comes back from iriOrFunction as a bare IRI atom.
      return iriOrFunction();
    }
    return builtInCall();
  }

  /**
   * No node is made for the parentheses; the inner expression is returned.
   */
  private SimpleNode brackettedExpression() throws ParseException
  {
    expectPunct("(");
    SimpleNode e = expression();
    expectPunct(")");
    return e;
  }

  /**
   * Precedence, from loosest to tightest, is ||, &&, relational, + and -, * and /, then unary.
   * Each level returns its operand unchanged when its operator is absent, so a plain ?x yields
   * just the variable atom.
   */
  private SimpleNode expression() throws ParseException
  {
    SimpleNode first = conditionalAnd();
    if (!peek().is("||"))
    {
      return first;
    }
    // Operands of || are flattened into one node, so a || b || c gives one ConditionalOrExpression
    // with three children.
    SimpleNode or = new SimpleNode(this, JJTCONDITIONALOREXPRESSION);
    or.addLast(first);
    while (acceptPunct("||"))
    {
      or.addLast(conditionalAnd());
    }
    return or;
  }

  private SimpleNode conditionalAnd() throws ParseException
  {
    SimpleNode first = relational();
    if (!peek().is("&&"))
    {
      return first;
    }
    SimpleNode and = new SimpleNode(this, JJTCONDITIONALANDEXPRESSION);
    and.addLast(first);
    while (acceptPunct("&&"))
    {
      and.addLast(relational());
    }
    return and;
  }

  private SimpleNode relational() throws ParseException
  {
    SimpleNode left = additive();
    Token t = peek();
    String op = null;
    // At most one comparison is taken at this level, so a < b < c stops before the second '<'.
    if (t.is("=") || t.is("!=") || t.is("<") || t.is(">") || t.is("<=") || t.is(">="))
    {
      op = next().image;
      SimpleNode rel = new SimpleNode(this, JJTRELATIONALEXPRESSION);
      rel.image = op;
      rel.addLast(left);
      rel.addLast(additive());
      return rel;
    }
    // NOT IN needs lookahead so that NOT on its own, as in NOT EXISTS, is not taken here. An empty
    // list, IN (), is allowed.
    if (isKeyword("IN") || (isKeyword("NOT") && peek(1).kind == Kind.KEYWORD && peek(1).image.equalsIgnoreCase("IN")))
    {
      op = acceptKeyword("NOT") ? "NOT IN" : "IN";
      expectKeyword("IN");
      SimpleNode rel = new SimpleNode(this, JJTRELATIONALEXPRESSION);
      rel.image = op;
      rel.addLast(left);
      SimpleNode list = new SimpleNode(this, JJTEXPRESSIONLIST);
      expectPunct("(");
      if (!peek().is(")"))
      {
        do
        {
          list.addLast(expression());
        }
        while (acceptPunct(","));
      }
      expectPunct(")");
      rel.addLast(list);
      return rel;
    }
    return left;
  }

  private SimpleNode additive() throws ParseException
  {
    SimpleNode left = multiplicative();
    // + and - build left-nested nodes with the operator as image, so 1 - 2 - 3 gives
    // Additive(Additive(1, 2), 3).
    while (peek().is("+") || peek().is("-"))
    {
      SimpleNode add = new SimpleNode(this, JJTADDITIVEEXPRESSION);
      add.image = next().image;
      add.addLast(left);
      add.addLast(multiplicative());
      left = add;
    }
    return left;
  }

  private SimpleNode multiplicative() throws ParseException
  {
    SimpleNode left = unary();
    while (peek().is("*") || peek().is("/"))
    {
      SimpleNode mul = new SimpleNode(this, JJTMULTIPLICATIVEEXPRESSION);
      mul.image = next().image;
      mul.addLast(left);
      mul.addLast(unary());
      left = mul;
    }
    return left;
  }

  private SimpleNode unary() throws ParseException
  {
    Token t = peek();
    if (t.is("!") || t.is("+") || t.is("-"))
    {
      next();
      // A sign directly before a number becomes part of a numeric literal, not a unary node: -5 is
      // the literal -5, while -?x is a UnaryExpression '-' over ?x.
      if (t.is("-") && isNumber(peek()))
      {
        return numericLiteral("-");
      }
      if (t.is("+") && isNumber(peek()))
      {
        return numericLiteral("");
      }
      SimpleNode u = new SimpleNode(this, JJTUNARYEXPRESSION);
      u.image = t.image;
      u.addLast(primary());
      return u;
    }
    return primary();
  }

  private SimpleNode primary() throws ParseException
  {
    Token t = peek();
    switch (t.kind)
    {
      case PUNCT:
        if (t.is("("))
        {
          return brackettedExpression();
        }
        break;
      case VAR:
        return var();
      case QMARK:
        // A standalone '?' in an expression is a bind marker.
        return oraBindVar();
      case IRIREF:
      case PNAME:
        return iriOrFunction();
      case STRING:
      case INTEGER:
      case DECIMAL:
      case DOUBLE:
        return literal();
      case KEYWORD:
        // Any other keyword is taken as a built-in call; builtInCall rejects names it does not
        // know.
        if (t.image.equals("true") || t.image.equals("false"))
        {
          return literal();
        }
        return builtInCall();
      default:
        break;
    }
    throw error("Expected an expression");
  }

  private SimpleNode iriOrFunction() throws ParseException
  {
    // An IRI followed by '(' is a function call. The IRI is the first child and the arguments
    // follow, with DISTINCT kept in the image.
    ASTTripleAtom iri = iriAtom();
    if (!peek().is("("))
    {
      return iri;
    }
    next();
    SimpleNode f = new SimpleNode(this, JJTFUNCTIONCALL);
    f.addLast(iri);
    if (acceptKeyword("DISTINCT"))
    {
      f.image = "DISTINCT";
    }
    if (!peek().is(")"))
    {
      do
      {
        f.addLast(expression());
      }
      while (acceptPunct(","));
    }
    expectPunct(")");
    return f;
  }

  private SimpleNode builtInCall() throws ParseException
  {
    // The name is upper-cased before the lookups, so count(...) and COUNT(...) both give an
    // aggregate named COUNT.
    Token t = next();
    String name = t.image.toUpperCase(Locale.ENGLISH);
    if (isAggregate(name))
    {
      return aggregate(name);
    }
    if (name.equals("NOT"))
    {
      expectKeyword("EXISTS");
      name = "NOT EXISTS";
    }
    ASTBuiltInCall call = new ASTBuiltInCall(this, JJTBUILTINCALL);
    call.name = name;
    // EXISTS and NOT EXISTS take a group pattern, not parenthesised arguments.
    if (name.equals("EXISTS") || name.equals("NOT EXISTS"))
    {
      call.addLast(groupGraphPattern());
      return call;
    }
    if (!isBuiltIn(name))
    {
      // Steps back so the error is reported at the unknown name rather than at the token after it.
      pos--;
      throw error("Unknown function " + t.image);
    }
    // BNODE() with no argument returns the call with no children; BNODE(expr) goes on to the
    // general argument loop.
    if (name.equals("BNODE") && peek().is("(") && peek(1).is(")"))
    {
      next();
      next();
      return call;
    }
    // Argument counts are not checked here; any number of comma-separated expressions is accepted,
    // including none.
    expectPunct("(");
    if (!peek().is(")"))
    {
      do
      {
        call.addLast(expression());
      }
      while (acceptPunct(","));
    }
    expectPunct(")");
    return call;
  }

  private SimpleNode aggregate(String name) throws ParseException
  {
    ASTAggregate agg = new ASTAggregate(this, JJTAGGREGATE);
    agg.name = name;
    expectPunct("(");
    // DISTINCT is recorded in a field rather than in the image.
    if (acceptKeyword("DISTINCT"))
    {
      agg.distinct = "DISTINCT";
    }
    // COUNT(*) and COUNT(DISTINCT *) have no child expression.
    if (name.equals("COUNT") && acceptPunct("*"))
    {
      expectPunct(")");
      return agg;
    }
    agg.addLast(expression());
    // Only GROUP_CONCAT takes "; SEPARATOR = string", and the separator is kept as the unescaped
    // string value.
    if (name.equals("GROUP_CONCAT") && acceptPunct(";"))
    {
      expectKeyword("SEPARATOR");
      expectPunct("=");
      agg.separator = expect(Kind.STRING).image;
    }
    expectPunct(")");
    return agg;
  }

  /**
   * Linear scan with an exact match, so the name must already be upper-case.
   */
  private static boolean isBuiltIn(String name)
  {
    for (String b : BUILT_INS)
    {
      if (b.equals(name))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isAggregate(String name)
  {
    for (String a : AGGREGATES)
    {
      if (a.equals(name))
      {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- terms

  private ASTTripleAtom var() throws ParseException
  {
    // Variable atoms have type 0 and the name without its ? or $ sign, so ?x and $x give the same
    // name.
    Token t = expect(Kind.VAR);
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    a.type = 0;
    a.name = t.image;
    return a;
  }

  private ASTTripleAtom oraBindVar() throws ParseException
  {
    expect(Kind.QMARK);
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    // Type 10 marks a positional bind marker. Its bindId is its 1-based position among the markers
    // in the text, so the third '?' seen gets 3.
    a.type = 10;
    a.bindId = ++oraBindCount;
    a.name = "?";
    return a;
  }

  private ASTTripleAtom anon()
  {
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    // Generated labels run _:anon1, _:anon2 and so on. Type 11 is shared with labelled blank nodes
    // from varOrTerm.
    a.type = 11;
    a.name = "_:anon" + (++anonCount);
    return a;
  }

  private SimpleNode varOrIri() throws ParseException
  {
    if (peek().kind == Kind.VAR)
    {
      return var();
    }
    return iriAtom();
  }

  private SimpleNode varOrTerm() throws ParseException
  {
    Token t = peek();
    switch (t.kind)
    {
      case VAR:
        return var();
      case QMARK:
        return oraBindVar();
      case IRIREF:
      case PNAME:
        return iriAtom();
      case BNODE:
      {
        next();
        ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
        a.type = 11;
        // A labelled blank node keeps its label, with _: put back in front.
        a.name = "_:" + t.image;
        return a;
      }
      case PUNCT:
        if (t.is("[") && peek(1).is("]"))
        {
          next();
          next();
          return anon();
        }
        if (t.is("(") && peek(1).is(")"))
        {
          next();
          next();
          // The empty collection () becomes the nil IRI.
          return iriAtom(RDF_NS + "nil");
        }
        if ((t.is("-") || t.is("+")) && isNumber(peek(1)))
        {
          next();
          return numericLiteral(t.is("-") ? "-" : "");
        }
        break;
      default:
        // Any other token kind, including keywords, is handed to literal, which throws unless the
        // token is a literal.
        return literal();
    }
    throw error("Expected an RDF term or a variable");
  }

  private ASTTripleAtom literal() throws ParseException
  {
    Token t = peek();
    if (isNumber(t))
    {
      return numericLiteral("");
    }
    if (t.kind == Kind.KEYWORD && (t.image.equals("true") || t.image.equals("false")))
    {
      next();
      ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
      // Literal type codes: 6 for boolean, 5 for numeric, 3 for language-tagged, 4 for datatyped
      // and 2 for a plain string. Numeric and boolean literals also carry their XSD datatype in
      // litType.
      a.type = 6;
      a.name = t.image;
      a.litType = XSD_NS + "boolean";
      return a;
    }
    Token s = expect(Kind.STRING);
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    a.name = s.image;
    // A language tag must be the very next token after the string; its text excludes the @.
    if (peek().kind == Kind.LANGTAG)
    {
      a.type = 3;
      a.litLang = next().image;
    }
    else if (acceptPunct("^^"))
    {
      a.type = 4;
      // The datatype may be an IRI or a prefixed name, and it is expanded like any other IRI.
      a.litType = iri();
    }
    else
    {
      a.type = 2;
    }
    return a;
  }

  private ASTTripleAtom numericLiteral(String sign) throws ParseException
  {
    Token t = next();
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    a.type = 5;
    a.name = sign + t.image;
    // The datatype follows the token kind: 12 gives integer, 1.5 gives decimal, and 1e3 or 1.5E-2
    // gives double. Any sign is put in front of the token text, so "-" with 5 gives -5.
    a.litType = XSD_NS + (t.kind == Kind.INTEGER ? "integer" : t.kind == Kind.DECIMAL ? "decimal" : "double");
    return a;
  }

  private static boolean isNumber(Token t)
  {
    return t.kind == Kind.INTEGER || t.kind == Kind.DECIMAL || t.kind == Kind.DOUBLE;
  }

  private ASTTripleAtom iriAtom() throws ParseException
  {
    return iriAtom(iri());
  }

  private ASTTripleAtom iriAtom(String iri)
  {
    ASTTripleAtom a = new ASTTripleAtom(this, JJTTRIPLEATOM);
    a.type = 1;
    a.name = iri;
    return a;
  }

  private String iri() throws ParseException
  {
    // The token is consumed first, and pos steps back on failure so error() points at it.
    Token t = next();
    if (t.kind == Kind.IRIREF)
    {
      return iriRef(t.image);
    }
    if (t.kind == Kind.PNAME)
    {
      String ns = prefixes.get(t.prefix);
      if (ns == null)
      {
        pos--;
        throw error("Unresolved prefixed name " + t.image);
      }
      // Prefixed names are expanded by plain concatenation, without base resolution: with ex bound
      // to a namespace ending in '#', ex:a gives that namespace followed by a.
      return ns + t.local;
    }
    pos--;
    throw error("Expected an IRI");
  }

  private String iriRef(String iri) throws ParseException
  {
    // Without a base, the IRI is kept as written, relative or not.
    if (base == null)
    {
      return iri;
    }
    try
    {
      URI u = new URI(iri);
      if (u.isAbsolute())
      {
        return iri;
      }
      // A relative reference is resolved with java.net.URI; against a base whose path is /x/y, the
      // reference b/c resolves to the path /x/b/c.
      return new URI(base).resolve(u).toString();
    }
    catch (URISyntaxException e)
    {
      // An IRI or base that java.net.URI cannot parse leaves the IRI unchanged instead of failing
      // the parse.
      return iri;
    }
  }

  // ---------------------------------------------------------------- token access

  private Token peek()
  {
    // Stays within the list because the tokens always end with EOF and next never moves past it.
    return tokens.get(pos);
  }

  private Token peek(int ahead)
  {
    // Lookahead past the end is clamped to the final EOF token, so peek(1) on the last token
    // returns EOF instead of failing.
    int i = Math.min(pos + ahead, tokens.size() - 1);
    return tokens.get(i);
  }

  private Token next()
  {
    Token t = tokens.get(pos);
    // The cursor stops on EOF, so repeated next calls at the end keep returning EOF.
    if (t.kind != Kind.EOF)
    {
      pos++;
    }
    return t;
  }

  private Token expect(Kind kind) throws ParseException
  {
    if (peek().kind != kind)
    {
      throw error("Expected " + kind.description);
    }
    return next();
  }

  private boolean isKeyword(String kw)
  {
    Token t = peek();
    // Matches whatever the case. The lexer gives 'a', true, false and every other bare name as
    // KEYWORD.
    return t.kind == Kind.KEYWORD && t.image.equalsIgnoreCase(kw);
  }

  private boolean acceptKeyword(String kw)
  {
    if (isKeyword(kw))
    {
      next();
      return true;
    }
    return false;
  }

  private void expectKeyword(String kw) throws ParseException
  {
    if (!acceptKeyword(kw))
    {
      throw error("Expected " + kw);
    }
  }

  private boolean acceptPunct(String p)
  {
    if (peek().is(p))
    {
      next();
      return true;
    }
    return false;
  }

  private void expectPunct(String p) throws ParseException
  {
    if (!acceptPunct(p))
    {
      throw error("Expected \"" + p + "\"");
    }
  }

  private ParseException error(String message)
  {
    Token t = peek();
    int line = 1;
    int col = 1;
    for (int i = 0; i < t.start && i < text.length(); i++)
    {
      if (text.charAt(i) == '\n')
      {
        line++;
        col = 1;
      }
      else
      {
        col++;
      }
    }
    // Reports the token's raw source text in quotes, or <EOF> at the end.
    String found = t.kind == Kind.EOF ? "<EOF>" : "\"" + t.source + "\"";
    return new ParseException(message + ": encountered " + found + " at line " + line + ", column " + col);
  }

  // ---------------------------------------------------------------- lexer

  private enum Kind
  {
    /**
     * Each kind carries the phrase that expect() puts in its error message.
     */
    IRIREF("an IRI"), PNAME("a prefixed name"), BNODE("a blank node"), VAR("a variable"), LANGTAG("a language tag"),
    INTEGER("an integer"), DECIMAL("a decimal"), DOUBLE("a double"), STRING("a string"), KEYWORD("a keyword"),
    PUNCT("a symbol"), QMARK("a bind marker"), EOF("end of text");

    final String description;

    Kind(String description)
    {
      this.description = description;
    }
  }

  /**
   * One lexed unit; its kind decides which fields are set, and prefix and local are set only for
   * PNAME.
   */
  private static final class Token
  {
    Kind kind;
    /**
     * The value: IRI content, unescaped string, variable name, number, keyword or symbol.
     */
    String image;
    /**
     * For PNAME, the label before the colon.
     */
    String prefix;
    /**
     * For PNAME, the part after the colon, with backslash escapes removed and %XX sequences kept
     * as written.
     */
    String local;
    /**
     * The exact text the token was read from, used in error messages.
     */
    String source;
    /**
     * Character offset of the token in the text; used by error() and by modify for whereOffset.
     */
    int start;
    /**
     * True when whitespace or a # comment comes before the token, or when it starts the text;
     * pathElt uses it to read ex:p? as a modifier.
     */
    boolean spaceBefore;
    /**
     * Trimmed text of the last # comment before this token; only the most recent comment in a run
     * of whitespace and comments is kept.
     */
    String comment;

    /**
     * True only for a punctuation token with exactly that symbol; a keyword with the same text
     * never matches.
     */
    boolean is(String punct)
    {
      return kind == Kind.PUNCT && image.equals(punct);
    }
  }

  /**
   * Two-character symbols come before single ones, so the first startsWith match is the longest:
   * ^^ rather than ^, != rather than !, <= rather than <.
   */
  private static final String[] PUNCTS = {
    "^^", "&&", "||", "!=", "<=", ">=", "{", "}", "(", ")", "[", "]", ";", ",", ".", "=", "<", ">", "!",
    "+", "-", "*", "/", "^", "|"
  };

  /**
   * Splits the text into tokens in one pass. i is the read offset shared by all its methods, each
   * of which leaves i just past what it consumed.
   */
  private static final class Lexer
  {
    private final String s;
    private int i;

    Lexer(String s)
    {
      this.s = s;
    }

    List<Token> tokenize()
    {
      List<Token> out = new ArrayList<Token>();
      String comment = null;
      while (true)
      {
        // Whitespace and # comments before a token are skipped here, not in read, so each token's
        // start is its first real character.
        boolean space = false;
        while (i < s.length())
        {
          char c = s.charAt(i);
          if (Character.isWhitespace(c))
          {
            space = true;
            i++;
          }
          else if (c == '#')
          {
            // A comment runs to the end of the line, or to the end of the text when no newline
            // follows.
            int end = s.indexOf('\n', i);
            if (end < 0)
            {
              end = s.length();
            }
            comment = s.substring(i + 1, end).trim();
            space = true;
            i = end;
          }
          else
          {
            break;
          }
        }
        Token t = new Token();
        t.start = i;
        // The first token always counts as preceded by space.
        t.spaceBefore = space || i == 0;
        t.comment = comment;
        // A comment attaches only to the token right after it.
        comment = null;
        // The list ends in exactly one EOF token, whose start is the text length, and tokenize
        // returns right after adding it.
        if (i >= s.length())
        {
          t.kind = Kind.EOF;
          t.image = "";
          t.source = "";
          out.add(t);
          return out;
        }
        read(t);
        t.source = s.substring(t.start, i);
        out.add(t);
      }
    }

    private TokenMgrError lexError(String what)
    {
      return new TokenMgrError("Lexical error at offset " + i + ": " + what);
    }

    private void read(Token t)
    {
      char c = s.charAt(i);
      // '<' starts an IRI only when '>' closes it before any space, control character or forbidden
      // symbol. Otherwise, as in ?a < 3, it falls through and is read as the less-than symbol.
      if (c == '<')
      {
        int j = i + 1;
        while (j < s.length())
        {
          char d = s.charAt(j);
          if (d == '>' || d <= 0x20 || "<\"{}|^`".indexOf(d) >= 0)
          {
            break;
          }
          j++;
        }
        if (j < s.length() && s.charAt(j) == '>')
        {
          t.kind = Kind.IRIREF;
          t.image = unescapeUnicode(s.substring(i + 1, j));
          if (t.image.chars().anyMatch(d -> d <= 0x20 || "<>\"{}|^`".indexOf(d) >= 0))
          {
            throw lexError("invalid character in IRI");
          }
          i = j + 1;
          return;
        }
      }
      // ? or $ followed by name characters is a variable. A ? with none after it is a bind marker,
      // while a lone $ is an error.
      if (c == '?' || c == '$')
      {
        int j = i + 1;
        while (j < s.length() && isVarChar(s.charAt(j)))
        {
          j++;
        }
        if (j > i + 1)
        {
          t.kind = Kind.VAR;
          t.image = s.substring(i + 1, j);
          i = j;
          return;
        }
        if (c == '?')
        {
          t.kind = Kind.QMARK;
          t.image = "?";
          i++;
          return;
        }
        throw lexError("unexpected '$'");
      }
      // Blank node labels may contain dots but not end with one, so _:b1. gives the label b1 and
      // leaves the '.' as punctuation.
      if (c == '_' && i + 1 < s.length() && s.charAt(i + 1) == ':')
      {
        int j = i + 2;
        while (j < s.length() && (isNameChar(s.charAt(j)) || s.charAt(j) == '.'))
        {
          j++;
        }
        while (j > i + 2 && s.charAt(j - 1) == '.')
        {
          j--;
        }
        t.kind = Kind.BNODE;
        t.image = s.substring(i + 2, j);
        i = j;
        return;
      }
      // A language tag is the letters, digits and hyphens after @, without the @; an @ with none
      // of them gives an empty tag.
      if (c == '@')
      {
        int j = i + 1;
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '-'))
        {
          j++;
        }
        t.kind = Kind.LANGTAG;
        t.image = s.substring(i + 1, j);
        i = j;
        return;
      }
      if (c == '"' || c == '\'')
      {
        t.kind = Kind.STRING;
        t.image = readString(c);
        return;
      }
      // A leading '.' followed by a digit starts a number, so .5 is a decimal. A sign is never
      // part of the number token.
      if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
      {
        readNumber(t);
        return;
      }
      // A run of name characters, with trailing dots dropped, becomes a PNAME if a colon follows
      // directly and a KEYWORD otherwise. A leading ':' gives an empty run, so :a is a PNAME with
      // an empty prefix.
      if (c == ':' || Character.isLetter(c) || c == '_')
      {
        int j = i;
        while (j < s.length() && (isNameChar(s.charAt(j)) || s.charAt(j) == '.'))
        {
          j++;
        }
        while (j > i && s.charAt(j - 1) == '.')
        {
          j--;
        }
        if (j < s.length() && s.charAt(j) == ':')
        {
          t.kind = Kind.PNAME;
          t.prefix = s.substring(i, j);
          i = j + 1;
          t.local = readLocal();
          t.image = t.prefix + ":" + t.local;
          return;
        }
        t.kind = Kind.KEYWORD;
        t.image = s.substring(i, j);
        i = j;
        return;
      }
      for (String p : PUNCTS)
      {
        if (s.startsWith(p, i))
        {
          t.kind = Kind.PUNCT;
          t.image = p;
          i += p.length();
          return;
        }
      }
      // A character that begins no token raises TokenMgrError rather than ParseException.
      throw lexError("unexpected character '" + c + "'");
    }

    /**
     * Reads the local part of a prefixed name, which may contain colons, inner dots, %XX sequences
     * and backslash escapes, and gives trailing dots back to the input. Reading ex:a.b. yields a.b
     * and moves i back one, so the final '.' ends the triple.
     */
    private String readLocal()
    {
      StringBuilder sb = new StringBuilder();
      int lastGood = 0;
      while (i < s.length())
      {
        char c = s.charAt(i);
        if (isNameChar(c) || c == ':')
        {
          sb.append(c);
          i++;
          lastGood = sb.length();
        }
        else if (c == '.')
        {
          sb.append(c);
          i++;
        }
        else if (c == '%' && i + 2 < s.length())
        {
          // A % sequence is kept encoded, as the three characters written.
          sb.append(s, i, i + 3);
          i += 3;
          lastGood = sb.length();
        }
        else if (c == '\\' && i + 1 < s.length())
        {
          // A backslash escape keeps only the escaped character, so ex:a\-b gives the local part
          // a-b.
          sb.append(s.charAt(i + 1));
          i += 2;
          lastGood = sb.length();
        }
        else
        {
          break;
        }
      }
      // Moves i back over the characters appended after lastGood, which can only be dots, one
      // input character each.
      i -= sb.length() - lastGood;
      return sb.substring(0, lastGood);
    }

    private void readNumber(Token t)
    {
      // Leading digits give an INTEGER. A dot is taken only when a digit follows it, so in 3. the
      // dot is left to end the triple.
      int j = i;
      while (j < s.length() && Character.isDigit(s.charAt(j)))
      {
        j++;
      }
      t.kind = Kind.INTEGER;
      if (j < s.length() - 1 && s.charAt(j) == '.' && Character.isDigit(s.charAt(j + 1)))
      {
        j++;
        while (j < s.length() && Character.isDigit(s.charAt(j)))
        {
          j++;
        }
        t.kind = Kind.DECIMAL;
      }
      // An exponent makes a DOUBLE only when digits follow the e and its optional sign; with 1e
      // alone the number stays 1 and the e starts the next token.
      if (j < s.length() && (s.charAt(j) == 'e' || s.charAt(j) == 'E'))
      {
        int k = j + 1;
        if (k < s.length() && (s.charAt(k) == '+' || s.charAt(k) == '-'))
        {
          k++;
        }
        if (k < s.length() && Character.isDigit(s.charAt(k)))
        {
          while (k < s.length() && Character.isDigit(s.charAt(k)))
          {
            k++;
          }
          j = k;
          t.kind = Kind.DOUBLE;
        }
      }
      // The image keeps the digits exactly as written, so 007 stays 007.
      t.image = s.substring(i, j);
      i = j;
    }

    private String readString(char q)
    {
      // Three quote marks start a long string, which may span lines and ends only at three
      // matching quotes; a single quote mark starts a short string that must end on its own line.
      boolean isLong = s.startsWith("" + q + q + q, i);
      i += isLong ? 3 : 1;
      StringBuilder sb = new StringBuilder();
      while (true)
      {
        if (i >= s.length())
        {
          throw lexError("unterminated string");
        }
        char c = s.charAt(i);
        if (isLong ? s.startsWith("" + q + q + q, i) : c == q)
        {
          i += isLong ? 3 : 1;
          return sb.toString();
        }
        if (!isLong && (c == '\n' || c == '\r'))
        {
          throw lexError("line end in string");
        }
        // Escapes are decoded into the image, so the token value is the string content without its
        // quotes or escapes.
        if (c == '\\')
        {
          if (i + 1 >= s.length())
          {
            throw lexError("unterminated escape");
          }
          char e = s.charAt(i + 1);
          i += 2;
          switch (e)
          {
            case 't':
              sb.append('\t');
              break;
            case 'b':
              sb.append('\b');
              break;
            case 'n':
              sb.append('\n');
              break;
            case 'r':
              sb.append('\r');
              break;
            case 'f':
              sb.append('\f');
              break;
            case '"':
            case '\'':
            case '\\':
              sb.append(e);
              break;
            case 'u':
            case 'U':
            {
              int len = e == 'u' ? 4 : 8;
              if (i + len > s.length())
              {
                throw lexError("bad unicode escape");
              }
              sb.appendCodePoint(Integer.parseInt(s.substring(i, i + len), 16));
              i += len;
              break;
            }
            default:
              throw lexError("bad escape \\" + e);
          }
          continue;
        }
        sb.append(c);
        i++;
      }
    }

    private static String unescapeUnicode(String v)
    {
      if (v.indexOf('\\') < 0)
      {
        return v;
      }
      StringBuilder sb = new StringBuilder();
      for (int k = 0; k < v.length(); k++)
      {
        char c = v.charAt(k);
        if (c == '\\' && k + 1 < v.length() && (v.charAt(k + 1) == 'u' || v.charAt(k + 1) == 'U'))
        {
          int len = v.charAt(k + 1) == 'u' ? 4 : 8;
          sb.appendCodePoint(Integer.parseInt(v.substring(k + 2, k + 2 + len), 16));
          k += 1 + len;
        }
        else
        {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    private static boolean isVarChar(char c)
    {
      // Variable names allow letters, digits, underscore and middle dot, but not hyphen or dot.
      return Character.isLetterOrDigit(c) || c == '_' || c == '\u00B7';
    }

    private static boolean isNameChar(char c)
    {
      // Adds hyphen to the variable characters, for prefixes, local parts and blank node labels;
      // callers handle dots because a name cannot end with one.
      return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '\u00B7';
    }
  }
}
