package oracle.spatial.rdf.server.parser.sparql;

/**
 * ORDER BY; its children are the order conditions.
 */
public class ASTOrderClause extends SimpleNode
{

  /**
   * Printed as ORDER BY followed by its conditions separated by spaces.
   */
  public ASTOrderClause(int id)
  {
    super(id);
  }

  public ASTOrderClause(sparqlParse p, int id)
  {
    super(p, id);
  }
}
