package oracle.spatial.rdf.server.parser.sparql;

/**
 * VALUES after a query; its one child is the data block.
 */
public class ASTValuesClause extends SimpleNode
{

  /**
   * SimpleNode prints VALUES before the data block's own text.
   */
  public ASTValuesClause(int id)
  {
    super(id);
  }

  public ASTValuesClause(sparqlParse p, int id)
  {
    super(p, id);
  }
}
