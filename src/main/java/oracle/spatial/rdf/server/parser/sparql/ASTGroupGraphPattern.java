package oracle.spatial.rdf.server.parser.sparql;

/**
 * A group { ... }: triples blocks and patterns that are not triples, in order; or one sub-select.
 */
public class ASTGroupGraphPattern extends SimpleNode
{

  /**
   * Printed with its children space-separated inside braces; an empty group prints as braces only.
   */
  public ASTGroupGraphPattern(int id)
  {
    super(id);
  }

  public ASTGroupGraphPattern(sparqlParse p, int id)
  {
    super(p, id);
  }
}
