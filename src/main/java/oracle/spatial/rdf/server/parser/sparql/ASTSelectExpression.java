package oracle.spatial.rdf.server.parser.sparql;

/**
 * (expression AS ?var): child 0 the expression, child 1 the variable.
 */
public class ASTSelectExpression extends SimpleNode
{
  /**
   * A comment given right before the expression, which may carry a hint.
   */
  public String comment;

  /**
   * SimpleNode prints it as (expression AS ?var); the comment field is not printed.
   */
  public ASTSelectExpression(int id)
  {
    super(id);
  }

  public ASTSelectExpression(sparqlParse p, int id)
  {
    super(p, id);
  }
}
