package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.OptimizerUtils;
import oracle.spatial.rdf.server.SelectExpression;

/**
 * What a SELECT projects: its select expressions (a bare variable, or an expression with its
 * alias), the DISTINCT/REDUCED modifier and whether it is SELECT *.
 */
public class SparqlSelectDescriptor
{
  private List<SelectExpression> selectExpressions = new ArrayList<SelectExpression>();
  private String selectModifier = "";
  private boolean isTopSelect;
  private boolean selectAll;
  private boolean fromConstruct;
  private boolean describeAll;
  private boolean hasExpression;
  /**
   * For SELECT *, the names of the variables in scope of the WHERE group, as written.
   */
  private List<String> selectAllList = new ArrayList<String>();

  public List<SelectExpression> getSelectExpressions()
  {
    return selectExpressions;
  }

  /**
   * Reads the projection from the select clause of query. Unless append is set, what was read
   * before is dropped first. The modifier is taken from the clause only when it names one.
   */
  public void populateSelDesc(ASTSelectQuery query, boolean append)
  {
    // With append unset, earlier expressions and the SELECT * list are dropped. The modifier is
    // not reset here, so it keeps its value unless the clause names one.
    if (!append)
    {
      selectExpressions = new ArrayList<SelectExpression>();
      selectAllList = new ArrayList<String>();
      selectAll = false;
    }
    SimpleNode where = null;
    SimpleNode selClause = null;
    // Only the first select clause and the first group graph pattern among the direct children
    // count. Later ones are ignored.
    for (int i = 0; i < query.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) query.jjtGetChild(i);
      if (c.id == sparqlParseTreeConstants.JJTSELECTCLAUSE && selClause == null)
      {
        selClause = c;
      }
      else if (c.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN && where == null)
      {
        where = c;
      }
    }
    // A node without a select clause leaves the descriptor as reset or appended to above.
    if (selClause == null)
    {
      return;
    }
    if (selClause.image != null)
    {
      selectModifier = selClause.image;
    }
    // A clause with no children means SELECT *, because the parser returns it empty after '*'. The
    // in-scope names are the values of the map from collectInScopeVarNames.
    if (selClause.jjtGetNumChildren() == 0)
    {
      selectAll = true;
      if (where != null)
      {
        selectAllList.addAll(OptimizerUtils.collectInScopeVarNames(where).values());
      }
      return;
    }
    for (int i = 0; i < selClause.jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) selClause.jjtGetChild(i);
      if (c.id == sparqlParseTreeConstants.JJTTRIPLEATOM)
      {
        addSelection((ASTTripleAtom) c, null, null);
      }
      else if (c.id == sparqlParseTreeConstants.JJTSELECTEXPRESSION)
      {
        // A select expression has the expression as child 0 and its AS variable as child 1. The
        // '#' comment read before its '(' travels with it.
        String comment = c instanceof ASTSelectExpression ? ((ASTSelectExpression) c).comment : null;
        addSelection((ASTTripleAtom) c.jjtGetChild(1), c.jjtGetChild(0), comment);
      }
    }
  }

  /**
   * Appends one projection. A null expr means a bare variable; any non-null expr marks the
   * descriptor as having an expression.
   */
  public void addSelection(ASTTripleAtom var, Node expr, String comment)
  {
    SelectExpression se = new SelectExpression();
    se.setVar(var);
    se.setExprTree(expr);
    se.setComment(comment);
    selectExpressions.add(se);
    if (expr != null)
    {
      hasExpression = true;
    }
  }

  public boolean containsAggregate()
  {
    for (SelectExpression se : selectExpressions)
    {
      if (se.containsAggregate())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The names of the projected variables as written; for SELECT *, those in scope of the WHERE
   * group.
   */
  public List<String> getSelectList()
  {
    // For SELECT * the stored list itself is returned, so changes made by a caller show up here.
    if (selectAll)
    {
      return selectAllList;
    }
    List<String> l = new ArrayList<String>();
    for (SelectExpression se : selectExpressions)
    {
      // Entries without a variable are skipped, so this list can be shorter than
      // getSelectExpressions().
      if (se.getVar() != null)
      {
        l.add(se.getVar().name);
      }
    }
    return l;
  }

  public String getSelectModifier()
  {
    return selectModifier;
  }

  public void setSelectModifier(String selectModifier)
  {
    // Null is stored as the empty string, the same as no modifier.
    this.selectModifier = selectModifier == null ? "" : selectModifier;
  }

  public boolean getIsTopSelect()
  {
    return isTopSelect;
  }

  public void setIsTopSelect(boolean isTopSelect)
  {
    this.isTopSelect = isTopSelect;
  }

  public boolean getSelectAll()
  {
    return selectAll;
  }

  public void setSelectAll(boolean selectAll)
  {
    this.selectAll = selectAll;
  }

  public boolean isFromConstruct()
  {
    return fromConstruct;
  }

  public void setFromConstruct(boolean fromConstruct)
  {
    this.fromConstruct = fromConstruct;
  }

  public boolean isDescribeAll()
  {
    return describeAll;
  }

  public void setDescribeAll(boolean describeAll)
  {
    this.describeAll = describeAll;
  }

  public void setHasExpression()
  {
    hasExpression = true;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("SparqlSelectDescriptor modifier=[" + selectModifier + "] selectAll=["
        + selectAll + "] top=[" + isTopSelect + "]\n");
    for (SelectExpression se : selectExpressions)
    {
      sb.append(se.toString("\t"));
    }
    return sb.toString();
  }
}
