package oracle.spatial.rdf.server.parser.sparql;

/**
 * One GROUP BY condition: a variable alone, or an expression and optionally the variable it is
 * bound to.
 */
public class ASTGroupCondition extends SimpleNode
{

  /**
   * A lone variable prints bare; anything else prints inside parentheses.
   */
  public ASTGroupCondition(int id)
  {
    super(id);
  }

  public ASTGroupCondition(sparqlParse p, int id)
  {
    super(p, id);
  }
}
