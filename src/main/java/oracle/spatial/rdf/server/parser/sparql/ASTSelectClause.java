package oracle.spatial.rdf.server.parser.sparql;

/**
 * The projection of a SELECT: variables and select expressions; no children for SELECT *.
 */
public class ASTSelectClause extends SimpleNode
{

  /**
   * ASTSelectQuery prints * in place of this node when it has no children.
   */
  public ASTSelectClause(int id)
  {
    super(id);
  }

  public ASTSelectClause(sparqlParse p, int id)
  {
    super(p, id);
  }
}
