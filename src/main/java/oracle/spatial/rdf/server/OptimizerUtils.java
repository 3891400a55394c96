package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Tree helpers shared by the SPARQL rewrites: searching for node kinds and variables, and building
 * the sub-selects the rewrites put into the tree.
 */
public class OptimizerUtils implements sparqlParseTreeConstants
{
  /**
   * Prefix of the variables that stand for the blank nodes of a template.
   */
  public static final String BN_VAR_PFX = "BN$";

  private OptimizerUtils()
  {
  }

  /**
   * Searches the whole subtree, the node itself included, and does not stop at sub-selects or
   * EXISTS, unlike containsAggregate.
   */
  public static boolean containsNodeType(Node n, int type)
  {
    if (((SimpleNode) n).id == type)
    {
      return true;
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      if (containsNodeType(n.jjtGetChild(i), type))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the expression holds an aggregate of its own; aggregates of nested sub-selects do
   * not count.
   */
  public static boolean containsAggregate(Node n)
  {
    SimpleNode sn = (SimpleNode) n;
    if (sn.id == JJTAGGREGATE || sn.id == JJTCUSTOMAGGREGATE)
    {
      return true;
    }
    // A sub-select or EXISTS is evaluated on its own, so its aggregates belong to it, not to this
    // expression.
    if (sn.id == JJTSELECTQUERY || isExistsNode(sn))
    {
      return false;
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      if (containsAggregate(n.jjtGetChild(i)))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Names match exactly and case-sensitively, anywhere in the subtree.
   */
  public static boolean containsBuiltIn(Node n, String[] names)
  {
    SimpleNode sn = (SimpleNode) n;
    if (sn.id == JJTBUILTINCALL)
    {
      for (String name : names)
      {
        if (name.equals(((ASTBuiltInCall) sn).name))
        {
          return true;
        }
      }
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      if (containsBuiltIn(n.jjtGetChild(i), names))
      {
        return true;
      }
    }
    return false;
  }

  public static List<SimpleNode> collectNodesOfType(Node n, int[] types)
  {
    List<SimpleNode> result = new ArrayList<SimpleNode>();
    collectNodesOfType(n, types, result);
    return result;
  }

  /**
   * A matching node is collected and its children are not searched, so a match nested inside
   * another match is never returned.
   */
  private static void collectNodesOfType(Node n, int[] types, List<SimpleNode> result)
  {
    SimpleNode sn = (SimpleNode) n;
    for (int t : types)
    {
      if (sn.id == t)
      {
        result.add(sn);
        return;
      }
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
    {
      collectNodesOfType(n.jjtGetChild(i), types, result);
    }
  }

  /**
   * Aggregates named by IRI. The list returned may be added to.
   */
  public static List<SimpleNode> collectUserDefinedAndSpatialAggregates(Node n)
  {
    return collectNodesOfType(n, new int[] { JJTCUSTOMAGGREGATE });
  }

  /**
   * The variable atoms (type 0) of the subtree, in tree order.
   */
  public static List<ASTTripleAtom> collectAllVariables(Node n)
  {
    List<ASTTripleAtom> vars = new ArrayList<ASTTripleAtom>();
    for (SimpleNode a : collectNodesOfType(n, new int[] { JJTTRIPLEATOM }))
    {
      if (((ASTTripleAtom) a).type == 0)
      {
        vars.add((ASTTripleAtom) a);
      }
    }
    return vars;
  }

  /**
   * One blank node atom per distinct label in the subtree.
   */
  public static List<Node> collectBNVars(Node n)
  {
    List<Node> result = new ArrayList<Node>();
    Set<String> seen = new HashSet<String>();
    for (SimpleNode a : collectNodesOfType(n, new int[] { JJTTRIPLEATOM }))
    {
      ASTTripleAtom atom = (ASTTripleAtom) a;
      // Type 11 marks a blank node atom; seen.add is false for a repeated label, so only its first
      // occurrence is kept.
      if (atom.type == 11 && seen.add(atom.name))
      {
        result.add(atom);
      }
    }
    return result;
  }

  public static boolean hasBNVar(Node n)
  {
    return !collectBNVars(n).isEmpty();
  }

  /**
   * The names of the variables that carry the values of the given blank nodes.
   */
  public static List<String> buildBNListFromBNVars(List<?> bnVars)
  {
    List<String> names = new ArrayList<String>();
    for (Object o : bnVars)
    {
      // Every entry must be an ASTTripleAtom, or the cast throws ClassCastException.
      names.add(bnVarName(((ASTTripleAtom) o).name));
    }
    return names;
  }

  /**
   * The variable for a blank node label: "_:b1" gives "BN$b1".
   */
  public static String bnVarName(String bnLabel)
  {
    // Characters outside [A-Za-z0-9_] become '_': "_:b-1" gives "BN$b_1", and so does "_:b.1".
    String label = bnLabel.startsWith("_:") ? bnLabel.substring(2) : bnLabel;
    return BN_VAR_PFX + label.replaceAll("[^A-Za-z0-9_]", "_");
  }

  /**
   * Only strict ancestors are checked, not the node itself.
   */
  public static boolean hasAncestorType(Node n, int type)
  {
    Node parent = n.jjtGetParent();
    while (parent != null)
    {
      if (((SimpleNode) parent).id == type)
      {
        return true;
      }
      parent = parent.jjtGetParent();
    }
    return false;
  }

  public static boolean isExistsNode(SimpleNode n)
  {
    // NOT EXISTS is held as one name with a single space.
    return n.id == JJTBUILTINCALL && ("EXISTS".equals(((ASTBuiltInCall) n).name) || "NOT EXISTS".equals(((ASTBuiltInCall) n).name));
  }

  /**
   * A pattern holding a single FILTER.
   */
  public static boolean isGPNTFilter(Node n)
  {
    return ((SimpleNode) n).id == JJTGRAPHPATTERNNOTTRIPLES && n.jjtGetNumChildren() == 1
        && ((SimpleNode) n.jjtGetChild(0)).id == JJTFILTER;
  }

  /**
   * A triples block whose predicate is a path element carrying an EFILTER.
   */
  public static boolean isRewritableEFilterTB(Node n)
  {
    SimpleNode sn = (SimpleNode) n;
    // At least three children are needed so that child 1, the predicate, can be read.
    if (sn.id != JJTTRIPLESBLOCK || sn.jjtGetNumChildren() < 3)
    {
      return false;
    }
    SimpleNode pred = (SimpleNode) sn.jjtGetChild(1);
    return (pred.id == JJTPATHELT || pred.id == JJTVERB) && pred.jjtGetNumChildren() == 2
        && ((SimpleNode) pred.jjtGetChild(1)).id == JJTEFILTER;
  }

  /**
   * The names, upper-cased, of the variables a node makes visible: the projection of a select,
   * otherwise the variables in scope of the pattern.
   */
  public static Set<String> collectVisibleVarNames(SimpleNode n)
  {
    if (n.id == JJTSELECTQUERY)
    {
      // Both branches copy, so callers may change the set without touching the tree.
      return new LinkedHashSet<String>(projectedVarNames((ASTSelectQuery) n).keySet());
    }
    return new LinkedHashSet<String>(collectInScopeVarNames(n).keySet());
  }

  /**
   * The variables in scope of a pattern, as upper-cased name to name as written, in order of
   * appearance. Variables used only in FILTER, MINUS or an expression are not in scope; those of a
   * sub-select are its projection.
   */
  public static Map<String, String> collectInScopeVarNames(Node n)
  {
    Map<String, String> vars = new LinkedHashMap<String, String>();
    collectInScope(n, vars);
    return vars;
  }

  private static void collectInScope(Node n, Map<String, String> vars)
  {
    SimpleNode sn = (SimpleNode) n;
    switch (sn.id)
    {
      case JJTTRIPLEATOM:
      {
        ASTTripleAtom a = (ASTTripleAtom) sn;
        // Types 0 and 9 count as variables here; an atom with a null name is skipped.
        if ((a.type == 0 || a.type == 9) && a.name != null)
        {
          putVar(vars, a.name);
        }
        return;
      }
      // These constructs only use variables and bind none, so their subtrees are not searched.
      case JJTFILTER:
      case JJTMINUSGRAPHPATTERN:
      case JJTSOLUTIONMODIFIER:
      case JJTBUILTINCALL:
      case JJTFUNCTIONCALL:
      case JJTEFILTER:
        return;
      case JJTBIND:
        // Child 1 is the variable bound; child 0, the expression, binds nothing.
        collectInScope(sn.jjtGetChild(1), vars);
        return;
      case JJTSELECTEXPRESSION:
        collectInScope(sn.jjtGetChild(1), vars);
        return;
      case JJTSELECTQUERY:
        // Only what a sub-select projects is visible outside it.
        for (String name : projectedVarNames((ASTSelectQuery) sn).values())
        {
          putVar(vars, name);
        }
        return;
      default:
        for (int i = 0; i < sn.jjtGetNumChildren(); i++)
        {
          collectInScope(sn.jjtGetChild(i), vars);
        }
    }
  }

  private static void putVar(Map<String, String> vars, String name)
  {
    // Names compare case-insensitively and the first spelling wins: ?x then ?X keeps "x".
    String key = name.toUpperCase();
    if (!vars.containsKey(key))
    {
      vars.put(key, name);
    }
  }

  private static Map<String, String> projectedVarNames(ASTSelectQuery q)
  {
    Map<String, String> vars = new LinkedHashMap<String, String>();
    SimpleNode selClause = null;
    SimpleNode where = null;
    for (int i = 0; i < q.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) q.jjtGetChild(i);
      // Only the first select clause and the first group are used.
      if (c.id == JJTSELECTCLAUSE && selClause == null)
      {
        selClause = c;
      }
      else if (c.id == JJTGROUPGRAPHPATTERN && where == null)
      {
        where = c;
      }
    }
    // No select clause, or an empty one, reads as SELECT *: every variable in scope of the WHERE
    // group.
    if (selClause == null || selClause.jjtGetNumChildren() == 0)
    {
      if (where != null)
      {
        collectInScope(where, vars);
      }
      return vars;
    }
    for (int i = 0; i < selClause.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) selClause.jjtGetChild(i);
      // A select expression projects its new variable, child 1; any other child must itself be the
      // variable atom.
      ASTTripleAtom v = (ASTTripleAtom) (c.id == JJTSELECTEXPRESSION ? c.jjtGetChild(1) : c);
      putVar(vars, v.name);
    }
    return vars;
  }

  /**
   * A select expression (expr AS ?varName); child 1 is the new variable.
   */
  public static SimpleNode buildSelExpr(SimpleNode expr, String varName)
  {
    ASTSelectExpression se = new ASTSelectExpression(JJTSELECTEXPRESSION);
    // Order matters: collectInScope and projectedVarNames read child 1 as the variable.
    se.addLast(expr);
    ASTTripleAtom var = new ASTTripleAtom(JJTTRIPLEATOM);
    var.type = 0;
    var.name = varName;
    se.addLast(var);
    return se;
  }

  /**
   * Builds a sub-select.
   *
   * @param nodeList with wrapInGroup, the patterns of its WHERE group; otherwise the parts of the
   *                 query (WHERE group, solution modifier, VALUES) as they are to follow the select
   *                 clause
   * @param bnList names of variables to project a fresh blank node each, as (BNODE() AS ?name)
   * @param wrapInGroup whether nodeList is to be put in a new group
   * @param groupVars when not null, the grouped variables, which are then the projection;
   *                  otherwise all variables in scope are projected
   */
  public static ASTSelectQuery genSelectQuery(List<Node> nodeList, List<?> bnList, boolean wrapInGroup, Set<String> groupVars)
    throws ParseException
  {
    ASTSelectQuery sq = new ASTSelectQuery(JJTSELECTQUERY);
    ASTSelectClause sc = new ASTSelectClause(JJTSELECTCLAUSE);
    sq.addLast(sc);
    List<SimpleNode> parts = new ArrayList<SimpleNode>();
    if (wrapInGroup)
    {
      ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(JJTGROUPGRAPHPATTERN);
      for (Node n : nodeList)
      {
        int id = ((SimpleNode) n).id;
        // Only triples blocks, other patterns and sub-selects may sit in a group; anything else
        // throws ParseException.
        if (id != JJTTRIPLESBLOCK && id != JJTGRAPHPATTERNNOTTRIPLES && id != JJTSELECTQUERY)
        {
          throw new ParseException("Unexpected " + n + " in a group graph pattern");
        }
        ggp.addLast(n);
      }
      parts.add(ggp);
    }
    else
    {
      for (Node n : nodeList)
      {
        parts.add((SimpleNode) n);
      }
    }
    // Grouped variables, when given, are the whole plain projection; the BNODE expressions below
    // are still added.
    if (groupVars != null)
    {
      for (String v : groupVars)
      {
        sc.addLast(variable(v));
      }
    }
    else if (bnList != null && !bnList.isEmpty())
    {
      for (SimpleNode p : parts)
      {
        if (p.id == JJTGROUPGRAPHPATTERN)
        {
          for (String v : collectInScopeVarNames(p).values())
          {
            sc.addLast(variable(v));
          }
        }
      }
    }
    if (bnList != null)
    {
      for (Object o : bnList)
      {
        // Only String entries become BNODE() expressions; other entries are skipped.
        if (o instanceof String)
        {
          ASTBuiltInCall bnode = new ASTBuiltInCall(JJTBUILTINCALL);
          bnode.name = "BNODE";
          sc.addLast(buildSelExpr(bnode, (String) o));
        }
      }
    }
    // Parts follow the select clause in list order, so the WHERE group must come before the
    // solution modifier and VALUES.
    for (SimpleNode p : parts)
    {
      sq.addLast(p);
    }
    // Runs after all children are attached, so the descriptors see the finished query.
    sq.getselDesc().populateSelDesc(sq, false);
    sq.getsolnMod().populateSolnMod(sq);
    return sq;
  }

  /**
   * SELECT (expr AS ?var) ... for each BIND given, over the group of the patterns given.
   */
  public static ASTSelectQuery genSelectQuery(List<Node> nodeList, List<Node> binds)
  {
    ASTSelectQuery sq = new ASTSelectQuery(JJTSELECTQUERY);
    ASTSelectClause sc = new ASTSelectClause(JJTSELECTCLAUSE);
    sq.addLast(sc);
    for (Node b : binds)
    {
      ASTSelectExpression se = new ASTSelectExpression(JJTSELECTEXPRESSION);
      // A BIND holds its expression as child 0 and its variable as child 1, the order a select
      // expression needs.
      se.addLast(b.jjtGetChild(0));
      se.addLast(b.jjtGetChild(1));
      sc.addLast(se);
    }
    ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(JJTGROUPGRAPHPATTERN);
    for (Node n : nodeList)
    {
      ggp.addLast(n);
    }
    sq.addLast(ggp);
    sq.getselDesc().populateSelDesc(sq, false);
    sq.getsolnMod().populateSolnMod(sq);
    return sq;
  }

  /**
   * SELECT * { { select } patterns... }: the select, nested, joined with the given patterns. The
   * wrapper takes over whether the select was the top one.
   */
  public static ASTSelectQuery genWrapperSelect(ASTSelectQuery select, List<Node> patterns) throws ParseException
  {
    ASTGroupGraphPattern inner = new ASTGroupGraphPattern(JJTGROUPGRAPHPATTERN);
    inner.addLast(select);
    ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(JJTGRAPHPATTERNNOTTRIPLES);
    gpnt.addLast(inner);
    List<Node> nodes = new ArrayList<Node>();
    nodes.add(gpnt);
    nodes.addAll(patterns);
    // No group variables and no blank nodes, so the wrapper projects every variable in scope.
    ASTSelectQuery wrapper = genSelectQuery(nodes, null, true, null);
    // Order matters: the select's flag is read before it is cleared.
    wrapper.getselDesc().setIsTopSelect(select.getselDesc().getIsTopSelect());
    select.getselDesc().setIsTopSelect(false);
    return wrapper;
  }

  /**
   * A pattern holding the data block of a VALUES clause: VALUES in a group.
   */
  public static ASTGraphPatternNotTriples nestDataBlock(Node bindings)
  {
    SimpleNode data = new SimpleNode(JJTINLINEDATA);
    data.addLast(bindings);
    ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(JJTGRAPHPATTERNNOTTRIPLES);
    gpnt.addLast(data);
    return gpnt;
  }

  /**
   * True for an aggregate node, built in or named by IRI.
   */
  public static boolean isAggregate(SimpleNode n)
  {
    // Built-in aggregates are recognised by class, IRI-named ones by node id.
    return n instanceof ASTAggregate || n.id == JJTCUSTOMAGGREGATE;
  }

  private static ASTTripleAtom variable(String name)
  {
    ASTTripleAtom a = new ASTTripleAtom(JJTTRIPLEATOM);
    a.type = 0;
    a.name = name;
    return a;
  }
}
