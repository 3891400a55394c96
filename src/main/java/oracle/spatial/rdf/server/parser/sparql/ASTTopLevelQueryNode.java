/*
 * Holds the state shared by every query form and writes ASK, DESCRIBE and CONSTRUCT back as
 * SPARQL; ASTSelectQuery extends it and prints SELECT itself. cloneNode gives the copy its own
 * dataset lists and bind id set. subTreeCloned then rebuilds solnMod from the copied children, so
 * the nodes it refers to are those of the copy.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A query form: SELECT (also a sub-select), CONSTRUCT, ASK or DESCRIBE. Keeps the description of
 * its solution modifiers, its dataset (FROM and FROM NAMED) and the BINDs whose variables the
 * rewrites replaced by their constants.
 */
public class ASTTopLevelQueryNode extends SimpleNode
{
  public SparqlSolnModDesc solnMod = new SparqlSolnModDesc();
  public List<String> fromGraphs = new ArrayList<String>();
  public List<String> fromNamedGraphs = new ArrayList<String>();
  /**
   * The LinkedHashSet drops a repeated bind id and keeps the ids in the order addBindVar first saw
   * them.
   */
  private Set<Integer> bindVars = new LinkedHashSet<Integer>();

  public ASTTopLevelQueryNode(int id)
  {
    super(id);
  }

  public ASTTopLevelQueryNode(sparqlParse p, int id)
  {
    super(p, id);
  }

  public SparqlSolnModDesc getsolnMod()
  {
    return solnMod;
  }

  public void setsolnMod(SparqlSolnModDesc solnMod)
  {
    this.solnMod = solnMod;
  }

  public void addBindVar(int bindId)
  {
    bindVars.add(bindId);
  }

  public Node cloneNode()
  {
    // super.cloneNode is a shallow copy, so without the next three lines the copy and the original
    // would share, and change, the same lists and set.
    ASTTopLevelQueryNode n = (ASTTopLevelQueryNode) super.cloneNode();
    n.fromGraphs = new ArrayList<String>(fromGraphs);
    n.fromNamedGraphs = new ArrayList<String>(fromNamedGraphs);
    n.bindVars = new LinkedHashSet<Integer>(bindVars);
    return n;
  }

  protected void subTreeCloned()
  {
    // cloneSubTree calls this after the copied children are attached, so the HAVING node and the
    // group and order expressions it reads are the copy's own nodes.
    SparqlSolnModDesc mod = new SparqlSolnModDesc();
    mod.populateSolnMod(this);
    solnMod = mod;
  }

  public String printSPARQLText() throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    // Any id other than the ASK and DESCRIBE ones prints as CONSTRUCT.
    String form = id == JJTASKQUERY ? "ASK" : id == JJTDESCRIBEQUERY ? "DESCRIBE" : "CONSTRUCT";
    sb.append(form);
    int start = 0;
    if (id == JJTDESCRIBEQUERY)
    {
      // A DESCRIBE target with no children prints as *, giving "DESCRIBE *". Setting start to 1
      // keeps the loop below from printing the target again.
      if (jjtGetNumChildren() > 0 && ((SimpleNode) jjtGetChild(0)).id == JJTDESCRIBETARGET)
      {
        sb.append(" ").append(jjtGetChild(0).jjtGetNumChildren() == 0 ? "*" : ((SimpleNode) jjtGetChild(0)).printSPARQLText());
        start = 1;
      }
    }
    else if (id != JJTASKQUERY && jjtGetNumChildren() > 1)
    {
      // Child 0 is printed as the CONSTRUCT template only when more children follow. A lone group
      // pattern is left to the loop, where at index 0 it gets no WHERE and the result is
      // "CONSTRUCT { ... }".
      sb.append(" ").append(((SimpleNode) jjtGetChild(0)).printSPARQLText());
      start = 1;
    }
    // The dataset is written after the template or target and before the pattern and modifiers.
    for (String g : fromGraphs)
    {
      sb.append(" FROM <").append(g).append(">");
    }
    for (String g : fromNamedGraphs)
    {
      sb.append(" FROM NAMED <").append(g).append(">");
    }
    for (int i = start; i < jjtGetNumChildren(); i++)
    {
      SimpleNode c = (SimpleNode) jjtGetChild(i);
      sb.append(" ");
      // WHERE precedes a group pattern except at index 0 of a CONSTRUCT, where that pattern is the
      // template.
      if (c.id == JJTGROUPGRAPHPATTERN && (i > 0 || id == JJTASKQUERY || id == JJTDESCRIBEQUERY))
      {
        sb.append("WHERE ");
      }
      sb.append(c.printSPARQLText());
    }
    return sb.toString();
  }
}
