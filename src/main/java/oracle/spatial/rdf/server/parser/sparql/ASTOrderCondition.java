package oracle.spatial.rdf.server.parser.sparql;

/**
 * One ORDER BY condition; dir is ASC or DESC and the one child is the expression.
 */
public class ASTOrderCondition extends SimpleNode
{
  /**
   * ASC is the default when the query gives no direction.
   */
  public String dir = "ASC";

  public ASTOrderCondition(int id)
  {
    super(id);
  }

  public ASTOrderCondition(sparqlParse p, int id)
  {
    super(p, id);
  }

  public String toString()
  {
    return "OrderCondition " + dir;
  }

  public String printSPARQLText() throws ParseException
  {
    // The direction is always printed, as in ASC(?x), even when the query left it out.
    return dir + "(" + ((SimpleNode) jjtGetChild(0)).printSPARQLText() + ")";
  }
}
