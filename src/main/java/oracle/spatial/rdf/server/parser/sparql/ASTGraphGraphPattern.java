package oracle.spatial.rdf.server.parser.sparql;

/**
 * GRAPH term { pattern }: child 0 the graph IRI or variable, child 1 the group.
 */
public class ASTGraphGraphPattern extends SimpleNode
{

  /**
   * Printed as GRAPH, then the term and the group separated by a space.
   */
  public ASTGraphGraphPattern(int id)
  {
    super(id);
  }

  public ASTGraphGraphPattern(sparqlParse p, int id)
  {
    super(p, id);
  }
}
