package oracle.spatial.rdf.server.parser.sparql;

/**
 * GROUP BY; its children are the group conditions.
 */
public class ASTGroupClause extends SimpleNode
{

  /**
   * Printed as GROUP BY followed by the conditions separated by spaces.
   */
  public ASTGroupClause(int id)
  {
    super(id);
  }

  public ASTGroupClause(sparqlParse p, int id)
  {
    super(p, id);
  }
}
