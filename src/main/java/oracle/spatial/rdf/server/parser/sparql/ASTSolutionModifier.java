package oracle.spatial.rdf.server.parser.sparql;

/**
 * GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET of a query, each as a child when given.
 */
public class ASTSolutionModifier extends SimpleNode
{

  public ASTSolutionModifier(int id)
  {
    super(id);
  }

  public ASTSolutionModifier(sparqlParse p, int id)
  {
    super(p, id);
  }
}
