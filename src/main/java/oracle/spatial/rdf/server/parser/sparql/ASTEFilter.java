package oracle.spatial.rdf.server.parser.sparql;

/**
 * A filter on the edge of a triple, given after its predicate; its one child is the expression.
 */
public class ASTEFilter extends SimpleNode
{

  /**
   * SimpleNode prints this node as EFILTER followed by its expression in parentheses.
   */
  public ASTEFilter(int id)
  {
    super(id);
  }

  public ASTEFilter(sparqlParse p, int id)
  {
    super(p, id);
  }
}
