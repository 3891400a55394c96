package oracle.spatial.rdf.server.parser.sparql;

/**
 * SELECT, at the top of a query or nested as a sub-select: child 0 the select clause, then the
 * WHERE group, the solution modifiers and a VALUES clause.
 */
public class ASTSelectQuery extends ASTTopLevelQueryNode
{
  /**
   * Each query has its own descriptor; a copy builds a new one in subTreeCloned.
   */
  public SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();
  /**
   * Set on generated sub-selects whose triples are not to be restricted to the graph of an
   * enclosing GRAPH pattern by the query's dataset.
   */
  public boolean noGraphMask;

  public ASTSelectQuery(int id)
  {
    super(id);
  }

  public ASTSelectQuery(sparqlParse p, int id)
  {
    super(p, id);
  }

  public SparqlSelectDescriptor getselDesc()
  {
    return selDesc;
  }

  public void setselDesc(SparqlSelectDescriptor selDesc)
  {
    this.selDesc = selDesc;
  }

  /**
   * The copy takes the flags set from outside and rebuilds the rest from its own copied children,
   * so it never holds the original's descriptor.
   */
  protected void subTreeCloned()
  {
    // Rebuilds solnMod first, from the copied solution modifiers.
    super.subTreeCloned();
    SparqlSelectDescriptor desc = new SparqlSelectDescriptor();
    desc.setSelectModifier(selDesc.getSelectModifier());
    desc.setIsTopSelect(selDesc.getIsTopSelect());
    desc.setFromConstruct(selDesc.isFromConstruct());
    desc.setDescribeAll(selDesc.isDescribeAll());
    desc.populateSelDesc(this, false);
    selDesc = desc;
  }

  /**
   * Example output: SELECT DISTINCT ?x FROM <g> WHERE { ... } LIMIT 5.
   */
  public String printSPARQLText() throws ParseException
  {
    StringBuilder sb = new StringBuilder("SELECT ");
    String mod = selDesc.getSelectModifier();
    if (mod != null && mod.length() > 0)
    {
      sb.append(mod).append(" ");
    }
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) jjtGetChild(i);
      // The dataset goes right after the projection, before WHERE, where SPARQL expects FROM
      // clauses.
      if (c.id == JJTSELECTCLAUSE)
      {
        sb.append(c.jjtGetNumChildren() == 0 ? "*" : c.printSPARQLText());
        for (String g : fromGraphs)
        {
          sb.append(" FROM <").append(g).append(">");
        }
        for (String g : fromNamedGraphs)
        {
          sb.append(" FROM NAMED <").append(g).append(">");
        }
      }
      else if (c.id == JJTGROUPGRAPHPATTERN)
      {
        // WHERE is added here because the group itself prints only its braces.
        sb.append(" WHERE ").append(c.printSPARQLText());
      }
      else
      {
        sb.append(" ").append(c.printSPARQLText());
      }
    }
    return sb.toString();
  }
}
