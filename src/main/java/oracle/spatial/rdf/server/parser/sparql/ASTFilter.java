package oracle.spatial.rdf.server.parser.sparql;

/**
 * A FILTER; its one child is the constraint.
 */
public class ASTFilter extends SimpleNode
{

  /**
   * SimpleNode prints it as FILTER with the constraint always in parentheses.
   */
  public ASTFilter(int id)
  {
    super(id);
  }

  public ASTFilter(sparqlParse p, int id)
  {
    super(p, id);
  }
}
