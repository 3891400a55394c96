package oracle.spatial.rdf.server.parser.sparql;

/**
 * DELETE/INSERT ... WHERE: an optional WITH, the DELETE and INSERT templates, USING clauses and the
 * WHERE group.
 */
public class ASTModify extends SimpleNode
{
  /**
   * Offset in the update text of the WHERE keyword (or of the group, when WHERE is left out).
   */
  public int whereOffset = -1;

  /**
   * whereOffset stays -1 until the parser records where the WHERE part begins.
   */
  public ASTModify(int id)
  {
    super(id);
  }

  public ASTModify(sparqlParse p, int id)
  {
    super(p, id);
  }
}
