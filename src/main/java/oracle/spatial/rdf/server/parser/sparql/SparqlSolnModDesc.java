/*
 * Turns the SolutionModifier children of a query node into lists and numbers that callers can
 * inspect without walking the tree. populateSolnMod resets every field before reading, so calling
 * it again after the tree changes gives a fresh result; ASTTopLevelQueryNode does this after
 * copying a subtree. The condition lists and the HAVING tree refer to nodes of the tree that was
 * read, not to copies.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.OrderCond;
import oracle.spatial.rdf.server.SelectExpression;

/**
 * The solution modifiers of a query as read from its SolutionModifier node: GROUP BY conditions,
 * the HAVING clause, ORDER BY conditions, LIMIT and OFFSET.
 */
public class SparqlSolnModDesc
{
  private List<SelectExpression> groupByConds = new ArrayList<SelectExpression>();
  private Node havingTree;
  private List<OrderCond> orderConds = new ArrayList<OrderCond>();
  /**
   * -1 means not given. hasLimit and hasOffset test >= 0, so LIMIT 0 and OFFSET 0 count as given.
   */
  private long limit = -1;
  private long offset = -1;
  private boolean solnModExists;

  /**
   * Reads the SolutionModifier child of query, if it has one, replacing what was read before.
   */
  public void populateSolnMod(SimpleNode query)
  {
    groupByConds = new ArrayList<SelectExpression>();
    havingTree = null;
    orderConds = new ArrayList<OrderCond>();
    limit = -1;
    offset = -1;
    solnModExists = false;
    // Every SolutionModifier child is read. A second one would add to the lists and override the
    // limit, offset and HAVING read before.
    for (int i = 0; i < query.jjtGetNumChildren(); i++)
    {
      SimpleNode sm = (SimpleNode) query.jjtGetChild(i);
      if (sm.id != sparqlParseTreeConstants.JJTSOLUTIONMODIFIER)
      {
        continue;
      }
      solnModExists = true;
      for (int j = 0; j < sm.jjtGetNumChildren(); j++)
      {
        SimpleNode c = (SimpleNode) sm.jjtGetChild(j);
        switch (c.id)
        {
          case sparqlParseTreeConstants.JJTGROUPCLAUSE:
            for (int k = 0; k < c.jjtGetNumChildren(); k++)
            {
              groupByConds.add(groupCondition((SimpleNode) c.jjtGetChild(k)));
            }
            break;
          case sparqlParseTreeConstants.JJTHAVINGCLAUSE:
            // Holds the HAVING clause node itself, not the conditions below it.
            havingTree = c;
            break;
          case sparqlParseTreeConstants.JJTORDERCLAUSE:
            for (int k = 0; k < c.jjtGetNumChildren(); k++)
            {
              SimpleNode oc = (SimpleNode) c.jjtGetChild(k);
              OrderCond cond = new OrderCond();
              // Conditions that are not ASTOrderCondition nodes default to ASC. Only a plain
              // variable (type 0) becomes a variable condition; a type 9 bind variable or any
              // other term is kept as an expression.
              cond.setDir(oc instanceof ASTOrderCondition ? ((ASTOrderCondition) oc).dir : "ASC");
              SimpleNode e = (SimpleNode) oc.jjtGetChild(0);
              if (e.id == sparqlParseTreeConstants.JJTTRIPLEATOM && ((ASTTripleAtom) e).type == 0)
              {
                cond.setVar((ASTTripleAtom) e);
              }
              else
              {
                cond.setExprTree(e);
              }
              orderConds.add(cond);
            }
            break;
          case sparqlParseTreeConstants.JJTLIMITCLAUSE:
            // Long.parseLong throws NumberFormatException when image is not a plain integer or
            // does not fit in a long.
            limit = Long.parseLong(c.image);
            break;
          case sparqlParseTreeConstants.JJTOFFSETCLAUSE:
            offset = Long.parseLong(c.image);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Handles three shapes: (expr AS ?v) sets both the variable and the expression; a lone type 0
   * variable sets only the variable; anything else sets only the expression and leaves the
   * variable null, so getGroupByVars skips it.
   */
  private static SelectExpression groupCondition(SimpleNode gc)
  {
    SelectExpression se = new SelectExpression();
    SimpleNode first = (SimpleNode) gc.jjtGetChild(0);
    if (gc.jjtGetNumChildren() > 1)
    {
      se.setVar((ASTTripleAtom) gc.jjtGetChild(1));
      se.setExprTree(first);
    }
    else if (first.id == sparqlParseTreeConstants.JJTTRIPLEATOM && ((ASTTripleAtom) first).type == 0)
    {
      se.setVar((ASTTripleAtom) first);
    }
    else
    {
      se.setExprTree(first);
    }
    return se;
  }

  public boolean hasGroupBy()
  {
    return !groupByConds.isEmpty();
  }

  public List<SelectExpression> getGroupByConds()
  {
    return groupByConds;
  }

  /**
   * The names, as written, of the variables the GROUP BY conditions yield.
   */
  public Set<String> getGroupByVars()
  {
    // The LinkedHashSet drops a repeated name and keeps first-seen order, so GROUP BY ?a ?b ?a
    // yields [a, b].
    Set<String> vars = new LinkedHashSet<String>();
    for (SelectExpression se : groupByConds)
    {
      if (se.getVar() != null)
      {
        vars.add(se.getVar().name);
      }
    }
    return vars;
  }

  public Node getHavingTree()
  {
    return havingTree;
  }

  public boolean hasHaving()
  {
    return havingTree != null;
  }

  public List<OrderCond> getOrderConds()
  {
    return orderConds;
  }

  public void setOrderConds(List<OrderCond> orderConds)
  {
    // Keeps the caller's list itself, so later changes the caller makes to that list show up here.
    this.orderConds = orderConds;
  }

  public boolean hasLimit()
  {
    return limit >= 0;
  }

  public long getLimit()
  {
    return limit;
  }

  public boolean hasOffset()
  {
    return offset >= 0;
  }

  public long getOffset()
  {
    return offset;
  }

  public void setSolnModExists(boolean solnModExists)
  {
    this.solnModExists = solnModExists;
  }
}
