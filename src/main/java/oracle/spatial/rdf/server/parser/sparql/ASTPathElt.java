package oracle.spatial.rdf.server.parser.sparql;

/**
 * A path primary followed by a modifier (or an EFILTER).
 */
public class ASTPathElt extends SimpleNode
{

  /**
   * Printed with no separator, so a primary and + come out as <p>+.
   */
  public ASTPathElt(int id)
  {
    super(id);
  }

  public ASTPathElt(sparqlParse p, int id)
  {
    super(p, id);
  }
}
