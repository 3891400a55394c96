package oracle.spatial.rdf.server.parser.sparql;

/**
 * Holds one pattern that is not a triple: a nested group, UNION, OPTIONAL, MINUS, GRAPH, SERVICE,
 * FILTER, BIND, VALUES or a sub-select.
 */
public class ASTGraphPatternNotTriples extends SimpleNode
{

  /**
   * SimpleNode pads its text with a space on both sides when printing.
   */
  public ASTGraphPatternNotTriples(int id)
  {
    super(id);
  }

  public ASTGraphPatternNotTriples(sparqlParse p, int id)
  {
    super(p, id);
  }
}
