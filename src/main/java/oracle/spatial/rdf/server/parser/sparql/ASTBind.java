package oracle.spatial.rdf.server.parser.sparql;

/**
 * BIND (expression AS ?var): child 0 the expression, child 1 the variable. bindId numbers the
 * BINDs of a query from 1.
 */
public class ASTBind extends SimpleNode
{
  /**
   * Stays 0 until numbered; type 9 atoms point back to a BIND by this id.
   */
  public int bindId;

  public ASTBind(int id)
  {
    super(id);
  }

  public ASTBind(sparqlParse p, int id)
  {
    super(p, id);
  }

  public String toString()
  {
    return "Bind bindId=" + bindId;
  }
}
