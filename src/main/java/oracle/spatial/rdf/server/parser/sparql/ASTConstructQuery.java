package oracle.spatial.rdf.server.parser.sparql;

/**
 * CONSTRUCT: the template (or, for CONSTRUCT WHERE, the triples themselves), the WHERE group, the
 * solution modifiers and a VALUES clause.
 */
public class ASTConstructQuery extends ASTTopLevelQueryNode
{
  /**
   * Printing, cloning and solution modifiers all come from ASTTopLevelQueryNode.
   */
  public ASTConstructQuery(int id)
  {
    super(id);
  }

  public ASTConstructQuery(sparqlParse p, int id)
  {
    super(p, id);
  }
}
